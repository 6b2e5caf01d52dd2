/*
 * Loads numbered message texts from a file once, at construction, and builds CxExceptionObjects
 * from them. The variadic and Vector overloads both lead to the four-argument generateMsg, which
 * fills placeholders from the arguments, or, when the number is unknown, builds a fallback text
 * that names the number, the file and the arguments. A missing or unreadable file leaves the table
 * empty, so every message takes the fallback.
 */
package PrineVel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a message file, one message a line: its number, a space, then its text, in which {1},
 * {2}, ... stand for the arguments. Lines starting with # are comments.
 */
public class CxMsgFormat
{
    private String msgFileName;
    private Hashtable messages = new Hashtable();

    public CxMsgFormat(String msgFileName, String language, String country)
    {
        this.msgFileName = msgFileName;
        // A null file name, as CxContext starts with, leaves no messages loaded.
        if (msgFileName == null)
            return;
        try (BufferedReader in = new BufferedReader(new FileReader(msgFileName))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int space = line.indexOf(' ');
                // After trimming, a line without a space has no text and is skipped.
                if (line.startsWith("#") || space < 1)
                    continue;
                try {
                    // A repeated number keeps the later line; a non-numeric number skips the line.
                    messages.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
                }
                catch (NumberFormatException e) {
                    // not a message line
                }
            }
        }
        catch (IOException e) {
            // A read failure is printed to standard output, and the messages read before it stay
            // usable.
            CxLogging.logStdOut("Unable to read message file " + msgFileName + ": " + e.getMessage());
        }
    }

    public String getMsgFileName()
    {
        return msgFileName;
    }

    public boolean msgExists(int msgNumber)
    {
        return messages.containsKey(Integer.valueOf(msgNumber));
    }

    public CxExceptionObject generateMsg(int msgNumber, int severity, String... args)
    {
        Vector v = new Vector();
        for (int i = 0; i < args.length; i++)
            v.addElement(args[i]);
        return generateMsg(msgNumber, severity, v, null);
    }

    public CxExceptionObject generateMsg(int msgNumber, int severity, Vector args)
    {
        return generateMsg(msgNumber, severity, args, null);
    }

    public CxExceptionObject generateMsg(int msgNumber, int severity, Vector args, String sourceLocation)
    {
        String text = (String) messages.get(Integer.valueOf(msgNumber));
        StringBuffer result = new StringBuffer();
        if (text == null) {
            // Message 1021 with argument Order and a null file name gives "Message 1021 not found
            // in null: Order".
            result.append("Message ").append(msgNumber).append(" not found in ").append(msgFileName);
            for (int i = 0; i < args.size(); i++)
                result.append(i == 0 ? ": " : ", ").append(args.elementAt(i));
        }
        else {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                int close = text.indexOf('}', i);
                // "{}" and text without a closing brace stay literal; a non-number between braces
                // falls through and prints as plain text.
                if (c == '{' && close > i + 1) {
                    try {
                        int n = Integer.parseInt(text.substring(i + 1, close));
                        // Placeholders count from {1}: text "Spec {1} in {2}" with only Order
                        // gives "Spec Order in ", since a number beyond the arguments prints
                        // nothing; {0} would index -1 and throw.
                        result.append(n <= args.size() ? String.valueOf(args.elementAt(n - 1)) : "");
                        i = close;
                        continue;
                    }
                    catch (NumberFormatException e) {
                        // a plain brace
                    }
                }
                result.append(c);
            }
        }
        // An empty or null source location adds nothing; otherwise it follows in parentheses.
        if (sourceLocation != null && sourceLocation.length() > 0)
            result.append(" (").append(sourceLocation).append(")");
        return new CxExceptionObject(msgNumber, severity, result.toString());
    }
}
