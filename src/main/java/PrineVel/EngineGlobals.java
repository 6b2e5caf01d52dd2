package PrineVel;

/**
 * Settings of the running server. A server sets its engine at start, which takes the WIP
 * settings from the [WIP] section of its configuration (ENABLED, QUEUE_BROWSING, LISTENER_DELAY
 * in ms); in a process without an engine, such as the connector agent, WIP is off.
 */
public class EngineGlobals
{
    private static EngineInterface engine;
    private static boolean wipEnabled = false;
    private static boolean wipType = false;
    private static long listenerTime = 0;

    public static void setEngine(EngineInterface theEngine)
    {
        engine = theEngine;
        // Any value but "true" in any case, or no value, leaves the flag off.
        wipEnabled = "true".equalsIgnoreCase(setting("ENABLED"));
        wipType = "true".equalsIgnoreCase(setting("QUEUE_BROWSING"));
        String delay = setting("LISTENER_DELAY");
        // No LISTENER_DELAY means 0. A non-numeric one throws NumberFormatException out of
        // setEngine after engine and both flags are already set.
        listenerTime = delay == null ? 0 : Long.parseLong(delay);
    }

    private static String setting(String name)
    {
        // A CxConfigException reads as null, which the callers treat as off or 0.
        try {
            return CxContext.config.getAttrValue("WIP", name);
        }
        catch (CxConfigException e) {
            return null;
        }
    }

    public static EngineInterface getEngine()
    {
        return engine;
    }

    public static boolean getWIPEnabled()
    {
        return wipEnabled;
    }

    /**
     * True when the WIP listener keeps its place in the queue by browsing (wipQueueListen).
     */
    public static boolean getWIPType()
    {
        return wipType;
    }

    public static long getListenerTime()
    {
        return listenerTime;
    }
}
