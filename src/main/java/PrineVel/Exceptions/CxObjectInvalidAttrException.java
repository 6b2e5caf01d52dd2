/*
 * A distinct checked exception type; its message comes from the object passed in.
 */
package PrineVel.Exceptions;

import PrineVel.CxExceptionObject;

public class CxObjectInvalidAttrException extends InterchangeExceptions
{
    public CxObjectInvalidAttrException(CxExceptionObject eo)
    {
        super(eo);
    }
}
