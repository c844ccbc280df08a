package TB.collab.cscomm;

import TB.collab.pecomm.RunnableProgram;
import TB.collab.submit.accounts.BareBonesSsh;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.Server;

/**
 * A request for the server to monitor a job that is already running on a remote machine, reached
 * with ssh and a private key. The job marks that it runs with a file and writes its output to
 * two files, all given by full path.
 */
public class JobMonitorRequest implements Serializable {
    public String m_strUserName;
    public String m_strRemShellMachine;
    public byte[] m_rgbtPrivateKey;
    public String m_strApplicationName;
    public String m_strServerAppClass;
    public String m_strDescription;
    public String m_strBasePath;
    public String m_strRunningJobFile;
    public String m_strStdOutFile;
    public String m_strStdErrFile;

    /**
     * Asks on the console for what the request holds, as JobRequest.create does.
     */
    public void create(BufferedReader br) throws IOException {
	System.out.println("What is the user name?");
	m_strUserName = br.readLine().trim();
	System.out.println("What machine is the job running on?");
	m_strRemShellMachine = br.readLine().trim();
	// Asks again until a key file could be read; a path that fails only prints the error, and the
	// key bytes are held in memory from then on.
	while (m_rgbtPrivateKey == null) {
	    System.out.println("What is the path of the private key file?");
	    try {
		m_rgbtPrivateKey = Files.readAllBytes(Paths.get(br.readLine().trim()));
	    } catch (IOException e) {
		System.out.println("Can't read it: " + e);
	    }
	}

	Vector vctRunnables = RunnableProgram.getRunnables();
	// Repeats the list until the typed name equals one program's description exactly.
	while (m_strServerAppClass == null) {
	    System.out.println("The following programs are available:");
	    Enumeration en = vctRunnables.elements();
	    while (en.hasMoreElements()) {
		System.out.println("   '" + ((RunnableProgram)en.nextElement()).m_strPrgDescription + "'");
	    }
	    System.out.println("\nType in the name of the program EXACTLY as above (no tick marks)");
	    // Not trimmed, unlike the other answers, because it must match the description character
	    // for character; a stray space makes it ask again.
	    m_strApplicationName = br.readLine();
	    en = vctRunnables.elements();
	    while (en.hasMoreElements()) {
		RunnableProgram rp = (RunnableProgram)en.nextElement();
		// When several programs share a description, the last one's server class is taken.
		if (m_strApplicationName.equals(rp.m_strPrgDescription))
		    m_strServerAppClass = rp.m_strServerClass;
	    }
	}

	System.out.println("Give a description of the job:");
	m_strDescription = br.readLine();
	System.out.println("What is the base path of the job?");
	m_strBasePath = br.readLine().trim();
	System.out.println("What is the full path of the running-job file?");
	m_strRunningJobFile = br.readLine().trim();
	System.out.println("What is the full path of the standard output file?");
	m_strStdOutFile = br.readLine().trim();
	System.out.println("What is the full path of the standard error file?");
	m_strStdErrFile = br.readLine().trim();
    }

    /**
     * Writes the private key to a new file that only its owner can read, and returns it; the
     * caller deletes it. Null if it can't be written.
     */
    public File writePrivKeyFile() {
	try {
	    return BareBonesSsh.writeKeyFile(m_rgbtPrivateKey);
	} catch (IOException e) {
	    // The failure is logged here, so callers only need to check for null.
	    Server.logException(e);
	    return null;
	}
    }

    public String toString() {
	// The key bytes are left out of the text so they cannot reach the console or a log.
	return "UserName: " + m_strUserName + "  Machine: " + m_strRemShellMachine
	    + "  Private key: <SORRY>\nProg Name:" + m_strApplicationName + "  Server Class: " + m_strServerAppClass
	    + "  Description:" + m_strDescription + "\nBase Path:" + m_strBasePath
	    + "\nRunning-job file:" + m_strRunningJobFile + "  Stdout:" + m_strStdOutFile
	    + "  Stderr:" + m_strStdErrFile + "\n";
    }
}
