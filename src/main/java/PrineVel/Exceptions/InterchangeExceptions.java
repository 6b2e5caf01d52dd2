package PrineVel.Exceptions;

import PrineVel.CxExceptionObject;

/**
 * Base of the project's checked exceptions; each carries the message object that describes it.
 */
public class InterchangeExceptions extends Exception
{
    private CxExceptionObject exceptionObject;

    public InterchangeExceptions(CxExceptionObject eo)
    {
        // A null eo gives a null message here, not a NullPointerException.
        super(eo == null ? null : eo.getFormattedMsg());
        exceptionObject = eo;
    }

    public CxExceptionObject getExceptionObject()
    {
        return exceptionObject;
    }
}
