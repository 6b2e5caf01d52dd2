package JalvoDor;

import static org.junit.jupiter.api.Assertions.*;

import PrineVel.CxContext;
import PrineVel.EngineGlobals;
import PrineVel.Messaging.*;
import PrineVel.ReturnStatusDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testsupport.ProgramRun;

/** How the agent's message interface answers the application's statuses. */
class EventMsgInterfaceTest {
    static Process queueManager;
    static LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<>();
    static Agent agent = new Agent();
    static EventMsgInterface messages;

    static class Agent extends AgentBusinessObjectManager {
        int status, state = 4;
        String error;
        boolean deactivated;
        public int DoVerbFor(StringBucket b, String cookie, boolean trnx, String cxID, ReturnStatusDescriptor rs) {
            if (error != null)
                rs.setErrorString(error);
            return status;
        }
        public int getConnState() { return state; }
        public void deactivate() { deactivated = true; }
    }

    @BeforeAll
    static void start() throws Exception {
        queueManager = ProgramRun.startServer(11417, List.of(), "StandIns.QueueManagerServer", "-mCX.QMGR", "-p11417", "-qREPLY");
        String cfg = ProgramRun.config().replace("PORT=1414", "PORT=11417\nWAIT_INTERVAL=1")
            + "\n[WIP]\nDIRECTORY=" + Files.createTempDirectory("wip") + "\n";
        CxContext.setGlobalConfig(ProgramRun.writeFile("emi.cfg", cfg).toString(), null);
        CxContext.setGlobalMessaging(ProgramRun.HOME.resolve("InterchangeSystem.txt").toString(), "");
        EngineGlobals.setEngine(null);
        DataCommSession session = new MsgDriver().createSession("CONN");
        session.publish("REPLY");
        messages = new EventMsgInterface() {{ agentBOM = agent; dvrSession = session; }};
        new MsgDriver().createSession("SERVER").listen("REPLY", new ReceiverCallback() {
            public void receiverCallback(BusObjMsgObject m) { replies.add(m); }
            public void receiverCallback(UntypedMsgObject m) { replies.add(m); }
        });
    }

    @AfterAll
    static void stop() {
        queueManager.destroy();
    }

    static Object answer(int status, String error) throws Exception {
        agent.status = status;
        agent.error = error;
        messages.receiverCallback(new BusObjMsgObject("Customer\u0001Create\u0001CustomerId\u00011", "k1"));
        return replies.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void successPostsTheBusinessObjectAndFailurePostsAnAck() throws Exception {
        BusObjMsgObject bo = (BusObjMsgObject) answer(1, null);
        assertEquals("k1", bo.getMagicId());
        assertEquals(1, bo.getReturnObj().getStatus());
        UntypedMsgObject ack = (UntypedMsgObject) answer(-1, "Customer/1 not found");
        assertEquals("k1", ack.getTag());
        assertEquals("ACK\u0001-1\u0003ErrorMsgPresent\u00030\u0004Customer/1 not found", ack.getMsg());
        ack = (UntypedMsgObject) answer(-3, null);
        assertEquals("ACK\u0001-3\u0003ErrorMsgNotPresent", ack.getMsg());
    }

    @Test
    void inactiveAgentIgnoresRequests() throws Exception {
        agent.state = 6;
        try {
            assertNull(answer(1, null));
        } finally {
            agent.state = 4;
        }
    }

    @Test
    void checkStatusCodes() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            assertEquals(1, messages.checkStatus(1, 6, "DoVerbFor()"));
            assertEquals(1, messages.checkStatus(-5, 6, "DoVerbFor()"));
            assertEquals(-1, messages.checkStatus(-1, 6, "DoVerbFor()"));
            assertEquals(-1, messages.checkStatus(-3, 6, "DoVerbFor()"));
            assertEquals(-1, messages.checkStatus(-8, 6, "DoVerbFor()"));
            assertFalse(agent.deactivated);
            assertEquals(-1, messages.checkStatus(-2, 6, "DoVerbFor()"));
            assertTrue(agent.deactivated);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("[Info 17057]"), log.toString());
        assertTrue(log.toString().contains("DoVerbFor() returned status -3"), log.toString());
        assertTrue(log.toString().contains("DoVerbFor() returned the unexpected status -8"), log.toString());
    }
}
