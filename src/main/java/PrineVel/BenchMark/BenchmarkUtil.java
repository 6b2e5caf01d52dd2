/*
 * Splits a comma-separated verb list: "Create, ,Update," gives Create and Update, since
 * StringTokenizer skips empty tokens and the length check drops tokens that were only spaces.
 */
package PrineVel.BenchMark;

import java.util.StringTokenizer;
import java.util.Vector;
import java.util.Enumeration;

/**
 * Helpers of the benchmarks.
 */
public class BenchmarkUtil
{
    /**
     * The verbs of a comma-separated list.
     */
    public static Enumeration parseVerbs(String verbs)
    {
        Vector result = new Vector();
        for (StringTokenizer tk = new StringTokenizer(verbs, ","); tk.hasMoreTokens();) {
            String verb = tk.nextToken().trim();
            if (verb.length() > 0)
                result.addElement(verb);
        }
        return result.elements();
    }
}
