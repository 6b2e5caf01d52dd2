/*
 * Holds a version number as the text it was given and returns it unchanged from toString;
 * LATESTVERSION wraps 4.1.0.
 */
package PrineVel;

/**
 * A dotted version number such as 4.1.0.
 */
public class CxVersion
{
    public static final CxVersion LATESTVERSION = new CxVersion("4.1.0");

    private String version;

    public CxVersion(String version)
    {
        this.version = version;
    }

    public String toString()
    {
        return version;
    }
}
