package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The console client, run as the README runs it, with what a user types on its input. */
public class ClientTest
{
	@Test
	public void theMenuTakesWhatAUserMayTypeWhenNotAttached() throws Exception
	{
		// A separate JVM with this classpath; standard error is merged, so every message lands in
		// out.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "unnamed.Client",
				"localhost", Integer.toString(TestServer.port())).redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		// not a number, an empty line, a command that needs a job, a file, not a job ID, quit
		in.write(("two\n\n18\n15\nno-such-file" + System.currentTimeMillis() + "\nno\n4\nxyz\n17\n")
				.getBytes(StandardCharsets.UTF_8));
		in.flush();
		// Everything is written before waiting; the input ends with 17, so the client must exit by
		// itself within 30 s.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// No job is attached, so 18 is never echoed as a choice.
		assertFalse(out, out.contains("Menu choice is : 18"));
		assertTrue(out, out.contains("Menu choice is : 15"));
		assertTrue(out, out.contains("No file was found."));
		assertTrue(out, out.contains("That is not a job ID."));
		assertTrue(out, out.contains("Menu choice is : 17"));
		assertTrue(out, out.endsWith("Program terminating.\n"));
	}
}
