/*
 * Checks the server process itself rather than a running job. Against the shared server it checks
 * the program list and the replies to a client that never attached. The other two tests each start
 * a private server in a temporary folder on a free port, so deleting its running file or leaving
 * out its programs folder cannot disturb the shared one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import TB.collab.pecomm.RunnableProgram;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.Vector;

import org.junit.Test;

public class ServerTest
{
	@Test
	public void listsTheProgramsAndTheJobs() throws Exception
	{
		TestServer.Conn c = new TestServer.Conn();
		// "gexe" answers with a Vector of RunnableProgram in a fixed order, which the expected
		// rows follow.
		Vector programs = (Vector) c.ask("gexe");
		assertEquals(3, programs.size());
		String[][] expected = {
			{"NAMD", "TB.collab.apps.ServerNamdCode", "TB.collab.apps.namd.NamdDisplay", "namd2"},
			{"Plate", "TB.collab.apps.ServerConverseCode", "TB.collab.apps.plate.PlateDisplay", "plate"},
			{"Primes", "TB.collab.apps.ServerConverseCode", "TB.collab.apps.primes.PrimesDisplay", "primes"}};
		for (int i = 0; i < 3; i++)
		{
			RunnableProgram rp = (RunnableProgram) programs.get(i);
			assertEquals(expected[i][0], rp.m_strPrgDescription);
			assertEquals(expected[i][1], rp.m_strServerClass);
			assertEquals(expected[i][2], rp.m_strAppletClass);
			// Each program's architecture details are looked up under the key "linux".
			TB.collab.pecomm.ArchInfo ai = (TB.collab.pecomm.ArchInfo) rp.m_htArchInfo.get("linux");
			assertEquals(expected[i][3], ai.m_strCommandLine);
			assertEquals("[localhost]", ai.m_adDetail.m_vctMachines.toString());
			assertEquals(1, ai.m_adDetail.m_vctQueue.size());
		}
		assertTrue(c.ask("grun") instanceof Hashtable);
		c.close();
	}

	@Test
	public void stopsWhenItsRunningFileIsDeleted() throws Exception
	{
		Path dir = Files.createTempDirectory("server");
		// Files.walk lists each directory before its contents, so parent folders are copied before
		// their files; resolving the relative path keeps the "programs/..." layout inside the
		// temporary folder.
		try (Stream<Path> files = Files.walk(Paths.get("programs")))
		{
			for (Path f : (Iterable<Path>) files::iterator)
				Files.copy(f, dir.resolve(f.toString()));
		}
		Process p = TestServer.start(dir.toFile(), TestServer.freePort());
		// the server looks for the file each time it has waited ten seconds for a client
		Thread.sleep(2000);
		// The server must exit within 10 s of the running file going away and log "Terminated."
		// before it does.
		assertTrue(new File(dir.toFile(), "running").delete());
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		assertTrue(new String(Files.readAllBytes(dir.resolve("log/server"))).contains("Terminated."));
	}

	@Test
	public void aClientThatIsNotAttachedIsAnsweredAndStaysConnected() throws Exception
	{
		// the object streams right after the connect line, with no pause
		TestServer.Conn c = new TestServer.Conn(TestServer.port(), 0);
		// An unattached client gets null or false for every job request instead of being dropped.
		assertNull(c.ask("stat"));
		c.send("quer");
		assertFalse(c.in.readBoolean());
		assertNull(c.ask("gmsg"));
		assertEquals(Boolean.FALSE, c.ask("gmif"));
		c.send("mtyp", "out");
		assertEquals(Boolean.FALSE, c.ask("gtif"));
		assertEquals(Boolean.FALSE, c.ask("gtifall"));
		// a program's own command is ignored
		c.send("NAMD-step");
		assertEquals(3, ((Vector) c.ask("gexe")).size());
		c.close();
	}

	@Test
	public void aServerWithNoProgramsFolderListsNone() throws Exception
	{
		Path dir = Files.createTempDirectory("server");
		int port = TestServer.freePort();
		Process p = TestServer.start(dir.toFile(), port);
		try
		{
			// The private server starts in an empty folder, so it has no programs folder to read.
			TestServer.Conn c = new TestServer.Conn(port, 1000);
			assertEquals(0, ((Vector) c.ask("gexe")).size());
			assertTrue(c.ask("grun") instanceof Hashtable);
			c.close();
		}
		finally
		{
			// Destroyed in finally so the private server stops even when an assertion fails.
			p.destroy();
		}
	}
}
