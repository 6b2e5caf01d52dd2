/*
 * Runs the TestMQ program against a QueueManagerServer on port 1414, giving each run its own home
 * folder with an edited config. A good config must exit 0 and print the ready message, also with
 * the PORT line removed. A wrong queue manager name, an unreachable port and a non-numeric port
 * must each exit 255 with matching error text.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testsupport.ProgramRun;

class TestMQTest {
    static Process queueManager;

    @BeforeAll
    static void startQueueManager() throws Exception {
        queueManager = ProgramRun.startServer(1414, List.of(), "StandIns.QueueManagerServer", "-mCX.QMGR", "-p1414");
    }

    @AfterAll
    static void stop() {
        queueManager.destroy();
    }

    static ProgramRun testMQ(String config) throws Exception {
        return ProgramRun.run(null, List.of(ProgramRun.homeWith(config)), "TestMQ");
    }

    @Test
    void putsAndGetsBackTheMessage() throws Exception {
        ProgramRun r = testMQ(ProgramRun.config());
        assertEquals(0, r.exitCode, r.output);
        assertTrue(r.output.contains("MQSeries ready for CrossWorlds' InterChange Server..."), r.output);
        // This run can only succeed if the missing PORT resolves to 1414, the one port the server
        // listens on.
        r = testMQ(ProgramRun.config().replace("PORT=1414\n", ""));
        assertEquals(0, r.exitCode, "no PORT uses the default port: " + r.output);
    }

    @Test
    void queueManagerErrorsAndBadPortExit() throws Exception {
        ProgramRun r = testMQ(ProgramRun.config().replace("QUEUE_MANAGER=CX.QMGR", "QUEUE_MANAGER=OTHER"));
        assertEquals(255, r.exitCode);
        assertTrue(r.output.contains("An MQ error occurred : Completion code 2 Reason code 2058"), r.output);
        // Nothing listens on port 1, so the connection itself fails instead of the queue manager
        // lookup.
        r = testMQ(ProgramRun.config().replace("PORT=1414", "PORT=1"));
        assertEquals(255, r.exitCode);
        assertTrue(r.output.contains("Completion code 2 Reason code 2059"), r.output);
        r = testMQ(ProgramRun.config().replace("PORT=1414", "PORT=abc"));
        assertEquals(255, r.exitCode);
        assertTrue(r.output.contains("MQ port number is not right"), r.output);
    }
}
