package PrineVel.Messaging;

/**
 * Receives the messages that a listener takes from its queue.
 */
public interface ReceiverCallback
{
    /**
     * Also called with a TransactionBusObjMsgObject, since it extends BusObjMsgObject.
     */
    void receiverCallback(BusObjMsgObject msgObj);

    void receiverCallback(UntypedMsgObject msgObj);
}
