/*
 * Holds one generated message and formats it as its type and number in brackets followed by the
 * text.
 */
package PrineVel;

/**
 * One generated message: its number, severity and text with the arguments filled in.
 */
public class CxExceptionObject
{
    /**
     * Indexed by severity 0 to 7: 5 is Info, 6 Error, 7 Fatal Error, and 0 to 4 are all Trace.
     */
    private static final String[] SEVERITY_NAMES =
        { "Trace", "Trace", "Trace", "Trace", "Trace", "Info", "Error", "Fatal Error" };

    private int msgNumber;
    private int severity;
    private String msg;

    public CxExceptionObject(int msgNumber, int severity, String msg)
    {
        this.msgNumber = msgNumber;
        this.severity = severity;
        this.msg = msg;
    }

    public String getMsg()
    {
        return msg;
    }

    public String getFormattedMsg()
    {
        // Severity 6 and number 1021 give "[Error 1021] text"; a severity outside 0 to 7 gives the
        // type Message.
        String type = (severity >= 0 && severity < SEVERITY_NAMES.length)
            ? SEVERITY_NAMES[severity] : "Message";
        return "[" + type + " " + msgNumber + "] " + msg;
    }

    public String toString()
    {
        return getFormattedMsg();
    }
}
