package PrineVel;

/**
 * Constants shared by the server's classes.
 */
public interface CxConstant
{
    /**
     * The built-in resource classes that every repository holds: name, then tag.
     */
    String[][] internalResourceClasses = {
        { "_CP_REPOSITORY", "Repository connection pool" },
        { "_CP_EVENT_MANAGEMENT", "Event management connection pool" }
    };
}
