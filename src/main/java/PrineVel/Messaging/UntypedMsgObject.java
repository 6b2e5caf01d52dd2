package PrineVel.Messaging;

/**
 * A plain text message with a tag and a name.
 */
public class UntypedMsgObject
{
    private String msg;
    private String tag;
    private String name;

    /**
     * Argument order is msg, tag, name, unlike the tag, name, text order on the queue.
     */
    public UntypedMsgObject(String msg, String tag, String name)
    {
        this.msg = msg;
        this.tag = tag;
        this.name = name;
    }

    public Object getMsg()
    {
        return msg;
    }

    public String getTag()
    {
        return tag;
    }

    public String getName()
    {
        return name;
    }
}
