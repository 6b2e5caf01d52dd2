// Part of the integration-server stand-in: drives a running connector agent as the server does,
// through the agent's IConnAgent object (bound as StopAgent's direct mode binds it: server name,
// connector name and "Agent"). One operation a run; it prints what comes back.
// Usage: AgentControl -sSERVER -aCONNECTOR suspend | resume | updateSubscription BO VERB
//        | cancelSubscription BO VERB | isSubscribed BO VERB | setTraceLevel LEVEL | perfMonitors
//        | reloadMessages
package StandIns;

import IdlStubs.IConnAgent;
import IdlStubs.IConnAgentHelper;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.ORB;

public class AgentControl
{
    public static void main(String[] args)
    {
        String server = null, connector = null;
        List<String> operation = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("-s"))
                server = arg.substring(2);
            else if (arg.startsWith("-a"))
                connector = arg.substring(2);
            else
                operation.add(arg);
        }
        if (server == null || connector == null || operation.isEmpty()) {
            System.out.println("Usage: AgentControl -sSERVER -aCONNECTOR OPERATION [BO VERB | LEVEL]");
            System.exit(1);
        }
        IConnAgent agent = IConnAgentHelper.bind(ORB.init(new String[0], System.getProperties()), server + connector + "Agent");
        String op = operation.get(0);
        String bo = operation.size() > 2 ? operation.get(1) : null, verb = operation.size() > 2 ? operation.get(2) : null;
        switch (op) {
            case "suspend": agent.Isuspend(); System.out.println("Suspended " + connector); break;
            case "resume": agent.Iresume(); System.out.println("Resumed " + connector); break;
            case "updateSubscription": System.out.println("Subscribed to " + bo + "." + verb + ": " + agent.IupdateSubscription(bo, verb)); break;
            case "cancelSubscription": System.out.println("Cancelled " + bo + "." + verb + ": " + agent.IcancelSubscription(bo, verb)); break;
            case "isSubscribed": System.out.println("Subscribed to " + bo + "." + verb + ": " + agent.IisSubscribed(bo, verb)); break;
            case "setTraceLevel":
                agent.IsetTraceLevel(Integer.parseInt(operation.get(1)));
                System.out.println("Trace level " + operation.get(1));
                break;
            case "perfMonitors": System.out.println(agent.IgetPerfMonitors()); break;
            case "reloadMessages": agent.IsetMessagingFile(); System.out.println("Message file reloaded"); break;
            default: System.out.println("Unknown operation " + op); System.exit(1);
        }
        System.exit(0);
    }
}
