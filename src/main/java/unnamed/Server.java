package unnamed;

import TB.collab.cscomm.ClientConnection;
import TB.collab.pecomm.SuperJob;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Accepts client connections and gives each one a ClientConnection thread. It runs while the file
 * "running" exists, and every 15 s a timer prunes finished client threads.
 */
public class Server implements Timed
{
	private Timer t;
	private int m_iNumConnected = 0;//So we can tell when its time to GC
	private HashSet m_hsClients;
	static int sm_iPort;

	public Server()
	{
		new Timer(this, 15000).start();
	}

	public static void main(String args[])
	{
		//----------------------------------
		System.out.println("\n");
		Server serv = new Server();
		Hashtable htRunningPrgs = new Hashtable();
		//----------------------------------
		boolean running = true;
		boolean serverCrashed = false;
		//----------------------------------
		int port = 1234;
		//Setup stuff:
		File logdir = new File("log");
		// Created before the first log call, because log files are appended under this directory.
		logdir.mkdir();
		logServer("Started.");
		//Init
		serv.m_hsClients = new HashSet();
		//----------------------------------

		if (args.length != 0) //Optional port argument
		{
			try
			{
				port = Integer.parseInt(args[0]);
				System.out.println("Setting server port to " + String.valueOf(port));
			}
			catch (NumberFormatException e)
			{
				// The default port stays in use.
				System.out.println("Invalid format for port number");
			}
		}
		try {
			//Start the server
			ServerSocket serverSocket = null;
			boolean bind = false;
			//keep trying until we find a valid port we can bind to
			do
			{
				bind = true;
				try {
				serverSocket = new ServerSocket(port);
				}
				catch (IllegalArgumentException e)
				{
					System.out.println("Port you specified is invalid.");
					bind = false;
					// After an invalid port, the search restarts at 1024.
					port = 1024;
				}
				catch (BindException e)
				{
					// The port is incremented after printing, so the next pass tries the next
					// port. The loop keeps going until a bind succeeds.
					System.out.println("You don't have bind permissions on port " + port++ + ".");
					bind = false;
				}
			}
			while (!bind);
			// Kept for the error email, which reports the port in use.
			sm_iPort = port;
			//The server keeps running as long as the file "running" exists
			boolean makeNewFile = false;
			try
			{
				// createNewFile returns false when the file already exists, that is, when a
				// previous run ended without it being removed.
				makeNewFile = new File("running").createNewFile();
				if (!makeNewFile)
				{
					System.out.println("The server was not shut down properly the last time that it was run.  To\n" + 
							"insure that everything is terminated correctly, please always shutdown the\n" + 
							"server by removing the file called \"running\" which is located in the root\n" + 
							"directory for the server.\n");
				}
			}
			catch (IOException ioe)
			{
				logException(ioe);
			}

			int localport = serverSocket.getLocalPort();
			Socket clientSocket = null;
			//----------------------------------
			boolean connection = true;
			// Because accept times out after 10 s, the running file is checked at least that often
			// even with no clients. The timeout arrives as a SocketTimeoutException, which is an
			// InterruptedIOException.
			serverSocket.setSoTimeout(10000);
			//----------------------------------
			System.out.print(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(new Date())+ ": ");
			System.out.println("Server is listening on java port " + localport + ".");
			while (running) {
				//----------------------------------
				connection = true;
				//See if anybody wants to connect to their server
				try
				{
					clientSocket = serverSocket.accept();
				}
				catch (InterruptedIOException ioe)
				{
					connection = false;
				}
				catch (SocketException se)
				{
					logException(se);
					connection = false;
				}
				if (connection)
				{
					Thread tClient = new ClientConnection(clientSocket, htRunningPrgs);
					synchronized (serv.m_hsClients) // tick() prunes it on the timer thread
					{
						serv.m_hsClients.add(tClient);
					}
					tClient.start();
				}
				// Removing the file stops the server within about 10 s.
				running = serv.shouldBeRunning();
			}

			serverSocket.close();
		}
		catch (IOException ioe)
		{
			logException(ioe);
			serverCrashed = true;
		}
		logServer("Terminated.");
		//----------------------------------
		//Kill all clients
		synchronized (serv.m_hsClients)
		{
			// Only live clients are killed and removed; finished threads stay in the set.
			Iterator iClients = serv.m_hsClients.iterator();
			while (iClients.hasNext())
			{
				ClientConnection ccOne = (ClientConnection) iClients.next();
				if (ccOne.isAlive())
				{
					ccOne.killClient();
					iClients.remove();
				}
			}
		}
		//Kill all Prgs
		Enumeration eProcesses = htRunningPrgs.elements();
		while (eProcesses.hasMoreElements())
		{
			((SuperJob)eProcesses.nextElement()).die();
		}
		//----------------------------------
		System.out.print(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(new Date())+ ": ");
		System.out.println("Server terminating " + (serverCrashed ? "ab" : "") + "normally.");
	}

	private boolean shouldBeRunning()
	{
		return (new File("running")).exists();
	}

	public void tick(Timer t)
	{
		//----------------------------------
		//Clean up used threads
		synchronized (m_hsClients)
		{
			Iterator i = m_hsClients.iterator();
			while (i.hasNext())
			{
				Thread tClient = (Thread) i.next();
				if (!tClient.isAlive())
					i.remove();
			}
		}
		//----------------------------------
		//If the number of clients has changed since the last time
		if (m_iNumConnected != m_hsClients.size())
		{
			m_iNumConnected = m_hsClients.size();
			System.out.print(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(new Date())+ ": ");
			System.out.println("Num Clients Currently Connected: " + m_iNumConnected);
			if (0 == m_iNumConnected) //The last client just left
			{
				//Probably a good time to garbage collect
				System.gc();
			}
		}
	}

	//Logging Functions:
	//Method for server-wide messages, e.g. "the server started"
	public static synchronized void logServer(String s)
	{
		log("log/server", s);
	}

	//Method for exceptions
	public static synchronized void logException(Exception e)
	{
		e.printStackTrace();
		log("log/exception", e);
	}

	//Method for client messages
	public static synchronized void logClient(String str)
	{
		log("log/client", str);
	}

	//Method for general program status updates
	public static synchronized void logProcess(String str)
	{
		log("log/processes", str);
	}

	//Method for adding to the detailed log of a prg
	public static synchronized void logProcessDetails(String str)
	{
		log("log/details", str);
	}

	/**
	 * Opens the file in append mode on every call and closes it afterwards. A write failure is
	 * only printed to stdout.
	 */
	private static void log(String strPath, String strMsg)
	{
		PrintWriter out;
		try
		{
			out = new PrintWriter(new BufferedWriter(new FileWriter(strPath, true)));
			out.print(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(new Date())+ ": ");
			out.println(strMsg);
			out.close();
		}
		catch (IOException ioe)
		{
			System.out.println("Error adding to file: " + strPath);
		}
	}

	/**
	 * Writes the stack trace to the file and then emails it. A mail failure is printed, and a file
	 * failure skips the email.
	 */
	private static void log(String strPath, Exception e)
	{
		PrintWriter out;
		try
		{
			out = new PrintWriter(new BufferedWriter(new FileWriter(strPath, true)));
			out.println(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(new Date())+ ":");
			e.printStackTrace(out);
			out.close();
			//Send an email to notify somebody of the error
			try
			{
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				// A hostname lookup failure is an IOException, so it reaches the outer catch and
				// prints the file error, although the trace was already written.
				String strMessage = "Monitor running on: " + InetAddress.getLocalHost().getHostName() + ", Port " + sm_iPort + "\n" + sw;
				String host = "mail.example";

				// create some properties and get the default Session
				Properties props = new Properties();
				props.put("mail.smtp.host", host);

				// getDefaultInstance keeps the first session it creates, so the props passed on
				// later calls are ignored.
				Session session = Session.getDefaultInstance(props, null);

				// create a message
				Message msg = new MimeMessage(session);

				// set the from and to address
				InternetAddress addressFrom = new InternetAddress("monitor_user");
				msg.setFrom(addressFrom);

				InternetAddress[] addressTo = InternetAddress.parse("monitor-admin@mail.example,monitor-ops@mail.example");
				msg.setRecipients(Message.RecipientType.TO, addressTo);

				// Setting the Subject and Content Type
				msg.setSubject("Monitoring Program Error");
				msg.setSentDate(new Date());
				msg.setText(strMessage);
				Transport.send(msg);
			}
			catch (MessagingException mex)
			{
				System.out.println(mex.toString());
			}
		}
		catch (IOException ioe)
		{
			System.out.println("Error adding to file: " + strPath);
		}
	}
}
