package PrineVel;

import Connector.BusObjManager;
import PrineVel.Exceptions.CxEngineObjectNotFound;

/**
 * The running server, as the library sees it.
 */
public interface EngineInterface
{
    /**
     * Gives the BusObjManager of the named connector in this server.
     */
    BusObjManager getConnector(String connectorName) throws CxEngineObjectNotFound;
}
