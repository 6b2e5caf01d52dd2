package PrineVel.Messaging;

import PrineVel.ReturnStatusDescriptor;
import PrineVel.WIPServices.WIPKey;

/**
 * A business object message: the business object string, its magic id (the cookie that a reply
 * carries back, or SubscriptionDelivery for an event), a tag, the return status, and the WIP key
 * under which it is stored.
 */
public class BusObjMsgObject
{
    private String msg;
    private String magicId;
    /**
     * Empty rather than null by default, because Properties.setProperty in CommonListener rejects
     * a null value.
     */
    private String tag = "";
    private ReturnStatusDescriptor returnObj;
    private WIPKey wipKey;

    public BusObjMsgObject(String msg, String magicId)
    {
        this.msg = msg;
        this.magicId = magicId;
    }

    /**
     * Declared as Object but holds the String passed in; callers cast it.
     */
    public Object getMsg()
    {
        return msg;
    }

    public String getMagicId()
    {
        return magicId;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public ReturnStatusDescriptor getReturnObj()
    {
        return returnObj;
    }

    public void setReturnObj(ReturnStatusDescriptor returnObj)
    {
        this.returnObj = returnObj;
    }

    /**
     * The object that WIP stores: the business object string.
     */
    public Object getWIPObject()
    {
        // The same string as getMsg(); tag, magic id and return status are not part of it.
        return msg;
    }

    public WIPKey getWIPKey()
    {
        return wipKey;
    }

    public void setWIPKey(WIPKey wipKey)
    {
        this.wipKey = wipKey;
    }
}
