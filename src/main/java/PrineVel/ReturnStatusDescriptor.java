package PrineVel;

/**
 * The status of a request and its error text; its string form is the two joined by \u0004.
 */
public class ReturnStatusDescriptor
{
    public static final String DELIMITER = "\u0004";

    private int status = 0;
    private String errorString = "";

    public ReturnStatusDescriptor()
    {
    }

    public ReturnStatusDescriptor(StringMessage sm)
    {
        if (sm.hasMoreFields()) {
            String s = sm.nextField();
            status = s.isEmpty() ? 0 : Integer.parseInt(s);
        }
        if (sm.hasMoreFields())
            errorString = sm.nextField();
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getErrorString()
    {
        return errorString;
    }

    public void setErrorString(String errorString)
    {
        this.errorString = errorString;
    }

    public StringMessage toStringMessage()
    {
        StringMessage sm = new StringMessage(String.valueOf(status), DELIMITER);
        sm.appendField(errorString == null ? "" : errorString);
        return sm;
    }
}
