/*
 * Writes timestamped log entries either to standard output or by appending to a file, opening and
 * closing the file for each entry.
 */
package PrineVel;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes log entries to standard output or to the log file that the global logging names.
 */
public class CxLogging
{
    private String logFileName;

    public CxLogging(String logFileName)
    {
        // Null or STDOUT, in any case, means standard output.
        this.logFileName = (logFileName == null || logFileName.equalsIgnoreCase("STDOUT")) ? null : logFileName;
    }

    public static void logStdOut(String msg)
    {
        System.out.println(msg);
    }

    /**
     * Synchronized so entries written through this instance from several threads come out whole
     * and in turn.
     */
    public synchronized void logMsg(String msg)
    {
        String entry = "[" + new Date() + "] " + msg;
        if (logFileName == null) {
            logStdOut(entry);
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(logFileName, true))) {
            out.println(entry);
        }
        catch (IOException e) {
            // A file that cannot be opened or written sends the entry to standard output instead
            // of losing it.
            logStdOut(entry);
        }
    }

    public void logMsg(CxExceptionObject eo)
    {
        logMsg(eo == null ? "null" : eo.getFormattedMsg());
    }

    public void logMsg(Throwable t)
    {
        logMsg(t.toString());
    }
}
