/*
 * Drives the console create methods of JobRequest and PicRequest with typed answers and checks the
 * fields they fill. typed joins the answers with newlines and ends the last one, so each readLine
 * returns exactly one answer.
 */
package TB.collab.cscomm;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

/** The requests that the console client fills from what the user types. */
public class ConsoleRequestsTest
{
	private static BufferedReader typed(String... lines)
	{
		return new BufferedReader(new StringReader(String.join("\n", lines) + "\n"));
	}

	@Test
	public void aMistypedArchitectureIsAskedForAgain() throws Exception
	{
		JobRequest jr = new JobRequest();
		// "linx" comes before "linux", so the test passes only if create rejects the first answer
		// and reads the architecture again.
		jr.create(typed("collab", "collab", "localhost", "NAMD", "a job", "/home/collab/", "1", "time=5",
				"n", "linx", "linux", "localhost"));
		assertEquals("linux", jr.getArch());
		assertEquals("[localhost]", jr.getArchDetail().m_vctMachines.toString());
	}

	@Test
	public void theViewOfAMovieTakesFractions() throws Exception
	{
		PicRequest pr = new PicRequest();
		pr.create(typed("/home/collab/namd2.dcd", "/home/collab/namd2.psf", "1", "5", "2",
				"1.5", "0.25", "0", "-2", "90.5", "0", "0", "bonds", "200", "300"));
		assertEquals(1.5f, pr.m_fScaleFactor, 0);
		assertEquals(0.25f, pr.m_fTranslationX, 0);
		assertEquals(90.5f, pr.m_fRotationX, 0);
		// The floats come back with a decimal point: "0" becomes 0.0 and "-2" becomes -2.0 in the
		// command line.
		assertEquals("./helper_apps/rframe.pl /home/collab/namd2.dcd /home/collab/namd2.psf 1:5:2 1.5 0.25:0.0:-2.0 90.5:0.0:0.0 bonds 200:300 /tmp/client",
				pr.makeCommandLine("./helper_apps/rframe.pl", "/tmp/client"));
	}
}
