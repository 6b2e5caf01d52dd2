package PrineVel.Messaging;

import PrineVel.BusinessObject;
import PrineVel.Exceptions.TransportException;

/**
 * Carries the agent's business objects to the server.
 */
public interface DeliveryProxy
{
    void createSession() throws TransportException;

    /**
     * The overload below takes a String instead of a BusinessObject.
     */
    int deliverBusObj(BusinessObject busObj) throws TransportException;

    int deliverBusObj(String busObj) throws TransportException;

    void deactivate();

    void activate();
}
