package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The monitor server, started once for the tests as the README starts it (from the repo root,
 * on a free port), and stopped as the README stops it, by deleting the file "running".
 */
public class TestServer
{
	private static int port;

	public static synchronized int port() throws Exception
	{
		// One server for all tests in this JVM, started on first use; synchronized so two callers
		// don't start two.
		if (port == 0)
		{
			int free = freePort();
			new File("running").delete();
			final Process p = start(new File("."), free);
			// Stops the shared server the README's way, and destroys the process as well.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				new File("running").delete();
				p.destroy();
			}));
			port = free;
		}
		return port;
	}

	public static int freePort() throws IOException
	{
		// Port 0 lets the system pick a free port; it is closed so the server can bind it.
		ServerSocket ss = new ServerSocket(0);
		int free = ss.getLocalPort();
		ss.close();
		return free;
	}

	/** Starts a server in the folder on the port, with stubs/ on its PATH; returns once it listens. */
	public static Process start(File dir, int port) throws IOException
	{
		ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
				"unnamed.Server", Integer.toString(port)).directory(dir).redirectErrorStream(true);
		// stubs/ comes first, so commands the server runs are found there before the system's.
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
		Process p = pb.start();
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// A null line means the process ended before it listened.
		while ((line = br.readLine()) != null && !line.contains("Server is listening"))
			;
		if (line == null)
			throw new IOException("the server did not start");
		// Keeps reading the server's output so it never blocks on a full pipe; a daemon, so it
		// doesn't keep the JVM alive.
		Thread drain = new Thread(() -> {
			try
			{
				while (br.readLine() != null)
					;
			}
			catch (IOException e)
			{
			}
		});
		drain.setDaemon(true);
		drain.start();
		return p;
	}

	/** A "java" connection, opened as the console client opens it. */
	public static class Conn
	{
		public final Socket socket;
		public final ObjectOutputStream out;
		public final ObjectInputStream in;

		public Conn() throws Exception
		{
			this(port(), 1000);
		}

		/** Pauses that long between the connect line and the object streams. */
		public Conn(int port, long pause) throws Exception
		{
			socket = new Socket("localhost", port);
			socket.setSoTimeout(120000); // a server that stops answering fails the test
			// The text connect line, sent before any object stream.
			new PrintWriter(socket.getOutputStream(), true).println("java");
			Thread.sleep(pause);
			out = new ObjectOutputStream(socket.getOutputStream());
			in = new ObjectInputStream(socket.getInputStream());
			out.writeInt(0);
			// The flush also sends this stream's header, which the ObjectOutputStream constructor
			// only buffers.
			out.flush();
		}

		public void send(Object... objects) throws IOException
		{
			for (Object o : objects)
			{
				out.writeObject(o);
				// reset makes an object sent again, even changed, be written in full instead of as
				// a reference to the earlier copy.
				out.reset();
			}
			out.flush();
		}

		public Object ask(Object... objects) throws Exception
		{
			send(objects);
			return in.readObject();
		}

		public void close() throws IOException
		{
			send("quit");
			socket.close();
		}
	}
}
