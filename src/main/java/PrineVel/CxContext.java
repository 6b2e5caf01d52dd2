package PrineVel;

/**
 * The process-wide configuration, messages, logging and trace.
 */
public class CxContext
{
    public static CxConfig config;
    /**
     * This is usable before setGlobalMessaging. With no file, every message comes out as "not
     * found" together with its arguments.
     */
    public static CxMsgFormat msgs = new CxMsgFormat(null, "", null);
    /**
     * A null file name means entries go to standard output.
     */
    public static CxLogging log = new CxLogging(null);
    public static CxTrace trace = new CxTrace(0);

    private static BusObjSpecDir specDir;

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
     * The business object specs of the folder that [BUSINESS_OBJECTS] SPEC_DIRECTORY names
     * (by default the folder specs in the user's home directory), read on first use.
     */
    public static synchronized BusObjSpecDir getSpecDir()
    {
        // The method is synchronized so that concurrent first calls read the folder only once.
        // Later changes to the folder are not seen.
        if (specDir == null) {
            String folder = System.getProperty("user.home") + System.getProperty("file.separator") + "specs";
            try {
                // Any failure, whether the config, the section or the attribute is missing, keeps
                // the default folder in the home directory.
                folder = config.getAttrValue("BUSINESS_OBJECTS", "SPEC_DIRECTORY");
            }
            catch (Exception e) {
                // the default folder
            }
            specDir = new BusObjSpecDir(folder);
        }
        return specDir;
    }

    /**
     * Loads the JDBC driver class that the DB_CONNECTIVITY section names.
     */
    public static void initAllJDBCDrivers() throws Exception
    {
        Class.forName(config.getAttrValue("DB_CONNECTIVITY", "DRIVER"));
    }
}
