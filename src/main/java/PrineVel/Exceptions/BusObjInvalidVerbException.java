/*
 * A checked exception that only passes its message object to InterchangeExceptions.
 */
package PrineVel.Exceptions;

import PrineVel.CxExceptionObject;

public class BusObjInvalidVerbException extends InterchangeExceptions
{
    public BusObjInvalidVerbException(CxExceptionObject eo)
    {
        super(eo);
    }
}
