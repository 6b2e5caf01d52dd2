/*
 * Runs the connector agent process. run brings up the native application side, opens the messaging
 * session, publishes the IConnAgent servant under a name in the naming service, applies the
 * configured subscriptions, may start a benchmark thread, and then loops forever, polling the
 * application while active. connState is the state shared between that loop and the CORBA calls:
 * suspend and deactivate set it to inactive, which stops polling without ending the loop, while
 * resume sets it back. Events from the application travel back through deliverBusObj or
 * consumeSync to the messaging proxy.
 */
package JalvoDor;

import IdlStubs.IConnAgentPOA;

import PrineVel.BenchMark.BenchSourceObjectCreator;
import PrineVel.BusinessObject;
import PrineVel.CxContext;
import PrineVel.CxMsgFormat;
import PrineVel.CxVector;
import PrineVel.Exceptions.TransportException;
import PrineVel.ReturnStatusDescriptor;

import Server.RepositoryServices.ReposBenchBusObj;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * The connector agent: carries the server's requests to the native application part and the
 * application's events to the server, polls the application, and answers IConnAgent calls: the
 * server stops, suspends and resumes it and changes its subscriptions and trace level through
 * them. Its connection state is 4 while active and 6 while inactive.
 */
public class AgentBusinessObjectManager
{
    public CxMsgFormat commonMsgFile = CxContext.msgs;

    private BusObjNativeInterface appSide;
    private EventMsgInterface deliveryProxy;
    /**
     * Volatile because the CORBA request threads change it while the polling loop reads it; it is
     * 0 until messaging is up.
     */
    private volatile int connState = 0;
    private AgentBenchmarkWorkerThread benchmark;

    /**
     * Starts the agent: the native part with the business object specs, messaging, the CORBA
     * IConnAgent object, the subscriptions of the configuration, then polling.
     */
    void run(String serverName) throws Exception
    {
        AppEndConfig config = getConfig();
        appSide = new BusObjNativeInterface(this);
        // A non-zero result from init means the native side cannot run, so the process ends before
        // any messaging or CORBA object exists.
        if (appSide.init(CxContext.getInfrastructureVersion()) != 0) {
            logMsg(CxContext.msgs.generateMsg(17017, 7, AppEnd.getTheEnd().getConnectorName()).getFormattedMsg(), 7);
            System.exit(-1);
        }
        deliveryProxy = new EventMsgInterface(this);
        try {
            deliveryProxy.createSession();
        }
        catch (TransportException e) {
            logMsg(e.getMessage(), 7);
            // The native side is already up here, so it is shut down before the exit.
            appSide.terminate();
            System.exit(-1);
        }
        // Set active before the servant is published, so the first server call already finds the
        // agent active.
        connState = 4;
        // The name joins server name, connector name and Agent with no separator, for example
        // ServerA plus Sales gives ServerASalesAgent; rebind replaces any earlier object under it.
        registerAgent(serverName + AppEnd.getTheEnd().getConnectorName() + "Agent");
        String subscriptions = config.getConfigProp("Subscriptions");
        // Each comma-separated entry is BusObj.Verb, split at its first dot: "Customer.Create,
        // Order.Update" subscribes to Customer/Create and Order/Update. An entry without a dot
        // makes substring throw, and the exception leaves run.
        if (subscriptions != null)
            for (String s : subscriptions.split(","))
                appSide.SubscribeTo(s.substring(0, s.indexOf('.')).trim(), s.substring(s.indexOf('.') + 1).trim(), 0);
        startBenchmark(config.getConfigProp("BenchmarkBusObjects"));
        logMsg(CxContext.msgs.generateMsg(17018, 5, AppEnd.getTheEnd().getConnectorName()).getFormattedMsg(), 5);

        String frequency = config.getConfigProp("PollFrequency");
        // PollFrequency is in milliseconds, 10000 when unset; a value that is not a number throws
        // NumberFormatException out of run.
        long pollMillis = frequency == null ? 10000 : Long.parseLong(frequency);
        while (true) {
            // Polling needs both the active state and the native side's own consent; when inactive
            // the loop still wakes every interval but does nothing.
            if (connState == 4 && appSide.isAgentCapableOfPolling())
                appSide.poll();
            Thread.sleep(pollMillis);
        }
    }

    /**
     * Starts the agent throughput benchmark for the business objects and verbs of the
     * configuration's BenchmarkBusObjects, as BO:Verb,Verb;BO:Verb.
     */
    private void startBenchmark(String busObjs)
    {
        if (busObjs == null)
            return;
        CxVector benchmarkBusObjs = new CxVector();
        // "Customer:Create,Update;Order:Delete" gives two entries, Customer with "Create,Update"
        // and Order with "Delete"; only the name is trimmed, and an entry without a colon throws.
        for (String bo : busObjs.split(";"))
            benchmarkBusObjs.addElement(new ReposBenchBusObj(bo.substring(0, bo.indexOf(':')).trim(),
                                                             bo.substring(bo.indexOf(':') + 1)));
        benchmark = new AgentBenchmarkWorkerThread(this, new BenchSourceObjectCreator(), benchmarkBusObjs);
        benchmark.start();
    }

    private void registerAgent(String objectName) throws Exception
    {
        ORB orb = ORB.init(new String[0], System.getProperties());
        POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        poa.the_POAManager().activate();
        NamingContextExt names = NamingContextExtHelper.narrow(orb.resolve_initial_references("NameService"));
        names.rebind(names.to_name(objectName), poa.servant_to_reference(new IConnAgentPOA() {
            public void IshutdownImmediate()
            {
                logMsg(CxContext.msgs.generateMsg(17019, 5, AppEnd.getTheEnd().getConnectorName()).getFormattedMsg(), 5);
                terminate();
                // exit once the reply has gone back
                new Thread(() -> {
                    try {
                        // A short grace period for the reply; an interrupt just cuts it short and
                        // the exit still happens.
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e) {
                    }
                    System.exit(0);
                }).start();
            }

            public void Isuspend()
            {
                suspend();
            }

            public void Iresume()
            {
                resume();
            }

            public int IupdateSubscription(String busObjName, String verb)
            {
                return appSide.updateSubscription(busObjName, verb, 0, 0);
            }

            public int IcancelSubscription(String busObjName, String verb)
            {
                return appSide.CancelSub(busObjName, verb, "");
            }

            public boolean IisSubscribed(String busObjName, String verb)
            {
                return appSide.isSubscribed(busObjName, verb);
            }

            public void IsetTraceLevel(int level)
            {
                // The Java trace level is process-wide and static, so it changes for every reader;
                // the native side gets the same level as a string.
                AppEndConfig.traceLevel = level;
                appSide.setTraceLevel(String.valueOf(level));
            }

            public String IgetPerfMonitors()
            {
                return appSide.getPerfMonitors();
            }

            public void IsetMessagingFile()
            {
                appSide.setMessagingFile();
            }
        }));
    }

    public AppEndConfig getConfig()
    {
        return AppEndConfig.getConfig();
    }

    public int getConnState()
    {
        return connState;
    }

    public int DoVerbFor(StringBucket busObj, String cookie, boolean trnxFlag, String cxID,
                         ReturnStatusDescriptor returnStatus)
    {
        // cxID is not passed to the native side.
        return appSide.DoVerbFor(busObj, cookie, trnxFlag, returnStatus);
    }

    /**
     * Posts an event of the application to the server; -1 when it cannot be sent.
     */
    public int deliverBusObj(String busObj)
    {
        try {
            // Transport failures are logged and turned into -1; other results of the proxy come
            // back as they are.
            return deliveryProxy.deliverBusObj(busObj);
        }
        catch (TransportException e) {
            logMsg(e.getMessage(), 6);
            return -1;
        }
    }

    /**
     * Delivers an event of the application to the server while the application waits; the return
     * status says whether it was sent.
     */
    public void consumeSync(String verb, BusinessObject busObj, ReturnStatusDescriptor returnStatus)
    {
        int status;
        try {
            status = deliveryProxy.deliverBusObj(busObj);
        }
        catch (TransportException e) {
            status = -1;
            returnStatus.setErrorString(e.getMessage());
        }
        // A proxy result of 0 maps to status 1; any other result, including the -1 of a failed
        // send, maps to -1.
        returnStatus.setStatus(status == 0 ? 1 : -1);
    }

    /**
     * The collaborations that the configuration's CollaborationNames lists, or null.
     */
    public String[] getCollabNames()
    {
        String names = getConfig().getConfigProp("CollaborationNames");
        // Names are split at commas without trimming, so "A, B" gives "A" and " B".
        return names == null ? null : names.split(",");
    }

    public void deactivate()
    {
        connState = 6;
        deliveryProxy.deactivate();
    }

    /**
     * Makes the agent inactive and suspends the application part.
     */
    public void suspend()
    {
        // The agent is marked inactive and messaging deactivated before the application side is
        // suspended.
        deactivate();
        appSide.suspend();
    }

    public void resume()
    {
        // The reverse of suspend: state and messaging come back before the application side
        // resumes, so events it sends at once can go out.
        connState = 4;
        deliveryProxy.activate();
        appSide.resume();
    }

    public void terminate()
    {
        // Both checks allow terminate before run has created the native side or when no benchmark
        // runs.
        connState = 6;
        if (benchmark != null)
            benchmark.stopThread();
        if (appSide != null)
            appSide.terminate();
    }

    public void trace(String text)
    {
        CxContext.trace.write(AppEnd.getTheEnd().getConnectorName(), "ConnectorAgent", text);
    }

    public void trace(String text, String collab, String led)
    {
        CxContext.trace.write(AppEnd.getTheEnd().getConnectorName(), "ConnectorAgent", collab, led, text);
    }

    public void logMsg(String text)
    {
        CxContext.log.logMsg(text);
    }

    public void logMsg(String text, int severity)
    {
        // The severity is not used; every message goes to the same log.
        logMsg(text);
    }
}
