/*
 * A checked exception that only passes its message object to InterchangeExceptions.
 */
package PrineVel.Exceptions;

import PrineVel.CxExceptionObject;

public class InvalidBenchBOException extends InterchangeExceptions
{
    public InvalidBenchBOException(CxExceptionObject eo)
    {
        super(eo);
    }
}
