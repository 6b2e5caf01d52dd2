package PrineVel.Messaging;

import PrineVel.Exceptions.MsgDrvException;

/**
 * A messaging session: the queues it publishes on, and the queue it listens on.
 */
public interface DataCommSession
{
    void publish(String queueName) throws MsgDrvException;

    /**
     * Sends a BusObjMsgObject or an UntypedMsgObject to the queues the session publishes on.
     */
    void send(Object msgObj) throws MsgDrvException;

    void listen(String queueName, ReceiverCallback callback) throws MsgDrvException;

    void suspendMessaging();

    void resumeMessaging();

    void stopListening();
}
