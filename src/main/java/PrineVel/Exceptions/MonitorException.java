/*
 * Thrown by CxMQSession.getCurrDepth and getMaxDepth when a depth cannot be read.
 */
package PrineVel.Exceptions;

import PrineVel.CxExceptionObject;

public class MonitorException extends InterchangeExceptions
{
    public MonitorException(CxExceptionObject eo)
    {
        super(eo);
    }
}
