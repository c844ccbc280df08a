package TB.collab.cscomm;

import TB.collab.apps.ServerAppCode;
import TB.collab.apps.ServerNamdCode;
import TB.collab.pecomm.Message;
import TB.collab.pecomm.RunnableProgram;
import TB.collab.pecomm.SuperJob;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import unnamed.Server;

/**
 * One thread per client socket. It reads a connect line, then serves either a java object-stream
 * session of short text commands or a one-shot vmd listing. m_htRunningJobs is shared with the
 * other connections.
 */
public class ClientConnection extends Thread {
    
    private Socket        m_sktClient;
    private String        m_strClientID;

    private SuperJob      m_sjAttachedJob;  // Can only attach to one job at a time!
    private Hashtable     m_htRunningJobs;  // Keyed on job id
    private boolean 	      m_bFinished = false;
    private int 	      m_iKillPort;
    private String 	      m_strMsgType;
    
    public ClientConnection(Socket sktClient, Hashtable htRunningJobs) {
	m_sktClient = sktClient;
	// The host address and port, joined by a comma, name this client when attaching, detaching and
	// fetching messages, and prefix its temp file names.
	m_strClientID = m_sktClient.getInetAddress().getHostAddress() + "," + m_sktClient.getPort();
	Server.logClient(m_strClientID + " initial connection.");
	m_htRunningJobs = htRunningJobs;
    }

    public static void main(String argv[]) {
	System.out.println(RunnableProgram.getRunnables());
    }
    /**
     * Cleans up a hung up client by removing it from associated jobs.
     */
    private void hangUp(String why) {
	// The job is detached before the field is cleared, so a repeated call only logs again.
	if (m_sjAttachedJob != null) {
	    m_sjAttachedJob.detachFromJob(m_strClientID);
	    m_sjAttachedJob = null;
	}
	m_bFinished = true;
	Server.logClient(m_strClientID + " " + why + " Disconnection.");
    }

    public void run() {
	try {
	    m_sktClient.getInetAddress().getHostName();
	    // read byte by byte, so nothing after the connect line is taken from the object stream
	    InputStream isClient = m_sktClient.getInputStream();

	    String strConnect = "";
	    char cRead;
	    int i=0;
	    // Reads at most 100 bytes, stopping at a newline. At end of stream read returns -1, which
	    // as a char is never 10, so then only the 100-byte cap ends the loop.
	    while ((i++<100) && ((cRead=(char) isClient.read())!=10)) {
		strConnect = strConnect+cRead;
	    }

	    if (strConnect.startsWith("java")) {
		Server.logClient(m_strClientID + " java connection.");
		// This constructor blocks until the client's stream header arrives, so the client must
		// send its header before waiting for ours.
		ObjectInputStream ois=new ObjectInputStream(m_sktClient.getInputStream());
		// a client sends only strings, numbers and this project's requests
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
			"java.lang.String;java.lang.Number;java.lang.Integer;java.lang.Long;java.lang.Boolean;"
			+ "java.lang.Object;java.util.Vector;java.util.Hashtable;TB.collab.**;!*"));
		ObjectOutputStream oos = new ObjectOutputStream(m_sktClient.getOutputStream());
		
		try {
		    // The first value after the headers is the port that killClient connects to on the
		    // client's host.
		    m_iKillPort = ois.readInt();
		    Server.logClient(m_strClientID + " read m_iKillPort.");
		} catch (EOFException e) {
		    hangUp("EOF port");
		    ois.close();
		    oos.close();
		    m_sktClient.close();
		    return;
		}
		do {
		    boolean boolValue=true;
		    String strInLine=null;
		    try {
		    	Server.logClient("Reading object");
			strInLine=(String)ois.readObject();
			Server.logClient(m_strClientID + " read strInLine=" + strInLine);
		    } catch (ClassNotFoundException e) {
			Server.logException(e);
			boolValue=false;
		    } catch (InterruptedIOException e) {
			boolValue=false;
		    } catch (EOFException e) {
			hangUp("EOF");
			// Don't bother trying more input
			boolValue=false;
		    } catch (SocketException e) {
			// Socket was closed or reset
			hangUp("Socket");
			// Don't bother trying more input
			boolValue=false;
		    }
		    // Every failed read leaves strInLine null, so this also ends the session, giving a
		    // second hangUp after EOF or socket errors.
		    if (strInLine==null) {
			hangUp("Null Msg");
		    } else if (boolValue) {
			// Got Input from Client -- Process it:
			if (strInLine.equals("quit")) {
			    hangUp("Proper");
			    // Properly closed down.
			} else if (strInLine.equals("gexe")) {
			    // Without reset, an object written before would be sent as a back-reference and
			    // the client would see its old contents.
			    oos.reset();
			    oos.writeObject(RunnableProgram.getRunnables());
			    oos.flush();
			} else if (strInLine.equals("grun")) {
			    // See which jobs have finished running.
			    Hashtable htRequests = new Hashtable();
			    synchronized (m_htRunningJobs) { // other clients add and remove jobs
			    // Ids are gathered first, because removing from the table while iterating its
			    // values view would throw.
			    Vector vctRemoveCandidates = new Vector();
			    for (SuperJob sjCheck : (Collection<SuperJob>) m_htRunningJobs.values()) {
				if (sjCheck.checkRemoval())
				    vctRemoveCandidates.add(new Long(sjCheck.getJobID()));
			    }
			    // Remove from list
			    Enumeration e = vctRemoveCandidates.elements();
			    while (e.hasMoreElements()) {
				m_htRunningJobs.remove(e.nextElement());
			    }
			    // Send current list to client:
			    e = m_htRunningJobs.keys();
			    while (e.hasMoreElements()) {
				Long l = (Long)e.nextElement();
				// Reply table: job id as Long, mapped to that job's request.
				htRequests.put(l, ((SuperJob)m_htRunningJobs.get(l)).getJobRequest());
			    }
			    }
			    oos.reset();
			    oos.writeObject(htRequests);
			    oos.flush();
			} else if (strInLine.equals("sjmr")){
				Server.logClient("got a sjmr");
				System.out.println("got a sjmr");
				JobMonitorRequest jmRequest = null;
				try {
				    jmRequest = (JobMonitorRequest)ois.readObject();
				} catch (ClassNotFoundException e) {
			    	Server.logException(e);
				}
				Server.logClient("read job" + jmRequest);
				System.out.println("read " + jmRequest);

				SuperJob sjNewlyCreatedJob = new SuperJob(jmRequest,m_htRunningJobs);
				System.out.println("after superjob constructor");
			    long lJobID = sjNewlyCreatedJob.getJobID();
			    String reason = "";
			    if (sjNewlyCreatedJob.isAlive()) {  // Successfully created job!
					reason = sjNewlyCreatedJob.reason();
					// Add to table of jobs
					m_htRunningJobs.put(new Long(lJobID), sjNewlyCreatedJob);
			    } else {               // Could not instantiate job -- send reason
					lJobID = 0;
					reason = "Couldn't monitor job:  " + sjNewlyCreatedJob.reason();
			    }
				// Reply is the ID as a long, then the reason. 0 means no job was made.
				oos.writeLong(lJobID);
				oos.writeObject(reason);
			    oos.flush();
				Server.logClient("Done processing sjmr");
			}
			
			else if (strInLine.equals("sjrq")) {
			    // Got a request to open a job.  Make one, and report back using a format
			    // dependent on the request's success:
			    JobRequest jrRequest = null;
			    try {
				jrRequest = (JobRequest)ois.readObject();
			    } catch (ClassNotFoundException e) {
			    	Server.logException(e);
			    }
			    SuperJob sjNewlyCreatedJob = new SuperJob(jrRequest, m_htRunningJobs);
			    long lJobID = sjNewlyCreatedJob.getJobID();
			    String reason = "";
			    if (sjNewlyCreatedJob.isAlive()) {  // Successfully created job!
				reason = sjNewlyCreatedJob.reason();
				// Add to table of jobs
				m_htRunningJobs.put(new Long(lJobID), sjNewlyCreatedJob);
			    } else {              			 // Could not instantiate job -- send reason
				// An ID of 0 marks failure. The client always gets the ID as a long, then the
				// reason as an object.
				lJobID = 0;
				reason = "Couldn't start job:  " + sjNewlyCreatedJob.reason();
			    }
			    // And, report to client:
				oos.writeLong(lJobID);
				oos.writeObject(reason);
			    oos.flush();			}
			else if(strInLine.equals("ajob")) {
			    long jobID =  ois.readLong();
			    Long l=new Long(jobID);
			    if (m_sjAttachedJob!=null) // attached to one job at a time
				m_sjAttachedJob.detachFromJob(m_strClientID);
			    // The old job is left even when the new ID is unknown. The reply is then false and
			    // nothing is attached.
			    m_sjAttachedJob=(SuperJob)m_htRunningJobs.get(l);
			    if (m_sjAttachedJob!=null)
				m_sjAttachedJob.attachToJob(m_strClientID);
			    oos.writeBoolean((m_sjAttachedJob!=null));
			    oos.flush();
			} else if (strInLine.equals("djob")) {
			    if(m_sjAttachedJob != null) {
				    m_sjAttachedJob.detachFromJob(m_strClientID);
				} else {
				    System.out.println("Client tried to detach, even though they weren't attached in the first place!");
				}
				m_sjAttachedJob = null;
			} else if (strInLine.equals("stat")) {
			    oos.reset();
				oos.writeObject(m_sjAttachedJob == null ? null : m_sjAttachedJob.getJobRequest().getJobStatus());
			    oos.flush();
			} else if (strInLine.equals("quer")) {
			    oos.writeBoolean(m_sjAttachedJob != null && m_sjAttachedJob.isMsgAvailable(m_strClientID));
			    oos.flush();
			} else if (strInLine.equals("gmsg")) {
			    oos.reset();
			    oos.writeObject(m_sjAttachedJob == null ? null : m_sjAttachedJob.getMsg(m_strClientID));
			    oos.flush();
			} else if (strInLine.equals("gmif")) {
			    Message m=(m_sjAttachedJob == null) ? null : m_sjAttachedJob.getMsg(m_strClientID);
			    oos.reset();
			    // The reply is either a Message or Boolean false, so the client can tell "no
			    // message" from a message.
			    if (m==null)
				oos.writeObject(new Boolean(false));
			    else 
				oos.writeObject(m);
			    oos.flush();
			} else if (strInLine.equals("mtyp")) {
			    try {
			    	m_strMsgType=(String)ois.readObject();
			    } catch (ClassNotFoundException e) {
			    	Server.logException(e);
			    }
			} else if (strInLine.equals("gtif")) {
			    // Filters by the type last set by mtyp, which is null if mtyp was never sent.
			    Message m=(m_sjAttachedJob == null) ? null : m_sjAttachedJob.getMsg(m_strClientID,m_strMsgType);
			    oos.reset();
			    if (m==null)
				oos.writeObject(new Boolean(false));
			    else
				oos.writeObject(m);
			    oos.flush();
			} else if (strInLine.equals("gtifall")) {
			    Message m[]=(m_sjAttachedJob == null) ? null : m_sjAttachedJob.getAllMsg(m_strClientID,m_strMsgType);
			    oos.reset();
			    if (m==null)
				oos.writeObject(new Boolean(false));
			    else
				oos.writeObject(m);
			    oos.flush();
			} else if (strInLine.equals("gfil")) {
			    String strFileName=null;
			    try {
				strFileName=(String)ois.readObject();
			    } catch (ClassNotFoundException e) {
			    	Server.logException(e);
			    }
			    // Request is a name object, then a boolean. Reply is a boolean, then the byte
			    // array only when it is true.
			    boolean remove = ois.readBoolean();
			    byte[] out = getFileContents(getFileName("/tmp/", m_strClientID, strFileName), remove);
			    if(out == null)
				oos.writeBoolean(false);
			    else {
				oos.writeBoolean(true);
				oos.reset();
				oos.writeObject(out);
			    }
			    oos.flush();
			} else if (strInLine.equals("KILL9")){
				// The workstation asked to kill a running simulation: find the job and kill it.
				long jobID = ois.readLong();
				Long l =new Long(jobID);
				// No reply is sent, and an unknown ID is ignored.
				SuperJob sj=(SuperJob)m_htRunningJobs.get(l);
				if (sj!=null) {
					sj.die();
				}
				
			} else if (m_sjAttachedJob == null || !(m_sjAttachedJob.getAppCode().processClientMessage(m_sktClient.getInetAddress().getHostAddress(), strInLine, m_strClientID,ois, oos))) {
			    // Not a valid command from the client; it is ignored.
			}

		    }
		} while (!m_bFinished);

		// Finished watching client, close streams
		ois.close();
		oos.close();
	    } else if (strConnect.startsWith("vmd")) {
		Server.logClient(m_strClientID + " vmd connection.");
		// Autoflush, so each line goes out as printed. The reply is a count line, then one line
		// per interactive job.
		PrintWriter pwPrinter = new PrintWriter(m_sktClient.getOutputStream(), true);
		// Get all VMD servers:
		Vector vctVMDServers = new Vector();
		synchronized (m_htRunningJobs) {
		Iterator e = m_htRunningJobs.values().iterator();
		while (e.hasNext()) {
		    ServerAppCode s = ((SuperJob)e.next()).getAppCode();
		    // Matched by class name suffix, so only classes whose name ends in ServerNamdCode are
		    // listed.
		    if (s.getClass().getName().endsWith("ServerNamdCode")) {
			if (((ServerNamdCode)s).getInteractive())
			    vctVMDServers.add(s);
		    }
		}
		}
		pwPrinter.print(vctVMDServers.size()+"\n");
		Enumeration eVMDServers = vctVMDServers.elements();
		while (eVMDServers.hasMoreElements()) {
		    pwPrinter.print(((ServerNamdCode)eVMDServers.nextElement()).toInteractiveString()+"\n");
		}
		pwPrinter.close();
	    } else {
		// It wasn't recognized
		Server.logClient(m_strClientID + ": Unknown connection type: \"" + strConnect + "\"");
	    }	

	    m_sktClient.close();
	} catch (IOException e) {
	    // Any I/O error ends the connection, whichever protocol was in use.
	    Server.logException(e);
	    hangUp("IO");
	    try { m_sktClient.close(); } catch (IOException f) {}
	}
    }
    
    /** get the file contents, given the filename; deletes the file when remove is set, returns null on error */
    public static byte[] getFileContents(String str, boolean remove) {
	try{
	    File f = new File(str);
	    DataInputStream istream = new DataInputStream(new FileInputStream(f));
	    // WARNING: PROBLEMS WITH FILE LARGER THAN MAX INT SIZE! 
	    byte[] out = new byte[(int)f.length()];
	    try { istream.readFully(out); } finally { istream.close(); }
	    // The file is deleted only after a complete read. A failed read leaves it and returns
	    // null.
	    if(remove)
		f.delete();
	    return out;
	} catch (FileNotFoundException e) {
	} catch (IOException e) {
	}
	return null;
	
    }

    public static String getFileName(String tmpdir, String clientString, String origName) {
	// No separator is added: "/tmp/", "host,5000" and "run.log" give "/tmp/host,5000run.log".
	return tmpdir + clientString + origName;
    }

    /**
     * Kills this client by removing it from the jobs it's attached to, and closing the socket
     */
    public void killClient() {
	try {
	    // closed by server -- close open port so reading thread blocked on read throws exception.
	    Socket out = new Socket(m_sktClient.getInetAddress(), m_iKillPort);
	    out.close();
	} catch (Exception e) {
	}
	hangUp("ServerForced");
	// hangUp has already set the finished flag, so the loop in run ends once its current read
	// returns.
	interrupt();
	System.out.println("Killing client: " + m_strClientID);
    }
}
