package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import TB.collab.cscomm.JobMonitorRequest;
import TB.collab.pecomm.JobStatus;
import TB.collab.pecomm.Message;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** sjmr: the server monitors a program started by hand on the local remote machine. */
public class MonitorJobTest
{
	public static final String USER = "collab";
	/**
	 * Ends with a slash, since file names are appended to it directly.
	 */
	public static final String HOME = "/home/" + USER + "/";

	static String outText(Object o)
	{
		String s = "";
		if (o instanceof Message[])
			for (Message m : (Message[]) o)
				s += new String(m.m_rgbtData) + "\n";
		return s;
	}

	/** A request to monitor the job whose files are named by base and .running, .out and .err. */
	static JobMonitorRequest request(String base, String description) throws Exception
	{
		JobMonitorRequest jmr = new JobMonitorRequest();
		jmr.m_strUserName = USER;
		jmr.m_strRemShellMachine = "localhost";
		// The key the server uses for its remote shell login to localhost as USER.
		jmr.m_rgbtPrivateKey = Files.readAllBytes(Paths.get(HOME + ".ssh/id_ed25519"));
		jmr.m_strApplicationName = "NAMD";
		jmr.m_strServerAppClass = "TB.collab.apps.ServerNamdCode";
		jmr.m_strDescription = description;
		jmr.m_strBasePath = HOME;
		jmr.m_strRunningJobFile = base + ".running";
		jmr.m_strStdOutFile = base + ".out";
		jmr.m_strStdErrFile = base + ".err";
		return jmr;
	}

	@Test
	public void relaysTheOutputOfAJobStartedByHandUntilItEnds() throws Exception
	{
		String base = HOME + "handjob" + System.currentTimeMillis();
		// su runs the job as USER; the loop is backgrounded, so waitFor returns at once. Five
		// lines in about 5 s, then .running goes 2 s later, which ends the job.
		new ProcessBuilder("su", "-s", "/bin/sh", USER, "-c",
				"touch " + base + ".running; (for i in 1 2 3 4 5; do echo line $i; echo oops $i >&2; sleep 1; done"
				+ " > " + base + ".out 2> " + base + ".err; sleep 2; rm " + base + ".running) >/dev/null 2>&1 &")
				.inheritIO().start().waitFor();

		JobMonitorRequest jmr = request(base, "by hand");

		// a second job goes on writing to both streams after its running-job file is gone
		String base2 = base + "b";
		// .running is removed after 6 s, then 3000 lines go to each stream 20 ms apart, about a
		// minute more.
		new ProcessBuilder("su", "-s", "/bin/sh", USER, "-c", "touch " + base2 + ".running; (sleep 6; rm "
				+ base2 + ".running; for i in $(seq 1 3000); do echo n $i; echo n $i >&2; sleep 0.02; done) > "
				+ base2 + ".out 2> " + base2 + ".err &").inheritIO().start().waitFor();
		JobMonitorRequest jmr2 = request(base2, "by hand, to the end");
		TestServer.Conn c2 = new TestServer.Conn();
		RemoteJobTest.start(c2, "sjmr", jmr2);

		TestServer.Conn c = new TestServer.Conn();
		RemoteJobTest.start(c, "sjmr", jmr);
		// a CCS request to a job with no CCS port is dropped
		c.send("conv", "MyHandler", "some data");
		c.send("mtyp", "out");

		String out = "";
		long end = System.currentTimeMillis() + 40000;
		// Polls once a second for up to 40 s.
		while (!out.contains("line 5") && System.currentTimeMillis() < end)
		{
			Thread.sleep(1000);
			out = outText(c.ask("gtifall"));
		}
		// Only the out type was selected, so none of the "oops" lines from standard error appear.
		assertEquals("line 1\nline 2\nline 3\nline 4\nline 5\n", out);

		assertEquals("Finished", waitUntilFinished(c, 90000).toString());
		c.close();

		// the second job's last lines on standard error come as well as those on standard output
		waitUntilFinished(c2, 60000);
		c2.send("mtyp", "out");
		String out2 = outText(c2.ask("gtifall"));
		c2.send("mtyp", "err");
		String err2 = outText(c2.ask("gtifall"));
		// the error stream's watcher stops just after the output's; a few lines more ended it before
		assertTrue(lastNumber(err2) + " " + lastNumber(out2), lastNumber(err2) >= lastNumber(out2) - 2);
		c2.close();
	}

	/** The attached job's status once it is Finished, or when the time is up. */
	private static JobStatus waitUntilFinished(TestServer.Conn c, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		JobStatus js = (JobStatus) c.ask("stat");
		while (js.m_iStatus != JobStatus.FINISHED && System.currentTimeMillis() < end)
		{
			Thread.sleep(1000);
			js = (JobStatus) c.ask("stat");
		}
		return js;
	}

	private static int lastNumber(String lines)
	{
		String[] words = lines.trim().split("\\s+");
		// The last word of the text, e.g. 2997 from "n 2997"; an empty text throws
		// NumberFormatException.
		return Integer.parseInt(words[words.length - 1]);
	}
}
