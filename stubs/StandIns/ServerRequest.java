// Part of the integration-server stand-in: puts one request business object of the server on a
// connector's ListenQueue, as the server does, and exits.
// Usage: ServerRequest -cCONNECTOR -qLISTEN_QUEUE -vVERB -bSPEC [-kCOOKIE] [-tTAG] [-x] NAME=VALUE...
// -k is the magic id that the reply carries back; -x sends it as a transaction business object.
package StandIns;

import PrineVel.CxContext;
import PrineVel.Messaging.BusObjMsgObject;
import PrineVel.Messaging.DataCommSession;
import PrineVel.Messaging.MsgDriver;
import PrineVel.Messaging.TransactionBusObjMsgObject;
import PrineVel.StringMessage;

public class ServerRequest
{
    public static void main(String[] args) throws Exception
    {
        String connector = null, queue = null, verb = null, spec = null, cookie = "Request", tag = "";
        boolean transaction = false;
        StringMessage attributes = new StringMessage();
        for (String arg : args) {
            String value = arg.substring(arg.startsWith("-") ? 2 : 0);
            if (!arg.startsWith("-")) {
                attributes.appendField(value.substring(0, value.indexOf('=')));
                attributes.appendField(value.substring(value.indexOf('=') + 1));
                continue;
            }
            switch (arg.charAt(1)) {
                case 'c': connector = value; break;
                case 'q': queue = value; break;
                case 'v': verb = value; break;
                case 'b': spec = value; break;
                case 'k': cookie = value; break;
                case 't': tag = value; break;
                case 'x': transaction = true; break;
                default: System.out.println("Usage: ServerRequest -cCONNECTOR -qQUEUE -vVERB -bSPEC [-kCOOKIE] [-tTAG] [-x] NAME=VALUE..."); System.exit(1);
            }
        }
        String home = System.getProperty("user.home") + System.getProperty("file.separator");
        CxContext.setGlobalConfig(home + "InterchangeSystem.cfg", CxContext.getInfrastructureVersion());
        CxContext.setGlobalMessaging(home + "InterchangeSystem.txt", "");
        String busObj = spec + StringMessage.DEFAULT_DELIMITER + verb
            + (attributes.hasMoreFields() ? StringMessage.DEFAULT_DELIMITER + attributes : "");
        BusObjMsgObject request = transaction ? new TransactionBusObjMsgObject(busObj, cookie) : new BusObjMsgObject(busObj, cookie);
        request.setTag(tag);
        DataCommSession session = new MsgDriver().createSession(connector);
        session.publish(queue);
        session.send(request);
        System.out.println("Put " + verb + " " + spec + " on " + queue);
        System.exit(0);
    }
}
