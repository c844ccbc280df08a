/*
 * Starts real jobs through the shared test server on localhost as the test user, directly and
 * through the queue, and exercises what an attached client can ask of them. The public helpers
 * hold the wire protocol: start sends a start or monitor request, checks the returned id and
 * attaches with "ajob"; waitFor and waitRunning poll until text or status appears; kill sends
 * "KILL9" and polls the running-jobs table. Each test opens its own connection, kills its job and
 * closes it, so jobs do not outlive the test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import TB.collab.cscomm.JobRequest;
import TB.collab.cscomm.PicRequest;
import TB.collab.cscomm.User;
import TB.collab.pecomm.ArchDetail;
import TB.collab.pecomm.JobStatus;
import TB.collab.pecomm.QueueInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** sjrq: jobs started on the local remote machine, directly and through the DQS queue. */
public class RemoteJobTest
{
	/**
	 * With dqs the job is submitted to the queue named "linux" with 2 as its QueueInfo value;
	 * otherwise it runs directly on the listed machine localhost.
	 */
	public static JobRequest request(String program, String description, String password, boolean dqs)
	{
		JobRequest jr = new JobRequest();
		User u = new User();
		u.setUserName(MonitorJobTest.USER);
		u.setPassword(password);
		jr.setUser(u);
		jr.setPrgName(program);
		jr.setDescription(description);
		jr.setCmdOptions(new String[] {"time=90"});
		jr.setRemShellMachine("localhost");
		jr.setWorkingDir(MonitorJobTest.HOME);
		jr.setArch("linux");
		ArchDetail ad = new ArchDetail();
		if (dqs)
		{
			ad.m_iQueueSubmittal = 1;
			ad.m_vctQueue.add(new QueueInfo("linux", 2));
		}
		else
			ad.m_vctMachines.add("localhost");
		jr.setArchDetail(ad);
		return jr;
	}

	/** Sends the request to start ("sjrq") or monitor ("sjmr") a job and attaches to it; returns its id. */
	public static long start(TestServer.Conn c, String command, Object request) throws Exception
	{
		// The server answers with a long id and a reason string; an id of 0 means refused, and the
		// reason becomes the failure message.
		c.send(command, request);
		long id = c.in.readLong();
		String reason = (String) c.in.readObject();
		assertNotEquals(reason, 0, id);
		// The id follows "ajob" as a raw long, and the boolean reply must be true for the
		// connection to be attached.
		c.send("ajob");
		c.out.writeLong(id);
		c.out.flush();
		assertTrue(c.in.readBoolean());
		return id;
	}

	/** Waits for a message of the type that contains the text; returns all of that type. */
	public static String waitFor(TestServer.Conn c, String type, String text) throws Exception
	{
		// "mtyp" selects the type that later "gtifall" requests read, and each poll re-reads every
		// message of that type, not only new ones.
		c.send("mtyp", type);
		String all = "";
		long end = System.currentTimeMillis() + 60000;
		while (!all.contains(text) && System.currentTimeMillis() < end)
		{
			Thread.sleep(500);
			all = MonitorJobTest.outText(c.ask("gtifall"));
		}
		assertTrue(type + " has no \"" + text + "\":\n" + all, all.contains(text));
		return all;
	}

	static void waitRunning(TestServer.Conn c) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		// Polls every 500 ms for up to 60 s; the final assert reports the last status if it never
		// became Running.
		while (!c.ask("stat").toString().equals("Running") && System.currentTimeMillis() < end)
			Thread.sleep(500);
		assertEquals("Running", c.ask("stat").toString());
	}

	public static void kill(TestServer.Conn c, long id) throws Exception
	{
		// The job id follows "KILL9" as a raw long, and the loop polls "grun" for up to 20 s until
		// the id is no longer a key.
		c.send("KILL9");
		c.out.writeLong(id);
		c.out.flush();
		long end = System.currentTimeMillis() + 20000;
		while (((Hashtable) c.ask("grun")).containsKey(id) && System.currentTimeMillis() < end)
			Thread.sleep(500);
		assertTrue(!((Hashtable) c.ask("grun")).containsKey(id));
	}

	@Test
	public void aNamdJobRunsDirectlyAndAnswers() throws Exception
	{
		TestServer.Conn c = new TestServer.Conn();
		long id = start(c, "sjrq", request("NAMD", "namd direct", "collab", false));
		waitFor(c, "out", "ENERGY:");
		waitRunning(c);

		// "NAMD-step" is answered with an int; a larger value 2.5 s later shows the job is
		// advancing.
		c.send("NAMD-step");
		int first = c.in.readInt();
		Thread.sleep(2500);
		c.send("NAMD-step");
		assertTrue(c.in.readInt() > first);

		c.send("conv", "MyHandler", "some data");
		waitFor(c, "ccs", "reply MyHandler some data");
		waitFor(c, "ccs", "perf ");
		waitFor(c, "out", "CCS request to processor 0: MyHandler some data");

		// A plain-text "vmd" line on a new socket gets a listing that ends when the server closes
		// it; the pattern wants a number first, then a line ending in tab, digits, tab, 1, tab and
		// this job's description.
		Socket vmd = new Socket("localhost", TestServer.port());
		new PrintWriter(vmd.getOutputStream(), true).println("vmd");
		BufferedReader br = new BufferedReader(new InputStreamReader(vmd.getInputStream()));
		String listing = "";
		for (String line; (line = br.readLine()) != null;)
			listing += line + "\n";
		vmd.close();
		assertTrue(listing, listing.matches("(?s)\\d+\n.*\t\\d+\t1\tnamd direct\n.*"));

		// movie frames 1 to 5 by 2, as the console client asks for them
		PicRequest pr = new PicRequest();
		pr.m_iStartFrame = 1;
		pr.m_iEndFrame = 5;
		pr.m_iFrameStep = 2;
		// The console client's own request code runs over the test's object streams, so frames 1,
		// 3 and 5 give a Vector of 3 byte arrays, each checked for the same two leading bytes.
		Client client = new Client(c.out, c.in);
		client.m_strServerName = "localhost";
		Vector frames = client.sendPicRequest(pr);
		assertEquals(3, frames.size());
		for (Object frame : frames)
			assertTrue(((byte[]) frame)[0] == (byte) 0xFF && ((byte[]) frame)[1] == (byte) 0xD8);

		// a structure file that isn't there: the renderer's complaint comes as the movie's text
		pr = new PicRequest();
		pr.m_strStructureFile = MonitorJobTest.HOME + "missing.psf";
		// "NAMD-rimg" is answered with a port; the picture stream on that port carries a char[]
		// text followed by a boolean, here false after the renderer's complaint.
		c.send("NAMD-rimg", pr);
		Socket pic = new Socket("localhost", (Integer) c.in.readObject());
		ObjectInputStream picIn = new ObjectInputStream(pic.getInputStream());
		String text = new String((char[]) picIn.readObject());
		assertTrue(text, text.contains("can't load " + MonitorJobTest.HOME + "missing.psf"));
		assertFalse(picIn.readBoolean());
		pic.close();

		kill(c, id);
		c.close();
	}

	@Test
	public void aPrimesJobRunsThroughTheQueue() throws Exception
	{
		TestServer.Conn c = new TestServer.Conn();
		JobRequest jr = request("Primes", "primes queued", "collab", true);
		// the working directory given with the home-directory shorthand
		jr.setWorkingDir("~/");
		long id = start(c, "sjrq", jr);
		waitFor(c, "out", "ccs: Server IP");
		waitFor(c, "ccs", "namdpr ");
		waitFor(c, "ccs", "perf 2 ");
		waitRunning(c);

		// gfil: the file /tmp/<client id><name>, the client id being the connection as the server sees it
		String name = "gfil" + System.currentTimeMillis();
		// The client id is the connection as the server sees it, local address "," local port, so
		// the path is built from this socket's own end.
		Path file = Paths.get("/tmp/" + c.socket.getLocalAddress().getHostAddress() + "," + c.socket.getLocalPort() + name);
		Files.write(file, "file contents".getBytes());
		c.send("gfil", name);
		c.out.writeBoolean(true);
		c.out.flush();
		// The first request for the name is answered true followed by the file's bytes; the same
		// request again is expected to answer false.
		assertTrue(c.in.readBoolean());
		assertEquals("file contents", new String((byte[]) c.in.readObject()));
		c.send("gfil", name);
		c.out.writeBoolean(true);
		c.out.flush();
		assertFalse(c.in.readBoolean());

		kill(c, id);
		c.close();
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception
	{
		TestServer.Conn c = new TestServer.Conn();
		c.send("sjrq", request("NAMD", "wrong password", "not the password", false));
		// A refused start returns id 0 with the exact reason string, and no attach follows.
		assertEquals(0, c.in.readLong());
		assertEquals("Couldn't start job:  Permission Denied.  Check Name/Password", c.in.readObject());
		c.close();
	}
}
