package JalvoDor;

/**
 * The application side of the connector agent, as the agent calls it.
 */
public interface AppSideOperations
{
    /**
     * The business object travels in busObjBuffer, whose content the application side may replace.
     */
    int DoVerbFor(StringBucket busObjBuffer, String cookieOrkeyValue, boolean trnxFlag,
                  PrineVel.ReturnStatusDescriptor returnStatus);

    int poll();

    int terminate();

    boolean isAgentCapableOfPolling();

    ConnectorInterface getAppConnector();

    void suspend();

    void resume();

    /**
     * The status comes back in statusDescriptor, which the application side fills in place.
     */
    void consumeSync(String verb, StringBucket busObj, StringBucket statusDescriptor);

    String getCollabNames();
}
