/*
 * Runs the connector agent JalvoDor.AppEnd as a separate process against a queue manager on port
 * 11416 and an integration server listening on CLAIM.SEND, both started once for the class. Each
 * test starts the agent with a config derived from config/SampleConnector.cfg and waits for its
 * active line. It then drives the agent through event files, server requests or agent-control
 * commands, and stops it with StopAgent. A reader thread per process feeds output lines into
 * queues: serverOutput keeps only lines starting with Received, while agentOutput takes every line
 * for awaitAgentLine to gather in agentSeen. These static fields are reassigned by each agent
 * start, so the tests cannot run in parallel.
 */
package JalvoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testsupport.ProgramRun;

/** The connector agent as its users start it, with the queue-manager and server stand-ins. */
class ConnectorAgentTest {
    static Process queueManager, server;
    static String home;
    static Path events, connectorConfig;
    static LinkedBlockingQueue<String> serverOutput = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startServers() throws Exception {
        // The queue manager CX.QMGR holds the two queues used below: the server listens on
        // CLAIM.SEND, and requests go to CLAIM.LISTEN.
        queueManager = ProgramRun.startServer(11416, List.of(), "StandIns.QueueManagerServer", "-mCX.QMGR", "-p11416",
            "-qCLAIM.SEND,CLAIM.LISTEN");
        // The shared config with the queue port switched to this queue manager, plus a fresh WIP
        // directory and the directory of business-object specs.
        home = ProgramRun.homeWith(ProgramRun.config().replace("PORT=1414", "PORT=11416")
            + "\n[WIP]\nDIRECTORY=" + Files.createTempDirectory("wip") + "\n[BUSINESS_OBJECTS]\nSPEC_DIRECTORY=" + ProgramRun.HOME.resolve("specs"));
        events = Files.createTempDirectory("events");
        // The agent polls a fresh temporary event directory every 300 ms instead of every 2000 ms.
        connectorConfig = ProgramRun.writeFile("agent.cfg", Files.readString(Path.of("config/SampleConnector.cfg"))
            .replace("EventDirectory=events", "EventDirectory=" + events).replace("PollFrequency=2000", "PollFrequency=300"));
        // Only the server's lines that start with Received are kept; request and the delivery
        // checks read them from serverOutput.
        server = ProgramRun.startIntegrationServer(List.of(home), "-sICS", "-uadmin", "-psecret", "-cClaimConnector", "-lCLAIM.SEND");
        collect(server, "Received", serverOutput);
    }

    @AfterAll
    static void stop() {
        server.destroy();
        queueManager.destroy();
    }

    static LinkedBlockingQueue<String> agentOutput;

    /** Adds each line of the process's output that starts with the prefix to the queue. */
    static void collect(Process p, String prefix, LinkedBlockingQueue<String> lines) {
        // Errors while reading, such as the stream closing when the process dies, are swallowed,
        // and the thread then ends.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = out.readLine()) != null;)
                    if (line.startsWith(prefix))
                        lines.add(line);
            } catch (Exception e) {
            }
        });
        // A daemon thread, so a reader blocked on output does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    static Process startAgent(Path config) throws Exception {
        Process agent = ProgramRun.start(List.of(home), "JalvoDor.AppEnd", "-nClaimConnector", "-sICS", "-c" + config);
        // If the test JVM exits while an agent is still running, for instance after a failed
        // assertion skips stopAgent, the agent is killed.
        Runtime.getRuntime().addShutdownHook(new Thread(agent::destroyForcibly));
        // A new queue and buffer for each agent, so waits see only the output of this agent.
        agentOutput = new LinkedBlockingQueue<>();
        agentSeen = new StringBuilder();
        collect(agent, "", agentOutput);
        // startAgent returns only once this line has appeared, or fails after 30 seconds.
        awaitAgentLine("Connector ClaimConnector is active");
        return agent;
    }

    static StringBuilder agentSeen;

    /**
     * The agent's output since it started, once it holds every text (as often as it is given),
     * within 30 seconds.
     */
    static String awaitAgentLine(String... texts) throws Exception {
        // A single 30-second deadline covers every poll in the loop.
        long deadline = System.currentTimeMillis() + 30000;
        // The first pass uses "" to check the text already seen. poll returns null once the
        // deadline passes, which ends the loop.
        for (String line = ""; line != null; line = agentOutput.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
            agentSeen.append(line).append('\n');
            String seen = agentSeen.toString();
            // Each text must occur at least as often as it is listed: for "A", "B", "A", two A's
            // and one B are needed. Splitting "xAyA" on "A" with limit -1 gives 3 parts, which
            // means 2 occurrences.
            if (java.util.Arrays.stream(texts).allMatch(t -> seen.split(java.util.regex.Pattern.quote(t), -1).length - 1
                    >= java.util.Arrays.stream(texts).filter(t::equals).count()))
                return seen;
        }
        // fail throws, so the return below is never reached.
        fail("not all of " + List.of(texts) + " in:\n" + agentSeen);
        return null;
    }

    static void stopAgent(Process agent) throws Exception {
        ProgramRun.run("StopAgent", "-aClaimConnector", "-sICS");
        // The agent process must exit within 20 seconds of the stop request.
        assertTrue(agent.waitFor(20, TimeUnit.SECONDS));
    }

    static Path benchmarkConfig(String settings) throws Exception {
        // Trace level 1, the event directory moved to HOME, and the given settings appended at the
        // end.
        return ProgramRun.writeFile("bench.cfg", Files.readString(connectorConfig).replace("TraceLevel=0", "TraceLevel=1")
            .replace("EventDirectory=" + events, "EventDirectory=" + ProgramRun.HOME) + settings);
    }

    @Test
    void benchmarkSendsObjectsEachRoundUntilStopped() throws Exception {
        // Verbs are comma-separated after the colon, and specs are separated by semicolons.
        // Listing the Customer lines twice waits for at least a second round, and Order's Delete
        // verb is expected to be rejected with error 1023.
        Process agent = startAgent(benchmarkConfig("BenchmarkBusObjects=Customer:Create,Retrieve;Order:Create,Delete\n"
            + "NumObjectsPerPoll=4\nAgentThroughputRequestFrequency=200\n"));
        awaitAgentLine("objects per Request : 4", "DoVerbFor Create Customer/CustomerId",
            "DoVerbFor Retrieve Customer/CustomerId", "DoVerbFor Create Order/OrderId",
            "BusObjInvalidVerbException: [Error 1023] Business object spec Order does not support the verb Delete",
            "DoVerbFor Create Customer/CustomerId", "DoVerbFor Retrieve Customer/CustomerId");
        stopAgent(agent);
    }

    @Test
    void benchmarkLogsUnknownSpecsAndGoesOn() throws Exception {
        Process agent = startAgent(benchmarkConfig("BenchmarkBusObjects=Invoice:Create\n"));
        // Without NumObjectsPerPoll the default of 1 is logged. The error is listed twice, so the
        // test waits for a second round after the first failure.
        awaitAgentLine("using default value for objects per poll : 1",
            "InvalidBenchBOException: [Error 1030] No business object spec named Invoice",
            "InvalidBenchBOException: [Error 1030] No business object spec named Invoice");
        stopAgent(agent);
    }

    @Test
    void benchmarkWithoutVerbsIdlesBetweenRounds() throws Exception {
        // With no verbs to send, the agent should stay almost idle between rounds.
        Process agent = startAgent(benchmarkConfig("BenchmarkBusObjects=Customer:\nNumObjectsPerPoll=2\n"));
        long cpu = agent.info().totalCpuDuration().orElseThrow().toMillis();
        Thread.sleep(3000);
        // Less than 1.5 seconds of CPU during the 3-second sleep counts as not busy-looping.
        assertTrue(agent.info().totalCpuDuration().orElseThrow().toMillis() - cpu < 1500);
        stopAgent(agent);
    }

    static String request(String verb, String cookie, String... attributes) throws Exception {
        // Sends the verb for a Customer to CLAIM.LISTEN, with the cookie passed by -k.
        List<String> args = new java.util.ArrayList<>(List.of("-cICS", "-qCLAIM.LISTEN", "-v" + verb, "-bCustomer", "-k" + cookie));
        args.addAll(List.of(attributes));
        assertEquals(0, ProgramRun.run(null, List.of(home), "StandIns.ServerRequest", args.toArray(new String[0])).exitCode);
        // The next Received line from the server, or null if none comes within 20 seconds.
        return serverOutput.poll(20, TimeUnit.SECONDS);
    }

    static String control(String... operation) throws Exception {
        List<String> args = new java.util.ArrayList<>(List.of("-sICS", "-aClaimConnector"));
        args.addAll(List.of(operation));
        // Returns the output of AgentControl for the given operation and its arguments.
        return ProgramRun.run(null, List.of(home), "StandIns.AgentControl", args.toArray(new String[0])).output;
    }

    @Test
    void serverSuspendsResumesAndChangesSubscriptions() throws Exception {
        Process agent = startAgent(connectorConfig);
        // While the agent is suspended, neither the event file nor the request reaches the server
        // within 3 seconds.
        assertTrue(control("suspend").contains("Suspended ClaimConnector"));
        Files.writeString(events.resolve("c1.evt"), "Customer\nUpdate\nCustomerId=5\nName=Eve\n");
        ProgramRun.run(null, List.of(home), "StandIns.ServerRequest", "-cICS", "-qCLAIM.LISTEN", "-vCreate", "-bCustomer", "-ks1", "CustomerId=5");
        assertNull(serverOutput.poll(3, TimeUnit.SECONDS));
        control("resume");
        // After resume, both deliveries may arrive in either order, so the two lines are joined
        // before checking.
        String delivered = serverOutput.poll(20, TimeUnit.SECONDS) + serverOutput.poll(20, TimeUnit.SECONDS);
        assertTrue(delivered.contains("magic id s1") && delivered.contains("Customer|Update|CustomerId|5"), delivered);

        // Once the subscription is cancelled, a new Customer Update event is not delivered.
        control("cancelSubscription", "Customer", "Update");
        assertTrue(control("isSubscribed", "Customer", "Update").contains("Subscribed to Customer.Update: false"));
        Files.writeString(events.resolve("c2.evt"), "Customer\nUpdate\nCustomerId=5\nName=Eva\n");
        assertNull(serverOutput.poll(3, TimeUnit.SECONDS));
        stopAgent(agent);
    }

    @Test
    void versionModeMissingLibraryAndFailedStart() throws Exception {
        // -v with -l prints the library's version and exits 0; -v without -l prints the usage.
        ProgramRun r = ProgramRun.run("JalvoDor.AppEnd", "-v", "-lSampleApp");
        assertEquals(0, r.exitCode, r.output);
        assertTrue(r.output.contains("The version of the application specific part of the connector is SampleApp 1.0.0"), r.output);
        Path bad = ProgramRun.writeFile("bad.cfg", Files.readString(connectorConfig).replace("DLLFileName=SampleApp", "DLLFileName=NoSuchApp"));
        r = ProgramRun.run(null, List.of(home), "JalvoDor.AppEnd", "-nClaimConnector", "-sICS", "-c" + bad);
        assertEquals(255, r.exitCode, r.output);
        assertTrue(r.output.contains("Unable to load the application library NoSuchApp"), r.output);
        // A subscription entry without a dot is expected to make the start fail with 255.
        Path noDot = ProgramRun.writeFile("nodot.cfg", Files.readString(connectorConfig).replace("Customer.Update", "CustomerUpdate"));
        r = ProgramRun.run(null, List.of(home), "JalvoDor.AppEnd", "-nClaimConnector", "-sICS", "-c" + noDot);
        assertEquals(255, r.exitCode, r.output);
        assertTrue(ProgramRun.run("JalvoDor.AppEnd", "-v").output.contains("Usage: AppEnd"));
    }

    @Test
    void agentCarriesRequestsAndEventsAndStops() throws Exception {
        Process agent = startAgent(connectorConfig);
        // The cookie comes back as the magic id, and a request reply carries status 1.
        assertTrue(request("Create", "c1", "CustomerId=7", "Name=Ann")
            .endsWith("magic id c1, tag , status 1 null: Customer|Create|CustomerId|7|Name|Ann"));
        assertTrue(request("Retrieve", "c2", "CustomerId=7").endsWith("status 1 null: Customer|Retrieve|CustomerId|7|Name|Ann"));
        // Retrieving an unknown id gives an ACK reply with -1 and a not-found message.
        assertTrue(request("Retrieve", "c3", "CustomerId=9").endsWith("Received message ACK, tag c3: ACK|-1/ErrorMsgPresent/0;Customer/9 not found"));

        Files.writeString(events.resolve("1.evt"), "Customer\nCreate\nCustomerId=8\nName=Bob\n");
        // Event files arrive at the server as SubscriptionDelivery with status 0.
        assertTrue(serverOutput.poll(20, TimeUnit.SECONDS).contains("magic id SubscriptionDelivery, tag , status 0 null: Customer|Create|CustomerId|8"));
        Files.writeString(events.resolve("2.evt"), "Order\nCreate\nOrderId=3\nSYNC\n");
        assertTrue(serverOutput.poll(20, TimeUnit.SECONDS).contains("magic id SubscriptionDelivery, tag , status 0 null: Order|Create|OrderId|3"));
        control("setTraceLevel", "1");
        Files.writeString(events.resolve("3.evt"), "Customer\nCreate\nCustomerId=6\nBogus=1\nSYNC\n");
        // The failure line is checked only after the trace level has been raised to 1.
        awaitAgentLine("Event Customer Create not delivered through consumeSync, status -1 ");
        // Removed so that the agent started below does not find the file in its event directory.
        Files.delete(events.resolve("3.evt"));

        stopAgent(agent);
        agent = startAgent(connectorConfig);
        // With -ccontroller, the server itself is expected to shut the agent down.
        ProgramRun r = ProgramRun.run("StopAgent", "-aClaimConnector", "-sICS", "-ccontroller");
        assertTrue(r.output.contains("ICS is shutting down the running agent :ClaimConnector"), r.output);
        assertTrue(agent.waitFor(20, TimeUnit.SECONDS));

        // With no agent running, StopAgent still exits 0 and reports that it got no response.
        r = ProgramRun.run("StopAgent", "-aClaimConnector", "-sICS");
        assertEquals(0, r.exitCode);
        assertTrue(r.output.contains("No response from agent ICSClaimConnector. It is probably not running yet."), r.output);
    }
}
