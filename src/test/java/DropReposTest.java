/*
 * Tests the DropRepos program and two helpers it relies on, PersistentSession.likeMatches and
 * CxConfig.getAttrValue. Before each test the public schema is rebuilt with four objects whose
 * names begin with CxRepos or SeqCxRepos, plus one unrelated table. A run that drops can therefore
 * be checked by the single object left afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import testsupport.ProgramRun;
import testsupport.Repository;

import PrineVel.CxConfig;
import PrineVel.CxConfigException;
import PrineVel.PersistentServices.PersistentSession;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DropReposTest {
    @BeforeEach
    void createObjects() throws Exception {
        // The dollar-quoted procedure body is PostgreSQL syntax, which matches the driver named in
        // the config.
        Repository.execute("drop schema public cascade", "create schema public",
            "create table CxReposOne (a int)", "create table CxReposTwo (b int)",
            "create procedure CxReposProc() language sql as $$ select 1 $$",
            "create sequence SeqCxReposOne", "create table Unrelated (x int)");
    }

    @Test
    void dropsOnlyTheRepositoryObjects() throws Exception {
        ProgramRun r = ProgramRun.run("DropRepos", "-f");
        assertEquals(0, r.exitCode, r.output);
        // The expected name is lower case because PostgreSQL folds unquoted identifiers.
        assertEquals(List.of("unrelated"), Repository.objects());
    }

    @Test
    void anyReplyButYesDropsNothing() throws Exception {
        // Without -f, DropRepos asks for confirmation on standard input: "n" leaves everything in
        // place, and "y" drops the objects.
        ProgramRun r = ProgramRun.run("n\n", List.of(), "DropRepos");
        assertEquals(255, r.exitCode);
        assertTrue(r.output.contains("Are you sure"), r.output);
        // Five objects: the four repository objects and the unrelated table.
        assertEquals(5, Repository.objects().size());
        assertEquals(0, ProgramRun.run("y\n", List.of(), "DropRepos").exitCode);
        assertEquals(List.of("unrelated"), Repository.objects());
    }

    @Test
    void configErrorsEndTheRun() throws Exception {
        String cfg = new String(java.nio.file.Files.readAllBytes(ProgramRun.HOME.resolve("InterchangeSystem.cfg")));
        // Each run uses a copy of the home config with one line changed. Both a missing DRIVER and
        // a wrong PASSWORD end the run with 255 before anything is dropped.
        ProgramRun r = ProgramRun.run("DropRepos", "-c" + ProgramRun.writeFile("nodriver.cfg",
            cfg.replace("DRIVER=org.postgresql.Driver", "")), "-f");
        assertEquals(255, r.exitCode);
        assertTrue(r.output.contains("Attribute DRIVER of section DB_CONNECTIVITY is missing"), r.output);
        r = ProgramRun.run("DropRepos", "-c" + ProgramRun.writeFile("badpw.cfg",
            cfg.replace("PASSWORD=cxadmin", "PASSWORD=wrong")), "-f");
        assertEquals(255, r.exitCode);
        assertTrue(r.output.contains("Error occurred while obtaining a SQL connection."), r.output);
        assertEquals(5, Repository.objects().size());
    }

    @Test
    void namePatternsIgnoreCase() {
        // % matches any run of characters and _ matches exactly one; the match ignores case and
        // must cover the whole name. "mycxrepos" fails because of its prefix, and "seqcxreposxy"
        // fails because it has two characters where _ allows one.
        assertTrue(PersistentSession.likeMatches("CxRepos%", "cxreposversion"));
        assertTrue(PersistentSession.likeMatches("SeqCxRepos_", "SEQCXREPOSX"));
        assertFalse(PersistentSession.likeMatches("CxRepos%", "mycxrepos"));
        assertFalse(PersistentSession.likeMatches("SeqCxRepos_", "seqcxreposxy"));
    }

    @Test
    void missingSectionOrAttributeThrows() throws Exception {
        CxConfig config = new CxConfig(ProgramRun.writeFile("t.cfg", "[A]\nX=1\n").toString());
        // Section and attribute names match regardless of case.
        assertEquals("1", config.getAttrValue("a", "x"));
        assertThrows(CxConfigException.class, () -> config.getAttrValue("A", "Y"));
        assertThrows(CxConfigException.class, () -> config.getAttrValue("B", "X"));
    }
}
