package PrineVel;

/**
 * The version of the connector framework.
 */
public class ConnectorFrameworkVersion
{
    /**
     * This equals the infrastructure version in CxContext.
     */
    private static final CxVersion VERSION = new CxVersion("4.1.0");

    public static CxVersion getVersion()
    {
        return VERSION;
    }
}
