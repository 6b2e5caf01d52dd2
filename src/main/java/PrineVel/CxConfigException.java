package PrineVel;

import PrineVel.Exceptions.InterchangeExceptions;

/**
 * Thrown when the configuration file, one of its sections or one of its attributes is missing.
 */
public class CxConfigException extends InterchangeExceptions
{
    /**
     * The generated message carries the number, severity and text of the failure.
     */
    public CxConfigException(CxExceptionObject eo)
    {
        super(eo);
    }
}
