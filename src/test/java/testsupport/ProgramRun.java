/*
 * Launches programs through the bin/run script with user.home pointed at a temporary home folder
 * that is filled once from the config folder, and captures their combined output and exit code.
 * run feeds optional standard input and blocks until the program ends. startServer and
 * startIntegrationServer instead return a still-running process once it is reachable, by polling
 * its port or by reading its output for an "is up" line, and each registers a shutdown hook that
 * kills it when the test JVM exits. startNamingService starts the naming server at most once per
 * JVM and is called before each integration server.
 */
package testsupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program of the built tree as its users do, in its own JVM, with a home folder that
 * holds the shipped config and message files.
 */
public class ProgramRun {
    /**
     * Built once when the class loads; a failed copy becomes a RuntimeException, which makes the
     * class unusable for the rest of the test run.
     */
    public static final Path HOME = makeHome();
    public static final int NAMING_PORT = 12809;
    private static Process namingService;
    public int exitCode;
    public String output;

    static Path makeHome() {
        try {
            Path home = Files.createTempDirectory("cxhome");
            Files.createDirectories(home.resolve("specs"));
            for (String f : new String[] {"InterchangeSystem.cfg", "InterchangeSystem.txt", "specs/Customer.spec", "specs/Order.spec"})
                Files.copy(Paths.get("config", f), home.resolve(f));
            return home;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Process start(List<String> jvmArgs, String mainClass, String... args) throws Exception {
        // The caller's jvmArgs come after this default user.home option, so a second -Duser.home
        // from homeWith appears later on the command line.
        List<String> cmd = new ArrayList<>(Arrays.asList("bin/run", "-Duser.home=" + HOME));
        cmd.addAll(jvmArgs);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Every launched program gets the naming port through its environment, whether it uses it
        // or not.
        pb.environment().put("NAMING_PORT", String.valueOf(NAMING_PORT));
        return pb.start();
    }

    public static ProgramRun run(String input, List<String> jvmArgs, String mainClass, String... args) throws Exception {
        Process p = start(jvmArgs, mainClass, args);
        if (input != null)
            p.getOutputStream().write(input.getBytes());
        // Closing standard input even when there is no input gives the program end-of-file instead
        // of leaving it waiting for data.
        p.getOutputStream().close();
        ProgramRun r = new ProgramRun();
        // Output is read to its end before waitFor, so a program that fills the pipe cannot stall;
        // this read returns only when the program closes its output, so the 120-second limit
        // starts after that.
        r.output = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();
        r.exitCode = p.exitValue();
        return r;
    }

    public static ProgramRun run(String mainClass, String... args) throws Exception {
        return run(null, List.of(), mainClass, args);
    }

    /** A JVM option that points user.home at a new folder holding this config and the messages. */
    public static String homeWith(String config) throws Exception {
        // Unlike HOME, this folder holds only the given config and the message file, without the
        // specs folder.
        Path home = Files.createTempDirectory("cxhome");
        Files.writeString(home.resolve("InterchangeSystem.cfg"), config);
        Files.copy(HOME.resolve("InterchangeSystem.txt"), home.resolve("InterchangeSystem.txt"));
        return "-Duser.home=" + home;
    }

    /** Starts a server program and waits until it accepts connections on its port. */
    public static Process startServer(int port, List<String> jvmArgs, String mainClass, String... args) throws Exception {
        Process p = start(jvmArgs, mainClass, args);
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
        // Tries a connection every 100 ms for up to 300 attempts, about 30 seconds, and returns as
        // soon as one opens; the probe socket is closed at once.
        for (int i = 0; i < 300; i++) {
            try (java.net.Socket s = new java.net.Socket("localhost", port)) {
                return p;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        p.destroyForcibly();
        throw new IllegalStateException(mainClass + " did not start");
    }

    /** The CORBA naming service on NAMING_PORT, started once for all the tests. */
    public static synchronized void startNamingService() throws Exception {
        if (namingService == null)
            namingService = startServer(NAMING_PORT, List.of("-Dorg.omg.CORBA.ORBClass=org.jacorb.orb.ORB",
                "-DOAPort=" + NAMING_PORT), "org.jacorb.naming.NameServer");
    }

    /** Starts the server stand-in and waits until it is registered. */
    public static Process startIntegrationServer(String... args) throws Exception {
        return startIntegrationServer(List.of(), args);
    }

    public static Process startIntegrationServer(List<String> jvmArgs, String... args) throws Exception {
        startNamingService();
        Process p = start(jvmArgs, "StandIns.IntegrationServer", args);
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
        // Lines before the "is up" line are consumed here; if the output ends first, readLine
        // returns null, the loop stops and the start counts as failed.
        for (String line; (line = out.readLine()) != null;)
            if (line.contains("is up"))
                return p;
        throw new IllegalStateException("the server stand-in did not start");
    }

    public static String config() throws Exception {
        return Files.readString(HOME.resolve("InterchangeSystem.cfg"));
    }

    public static Path writeFile(String name, String text) throws Exception {
        // Writes into the shared HOME, so a second call with the same name replaces the earlier
        // file for every later reader.
        return Files.writeString(HOME.resolve(name), text);
    }
}
