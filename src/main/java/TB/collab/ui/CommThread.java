/*
 * Client side of a socket protocol with a job server: each request writes a short command string
 * as a serialized object and then reads the reply from the same object streams, and synchronized
 * methods keep one command and its reply together. connect must succeed before requests are made.
 * After attachJob, start runs a polling thread that selects the "ccs" queue, routes the backlog
 * and then each new Message to the ApplicationDisplay registered under that message's
 * m_strResponse, and sleeps between empty polls. detachJob stops that thread before telling the
 * server to detach.
 */
package TB.collab.ui;

import TB.collab.cscomm.JobRequest;
import TB.collab.cscomm.PicRequest;
import TB.collab.pecomm.JobStatus;
import TB.collab.pecomm.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

public class CommThread implements Runnable 
{
	// streams over the client socket
	private ObjectInputStream istream;
	private ObjectOutputStream ostream;

	private String hostname;
	private int portnum;

	private Socket clientSocket;

	// pointer used for thread control
	private Thread myThread = null;

	// structure to store all viewing panes
	private Hashtable recipients;   // Table of clients to forward messages to

	/**
	 * Milliseconds the poll thread sleeps after a poll that yields no message.
	 */
	private int sleepTime;

	private boolean connected;
	/**
	 * Set from the server's reply in attachJob; detachJob acts only while it is true, so a second
	 * detach sends nothing.
	 */
	private boolean attached;

	// default constructor
	public CommThread()
	{
		System.out.println( "CommThread constructing\n" );
		sleepTime = 700;  //default sleep time

		recipients = new Hashtable();
		attached = false;
		connected = false;
	}

	// constructor to open ASAP when you already know the host name and port
	public CommThread( String host, int portnum )
		throws UnknownHostException, IOException
		{
			// call default constructor first
			this();

			System.out.println( "CommThread constructing" + 
				host + " " + portnum );

			connect( host, portnum );
		}

	public void connect( String host, int portnum )
		throws UnknownHostException, ConnectException, IOException
		{
			// Recorded before the socket opens, so getHost and getPort report the target even when
			// connecting fails.
			m_host = host;
			m_port = portnum;

			try
			{
				clientSocket = new Socket( host, portnum );
				connected = true;
			}
			catch( IOException e )
			{
				connected = false;
				throw( e );
			}

			// Send "java" string to identify this client to the server

			new PrintWriter(clientSocket.getOutputStream(), true).println("java");

			// Sleep for one second before opening the object streams
			try {Thread.sleep(1000);} catch( InterruptedException e ){};

			try
			{
				// The output stream is created first because an ObjectInputStream constructor
				// blocks until it reads the peer's stream header.
				ostream = new ObjectOutputStream( clientSocket.getOutputStream() );

				istream = new ObjectInputStream( clientSocket.getInputStream() );
			}
			catch( IOException e )
			{
				// On failure the socket is closed and the exception rethrown, so no half-opened
				// connection stays open.
				clientSocket.close();
				connected = false;
				throw( e );
			}

			Output.out.println( "Connected to " + host + ":" + portnum );
		}


	/**
	 * clientSocket is closed without a null check, so this needs a socket opened by connect.
	 */
	public void disconnect() throws IOException 
	{
		if (ostream != null) 
		{
			ostream.writeObject( "quit" );	/* let's tell the server to terminate */
			ostream.flush();
			ostream.close();
		}

		if (istream != null)
			istream.close();

		clientSocket.close();
	}


	public void sendPort( int port )
	{
		try
		{
			ostream.writeInt( port );
			ostream.flush();
		}
		catch( Exception ex )
		{
			System.err.println( ex );
			ex.printStackTrace();
		}
	}


	/**
	 * Returns null when the exchange fails or the reply is not a Vector; AppMonitorPanel treats
	 * null as the server not being asked.
	 */
	public synchronized Vector getExecutables() 
	{
		Vector vExecutables = null;
		try 
		{  // client initiates this
			writeObject("gexe");
			vExecutables = (Vector) readObject();
		} 
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}    
		return vExecutables;
	}


	public synchronized Hashtable getRunning()
	{
		Hashtable hRunning = null;
		try
		{
			writeObject("grun");
			hRunning = (Hashtable) readObject();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return hRunning;
	}


	/**
	 * The server answers with a job number and then a reason string; 0 comes back if the number
	 * cannot be read, and startReason keeps its old value if the reason is not read.
	 */
	public synchronized long startJob( JobRequest job ) 
	{
		long lJobNum = 0l;
		try 
		{
			writeObject("sjrq");
			writeObject(job);
			if (istream != null)
			{
				lJobNum = istream.readLong();
				startReason = (String) istream.readObject();
			}
		}
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}

		return lJobNum;
	}


	// the server's reason for the last startJob: why it failed, or how the job started
	public String getStartReason()
	{
		return startReason;
	}


	public synchronized boolean attachJob( long lJobNo ) 
	{
		boolean attachSuccess = false;
		try 
		{
			writeObject("ajob");
			if (ostream != null) 
			{
				ostream.writeLong( lJobNo );
				ostream.flush();
			}
			if (istream != null)
				attachSuccess = istream.readBoolean();
		} 	
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}
		// Any failure leaves this false, even if an earlier attach succeeded.
		attached = attachSuccess;
		return attachSuccess;
	}


	public synchronized void detachJob() 
	{
		if( attached )
		{
			try 
			{
				System.out.println("stopping thread");
				// Clearing myThread ends the poll loop at its next check, and because this method
				// holds the lock, the poll thread cannot be inside a request while djob is
				// written.
				this.stop();
				System.out.println("Sending djob");
				if (ostream != null) 
				{
					writeObject("djob");
				}
				attached = false;
			} 
			catch( Exception ex ) 
			{
				ex.printStackTrace();
			}
		}
	}


	public synchronized JobStatus getStatus() 
	{
		JobStatus status = null;
		try 
		{
			writeObject("stat");
			status = (JobStatus) readObject();
		} 
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}
		return status;
	}


	public synchronized void terminateConnection() 
	{
		try 
		{
			writeObject("quit");
		} 
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}
	}

    
	public synchronized boolean queryServer() 
	{
		boolean ready = false;
		try 
		{
			writeObject("quer");
			ready = istream.readBoolean();
		} 
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}
		return ready;
	}
    

	public synchronized Object queryAndGet()
	{
		Object r = null;
		try
		{
			writeObject("gmif");
			r = istream.readObject();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return r;
	}


	public synchronized void setMessageQueue( String strQName  )
	{
		try
		{
			writeObject("mtyp");
			writeObject( strQName );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
    
	public synchronized Object getMessageSQ()
	{
		Object o = null;
		try
		{
			// Returns null both when no message waits and when the read fails; the poll loop
			// sleeps in either case.
			writeObject("gtif");
			o = readObject();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if (ex instanceof IOException)
				myThread = null;	// the connection is gone: the poll thread stops
		}
		return o;
	}


	public synchronized Object getAllMessageSQ()
	{
		Object a = null;
		try
		{
			writeObject("gtifall");
			a = readObject();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return a;
	}

	public synchronized Message getMessage() 
	{
		Message message = null;
		try 
		{
			writeObject("gmsg");
			message = (Message) readObject();
		} 
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}
		return message;
	}
    
	public synchronized void sendMessage( Object msg ) 
	{
		try 
		{
			writeObject( msg );
		} 
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}
	}


	// for sending one string followed by an object
	public synchronized void sendMessage( String msg, Object msg2 ) 
	{
		try 
		{
			writeObject( msg );
			// reset makes the stream write msg2 in full rather than as a back-reference to an
			// object sent earlier, so changes to a reused object reach the server.
			ostream.reset();
			writeObject( msg2 );
		} 
		catch( IOException ex ) 
		{
			ex.printStackTrace();
		}
	}
    
	/**
	 * Reads the reply to a command sent earlier, for example through sendMessage; any failure
	 * gives null.
	 */
	public synchronized Object getResponse() 
	{
		Object response = null;
		try 
		{
			response = readObject();
		} 
		catch( OptionalDataException ex ) 
		{
			ex.printStackTrace();
		} 
		catch( ClassNotFoundException ex ) 
		{
			ex.printStackTrace();
		} 
		catch( IOException ex ) 
		{
			ex.printStackTrace();
		}
		return response;
	}
    
	public synchronized void writeLong( long l ) 
	{
		try 
		{
			ostream.writeLong(l);
			ostream.flush();
		} 
		catch( IOException ex ) 
		{
			ex.printStackTrace();
		}
	}
    
	public synchronized long readLong() 
	{
		long result = 0L;
		try 
		{
			result = istream.readLong();
		} 
		catch( IOException ex ) {
			ex.printStackTrace();
		}
		return result;
	}
    
	public synchronized boolean readBoolean() 
	{
		boolean ready = false;
		try 
		{
			ready = istream.readBoolean();
		} 
		catch( IOException ex ) 
		{
			ex.printStackTrace();
		}
		return ready;
	}
    
	/**
	 * Flushes after each object so the server receives a command at once; with no stream it writes
	 * nothing and reports no error.
	 */
	private synchronized void writeObject( Object o ) throws IOException 
	{
		if (ostream != null) {
			ostream.writeObject( o );
			ostream.flush();
		}
	}
    
	/**
	 * Returns null when no input stream exists, so callers cannot tell that case from a null
	 * reply.
	 */
	synchronized Object readObject() throws ClassNotFoundException, OptionalDataException, IOException 
	{
		Object o = null;
		if (istream != null) 
		{
			o = istream.readObject();
		}
		return o;
	}

	// add a ApplicationDisplay panel for client c
	public void addDisplay( String strClient, ApplicationDisplay ap )
	{
		// A second display under the same key replaces the first; the display also gets this
		// thread for its own sendMessage calls.
		recipients.put( strClient, ap );
		ap.setCommThread( this );
	}

	private void redirectMessage( Message msg )
	{
		String strClient = msg.m_strResponse;  // who sent me this message?
		
		// A message whose m_strResponse has no registered display is dropped.
		if( recipients.containsKey( strClient ) )
		{
			((ApplicationDisplay)(recipients.get( strClient ))).receiveMessage( msg );
		}
	}

	
	// send PicRequest
	public synchronized Vector sendPicRequest( PicRequest pr )
	{
		// After a reply string, the server sends one boolean per frame from m_iStartFrame to
		// m_iEndFrame in steps of m_iFrameStep, followed by the image bytes only when true; frames
		// 0 to 10 step 5 give three flags, for frames 0, 5 and 10. Frames sent as false are left
		// out, so positions in the result need not match frame numbers.
		Vector vImages = new Vector();
		// vector of byte[]
		
		try
		{
			writeObject("rimg");
			ostream.reset();
			writeObject( pr );
			String response;
			try
			{
				response = (String)readObject();
			}
			catch( ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			
			for (int i=pr.m_iStartFrame; i<=pr.m_iEndFrame; i += pr.m_iFrameStep) 
			{
				if( istream.readBoolean() )
				{
					try
					{
						vImages.addElement( (byte[])readObject() );
					}
					catch( ClassNotFoundException e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return vImages;
	}


	/**
	* Start the thread.
	* 
	*/
	public void 	start() 
	{
		System.out.println( "CommThread starting\n" );

		// Only one poll thread exists at a time; start while one is running does nothing.
		if (myThread == null) 
		{
			myThread = new Thread( this, "CommThread" );
			myThread.start();
		}
	}

	/**
	* for stopping
	*/
	public void 	stop() 
	{
		if (myThread != null) 
		{
			myThread.interrupt();
			myThread = null;
		}
	}

	public void run()
	{
		System.out.println( "CommThread running\n" );

		Thread me = Thread.currentThread();

		// The queue is chosen first so both the backlog and the later polls read from "ccs", the
		// key AppMonitorPanel registers its display under.
		setMessageQueue( "ccs" );

		// Route all startup messages to the appropriate ApplicationDisplays
		try
		{
			// The backlog arrives once as a Message[] and is routed before single-message polling
			// begins; any other reply means no backlog, and the thread sleeps once.
			Object o = getAllMessageSQ();

			if( o instanceof Message[] )
			{
				Message[] msg = (Message[]) o;

				System.out.println("CommThread: Received " + msg.length + " messages at startup");

				for( int i=0; i < msg.length; ++i )
					redirectMessage( msg[i] );

				Thread.yield();
			}
			else
				Thread.sleep( sleepTime );
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		System.out.println( "CommThread: Received startup msgs.  Awaiting more" );

		// Now get and update with any new messages
		while( myThread != null && !me.interrupted() )
		{
			try
			{
				Object o = getMessageSQ();

				if( o instanceof Message )
				{
					// redirect the message to the approp. ApplicationDisplay
					Message msg = (Message)o;
					redirectMessage( msg );
					Thread.yield();
				}
				else
					Thread.sleep( sleepTime );
			}
			catch ( InterruptedException e )
			{
				e.printStackTrace();
			}
		}

		System.out.println( "CommThread::run() stopped" );
	}

	public String getHost()
	{
		return( m_host );
	}

	public int getPort()
	{
		return( m_port );
	}

	/**
	 * Stays null until startJob reads a reason from the server.
	 */
	private String startReason = null;
	private String m_host = null;
	private int m_port = 0;
};
