/*
 * Adds no state; its constructor hands the message object to InterchangeExceptions unchanged.
 */
package PrineVel.Exceptions;

import PrineVel.CxExceptionObject;

public class BusObjSpecNameNotFoundException extends InterchangeExceptions
{
    public BusObjSpecNameNotFoundException(CxExceptionObject eo)
    {
        super(eo);
    }
}
