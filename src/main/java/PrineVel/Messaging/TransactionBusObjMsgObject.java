package PrineVel.Messaging;

/**
 * A business object message that belongs to a transaction.
 */
public class TransactionBusObjMsgObject extends BusObjMsgObject
{
    /**
     * Only its class differs: mapped as header 3 and stored with transaction=true.
     */
    public TransactionBusObjMsgObject(String msg, String magicId)
    {
        super(msg, magicId);
    }
}
