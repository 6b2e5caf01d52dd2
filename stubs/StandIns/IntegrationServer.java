// Stand-in for the integration server: registers an IEngine under its name in the CORBA naming
// service, checks logins against the user and password it is started with, serves the event
// flows of a flows file and the connectors that it is told of.
// With -l it is also the server's side of the first connector over MQ: it listens on that
// connector's SendQueue through the messaging layer (WIP as its configuration's [WIP] section
// says) and prints every message it is handed; -d names the business object specs whose events
// have delayed subscribers. Once it has printed an event that WIP stored, it removes that event
// from the store. ServerRequest puts the server's requests on a ListenQueue.
// Usage: IntegrationServer -sSERVER -uUSER -pPASSWORD [-fFLOWS_FILE] [-cCONNECTOR,CONNECTOR...]
//        [-lSEND_QUEUE [-dSPEC,SPEC...]]
// Flows file: "EVENT id" starts a flow; each line after it is one stack entry,
// "component|type|initiator|participant|start time in ms".
package StandIns;

import Connector.BusObjManager;
import IdlStubs.*;
import PrineVel.CxContext;
import PrineVel.EngineGlobals;
import PrineVel.EngineInterface;
import PrineVel.Exceptions.MsgDrvException;
import PrineVel.Messaging.BusObjMsgObject;
import PrineVel.Messaging.DataCommSession;
import PrineVel.Messaging.MsgDriver;
import PrineVel.Messaging.ReceiverCallback;
import PrineVel.Messaging.UntypedMsgObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

public class IntegrationServer extends IEnginePOA implements EngineInterface, ReceiverCallback
{
    Vector delayedSubscriberSpecs = new Vector();
    String sendQueue;
    DataCommSession session;

    static ORB orb;
    static POA poa;
    String serverName, user, password;
    List<String> connectors = new ArrayList<>();
    List<IflowExecContextStruct> flows = new ArrayList<>();

    public static void main(String[] args) throws Exception
    {
        IntegrationServer server = new IntegrationServer();
        for (String arg : args) {
            String value = arg.substring(2);
            switch (arg.charAt(1)) {
                case 's': server.serverName = value; break;
                case 'u': server.user = value; break;
                case 'p': server.password = value; break;
                case 'f': server.readFlows(value); break;
                case 'c': server.connectors.addAll(Arrays.asList(value.split(","))); break;
                case 'l': server.sendQueue = value; break;
                case 'd': server.delayedSubscriberSpecs.addAll(Arrays.asList(value.split(","))); break;
                default: System.out.println("Usage: IntegrationServer -sSERVER -uUSER -pPASSWORD [-fFLOWS] [-cCONNECTORS] [-lSEND_QUEUE [-dSPECS]]"); System.exit(1);
            }
        }
        orb = ORB.init(new String[0], System.getProperties());
        poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        NamingContextExt names = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
        names.rebind(names.to_name(server.serverName), reference(server));
        if (server.sendQueue != null) {
            String home = System.getProperty("user.home") + System.getProperty("file.separator");
            CxContext.setGlobalConfig(home + "InterchangeSystem.cfg", CxContext.getInfrastructureVersion());
            CxContext.setGlobalMessaging(home + "InterchangeSystem.txt", "");
            EngineGlobals.setEngine(server);
            try {
                server.session = new MsgDriver().createSession(server.connectors.get(0));
                server.session.listen(server.sendQueue, server);
            }
            catch (MsgDrvException e) {
                System.out.println(e.getMessage());
                System.exit(-1);
            }
        }
        System.out.println("Server " + server.serverName + " is up, connectors " + server.connectors);
        orb.run();
    }

    static org.omg.CORBA.Object reference(Servant servant)
    {
        try {
            return poa.servant_to_reference(servant);
        }
        catch (Exception e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    void readFlows(String fileName) throws Exception
    {
        String eventId = null;
        List<IflowExecStatusStruct> stack = new ArrayList<>();
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(fileName)));
        lines.add("EVENT");
        for (String line : lines) {
            if (line.startsWith("EVENT")) {
                if (eventId != null)
                    flows.add(new IflowExecContextStruct(eventId, stack.toArray(new IflowExecStatusStruct[0])));
                eventId = line.substring(5).trim();
                stack = new ArrayList<>();
            }
            else if (line.contains("|")) {
                String[] f = line.split("\\|");
                stack.add(new IflowExecStatusStruct(f[0], f[1], f[2], f[3], Long.parseLong(f[4].trim())));
            }
        }
    }

    public BusObjManager getConnector(String connectorName)
    {
        return new BusObjManager(delayedSubscriberSpecs);
    }

    public synchronized void receiverCallback(BusObjMsgObject msgObj)
    {
        System.out.println("Received business object, magic id " + msgObj.getMagicId() + ", tag " + msgObj.getTag()
            + (msgObj.getReturnObj() == null ? "" : ", status " + msgObj.getReturnObj().getStatus()
               + " " + msgObj.getReturnObj().getErrorString()) + ": " + readable(msgObj.getMsg()));
        try {
            if (msgObj.getWIPKey() != null)
                session.removeEvent(msgObj.getWIPKey());
        }
        catch (MsgDrvException e) {
            System.out.println(e.getMessage());
        }
    }

    public synchronized void receiverCallback(UntypedMsgObject msgObj)
    {
        System.out.println("Received message " + msgObj.getName() + ", tag " + msgObj.getTag() + ": " + readable(msgObj.getMsg()));
    }

    static String readable(Object text)
    {
        return ((String) text).replace('\u0001', '|').replace('\u0003', '/').replace('\u0004', ';');
    }

    public IReposSession IgetRepositorySession(String userName, String pw) throws ICxServerError
    {
        if (!userName.equals(user) || !pw.equals(password))
            throw new ICxServerError("Login of " + userName + " refused");
        return IReposSessionHelper.narrow(reference(new IReposSessionPOA() {}));
    }

    public boolean IserverUp()
    {
        return true;
    }

    public ICxFlowTracing IgetFlowTracing()
    {
        return ICxFlowTracingHelper.narrow(reference(new ICxFlowTracingPOA() {
            public IflowExecContextStruct[] IgetAllFlowExecStatusesArray()
            {
                return flows.toArray(new IflowExecContextStruct[0]);
            }
        }));
    }

    public IConnector IgetConnector(String connectorName) throws ICxServerError
    {
        if (!connectors.contains(connectorName))
            throw new ICxServerError("No connector " + connectorName);
        IConnectorAgent agent = IConnectorAgentHelper.narrow(reference(new IConnectorAgentPOA() {
            public void Iterminate()
            {
                System.out.println("Terminating agent " + connectorName);
                IConnAgentHelper.bind(orb, serverName + connectorName + "Agent").IshutdownImmediate();
            }
        }));
        return IConnectorHelper.narrow(reference(new IConnectorPOA() {
            public IConnectorAgent IgetConnectorAgent()
            {
                return agent;
            }
        }));
    }
}
