package PrineVel.Messaging;

import PrineVel.CxConfigException;
import PrineVel.CxContext;
import PrineVel.EngineGlobals;
import PrineVel.ReturnStatusDescriptor;
import PrineVel.StringMessage;
import PrineVel.Exceptions.MsgDrvException;
import PrineVel.WIPServices.MsgContext;
import PrineVel.WIPServices.WIPKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HexFormat;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Base of the queue listeners. It keeps the connector's work-in-progress store: the events that
 * a listener stores before it hands them on, in a folder of their own under the [WIP] DIRECTORY
 * of the configuration (by default the folder wip in the user's home directory), so that they
 * outlive the listening process, until the server has handled them (removeEvent). An event stored
 * with only its MsgContext stays on the queue and is read back from there by its message id.
 */
public abstract class CommonListener
{
    protected String connectorName;
    protected ReceiverCallback callback;
    protected DataCommSession session;
    protected byte[] lastMsgRead;
    private File store;

    public CommonListener(String connectorName, ReceiverCallback callback, DataCommSession session)
    {
        this.connectorName = connectorName;
        this.callback = callback;
        this.session = session;
        String folder = System.getProperty("user.home") + File.separator + "wip";
        try {
            // A configured DIRECTORY replaces the home-folder default; a CxConfigException keeps
            // the default.
            folder = CxContext.config.getAttrValue("WIP", "DIRECTORY");
        }
        catch (CxConfigException e) {
            // the default folder
        }
        // One subfolder per connector, so event numbers are counted per connector.
        store = new File(folder, connectorName);
        // The result is not checked; if the folder cannot be made, storing fails later with
        // message 9030.
        store.mkdirs();
        // Runs inside this constructor, before any subclass constructor body, so it may use only
        // this class's fields.
        findLastEventInQueue();
    }

    protected void storeEventPersistently(BusObjMsgObject msgObj) throws MsgDrvException
    {
        storeEventPersistently(null, msgObj);
    }

    protected void storeEventPersistently(MsgContext context, BusObjMsgObject msgObj) throws MsgDrvException
    {
        // With WIP off nothing is written and msgObj keeps whatever WIP key it had.
        if (!EngineGlobals.getWIPEnabled())
            return;
        // Next number is one past the highest stored, starting at 1: files 1.evt and 3.evt give 4.
        // Numbers freed by removeEvent below the highest are not reused, and a .evt name that is
        // not a number makes parseInt throw.
        int index = 1;
        String[] stored = store.list((dir, name) -> name.endsWith(".evt"));
        for (int i = 0; stored != null && i < stored.length; i++)
            index = Math.max(index, Integer.parseInt(stored[i].replace(".evt", "")) + 1);
        Properties event = new Properties();
        event.setProperty("transaction", String.valueOf(msgObj instanceof TransactionBusObjMsgObject));
        // With a context only the message id is kept, as lowercase hex (bytes 0x0A 0xFF become
        // "0aff"); the body stays on the queue.
        if (context != null)
            event.setProperty("msgId", HexFormat.of().formatHex(context.getMsgId()));
        else {
            // Properties rejects null values, so msg, magicId and tag must all be non-null here.
            event.setProperty("msg", (String) msgObj.getMsg());
            event.setProperty("magicId", msgObj.getMagicId());
            event.setProperty("tag", msgObj.getTag());
            if (msgObj.getReturnObj() != null)
                event.setProperty("status", msgObj.getReturnObj().toStringMessage().toString());
        }
        WIPKey key = new WIPKey(index);
        // A null context is stored too, so removeEvent then deletes only the file.
        key.setMsgContext(context);
        try (FileOutputStream out = new FileOutputStream(new File(store, index + ".evt"))) {
            event.store(out, connectorName);
        }
        catch (IOException e) {
            throw new MsgDrvException(CxContext.msgs.generateMsg(9030, 6, connectorName, e.getMessage()));
        }
        // Set only after the file is written; if writing fails msgObj keeps its previous key.
        msgObj.setWIPKey(key);
    }

    /**
     * Hands every stored event back to the callback, in the order they were stored.
     */
    protected void deliverOutstandingEvents(boolean benchMarking) throws MsgDrvException
    {
        // Keyed by Integer, so 2.evt comes before 10.evt, unlike name order.
        TreeMap events = storedEvents();
        for (Object index : events.keySet()) {
            Properties event = (Properties) events.get(index);
            // The key carries the file's own number, so removeEvent deletes this very file.
            WIPKey key = new WIPKey(((Integer) index).intValue());
            BusObjMsgObject msgObj;
            // If readThisEvent returns null the callback is skipped and the file stays.
            if (event.getProperty("msgId") != null)
                msgObj = readThisEvent(HexFormat.of().parseHex(event.getProperty("msgId")), key);
            else {
                // A missing transaction entry parses as false and gives a plain BusObjMsgObject.
                msgObj = Boolean.parseBoolean(event.getProperty("transaction"))
                    ? new TransactionBusObjMsgObject(event.getProperty("msg"), event.getProperty("magicId"))
                    : new BusObjMsgObject(event.getProperty("msg"), event.getProperty("magicId"));
                msgObj.setTag(event.getProperty("tag"));
                // Parsed with DELIMITER, the reverse of toStringMessage() used when storing.
                if (event.getProperty("status") != null)
                    msgObj.setReturnObj(new ReturnStatusDescriptor(new StringMessage(event.getProperty("status"), ReturnStatusDescriptor.DELIMITER)));
                msgObj.setWIPKey(key);
            }
            if (msgObj != null)
                callback.receiverCallback(msgObj);
        }
    }

    /**
     * Removes a stored event once the server has handled it: its file, and for an event that was
     * left on the queue also its message there.
     */
    public void removeEvent(WIPKey key) throws MsgDrvException
    {
        // The queue message goes first; if removing it throws, the file stays and the event is
        // handed back on the next recovery.
        if (key.getMsgContext() != null)
            removeThisEvent(key.getMsgContext().getMsgId());
        // The delete result is ignored, so removing an already removed event is no error.
        new File(store, key.getIndex() + ".evt").delete();
    }

    /**
     * Sets lastMsgRead to the id of the newest stored event that was left on the queue.
     */
    protected void findLastEventInQueue()
    {
        TreeMap events;
        try {
            // A read error is logged and lastMsgRead keeps its value, null on a first start.
            events = storedEvents();
        }
        catch (MsgDrvException e) {
            CxContext.log.logMsg(e.getExceptionObject());
            return;
        }
        // Newest means highest number; events stored without a message id are passed over.
        for (Object index : events.descendingKeySet()) {
            String msgId = ((Properties) events.get(index)).getProperty("msgId");
            if (msgId != null) {
                lastMsgRead = HexFormat.of().parseHex(msgId);
                return;
            }
        }
    }

    private TreeMap storedEvents() throws MsgDrvException
    {
        TreeMap events = new TreeMap();
        // listFiles gives null when the folder is missing or unreadable, which counts as no
        // events.
        File[] files = store.listFiles((dir, name) -> name.endsWith(".evt"));
        for (int i = 0; files != null && i < files.length; i++) {
            Properties event = new Properties();
            try (FileInputStream in = new FileInputStream(files[i])) {
                event.load(in);
            }
            catch (IOException e) {
                // One unreadable file stops the whole read with message 9031.
                throw new MsgDrvException(CxContext.msgs.generateMsg(9031, 6, files[i].getPath(), e.getMessage()));
            }
            // "12.evt" gives key 12; a name that is not a number throws NumberFormatException.
            events.put(Integer.valueOf(files[i].getName().replace(".evt", "")), event);
        }
        return events;
    }

    public abstract BusObjMsgObject readThisEvent(byte[] msgId, WIPKey key) throws MsgDrvException;

    protected abstract void removeThisEvent(byte[] msgId) throws MsgDrvException;

    protected abstract void suspendListener();

    protected abstract void resumeListener();

    protected abstract void stopListener();

    protected abstract boolean getSuspended();

    protected abstract boolean getInitStatus();
}
