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
	public static final String HOME = "/home/" + USER + "/";

	static String outText(Object o)
	{
		String s = "";
		if (o instanceof Message[])
			for (Message m : (Message[]) o)
				s += new String(m.m_rgbtData) + "\n";
		return s;
	}

	@Test
	public void relaysTheOutputOfAJobStartedByHandUntilItEnds() throws Exception
	{
		String base = HOME + "handjob" + System.currentTimeMillis();
		new ProcessBuilder("su", "-s", "/bin/sh", USER, "-c",
				"touch " + base + ".running; (for i in 1 2 3 4 5; do echo line $i; echo oops $i >&2; sleep 1; done"
				+ " > " + base + ".out 2> " + base + ".err; sleep 2; rm " + base + ".running) >/dev/null 2>&1 &")
				.inheritIO().start().waitFor();

		JobMonitorRequest jmr = new JobMonitorRequest();
		jmr.m_strUserName = USER;
		jmr.m_strRemShellMachine = "localhost";
		jmr.m_rgbtPrivateKey = Files.readAllBytes(Paths.get(HOME + ".ssh/id_ed25519"));
		jmr.m_strApplicationName = "NAMD";
		jmr.m_strServerAppClass = "TB.collab.apps.ServerNamdCode";
		jmr.m_strDescription = "by hand";
		jmr.m_strBasePath = HOME;
		jmr.m_strRunningJobFile = base + ".running";
		jmr.m_strStdOutFile = base + ".out";
		jmr.m_strStdErrFile = base + ".err";

		TestServer.Conn c = new TestServer.Conn();
		RemoteJobTest.start(c, "sjmr", jmr);
		c.send("mtyp", "out");

		String out = "";
		long end = System.currentTimeMillis() + 40000;
		while (!out.contains("line 5") && System.currentTimeMillis() < end)
		{
			Thread.sleep(1000);
			out = outText(c.ask("gtifall"));
		}
		assertEquals("line 1\nline 2\nline 3\nline 4\nline 5\n", out);

		JobStatus js = null;
		end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end)
		{
			js = (JobStatus) c.ask("stat");
			if (js.m_iStatus == JobStatus.FINISHED)
				break;
			Thread.sleep(2000);
		}
		assertEquals("Finished", js.toString());
		c.close();
	}
}
