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
    public static final Path HOME = makeHome();
    public int exitCode;
    public String output;

    static Path makeHome() {
        try {
            Path home = Files.createTempDirectory("cxhome");
            for (String f : new String[] {"InterchangeSystem.cfg", "InterchangeSystem.txt"})
                Files.copy(Paths.get("config", f), home.resolve(f));
            return home;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Process start(List<String> jvmArgs, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + HOME));
        cmd.addAll(jvmArgs);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    public static ProgramRun run(String input, List<String> jvmArgs, String mainClass, String... args) throws Exception {
        Process p = start(jvmArgs, mainClass, args);
        if (input != null)
            p.getOutputStream().write(input.getBytes());
        p.getOutputStream().close();
        ProgramRun r = new ProgramRun();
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
        Path home = Files.createTempDirectory("cxhome");
        Files.writeString(home.resolve("InterchangeSystem.cfg"), config);
        Files.copy(HOME.resolve("InterchangeSystem.txt"), home.resolve("InterchangeSystem.txt"));
        return "-Duser.home=" + home;
    }

    /** Starts a server program and waits until it accepts connections on its port. */
    public static Process startServer(int port, String mainClass, String... args) throws Exception {
        Process p = start(List.of(), mainClass, args);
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

    public static String config() throws Exception {
        return Files.readString(HOME.resolve("InterchangeSystem.cfg"));
    }

    public static Path writeFile(String name, String text) throws Exception {
        return Files.writeString(HOME.resolve(name), text);
    }
}
