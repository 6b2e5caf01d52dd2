/*
 * Tests the IsServerAlive and GetEventFlow command-line programs against integration servers that
 * are started once for the whole class. ICS gets a flow file with three events, two of them named
 * ev1, and IDLE gets an empty file. This lets the tests check event-flow output filtered by event
 * and by component, as well as the message for a server with no flows.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testsupport.ProgramRun;

class CorbaToolsTest {
    @BeforeAll
    static void startServers() throws Exception {
        // Each "EVENT name" line starts a flow, and each line after it is one stack entry with
        // five fields separated by |. The tests expect the flows numbered 1 to 3 in file order.
        // The ClaimConnector line under the first ev1 is the second entry that the "Stack # 2"
        // check matches.
        ProgramRun.writeFile("flows.txt", "EVENT ev1\nOrderCollab|Collaboration|ClaimConnector|Order|1700000000000\n"
            + "ClaimConnector|Connector|ClaimConnector|none|1700000001000\nEVENT ev2\n"
            + "BillCollab|Collaboration|Web|Bill|1700000002000\nEVENT ev1\nOrderCollab|Collaboration|Web|Order|1700000003000\n");
        ProgramRun.writeFile("noflows.txt", "");
        ProgramRun.startIntegrationServer("-sICS", "-uadmin", "-psecret", "-f" + ProgramRun.HOME.resolve("flows.txt"));
        ProgramRun.startIntegrationServer("-sIDLE", "-uadmin", "-psecret", "-f" + ProgramRun.HOME.resolve("noflows.txt"));
    }

    @Test
    void isServerAliveLogsInAndAnswers() throws Exception {
        ProgramRun r = ProgramRun.run("IsServerAlive", "-sICS", "-uadmin", "-psecret");
        assertEquals(0, r.exitCode, r.output);
        assertTrue(r.output.contains("Connected to server ICS"), r.output);
        // With -q and no user or password, the check is still expected to exit 0.
        assertEquals(0, ProgramRun.run("IsServerAlive", "-sICS", "-q").exitCode);
    }

    @Test
    void isServerAliveFailsForWrongPasswordUnknownOrStoppedServer() throws Exception {
        ProgramRun r = ProgramRun.run("IsServerAlive", "-sICS", "-uadmin", "-pwrong");
        assertEquals(1, r.exitCode, r.output);
        assertTrue(r.output.contains("Unable to connect to server ICS"), r.output);
        assertEquals(1, ProgramRun.run("IsServerAlive", "-sNOSUCH", "-q").exitCode);
        // GONE is started without a flow file and stopped before the check, so the name refers to
        // a server that is no longer running.
        Process stopped = ProgramRun.startIntegrationServer("-sGONE", "-uadmin", "-psecret");
        stopped.destroy();
        stopped.waitFor();
        r = ProgramRun.run("IsServerAlive", "-sGONE", "-uadmin", "-psecret");
        assertEquals(1, r.exitCode, r.output);
        assertTrue(r.output.contains("Unable to connect to server GONE"), r.output);
    }

    @Test
    void getEventFlowPrintsStacks() throws Exception {
        ProgramRun r = ProgramRun.run("GetEventFlow", "-sICS", "-uadmin", "-psecret", "-d");
        // The count includes both ev1 flows.
        assertTrue(r.output.contains("Print the status of all 3 events"), r.output);
        assertTrue(r.output.contains("The Execution Stack for Flow (index=2): ev2"), r.output);
        assertTrue(r.output.contains("Stack # 2\n\t Component Name:\tClaimConnector"), r.output);
    }

    @Test
    void getEventFlowFiltersByEventAndComponent() throws Exception {
        ProgramRun r = ProgramRun.run("GetEventFlow", "-sICS", "-uadmin", "-psecret", "-e", "ev1");
        // Filtering by event name keeps both flows named ev1, which are at index 1 and index 3.
        assertTrue(r.output.contains("(index=1)") && r.output.contains("(index=3)"), r.output);
        assertFalse(r.output.contains("BillCollab"), r.output);
        r = ProgramRun.run("GetEventFlow", "-sICS", "-uadmin", "-psecret", "-c", "BillCollab");
        assertTrue(r.output.contains("The Execution Stack for Flow (index=2): ev2"), r.output);
        assertFalse(r.output.contains("OrderCollab"), r.output);
        r = ProgramRun.run("GetEventFlow", "-sIDLE", "-uadmin", "-psecret", "-d");
        assertTrue(r.output.contains("No active Event Flows in ICS server IDLE"), r.output);
        // Without -u and -p, the program prints its usage and exits 1.
        r = ProgramRun.run("GetEventFlow", "-sICS", "-d");
        assertEquals(1, r.exitCode);
        assertTrue(r.output.contains("Usage: GetEventFlow"), r.output);
    }
}
