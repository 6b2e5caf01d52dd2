/*
 * Entry point of the connector agent process. The constructor reads the command-line flags into a
 * table that getCmdLineArg and getConnectorName read later through the static instance. main then
 * either runs version mode, prints usage, or loads the global config, the message file and the
 * connector's own configuration in that order before handing control to
 * AgentBusinessObjectManager.run, which does not return normally.
 */
package JalvoDor;

import PrineVel.CxContext;

import java.util.Hashtable;

/**
 * Starts the connector agent.
 * Usage: AppEnd -nCONNECTOR -sSERVER -cCONNECTOR_CONFIG_FILE
 *        AppEnd -v -lAPPLICATION_LIBRARY   (prints the application part's version)
 * The global config and messages are ~/InterchangeSystem.cfg and ~/InterchangeSystem.txt.
 */
public class AppEnd
{
    public static final String COMMONMESSAGEFILENAME = "InterchangeSystem.txt";

    private static AppEnd theEnd;
    private Hashtable cmdLineArgs = new Hashtable();

    private AppEnd(String[] args)
    {
        // Pairs of flag letter and key name: "-nSales" stores ConnectorName=Sales. Matching is by
        // prefix, and everything after the two flag characters is the value.
        String[] names = { "n", "ConnectorName", "s", "ServerName", "c", "ConfigFile", "l", "DLLFileName" };
        for (int i = 0; i < args.length; i++) {
            // Only the exact argument -v sets version mode; the flag loop below still runs for it
            // but matches nothing.
            if (args[i].equals("-v"))
                cmdLineArgs.put("Version", "true");
            for (int n = 0; n < names.length; n += 2)
                if (args[i].startsWith("-" + names[n]))
                    cmdLineArgs.put(names[n + 1], args[i].substring(2));
        }
    }

    public static AppEnd getTheEnd()
    {
        return theEnd;
    }

    public boolean isConnectorInVersionMode()
    {
        return cmdLineArgs.containsKey("Version");
    }

    public String getCmdLineArg(String name)
    {
        return (String) cmdLineArgs.get(name);
    }

    public String getConnectorName()
    {
        return getCmdLineArg("ConnectorName");
    }

    /**
     * The application library that the connector's configuration names.
     */
    public String getDLLFileName()
    {
        return AppEndConfig.getConfig().getConfigProp("DLLFileName");
    }

    public static void main(String[] args) throws Exception
    {
        theEnd = new AppEnd(args);
        // Version mode with a library only builds the native interface and returns; no
        // configuration is loaded and run is never called.
        if (theEnd.isConnectorInVersionMode() && theEnd.getCmdLineArg("DLLFileName") != null) {
            new BusObjNativeInterface(new AgentBusinessObjectManager());
            return;
        }
        // -v without -l falls into the usage branch as well.
        if (theEnd.isConnectorInVersionMode() || theEnd.getConnectorName() == null || theEnd.getCmdLineArg("ServerName") == null
            || theEnd.getCmdLineArg("ConfigFile") == null) {
            System.out.println("Usage: AppEnd -nCONNECTOR -sSERVER -cCONNECTOR_CONFIG_FILE | AppEnd -v -lAPPLICATION_LIBRARY");
            System.exit(1);
        }
        String home = System.getProperty("user.home") + System.getProperty("file.separator");
        CxContext.setGlobalConfig(home + "InterchangeSystem.cfg", CxContext.getInfrastructureVersion());
        CxContext.setGlobalMessaging(home + COMMONMESSAGEFILENAME, "");
        // The connector configuration must be loaded before run, since run reads it at once
        // through getConfig.
        AppEndConfig.load(theEnd.getCmdLineArg("ConfigFile"), theEnd.getConnectorName());
        try {
            new AgentBusinessObjectManager().run(theEnd.getCmdLineArg("ServerName"));
        }
        catch (Exception e) {
            // a failed start ends the agent, listener thread and all
            CxContext.log.logMsg(e);
            // System.exit also stops the ORB and benchmark threads that run may already have
            // started.
            System.exit(-1);
        }
    }
}
