/*
 * Runs an interactive console client for a job server: after a plain "java" text line it switches
 * the socket to object streams and loops over a numbered menu. Each choice writes a command
 * string, sometimes with arguments, and reads the typed reply that command expects. getLock and
 * releaseLock pair each request with its reply so that this loop, sendPicRequest and the
 * ClientTimer thread started by the constructor don't interleave on the shared streams. The
 * attached flag decides which menu choices are accepted. Image requests get a port number back and
 * read the frames over a second, filtered connection.
 */
package unnamed;

import TB.collab.cscomm.JobMonitorRequest;
import TB.collab.cscomm.JobRequest;
import TB.collab.cscomm.PicRequest;
import TB.collab.pecomm.JobStatus;
import TB.collab.pecomm.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements ClientTimed so that the timer thread started in the constructor can call back into
 * this object.
 */
public class Client implements ClientTimed
{
	/**
	 * The same stream objects that main keeps locally as dos and dis, so both routes write to one
	 * connection.
	 */
	private ObjectOutputStream m_oosOut;
	private ObjectInputStream m_oisIn;
	/**
	 * Becomes true only when the server answers true to ajob, and is cleared by djob or a refused
	 * attach; menu reads it to filter choices.
	 */
	private boolean m_bAttached = false;
	private boolean bLock; // Mutex guarding the streams
	String m_strServerName; // where the server is, for the image connection

	/**
	 * Starts the timer immediately with the same streams and a 50 ms interval; the timer is a
	 * daemon thread, so it does not keep the JVM alive after main returns.
	 */
	Client(ObjectOutputStream dos, ObjectInputStream dis)
	{
		m_oosOut = dos;
		m_oisIn = dis;
		ClientTimer ctTimer = new ClientTimer(this, 50, dos, dis);
		ctTimer.start();
	}

	/**
	 * Waits in a loop rather than once, so a thread that wakes while another has already retaken
	 * the flag waits again; interrupts are swallowed and the wait continues.
	 */
	private synchronized void getLock()
	{
		while (bLock)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ie)
			{
				// Whatever
			}
		}
		bLock = true;
	}

	/**
	 * Clears the flag and wakes one waiter; every getLock must be matched by exactly one release,
	 * or the next getLock blocks forever.
	 */
	private synchronized void releaseLock()
	{
		bLock = false;
		notify();
	}

	public static void main(String args[])
	{
		String serverName = "server.example";
		int port = 1234;
		// With fewer than two arguments, both defaults are kept, even if a single argument is
		// given.
		if (args.length >= 2)
		{
			try
			{
				serverName = args[0];
				port = Integer.parseInt(args[1]);
			}
			catch (NumberFormatException e)
			{
				System.err.println("Bad port number");
				System.exit(1);
			}
		}
		try {
			Socket s = new Socket(serverName, port);
			// Autoflushing writer, so the "java" line goes out as text before any object stream
			// header is written.
			PrintWriter pw = new PrintWriter(s.getOutputStream(), true);
			pw.println("java");
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException ie)
			{
				// Do nothing
			}
			// The output stream is created first because the ObjectInputStream constructor blocks
			// until it has read the peer's stream header.
			ObjectOutputStream dos = new ObjectOutputStream(s.getOutputStream());
			ObjectInputStream dis = new ObjectInputStream(s.getInputStream());
			BufferedReader brIn = new BufferedReader(new InputStreamReader(System.in));
			Client myClient = new Client(dos, dis);
			myClient.bLock = false;
			// Needed later by sendPicRequest to open the image connection to the same host.
			myClient.m_strServerName = serverName;
			// A raw int 0 goes out before the first command; no reply to it is read.
			dos.writeInt(0);
			dos.flush();
			int iMode;
			// Repeats until choice 17 has sent quit; then the streams and the socket are closed.
			do
			{
				iMode = myClient.menu(brIn);
				System.out.println("Menu choice is : " + iMode);
				int i;
				switch (iMode)
				{
					case 1 : // gexe
					{
						// Ask server for executable names and write it out
						myClient.getLock();
						dos.writeObject("gexe");
						dos.flush();
						System.out.println("Just wrote gexe");
						try
						{
							// The lock is released only after the reply has been read, so another
							// user of the streams can't slip a command in between the request and
							// its answer.
							Vector gotExec = (Vector) dis.readObject();
							myClient.releaseLock();
							System.out.println(gotExec);
						}
						catch (ClassNotFoundException cnfe)
						{
							myClient.releaseLock();
							cnfe.printStackTrace();
						}
						break;
					}
					case 2 : // grun
					{
						myClient.getLock();
						dos.writeObject("grun");
						dos.flush();
						System.out.println("Just wrote grun");
						try
						{
							Hashtable gotExec = (Hashtable) dis.readObject();
							myClient.releaseLock();
							System.out.println(gotExec);
						}
						catch (ClassNotFoundException cnfe)
						{
							myClient.releaseLock();
							cnfe.printStackTrace();
						}
						break;
					}
					case 3 : // sjrq
					{
						JobRequest jrReq = new JobRequest();
						// Ask user for Job Request info
						jrReq.create(brIn);
						myClient.getLock();
						dos.writeObject("sjrq");
						// reset clears the stream's table of written objects, so what follows is
						// sent in full, not as a back-reference to something written earlier on
						// this connection.
						dos.reset();
						dos.writeObject(jrReq);
						dos.flush();
						// The reply is a long job ID followed by a String, read in that order.
						long lJobID = dis.readLong();
						System.out.println("Job ID is " + lJobID);
						try
						{
							System.out.println((String) dis.readObject());
						}
						catch (ClassNotFoundException cnfe)
						{
							cnfe.printStackTrace();
						}
						myClient.releaseLock();
						break;
					}
					case 4 : // ajob
					{
						System.out.println("Enter process ID to attach to:");
						// A non-numeric entry yields null and the case ends without touching the
						// lock or the stream.
						Long lAjob = readJobID(brIn);
						if (lAjob == null)
							break;
						myClient.getLock();
						dos.writeObject("ajob");
						dos.writeLong(lAjob);
						dos.flush();
						// On success the client also asks for "ccs" messages, using the same
						// mtyp-then-type sequence as choice 12.
						boolean result = dis.readBoolean();
						if (result)
						{
							myClient.m_bAttached = true;
							System.out.println("Attach successful");

							// Send request to get CCS messages
							dos.writeObject("mtyp");
							dos.reset();
							dos.writeObject("ccs");
						}
						else
						{
							myClient.m_bAttached = false;
							System.out.println("Attach NOT successful");
						}
						myClient.releaseLock();
						break;
					}
					case 5 : // djob
					{
						// The local flag is dropped whatever the server does; no reply is read for
						// djob.
						myClient.m_bAttached = false;
						myClient.getLock();
						dos.writeObject("djob");
						dos.flush();
						myClient.releaseLock();
						break;
					}
					case 6 : // stat
					{
						myClient.getLock();
						dos.writeObject("stat");
						dos.flush();
						try
						{
							JobStatus jsStat = (JobStatus) dis.readObject();
							myClient.releaseLock();
							System.out.println(jsStat);
						}
						catch (ClassNotFoundException cnfe)
						{
							cnfe.printStackTrace();
						}
						break;
					}
					case 7 : // NAMD-step
					{
						myClient.getLock();
						dos.writeObject("NAMD-step");
						dos.flush();
						// The reply is a single int.
						System.out.println("Last timestep: " + dis.readInt());
						myClient.releaseLock();
						break;
					}
					case 8 : // conv
					{
						System.out.println("Enter command to send to converse");
						String sSend = brIn.readLine();
						System.out.println("Enter the data to send with it");
						String sData = brIn.readLine();
						myClient.getLock();
						// Sends the command string and the data string; conv reads nothing back.
						dos.writeObject("conv");
						dos.reset();
						dos.writeObject(sSend);
						dos.writeObject(sData);
						dos.flush();
						myClient.releaseLock();
						break;
					}
					case 9 : // quer
					{
						myClient.getLock();
						dos.writeObject("quer");
						dos.flush();
						// The reply is a bare boolean, not an object.
						if (dis.readBoolean())
							System.out.println("There is a message waiting!");
						else
							System.out.println("No messages are currently waiting.");
						myClient.releaseLock();
						break;
					}
					case 10 : // gmsg
					{
						myClient.getLock();
						dos.writeObject("gmsg");
						dos.flush();
						try
						{
							Message mFromPrg = (Message) dis.readObject();
							myClient.releaseLock();
							System.out.println(mFromPrg);
						}
						catch (ClassNotFoundException e)
						{
							e.printStackTrace();
						}
						break;
					}
					case 11 : // gmif
					// Choices 11 and 13 differ only in the command string; any object that is not
					// a Message is reported as no message.
					case 13 : // gtif
					{
						myClient.getLock();
						dos.writeObject((iMode == 11) ? "gmif" : "gtif");
						dos.flush();
						try
						{
							Object oFromPrg = dis.readObject();
							myClient.releaseLock();
							if (oFromPrg instanceof Message)
							{
								Message mFromPrg = (Message) oFromPrg;
								System.out.println(mFromPrg);
							}
							else
								System.out.println("No messages available");
						}
						catch (ClassNotFoundException e)
						{
							e.printStackTrace();
						}
						break;
					}
					case 12 : // mtyp
					{
						String sType;
						System.out.println("Enter type (out, err, ccs)");
						sType = brIn.readLine();
						myClient.getLock();
						dos.writeObject("mtyp");
						dos.reset();
						dos.writeObject(sType);
						dos.flush();
						myClient.releaseLock();
						break;
					}
					case 14 : // NAMD-rimg
					{
						PicRequest prReq = new PicRequest();
						// Ask user for the pictures wanted
						prReq.create(brIn);
						// sendPicRequest takes and releases the lock itself, so this case does
						// not.
						Vector vPictures = myClient.sendPicRequest(prReq);
						for (i = 0; i < vPictures.size(); i++)
							System.out.println("Frame image " + i + ": " + ((byte[]) vPictures.get(i)).length + " bytes");
						break;
					}
					case 15 : // gfil
					{
						String sFileName;
						System.out.println("Enter filename");
						sFileName = brIn.readLine();
						System.out.println("Delete it after retrieving?  (yes/no)");
						String sDelete = brIn.readLine();
						myClient.getLock();
						dos.writeObject("gfil");
						dos.reset();
						dos.writeObject(sFileName);
						// Only the exact text "yes" requests deletion; "Yes" or "y" count as no.
						dos.writeBoolean(sDelete.equals("yes"));
						dos.flush();
						// A true reply is followed by the file content as a byte[], printed with
						// the platform default charset.
						if (dis.readBoolean())
						{
							System.out.println("File was found!");
							try
							{
								byte[] byFile = (byte[]) dis.readObject();
								System.out.print(new String(byFile));
							}
							catch (ClassNotFoundException cnfe)
							{
								cnfe.printStackTrace();
							}
						}
						else
						{
							System.out.println("No file was found.");
						}
						myClient.releaseLock();
						break;
					}
					case 16 : // KILL9
					{
						System.out.println("Enter job ID to remove:");
						Long lAjob = readJobID(brIn);
						if (lAjob == null)
							break;
						myClient.getLock();
						// No reply is read for KILL9.
						dos.writeObject("KILL9");
						dos.writeLong(lAjob);
						dos.flush();
						myClient.releaseLock();
						break;
					}
					case 17 : // quit
					{
						myClient.getLock();
						// No reply is read; choice 17 also ends the do-while loop.
						dos.writeObject("quit");
						dos.flush();
						myClient.releaseLock();
						break;
					}
					case 18 : // gtifall
					{
						myClient.getLock();
						dos.writeObject("gtifall");
						dos.flush();
						try
						{
							Object oFromPrg = dis.readObject();
							myClient.releaseLock();
							// A Message[] reply prints the first three and the last three; with 4
							// messages this prints indices 0,1,2 and then 1,2,3.
							if (oFromPrg instanceof Message[])
							{
								Message miFromPrg[] = (Message[]) oFromPrg;
								System.out.println("Number of Messages: " + miFromPrg.length);
								System.out.println("Printing 1st 3 and last 3");
								for (i = 0; i < 3 && i < miFromPrg.length; i++)
									System.out.println(miFromPrg[i]);
								// Math.max keeps the start at 0 when fewer than three messages
								// arrive.
								for (i = Math.max(0, miFromPrg.length - 3); i < miFromPrg.length; i++)
									System.out.println(miFromPrg[i]);
							}
							else
								System.out.println("No messages available");
						}
						catch (ClassNotFoundException e)
						{
							e.printStackTrace();
						}
						break;
					}
					case 30 : // sjmr
					{
						// Same exchange as choice 3 but with a JobMonitorRequest and "sjmr"; the
						// reply is again a long ID and a String.
						JobMonitorRequest jmrReq = new JobMonitorRequest();
						// Ask user for Job Monitor Request info
						jmrReq.create(brIn);
						myClient.getLock();
						dos.writeObject("sjmr");
						dos.reset();
						dos.writeObject(jmrReq);
						dos.flush();
						long lJobID = dis.readLong();
						System.out.println("Job ID is " + lJobID);
						try
						{
							System.out.println((String) dis.readObject());
						}
						catch (ClassNotFoundException cnfe)
						{
							cnfe.printStackTrace();
						}
						myClient.releaseLock();
						break;
					}
				}
			}
			while (iMode != 17); //until we send quit command

			dis.close();
			dos.close();
			s.close();
		}
		catch (IOException ioe)
		{
			// Any IOException from setup or from any choice ends the menu loop and goes straight
			// to the termination message.
			ioe.printStackTrace();
			System.out.println("IOException Occurred!");
		}
		System.out.println("Program terminating.");
	}

	// the job ID the user types; null, once said, when it is not a number
	private static Long readJobID(BufferedReader brIn) throws IOException
	{
		try
		{
			// readLine returns null at end of input, and Long.valueOf(null) throws
			// NumberFormatException, so end of input also gives null.
			return Long.valueOf(brIn.readLine());
		}
		catch (NumberFormatException nfe)
		{
			System.out.println("That is not a job ID.");
			return null;
		}
	}

	/**
	 * The lock covers only the command and the port reply on the main stream; it is freed before
	 * the image socket opens. Errors return the frames collected so far, possibly none.
	 */
	public Vector sendPicRequest(PicRequest prRequest)
	{
		Vector vPictures = new Vector();
		Socket sImg = null;
		try
		{
			getLock();
			m_oosOut.writeObject("NAMD-rimg");
			m_oosOut.reset();
			m_oosOut.writeObject(prRequest);
			m_oosOut.flush();
			System.out.println("Command sent");
			// the server answers with the port it sends the images on
			int iPort;
			try
			{
				// The port arrives as a serialized Integer object, not a raw int.
				iPort = ((Integer) m_oisIn.readObject()).intValue();
			}
			catch (ClassNotFoundException cnfe)
			{
				releaseLock();
				cnfe.printStackTrace();
				return vPictures;
			}
			releaseLock();
			sImg = new Socket(m_strServerName, iPort);
			System.out.println("Connected to the image port " + iPort);
			ObjectInputStream ois = new ObjectInputStream(sImg.getInputStream());
			// the image connection only carries a char[] greeting and byte[] frames
			ois.setObjectInputFilter(info -> {
				Class<?> cls = info.serialClass();
				if (cls == null)
					return ObjectInputFilter.Status.UNDECIDED;
				return (cls == char[].class || cls == byte[].class)
					? ObjectInputFilter.Status.ALLOWED
					: ObjectInputFilter.Status.REJECTED;
			});
			try
			{
				// A char[] greeting comes first and is printed before any frame.
				char[] ctWord = (char[]) ois.readObject();
				System.out.println(ctWord);
			}
			catch (ClassNotFoundException cnfe)
			{
				cnfe.printStackTrace();
			}
			// for frame = prRequest.m_iStartFrame to EndFrame, step by prRequest.m_iFrameStep
			for (int i = prRequest.m_iStartFrame; i <= prRequest.m_iEndFrame; i += prRequest.m_iFrameStep)
			{
				// a boolean tells whether the frame's image data follows
				boolean bExists = ois.readBoolean();
				if (bExists)
				{
					System.out.println("Reading frame " + i);
					try
					{
						// Vector indices follow the order of the frames found, not the frame
						// numbers: if frame 5 is missing, index 1 holds frame 10.
						vPictures.add((byte[]) ois.readObject());
					}
					catch (ClassNotFoundException cnfe)
					{
						cnfe.printStackTrace();
					}
				}
				// otherwise don't read another object (there isn't one)
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				// The image socket is closed however the transfer ended, and errors from close are
				// ignored.
				if (sImg != null)
					sImg.close();
			}
			catch (IOException e)
			{
			}
		}
		System.out.println("ending sendPicRequest with vector size=" + vPictures.size());
		return vPictures;
	}

	/**
	 * Called every 50 ms on the timer thread; the body is empty, so the timer never touches the
	 * streams.
	 */
	public void tick(ClientTimer ctCaller, ObjectOutputStream oos, ObjectInputStream ois)
	{
		// Nothing to do on a tick
	}

	// Displays the client options and loops until a valid choice is entered.
	// Options that need an attached job are rejected while not attached,
	// and attaching is rejected while already attached.
	private int menu(BufferedReader brReader) throws IOException
	{	
		int iInput = 0;
		do
		{
			System.out.println("\n-------------------------------------");
			System.out.println(" 1) gexe - get list of executable prgs");
			System.out.println(" 2) grun - get a list of running prgs");
			System.out.println(" 3) sjrq - send a new job request");
			if (!m_bAttached)
				System.out.println(" 4) ajob - attach to a job");
			if (m_bAttached)
			{
				System.out.println(" 5) djob - detach from a job");
				System.out.println(" 6) stat - get the status of an attached job");
				System.out.println(" 7) NAMD-step - get the timestep of an attached job");
				System.out.println(" 8) conv - send a converse command");
				System.out.println(" 9) quer - Check to see if prg has sent any messages");
				System.out.println("10) gmsg - Get a message from prg (MUST check first)");
				System.out.println("11) gmif - Get a message from prg IF one is available");
				System.out.println("12) mtyp - Set type of message to get");
				System.out.println("13) gtif - Get a specific type of message from prg IF one is available");
				System.out.println("18) gtifall - Get ALL of a specific type of message from prg IF one is available");
				System.out.println("14) NAMD-rimg - Request image(s) creation");
			}
			System.out.println("15) gfil - get a file");
			System.out.println("16) KILL9 - Remove job from server");
			System.out.println("30) sjmr - send a request for server to monitor job");
			System.out.println("17) quit - send a command to quit");
			try
			{
				// Surrounding spaces are trimmed; any non-number falls back to 0, and the menu is
				// shown again.
				iInput = Integer.parseInt(brReader.readLine().trim());
			}
			catch (NumberFormatException nfe)
			{
				iInput = 0;		// not a number: show the menu again
			}
			// Choice 4 is refused while attached.
			if (m_bAttached && 4==iInput) // unattached-only option
				iInput = 0;		// trick a check
			// While not attached, choices 5 to 14 and 18 are turned into 0; 15, 16, 17 and 30
			// still pass.
			if (!m_bAttached && (iInput > 4 && iInput < 15 || iInput == 18))// attached-only options
				iInput = 0;		// trick a check
		}
		while (iInput < 1 || iInput > 30);
		
		// Any value from 1 to 30 is returned; numbers with no case in main's switch, such as 25,
		// just bring the menu back.
		return iInput;
	}

}
