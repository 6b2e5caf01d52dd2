/*
 * Thrown by the messaging session, the MQ mapping and the listener's event store.
 */
package PrineVel.Exceptions;

import PrineVel.CxExceptionObject;

public class MsgDrvException extends InterchangeExceptions
{
    public MsgDrvException(CxExceptionObject eo)
    {
        super(eo);
    }
}
