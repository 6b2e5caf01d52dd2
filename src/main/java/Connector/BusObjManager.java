package Connector;

import java.util.Vector;

/**
 * The server's side of a connector: what the server knows of its business objects' subscribers.
 */
public class BusObjManager
{
    private Vector delayedSubscriberSpecs;

    /**
     * @param delayedSubscriberSpecs the business object specs whose events have subscribers that
     *        take them later
     */
    public BusObjManager(Vector delayedSubscriberSpecs)
    {
        this.delayedSubscriberSpecs = delayedSubscriberSpecs;
    }

    public boolean hasDelayedSubscribersForEvent(String specName)
    {
        return delayedSubscriberSpecs.contains(specName);
    }
}
