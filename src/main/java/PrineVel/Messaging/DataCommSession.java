package PrineVel.Messaging;

import PrineVel.Exceptions.MsgDrvException;
import PrineVel.WIPServices.WIPKey;

/**
 * A messaging session: the queues it publishes on, and the queue it listens on.
 */
public interface DataCommSession
{
    /**
     * Each published queue gets every later send; publishing alone sends nothing.
     */
    void publish(String queueName) throws MsgDrvException;

    /**
     * Sends a BusObjMsgObject or an UntypedMsgObject to the queues the session publishes on.
     */
    void send(Object msgObj) throws MsgDrvException;

    /**
     * The callback receives both business objects and untyped messages from the queue.
     */
    void listen(String queueName, ReceiverCallback callback) throws MsgDrvException;

    /**
     * Removes an event that the listener stored, once the server has handled it.
     */
    void removeEvent(WIPKey key) throws MsgDrvException;

    void suspendMessaging();

    void resumeMessaging();

    void stopListening();
}
