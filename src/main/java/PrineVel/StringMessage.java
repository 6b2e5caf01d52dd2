package PrineVel;

import java.util.Vector;

/**
 * A message of text fields joined by a delimiter (by default \u0001).
 */
public class StringMessage
{
    public static final String DEFAULT_DELIMITER = "\u0001";

    private String delimiter;
    private Vector fields = new Vector();
    private int nextField = 0;

    public StringMessage()
    {
        delimiter = DEFAULT_DELIMITER;
    }

    /**
     * @param message the fields joined by the default delimiter
     * @param parse true to split the message into its fields
     */
    public StringMessage(String message, boolean parse)
    {
        this(message, DEFAULT_DELIMITER);
        if (!parse) {
            fields.clear();
            fields.addElement(message);
        }
    }

    public StringMessage(String message, String delimiter)
    {
        this.delimiter = delimiter;
        String[] parts = message.split(java.util.regex.Pattern.quote(delimiter), -1);
        for (int i = 0; i < parts.length; i++)
            fields.addElement(parts[i]);
    }

    public void appendField(String field)
    {
        fields.addElement(field);
    }

    public boolean hasMoreFields()
    {
        return nextField < fields.size();
    }

    public String nextField()
    {
        return (String) fields.elementAt(nextField++);
    }

    public String toString()
    {
        return String.join(delimiter, fields);
    }
}
