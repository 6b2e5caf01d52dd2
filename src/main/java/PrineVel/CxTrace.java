package PrineVel;

/**
 * Trace output at a level: 0 is off, and higher levels write more.
 */
public class CxTrace
{
    private int level;

    public CxTrace(int level)
    {
        // Unlike isEnabled(), a check at level 0 passes even when tracing is off.
        this.level = level;
    }

    public boolean isEnabled()
    {
        return level > 0;
    }

    public boolean isEnabled(int atLevel)
    {
        return level >= atLevel;
    }

    public void write(String... parts)
    {
        System.out.println("[Trace] " + String.join(" ", parts));
    }
}
