/*
 * Converts message objects to and from MQ messages field by field in a fixed order. mapToMQMessage
 * writes an int type, then strings with writeUTF. On receipt getHeader must be called first,
 * because it consumes that int, and the caller uses its type to choose mapToUntypedMsg for type 1
 * or mapToTypedMsg for types 2 and 3; each of these reads the remaining strings in the order they
 * were written. Any IOException becomes a MsgDrvException with message 9010.
 */
package PrineVel.Messaging.MQSeries;

import PrineVel.CxContext;
import PrineVel.Exceptions.MsgDrvException;
import PrineVel.Messaging.BusObjMsgObject;
import PrineVel.Messaging.CxMsgHeader;
import PrineVel.Messaging.TransactionBusObjMsgObject;
import PrineVel.Messaging.UntypedMsgObject;
import PrineVel.ReturnStatusDescriptor;
import PrineVel.StringMessage;

import com.ibm.mq.MQMessage;

import java.io.IOException;

/**
 * The layout of message objects in an MQ message: the header type, then the tag, the magic id
 * (a business object) or name (an untyped message), the message text and, for a business
 * object, its return status ("" when there is none).
 */
public class CxMQMapping
{
    public CxMsgHeader getHeader(MQMessage msg) throws MsgDrvException
    {
        try {
            // After this read the position sits at the tag, which is where both mapping methods
            // expect to start.
            return new CxMsgHeader(msg.readInt());
        }
        catch (IOException e) {
            throw error(e);
        }
    }

    public UntypedMsgObject mapToUntypedMsg(MQMessage msg, CxMsgHeader header) throws MsgDrvException
    {
        try {
            // The reads follow the write order tag, name, text, while the constructor takes the
            // text first, hence the locals.
            String tag = msg.readUTF(), name = msg.readUTF();
            return new UntypedMsgObject(msg.readUTF(), tag, name);
        }
        catch (IOException e) {
            throw error(e);
        }
    }

    /**
     * A BusObjMsgObject, or a TransactionBusObjMsgObject for header type 3.
     */
    public Object mapToTypedMsg(MQMessage msg, CxMsgHeader header) throws MsgDrvException
    {
        try {
            String tag = msg.readUTF(), magicId = msg.readUTF(), text = msg.readUTF(), status = msg.readUTF();
            // Type 3 gives a TransactionBusObjMsgObject and any other type gives a plain
            // BusObjMsgObject, so types 2 and 3 with the same fields differ only in class.
            BusObjMsgObject obj = header.type == 3
                ? new TransactionBusObjMsgObject(text, magicId) : new BusObjMsgObject(text, magicId);
            obj.setTag(tag);
            // An empty status is what mapToMQMessage writes for a missing return object, so it
            // maps back to none rather than to an empty descriptor.
            if (!status.isEmpty())
                obj.setReturnObj(new ReturnStatusDescriptor(new StringMessage(status, ReturnStatusDescriptor.DELIMITER)));
            return obj;
        }
        catch (IOException e) {
            throw error(e);
        }
    }

    public MQMessage mapToMQMessage(Object msgObj) throws MsgDrvException
    {
        MQMessage msg = new MQMessage();
        try {
            if (msgObj instanceof UntypedMsgObject) {
                UntypedMsgObject u = (UntypedMsgObject) msgObj;
                // In an untyped message the name fills the slot that the magic id takes in a
                // business object.
                msg.writeInt(1);
                msg.writeUTF(u.getTag());
                msg.writeUTF(u.getName());
                msg.writeUTF((String) u.getMsg());
            }
            else {
                BusObjMsgObject b = (BusObjMsgObject) msgObj;
                // The header type is the only place where the transaction subclass survives the
                // round trip.
                msg.writeInt(b instanceof TransactionBusObjMsgObject ? 3 : 2);
                msg.writeUTF(b.getTag());
                msg.writeUTF(b.getMagicId());
                msg.writeUTF((String) b.getMsg());
                msg.writeUTF(b.getReturnObj() == null ? "" : b.getReturnObj().toStringMessage().toString());
            }
        }
        catch (IOException e) {
            throw error(e);
        }
        return msg;
    }

    private MsgDrvException error(IOException e)
    {
        // Only the IOException's text goes into the message; the exception itself is not attached.
        return new MsgDrvException(CxContext.msgs.generateMsg(9010, 6, e.toString()));
    }
}
