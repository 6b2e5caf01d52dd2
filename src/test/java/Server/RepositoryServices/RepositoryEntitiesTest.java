/*
 * Checks the repository classes for resource classes, resource pool allocations and table versions
 * against a real database, with every test starting from an emptied public schema. One test runs
 * the example program in its own JVM and then removes the repository with the DropRepos program.
 * The others build the three tables in-process through createSchema and work on them through one
 * persistent session. Writing a row that already exists, and updating or deleting a row that is
 * not there, must raise RepositoryException. Upgrade must change tables stored at 4.0.0 and leave
 * tables stored at 4.2.0 alone.
 */
package Server.RepositoryServices;

import static org.junit.jupiter.api.Assertions.*;

import testsupport.ProgramRun;
import testsupport.Repository;

import PrineVel.CxContext;
import PrineVel.Exceptions.RepositoryException;
import PrineVel.PersistentServices.PersistentSession;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RepositoryEntitiesTest {
    @BeforeEach
    void emptyRepository() throws Exception {
        // Dropping the whole schema removes every table, sequence and routine an earlier test or
        // run left, so every count and version check below starts from nothing.
        Repository.execute("drop schema public cascade", "create schema public");
    }

    @Test
    void exampleCreatesRepositoryAndDropReposRemovesIt() throws Exception {
        ProgramRun r = ProgramRun.run("Server.RepositoryServices.ResourceRepositoryExample");
        assertEquals(0, r.exitCode, r.output);
        assertTrue(r.output.contains("resource class _CP_REPOSITORY = Repository connection pool"), r.output);
        assertTrue(r.output.contains("resource class Threads = Agent worker threads"), r.output);
        assertTrue(r.output.contains("ClaimConnector (Connector) Threads min 1 max 4"), r.output);
        // Only the text after the first "After" is checked, so _CP_ORDERS may be listed before
        // that point but not in the later listing; if "After" is missing, indexOf gives -1 and
        // substring throws.
        assertFalse(r.output.substring(r.output.indexOf("After")).contains("_CP_ORDERS min"), r.output);
        assertTrue(r.output.contains("both tables at version 4.1.0 and 4.1.0"), r.output);
        // Objects counts tables and sequences together, so the example leaves three such objects
        // and DropRepos -f must leave none.
        assertEquals(3, Repository.objects().size());
        assertEquals(0, ProgramRun.run("DropRepos", "-f").exitCode);
        assertEquals(List.of(), Repository.objects());
    }

    /**
     * Loads the shipped config and message files into the global context, then creates the
     * version, resource class and pool allocation tables on one session; the caller owns the
     * returned session and must release it.
     */
    private PersistentSession createSchema() throws Exception {
        CxContext.setGlobalConfig(ProgramRun.HOME.resolve("InterchangeSystem.cfg").toString(), null);
        CxContext.setGlobalMessaging(ProgramRun.HOME.resolve("InterchangeSystem.txt").toString(), "");
        PersistentSession session = new ReposVersion().getConnection();
        new ReposVersion().createSchema(session);
        new ReposResourceClass().createSchema(session);
        new ReposResourcePoolAllocation().createSchema(session);
        return session;
    }

    @Test
    void writeOfExistingAndChangesOfMissingRowsFail() throws Exception {
        PersistentSession session = createSchema();
        // createSchema already stores a _CP_REPOSITORY resource class, so writing a new object
        // with that name must fail instead of overwriting it.
        RepositoryException e = assertThrows(RepositoryException.class,
            () -> new ReposResourceClass("_CP_REPOSITORY", "again").update(session));
        assertTrue(e.getMessage().contains("already exists in repository"), e.getMessage());

        ReposResourceClass gone = new ReposResourceClass("Gone", "tag");
        // Marking the object as not new turns update into a change of an existing row; with no
        // Gone row in the table, both update and delete report that no row was touched.
        gone.setIsNewObject(false);
        gone.setResourceTag("new");
        assertTrue(assertThrows(RepositoryException.class, () -> gone.update(session)).getMessage().contains("nothing was updated"));
        assertTrue(assertThrows(RepositoryException.class, () -> gone.delete(session)).getMessage().contains("nothing was deleted"));

        ReposResourcePoolAllocation missing = new ReposResourcePoolAllocation("P", "O", "T", "C", 1, 2);
        // The same rule holds for pool allocations: the row built from P, O, T, C was never
        // written, so changing its maximum from 2 to 3 finds nothing.
        missing.setIsNewObject(false);
        missing.setMaxAllocValue(3);
        assertTrue(assertThrows(RepositoryException.class, () -> missing.update(session)).getMessage().contains("nothing was updated"));
        assertTrue(assertThrows(RepositoryException.class, () -> missing.delete(session)).getMessage().contains("nothing was deleted"));
        session.release();
    }

    /**
     * Builds the tables, rewrites the stored version of every row in CxReposVersion to
     * storedVersion with plain SQL, then runs both upgrades with System.out captured and returns
     * what they printed; the finally block restores the original stream even if an upgrade throws.
     */
    private String upgradeFrom(String storedVersion) throws Exception {
        createSchema().release();
        try (Connection c = Repository.connect(); PreparedStatement s = c.prepareStatement("update CxReposVersion set version = ?")) {
            s.setString(1, storedVersion);
            s.executeUpdate();
        }
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log));
        try {
            new ReposResourceClass().upgrade();
            new ReposResourcePoolAllocation().upgrade();
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }

    @Test
    void upgradeRunsOnlyForOlderVersions() throws Exception {
        String log = upgradeFrom("4.0.0");
        assertTrue(log.contains("unable to drop the index on CxReposResourceClasses"), log);
        assertTrue(log.contains("unable to drop the index CxReposResourcePoolAllocation:ResrcePoolAllocIdx"), log);
        assertEquals("4.1.0", new ReposVersion().retrieve("CxReposResourceClasses").getVersion());
        assertEquals("4.1.0", new ReposVersion().retrieve("CxReposResourcePoolAllocation").getVersion());

        // The per-test reset runs only once per test, so the schema is emptied again by hand
        // before upgradeFrom creates the tables a second time.
        Repository.execute("drop schema public cascade", "create schema public");
        // A stored 4.2.0 must make both upgrades print nothing, and the version read back stays
        // 4.2.0.
        assertEquals("", upgradeFrom("4.2.0"));
        assertEquals("4.2.0", new ReposVersion().retrieve("CxReposResourcePoolAllocation").getVersion());
    }
}
