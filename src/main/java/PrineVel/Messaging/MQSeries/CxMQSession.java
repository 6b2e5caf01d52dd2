/*
 * Connects at construction to one queue manager named in the MESSAGING section of the
 * configuration. publish opens each output queue and keeps it by name. send writes a message to
 * every queue kept so far. listen creates the single CxMQListener that removeEvent,
 * suspendMessaging, resumeMessaging and stopListening then act on. getCurrDepth and getMaxDepth
 * read a queue's depths through the same queue manager, whether or not that queue was published.
 */
package PrineVel.Messaging.MQSeries;

import PrineVel.CxConfigException;
import PrineVel.CxContext;
import PrineVel.Exceptions.MonitorException;
import PrineVel.Exceptions.MsgDrvException;
import PrineVel.Messaging.DataCommSession;
import PrineVel.Messaging.ReceiverCallback;
import PrineVel.WIPServices.WIPKey;

import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A connector's messaging session on the queue manager that the MESSAGING section names: it
 * sends message objects to the queues it publishes on, and runs a CxMQListener thread for the
 * queue it listens on.
 */
public class CxMQSession implements DataCommSession
{
    public static final int MAX_CONNECT_TRIES = 3;

    private String connectorName;
    private String qMgrName;
    private MQQueueManager qMgr;
    private Hashtable queues = new Hashtable();
    private CxMQMapping mapping = new CxMQMapping();
    private CxMQListener listener;

    public CxMQSession(String connectorName) throws MsgDrvException
    {
        this.connectorName = connectorName;
        try {
            // QUEUE_MANAGER, HOST_NAME and CLIENT_CHANNEL are required, and the first one missing
            // ends construction with message 9001.
            qMgrName = CxContext.config.getAttrValue("MESSAGING", "QUEUE_MANAGER");
            // MQEnvironment fields are static, so these settings apply to every later connection
            // in the process, not only to this session.
            MQEnvironment.hostname = CxContext.config.getAttrValue("MESSAGING", "HOST_NAME");
            MQEnvironment.channel = CxContext.config.getAttrValue("MESSAGING", "CLIENT_CHANNEL");
        }
        catch (CxConfigException e) {
            throw new MsgDrvException(CxContext.msgs.generateMsg(9001, 7, "MQSERIES " + e.getMessage()));
        }
        try {
            // PORT may be absent, but a value that is not a number stops construction in the same
            // way as a missing required setting.
            MQEnvironment.port = Integer.parseInt(CxContext.config.getAttrValue("MESSAGING", "PORT"));
        }
        catch (CxConfigException e) {
            // no PORT: the default port
        }
        catch (NumberFormatException e) {
            throw new MsgDrvException(CxContext.msgs.generateMsg(9001, 7, "MQSERIES " + e.getMessage()));
        }
        try {
            // The connection is opened last so that it uses the host, channel and port set just
            // above.
            qMgr = new MQQueueManager(qMgrName);
        }
        catch (MQException e) {
            throw new MsgDrvException(CxContext.msgs.generateMsg(9045, 7, connectorName + getMQException(e)));
        }
    }

    public void publish(String queueName) throws MsgDrvException
    {
        // Publishing a name again opens the queue again and replaces the stored handle.
        queues.put(queueName, open(queueName));
    }

    private MQQueue open(String queueName) throws MsgDrvException
    {
        try {
            // MQOO_FAIL_IF_QUIESCING makes the open fail while the queue manager is shutting down;
            // MQOO_INQUIRE lets depth read the queue's depths.
            return qMgr.accessQueue(queueName, MQC.MQOO_OUTPUT | MQC.MQOO_INQUIRE | MQC.MQOO_FAIL_IF_QUIESCING,
                                    qMgrName, null, null);
        }
        catch (MQException e) {
            throw new MsgDrvException(CxContext.msgs.generateMsg(9002, 6, queueName, getMQException(e)));
        }
    }

    public void send(Object msgObj) throws MsgDrvException
    {
        // With no published queues nothing is sent. A failure stops the loop, so queues visited
        // earlier keep the message and later queues never get it.
        for (Enumeration e = queues.keys(); e.hasMoreElements();) {
            String queueName = (String) e.nextElement();
            // A fresh MQMessage is built from the same message object for each queue.
            try {
                ((MQQueue) queues.get(queueName)).put(mapping.mapToMQMessage(msgObj), new MQPutMessageOptions());
            }
            catch (MQException mqe) {
                throw new MsgDrvException(CxContext.msgs.generateMsg(9003, 6, queueName, getMQException(mqe)));
            }
        }
    }

    /**
     * Hands back the events stored for this connector, then listens on the queue in a thread.
     */
    public void listen(String queueName, ReceiverCallback callback) throws MsgDrvException
    {
        listener = new CxMQListener(connectorName, queueName, callback, this);
        // recoverEvents runs on the calling thread, so it finishes before the listening thread
        // starts.
        listener.recoverEvents();
        new Thread(listener, "Listener " + queueName).start();
    }

    public void removeEvent(WIPKey key) throws MsgDrvException
    {
        // listen must have been called first, because the listener is created there.
        listener.removeEvent(key);
    }

    public void suspendMessaging()
    {
        // Before listen there is no listener, so this call and the two below do nothing.
        if (listener != null)
            listener.suspendListener();
    }

    public void resumeMessaging()
    {
        if (listener != null)
            listener.resumeListener();
    }

    public void stopListening()
    {
        if (listener != null)
            listener.stopListener();
    }

    public int getCurrDepth(String queueName) throws MonitorException
    {
        return depth(queueName, true);
    }

    public int getMaxDepth(String queueName) throws MonitorException
    {
        return depth(queueName, false);
    }

    private int depth(String queueName, boolean current) throws MonitorException
    {
        try {
            // A queue that was not published is opened for this call only and is not added to the
            // published set.
            MQQueue queue = queues.containsKey(queueName) ? (MQQueue) queues.get(queueName) : open(queueName);
            return current ? queue.getCurrentDepth() : queue.getMaximumDepth();
        }
        catch (MQException e) {
            throw new MonitorException(CxContext.msgs.generateMsg(9005, 6, queueName, getMQException(e)));
        }
        catch (MsgDrvException e) {
            // An open failure keeps its message object but is rethrown as a MonitorException.
            throw new MonitorException(e.getExceptionObject());
        }
    }

    public static String getMQException(MQException e)
    {
        // Starts with a space so callers can append it directly. For example, completion code 2
        // and reason code 2035 give " MQ completion code 2, reason code 2035".
        return " MQ completion code " + e.completionCode + ", reason code " + e.reasonCode;
    }
}
