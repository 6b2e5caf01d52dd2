package PrineVel.Messaging.MQSeries;

import static org.junit.jupiter.api.Assertions.*;

import Connector.BusObjManager;
import PrineVel.CxContext;
import PrineVel.EngineGlobals;
import PrineVel.Messaging.*;
import PrineVel.ReturnStatusDescriptor;
import PrineVel.StringMessage;
import com.ibm.mq.*;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testsupport.ProgramRun;

class CxMQListenerTest {
    static Process queueManager;

    static class Collector implements ReceiverCallback {
        LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();
        public void receiverCallback(BusObjMsgObject m) { received.add(m); }
        public void receiverCallback(UntypedMsgObject m) { received.add(m); }
        Object next(int seconds) throws InterruptedException { return received.poll(seconds, TimeUnit.SECONDS); }
    }

    @BeforeAll
    static void start() throws Exception {
        queueManager = ProgramRun.startServer(11414, List.of(), "StandIns.QueueManagerServer", "-mCX.QMGR", "-p11414",
            "-qQ.PLAIN,Q.WIP,Q.SUSPEND,Q.BACK");
    }

    @AfterAll
    static void stop() {
        queueManager.destroy();
    }

    /** Loads a config on this test's queue manager port; the WIP section switches WIP on for a server. */
    static Path configure(int port, String wip) throws Exception {
        Path folder = Files.createTempDirectory("wip");
        String cfg = ProgramRun.config().replace("PORT=1414", "PORT=" + port + "\nWAIT_INTERVAL=1\nMAX_RETRIES=2\nSLEEP=1")
            + "\n[WIP]\nDIRECTORY=" + folder + "\n" + wip;
        CxContext.setGlobalConfig(ProgramRun.writeFile("listener.cfg", cfg).toString(), null);
        CxContext.setGlobalMessaging(ProgramRun.HOME.resolve("InterchangeSystem.txt").toString(), "");
        EngineGlobals.setEngine(name -> new BusObjManager(new Vector(List.of("Customer"))));
        return folder.resolve("CONN");
    }

    static DataCommSession sender(String queue) throws Exception {
        DataCommSession s = new MsgDriver().createSession("SERVER");
        s.publish(queue);
        return s;
    }

    /** Waits up to 5 seconds for the listener thread of the queue to end. */
    static void awaitListenerEnd(String queue) throws InterruptedException {
        java.util.function.BooleanSupplier runs = () -> Thread.getAllStackTraces().keySet().stream()
            .anyMatch(t -> t.getName().equals("Listener " + queue));
        for (int i = 0; i < 50 && runs.getAsBoolean(); i++)
            Thread.sleep(100);
        assertFalse(runs.getAsBoolean());
    }

    @Test
    void handsEachMessageToTheCallbackInOrderAndStoresNothingWithWipOff() throws Exception {
        Path store = configure(11414, "");
        Collector c = new Collector();
        new MsgDriver().createSession("CONN").listen("Q.PLAIN", c);
        DataCommSession s = sender("Q.PLAIN");
        s.send(new UntypedMsgObject("hello", "t1", "ACK"));
        s.send(new BusObjMsgObject("Customer\u0001Create", "cookie1"));
        s.send(new TransactionBusObjMsgObject("Order\u0001Create", "cookie2"));
        s.send(new BusObjMsgObject("Customer\u0001Create", "SubscriptionDelivery"));
        assertEquals("ACK", ((UntypedMsgObject) c.next(5)).getName());
        assertEquals("cookie1", ((BusObjMsgObject) c.next(5)).getMagicId());
        assertInstanceOf(TransactionBusObjMsgObject.class, c.next(5));
        assertNull(((BusObjMsgObject) c.next(5)).getWIPKey());
        // messages with their own correlation ids, put by another program
        MQQueue raw = new MQQueueManager("CX.QMGR").accessQueue("Q.PLAIN", MQC.MQOO_OUTPUT, "CX.QMGR", null, null);
        for (String id : new String[] {"A", "B"}) {
            MQMessage m = new CxMQMapping().mapToMQMessage(new UntypedMsgObject(id, "t", id));
            m.correlationId = java.util.Arrays.copyOf(id.getBytes(), 24);
            raw.put(m, new MQPutMessageOptions());
        }
        assertEquals("A", ((UntypedMsgObject) c.next(5)).getName());
        assertEquals("B", ((UntypedMsgObject) c.next(5)).getName());
        assertEquals(0, ((CxMQSession) s).getCurrDepth("Q.PLAIN"));
        assertEquals(0, Files.list(store).count());
    }

    @Test
    void wipRecoversOnlyTheEventsNotHandledBeforeARestart() throws Exception {
        Path store = configure(11414, "ENABLED=true\nQUEUE_BROWSING=true\n");
        Collector c = new Collector();
        DataCommSession listening = new MsgDriver().createSession("CONN");
        listening.listen("Q.WIP", c);
        DataCommSession s = sender("Q.WIP");
        BusObjMsgObject customer = new BusObjMsgObject("Customer\u0001Create", "SubscriptionDelivery");
        customer.setReturnObj(new ReturnStatusDescriptor(new StringMessage("1\u0004done", ReturnStatusDescriptor.DELIMITER)));
        s.send(customer);
        s.send(new BusObjMsgObject("Order\u0001Create", "SubscriptionDelivery"));
        s.send(new BusObjMsgObject("Order\u0001Delete", "SubscriptionDelivery"));
        assertEquals("Customer\u0001Create", ((BusObjMsgObject) c.next(5)).getMsg());
        listening.removeEvent(((BusObjMsgObject) c.next(5)).getWIPKey());
        assertEquals("Order\u0001Delete", ((BusObjMsgObject) c.next(5)).getMsg());
        // the handled Order event is gone from the queue; the other one, without delayed subscribers, stays
        assertEquals(1, ((CxMQSession) s).getCurrDepth("Q.WIP"));

        listening.stopListening();
        awaitListenerEnd("Q.WIP");
        Collector recovered = new Collector();
        DataCommSession restarted = new MsgDriver().createSession("CONN");
        restarted.listen("Q.WIP", recovered);
        BusObjMsgObject first = (BusObjMsgObject) recovered.next(5);
        BusObjMsgObject second = (BusObjMsgObject) recovered.next(5);
        assertNull(recovered.next(2));
        assertEquals("Customer\u0001Create", first.getMsg());
        assertEquals("done", first.getReturnObj().getErrorString());
        assertEquals("Order\u0001Delete", second.getMsg());
        restarted.removeEvent(first.getWIPKey());
        restarted.removeEvent(second.getWIPKey());
        assertEquals(0, ((CxMQSession) s).getCurrDepth("Q.WIP"));
        assertEquals(0, Files.list(store).count());

        restarted.stopListening();
        new MsgDriver().createSession("CONN").listen("Q.WIP", recovered);
        assertNull(recovered.next(2));
    }

    @Test
    void suspendHoldsDeliveryAndStopEndsTheThread() throws Exception {
        configure(11414, "");
        Collector c = new Collector();
        DataCommSession listening = new MsgDriver().createSession("CONN");
        listening.listen("Q.SUSPEND", c);
        DataCommSession s = sender("Q.SUSPEND");
        listening.suspendMessaging();
        s.send(new UntypedMsgObject("held", "t", "HELD"));
        assertNull(c.next(2));
        listening.resumeMessaging();
        assertEquals("HELD", ((UntypedMsgObject) c.next(5)).getName());
        // resumes from another thread while messages arrive hold up no delivery
        DataCommSession resumed = listening;
        Thread resumer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted())
                resumed.resumeMessaging();
        });
        resumer.start();
        for (int i = 0; i < 20; i++)
            s.send(new UntypedMsgObject("m" + i, "t", "M"));
        for (int i = 0; i < 20; i++)
            assertNotNull(c.next(5), "delivered " + i);
        resumer.interrupt();
        listening.stopListening();
        awaitListenerEnd("Q.SUSPEND");

        // a message that arrives while the listener is suspended stays on the queue when it stops
        listening = new MsgDriver().createSession("CONN");
        listening.listen("Q.SUSPEND", c);
        listening.suspendMessaging();
        s.send(new UntypedMsgObject("kept", "t", "KEPT"));
        Thread.sleep(1000);
        listening.stopListening();
        awaitListenerEnd("Q.SUSPEND");
        assertNull(c.next(1));
        assertEquals(1, ((CxMQSession) s).getCurrDepth("Q.SUSPEND"));
    }

    @Test
    void brokenConnectionIsRetriedThenTheListenerStops() throws Exception {
        Process qm = ProgramRun.startServer(11415, List.of(), "StandIns.QueueManagerServer", "-mCX.QMGR", "-p11415", "-qQ.BACK");
        configure(11415, "");
        Collector c = new Collector();
        new MsgDriver().createSession("CONN").listen("Q.BACK", c);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            qm.destroy();
            qm.waitFor();
            qm = ProgramRun.startServer(11415, List.of(), "StandIns.QueueManagerServer", "-mCX.QMGR", "-p11415", "-qQ.BACK");
            sender("Q.BACK").send(new UntypedMsgObject("after", "t", "AFTER"));
            assertEquals("AFTER", ((UntypedMsgObject) c.next(10)).getName(), log.toString());
            qm.destroy();
            qm.waitFor();
            for (int i = 0; i < 100 && !log.toString().contains("attempts to reconnect failed"); i++)
                Thread.sleep(100);
        } finally {
            System.setOut(out);
            qm.destroy();
        }
        assertTrue(log.toString().contains("Reconnecting to the queue manager, try 2 of 2"), log.toString());
        assertTrue(log.toString().contains("Connection to MQ lost; attempts to reconnect failed."), log.toString());
    }
}
