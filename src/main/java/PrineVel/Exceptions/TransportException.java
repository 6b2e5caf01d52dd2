/*
 * Declared by the DeliveryProxy methods; all behaviour comes from InterchangeExceptions.
 */
package PrineVel.Exceptions;

import PrineVel.CxExceptionObject;

public class TransportException extends InterchangeExceptions
{
    public TransportException(CxExceptionObject eo)
    {
        super(eo);
    }
}
