/*
 * Thrown by PersistentSession for SQL failures and for unknown service names.
 */
package PrineVel.Exceptions;

import PrineVel.CxExceptionObject;

public class PersistentSessionException extends InterchangeExceptions
{
    public PersistentSessionException(CxExceptionObject eo)
    {
        super(eo);
    }
}
