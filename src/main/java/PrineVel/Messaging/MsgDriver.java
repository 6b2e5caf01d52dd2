/*
 * Creates each connector's DataCommSession, which is always an MQ session; myTrace starts at level
 * 0, so tracing is off.
 */
package PrineVel.Messaging;

import PrineVel.CxTrace;
import PrineVel.Exceptions.MsgDrvException;
import PrineVel.Messaging.MQSeries.CxMQSession;

/**
 * Creates the messaging sessions of a connector.
 */
public class MsgDriver
{
    public static CxTrace myTrace = new CxTrace(0);

    public DataCommSession createSession(String connectorName) throws MsgDrvException
    {
        return new CxMQSession(connectorName);
    }
}
