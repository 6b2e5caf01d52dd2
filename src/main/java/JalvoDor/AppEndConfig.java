/*
 * Holds the connector's configuration as one static instance that load replaces and getConfig
 * returns, null until load has run. Values are trimmed on the way out. The role methods read
 * AgentRole each time, with exact, case-sensitive matches, so an unknown role is none of the
 * three.
 */
package JalvoDor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The connector's configuration: a file of Name=Value properties. AgentRole is master (the
 * default, polling, without slaves), slave or pollingSlave; TraceLevel sets traceLevel.
 */
public class AppEndConfig
{
    /**
     * Written by the constructor from TraceLevel and later by the agent's IsetTraceLevel call.
     */
    public static int traceLevel = 0;

    private static AppEndConfig theConfig;
    private Properties props = new Properties();

    private AppEndConfig(String fileName, String connectorName) throws IOException
    {
        try (FileInputStream in = new FileInputStream(fileName)) {
            props.load(in);
        }
        // A ConnectorName in the file wins over the one given on the command line.
        if (props.getProperty("ConnectorName") == null)
            props.setProperty("ConnectorName", connectorName);
        // A TraceLevel that is not an integer makes load throw NumberFormatException.
        traceLevel = Integer.parseInt(props.getProperty("TraceLevel", "0").trim());
    }

    public static void load(String fileName, String connectorName) throws IOException
    {
        theConfig = new AppEndConfig(fileName, connectorName);
    }

    public static AppEndConfig getConfig()
    {
        return theConfig;
    }

    public String getConfigProp(String name)
    {
        String value = props.getProperty(name);
        return value == null ? null : value.trim();
    }

    private String role()
    {
        return props.getProperty("AgentRole", "master").trim();
    }

    public boolean isThisASlave()
    {
        // A pollingSlave counts as a slave too.
        return role().equals("slave") || isThisAPollingSlave();
    }

    public boolean isThisAMasterWithoutSlaves()
    {
        // Only the exact value master, or no AgentRole at all, counts here.
        return role().equals("master");
    }

    public boolean isThisAPollingSlave()
    {
        return role().equals("pollingSlave");
    }

    /**
     * The DeltaSupport property of a business object (BOName.DeltaSupport), or "false".
     */
    public String getDeltaSupport(String boName)
    {
        return props.getProperty(boName + ".DeltaSupport", "false").trim();
    }
}
