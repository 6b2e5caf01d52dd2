// Stand-in for the MQ client library: a failed call with its completion and reason codes.
package com.ibm.mq;

public class MQException extends Exception
{
    public int completionCode;
    public int reasonCode;

    /**
     * The source is dropped here; the real class keeps it as exceptionSource.
     */
    public MQException(int completionCode, int reasonCode, Object source)
    {
        super("MQ call failed: completion code " + completionCode + ", reason " + reasonCode);
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }

    /**
     * The stand-in writes no MQ log, so there is nothing to exclude.
     */
    public static void logExclude(Integer reasonCode)
    {
    }
}
