package PrineVel;

/**
 * The process-wide configuration, messages, logging and trace.
 */
public class CxContext
{
    public static CxConfig config;
    public static CxMsgFormat msgs = new CxMsgFormat(null, "", null);
    public static CxLogging log = new CxLogging(null);
    public static CxTrace trace = new CxTrace(0);

    private static final CxVersion INFRASTRUCTURE_VERSION = new CxVersion("4.1.0");

    public static CxVersion getInfrastructureVersion()
    {
        return INFRASTRUCTURE_VERSION;
    }

    public static void setGlobalConfig(String configFileName, CxVersion version) throws CxConfigException
    {
        config = new CxConfig(configFileName);
    }

    public static void setGlobalMessaging(String msgFileName, String language)
    {
        msgs = new CxMsgFormat(msgFileName, language, null);
    }

    public static void setGlobalLogging(String logFileName, boolean echoToStdOut)
    {
        log = new CxLogging(logFileName);
    }

    /**
     * Loads the JDBC driver class that the DB_CONNECTIVITY section names.
     */
    public static void initAllJDBCDrivers() throws Exception
    {
        Class.forName(config.getAttrValue("DB_CONNECTIVITY", "DRIVER"));
    }
}
