/*
 * Stands up a loopback peer that speaks the CCS wire format and records each request as
 * "handler/pe/data", then drives CcsServer and CcsController against it. The peer answers
 * perf_monitor and perf_app with fixed replies and echoes any other handler, ending each reply
 * with a NUL that is counted in its length. It leaves requests to "silent" unanswered.
 */
package TB.collab.pecomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import TB.collab.apps.ServerAppCode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** CcsServer and CcsController against a CCS peer that answers as a parallel program does. */
public class CcsServerTest
{
	private ServerSocket peer;
	private final List<String> requests = new Vector<>();

	@Before
	public void startPeer() throws Exception
	{
		// Port 0 lets the system pick a free port, which announcement then reports in the form
		// that CcsServer parses.
		peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket s = peer.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] data = new byte[in.readInt()];
					int pe = in.readInt();
					byte[] handler = new byte[32];
					in.readFully(handler);
					in.readFully(data);
					// The handler field is padded with NULs to 32 bytes, so they are stripped to
					// recover the name; for example, "MyHandler" arrives as 9 letters and 23 NULs.
					String name = new String(handler).replace("\0", "");
					requests.add(name + "/" + pe + "/" + new String(data));
					String reply = name.equals("perf_monitor") ? "perf 2 10 90"
							: name.equals("perf_app") ? "namdpr 1 2 3 4" : "reply " + name + " " + new String(data);
					// Skipping the reply leaves that socket open with no data on it, which
					// hasResponse must report as false.
					if (name.equals("silent"))
						continue;
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeInt(reply.length() + 1);
					out.write((reply + "\0").getBytes());
					out.flush();
				}
			}
			catch (Exception e)
			{
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@After
	public void stopPeer() throws Exception
	{
		// Closing the server socket makes accept throw, which ends the peer thread through its
		// empty catch.
		peer.close();
	}

	private String announcement()
	{
		return "Server IP = " + peer.getInetAddress().getHostAddress() + ", Server port = " + peer.getLocalPort() + " $";
	}

	@Test
	public void oneRequestPerConnectionInTheWireFormat() throws Exception
	{
		CcsServer ccs = new CcsServer(announcement());
		// The unanswered request goes first, showing that a later request on its own connection
		// still gets its reply while the earlier one stays open.
		Socket silent = ccs.sendRequest("silent", 0, new byte[0]);
		Socket s = ccs.sendRequest("MyHandler", 7, "some data".getBytes());
		long end = System.currentTimeMillis() + 5000;
		while (!ccs.hasResponse(s) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertArrayEquals("reply MyHandler some data\0".getBytes(), ccs.recvResponse(s));
		assertEquals("[silent/0/, MyHandler/7/some data]", requests.toString());
		assertFalse(ccs.hasResponse(silent));
		ccs.close(silent);
	}

	@Test(expected = IllegalArgumentException.class)
	public void anAnnouncementWithoutAServerIsRefused()
	{
		// "1.0" holds neither an "IP" nor a "port" token, so the constructor throws.
		new CcsServer("1.0");
	}

	@Test
	public void theControllerKeepsAskingAndQueuesTheReplies() throws Exception
	{
		Messages ms = new Messages(new ServerAppCode(), 1000);
		ms.registerClient("c");
		CcsController cont = new CcsController(ms, "1.0", announcement());
		cont.start();
		cont.sendRequest("LoadBalanceHandler", 0, "ldb");
		long end = System.currentTimeMillis() + 10000;
		// Waiting for three perf_app requests shows that the controller repeats its queries on its
		// own, while LoadBalanceHandler is sent only once.
		while (System.currentTimeMillis() < end && count(requests, "perf_app") < 3)
			Thread.sleep(20);
		cont.terminate();
		assertTrue(count(requests, "perf_monitor") >= 3);
		assertTrue(requests.contains("LoadBalanceHandler/0/ldb"));

		String all = "";
		Message m;
		while ((m = ms.getMessage("c", "ccs", true)) != null)
			all += "[" + new String(m.m_rgbtData) + "]";
		// the reply's closing NUL is dropped
		assertTrue(all, all.contains("[perf 2 10 90]"));
		assertTrue(all, all.contains("[namdpr 1 2 3 4]"));
		assertTrue(all, all.contains("[reply LoadBalanceHandler ldb]"));
	}

	private static int count(List<String> l, String handler)
	{
		int n = 0;
		// The list is copied to an array first because the peer thread may still be adding to it
		// while it is counted.
		for (String s : l.toArray(new String[0]))
			if (s.startsWith(handler + "/"))
				n++;
		return n;
	}
}
