/*
 * Holds everything the server needs to launch and talk to one job: the remote shell command and
 * machine, the user, working directory, program, architecture details, command-line options, job
 * id, status and timestep. The constructor sets no queue submission, a new User, a 10000-message
 * queue and a fresh JobStatus. create fills most fields through an interactive console dialogue,
 * printing each prompt and reading one answer line per question from the given reader. It is
 * Serializable because ClientConnection reads it from a client's object stream after an "sjrq"
 * command.
 */
package TB.collab.cscomm;

import TB.collab.pecomm.ArchDetail;
import TB.collab.pecomm.ArchInfo;
import TB.collab.pecomm.JobStatus;
import TB.collab.pecomm.QueueInfo;
import TB.collab.pecomm.RunnableProgram;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Information necessary to start and communicate with a job (and its AppCode).
 * The stuff relevant to actually manipulating the job on the server, as opposed
 * to running it on the workstation, should go in here. 
 */
public class JobRequest implements Serializable {
    private int         m_iMsgQueueSize; // Size of message queue.
    /**
     * Remote shell defaults to "ssh" with "-x"; the machine stays null until create or
     * setRemShellMachine supplies it.
     */
    private String      m_strRemShellPrg = "ssh",
    m_strRemShellPrgOptions = "-x",
    m_strRemShellMachine;

    private User        m_uPerson;

    private boolean     m_bConverseCcs    = true;      // Should namd use converse's ccs?
    private String      m_strWorkingDir,			// Where to run job from.
    			m_strPrgName,				// prgName
    			m_strDescription,           // Job description
    			m_strArch;                  // Architecture
    /**
     * Carries the queue mode plus the machine list or the queue list; create appends to these
     * vectors and never clears them.
     */
    private ArchDetail  m_adDetail = new ArchDetail();              

    private String      m_rgstrOptions[];    // Command line options to pass to prg
    private long        m_lJobID;            // Unique job id.
    private JobStatus   m_jsStatus;          // Represents N/A, queued, finished, or running
    private int         m_iTimeStep;         // Current timestep of the job.
    
    public JobRequest() {
	m_adDetail.m_iQueueSubmittal = ArchDetail.NOQUEUE;
	m_uPerson = new User();
	m_iMsgQueueSize = 10000; // A reasonable default
	m_jsStatus = new JobStatus();
    }
    
    /**
     * This creates a prg/run data object. It's a long process involving
     * interupting the user by asking for information stored in the data object.
     */
    public void create(BufferedReader br) throws IOException {

	String line;
	Vector vctRunnables = RunnableProgram.getRunnables();
	RunnableProgram rprog = null;

	// Get User Information
	m_uPerson.create(br);

	if (m_strWorkingDir == null) {
	    m_strWorkingDir = "~"+m_uPerson.getUserName()+"/";
	}
	// Get Remote shell execute command:
	System.out.println("What machine to "+m_strRemShellPrg+" to?");
	m_strRemShellMachine = br.readLine();

	// Get program and program description
	while (rprog == null) {
	    System.out.println("The following programs are available to run:");
	    Enumeration en = vctRunnables.elements();
	    while (en.hasMoreElements()) {
		RunnableProgram rp = (RunnableProgram)en.nextElement();
		System.out.println("   '" + rp.m_strPrgDescription + "'");
	    }
	    System.out.println("\nType in the name of the program EXACTLY as above (no tick marks)");
	    // The loop repeats until the typed line equals a listed description exactly, so
	    // m_strPrgName ends up holding that description text.
	    line = br.readLine();
	    m_strPrgName = line;
	    
	    en = vctRunnables.elements();
	    while (en.hasMoreElements()) {
		RunnableProgram rpCandidate = (RunnableProgram)en.nextElement();
		if (m_strPrgName.equals(rpCandidate.m_strPrgDescription)) {
		    rprog = rpCandidate;
		    break;
		}
	    }
	}
	
	// Get job description
	System.out.println("Give a description of the job:");
	line = br.readLine();

	m_strDescription = line;

	System.out.println("What is the working directory (MUST be accessible from server machine)?");
	// The answer is trimmed and given a trailing slash, so " /home/run " becomes "/home/run/".
	m_strWorkingDir = br.readLine().trim();
	if (!(m_strWorkingDir.endsWith("/")))
	    m_strWorkingDir += "/";

	System.out.println("How many command line options?");
	// A non-numeric answer throws NumberFormatException out of create, and a negative count fails
	// when the array is sized.
	int iOptions = Integer.parseInt(br.readLine());

	// Create string array of right length for options
	m_rgstrOptions = new String[iOptions];

	// Prompts count from 1 while the array index counts from 0, so option #1 lands in
	// m_rgstrOptions[0].
	for(int i=1; i<=iOptions; i++) {
	    System.out.println("Command line option #"+String.valueOf(i));
	    line = br.readLine();
	    m_rgstrOptions[i-1] = line;
	}

	System.out.println("Should DQS be used <y/n>?");
	line = br.readLine();
	line=line.trim();
	// Only an exact "y" after trimming selects DQS; "Y", "yes" or an empty line keep the
	// constructor's NOQUEUE.
	if(line.equals("y")) {
	    m_adDetail.m_iQueueSubmittal = ArchDetail.DQS;
	}

	ArchInfo ai = null;
	// The architecture keys come from the chosen program, so the loop has to run after a program
	// has been picked.
	while (ai == null) { // asked again, as the program is, until one listed is typed
	System.out.println("The following architectures are available for this prg:");
	Enumeration en = rprog.m_htArchInfo.keys();
	
	while (en.hasMoreElements()) {
	    System.out.println("   '" + en.nextElement() + "'");
	}

	System.out.println("\nType in the architecture EXACTLY as above (no tick marks)");
	line = br.readLine();
	m_strArch = line;
	ai = (ArchInfo)rprog.m_htArchInfo.get(m_strArch);
	}
	
	// Without a queue, the answer is split on whitespace, so "n1 n2" adds two machines. With DQS,
	// one QueueInfo is added from the queue name and the PE count.
	if(m_adDetail.m_iQueueSubmittal == ArchDetail.NOQUEUE) {
	    System.out.println("Since you aren't using DQS,");
	    System.out.println("The following machines are available:");
	    System.out.println(ai.m_adDetail.m_vctMachines);
	    System.out.println("Enter the machines you want to use, seperated by spaces");
	    line = br.readLine();
	    StringTokenizer st = new StringTokenizer(line);
	    while(st.hasMoreTokens())
		m_adDetail.m_vctMachines.addElement(st.nextToken());
	} else {
	    System.out.println("The following queues exist for this architect:");
	    System.out.println(ai.m_adDetail.m_vctQueue);
	    System.out.println("Enter the queue you want to use:");
	    String queue=br.readLine();
	    System.out.println("How many PEs?");
	    int PEs=Integer.parseInt(br.readLine());
	    m_adDetail.m_vctQueue.addElement(new QueueInfo(queue,PEs));
	}
    }

    public void setConverseCcs(boolean bConverseCcs) {
	m_bConverseCcs = bConverseCcs;
    }

    public void setRemShellPrgOptions(String strRemShellPrgOptions) {
	m_strRemShellPrgOptions = strRemShellPrgOptions;
    }

    public void setRemShellPrg(String strRemShellPrg) {
	m_strRemShellPrg = strRemShellPrg;
    }

    public void setRemShellMachine(String strRemShellMachine) {
	m_strRemShellMachine = strRemShellMachine;
    }

    public void setWorkingDir(String strWorkingDir) {
	m_strWorkingDir = strWorkingDir;
	// Uses the same trailing-slash rule as create, so "/data" is stored as "/data/".
	if (!(m_strWorkingDir.endsWith("/")))
	    m_strWorkingDir = m_strWorkingDir+"/";
    }

    public void setDescription(String strDescription) {
	m_strDescription = strDescription;
    }

    public void setCmdOptions(String rgstrOptions[]) {
	m_rgstrOptions = rgstrOptions;
    }

    public void setJobID(long lJobID) {
	m_lJobID = lJobID;
    }

    public String getArch() {
		return m_strArch;
    }
    
    public void setArch(String m_strArch) {
		this.m_strArch = m_strArch;
    }

    public JobStatus getJobStatus() {
	return m_jsStatus;
    }

    public ArchDetail getArchDetail(){ return m_adDetail; }

    public void setArchDetail(ArchDetail m_adDetail){ this.m_adDetail = m_adDetail; }

    public void setMsgQueueSize(int m_iMsgQueueSize){this.m_iMsgQueueSize = m_iMsgQueueSize; }

    public int getMsgQueueSize(){ return m_iMsgQueueSize; }

    public long getJobID() {
	return m_lJobID;
    }

    public boolean getConverseCcs() {
	return m_bConverseCcs;
    }
    
    public int getTimeStep(){ return m_iTimeStep; }
    
    public void setTimeStep(int m_iTimeStep){ this.m_iTimeStep = m_iTimeStep; }

    public String getPrgName() { return m_strPrgName;  }
    
    public void setPrgName(String m_strPrgName) { this.m_strPrgName =m_strPrgName;  }
    
    public String getWorkingDir() { return m_strWorkingDir; }

    public String getRemShellPrg() { return m_strRemShellPrg; }

    public String getRemShellPrgOptions() { return m_strRemShellPrgOptions; }

    public String getRemShellMachine() { return m_strRemShellMachine; }

    public String getDescription() { return m_strDescription; }

    public String[] getCmdOptions() { return m_rgstrOptions; }

    public User getUser() { return m_uPerson; }

    public void setUser(User uPerson) { m_uPerson = uPerson; }

    public String toString() {
	// Builds a four-line summary: shell settings, user, directory and program, then architecture
	// and queue size, followed by the options.
	String rString = "Ccs?:"+m_bConverseCcs+"   "+m_strRemShellPrg+" "+m_strRemShellPrgOptions+" "+m_strRemShellMachine+"\n"+
	    m_uPerson+"\n"+"Working Dir:"+m_strWorkingDir+"\n"+"Prog Name:"+m_strPrgName+"  Description:"+m_strDescription+"\n"+
	    "Architecture:"+m_strArch+"  "+m_adDetail+"  Queue Size: "+m_iMsgQueueSize+"\n"+"Options:";
	// Options stay null until create or setCmdOptions sets them; in that case the Options part is
	// left empty. Otherwise each option is followed by ", ".
	if(m_rgstrOptions!=null) {
	    for(int n=0; n<m_rgstrOptions.length; ++n) {
		rString += m_rgstrOptions[n]+", ";
	    }
	}
	rString += "  ID: "+m_lJobID;
	rString += "  Status: "+m_jsStatus;
	// The timestep is shown only when positive; the default 0 prints nothing extra, while 250 adds
	// " Timestep: 250".
	rString += (m_iTimeStep>0?" Timestep: "+m_iTimeStep:"")+"\n";
	return rString;
    }
}
