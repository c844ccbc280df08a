/*
 * Relays the output of a job already running on a remote machine into the job's shared Messages
 * queues, as a thread started by SuperJob. run polls over SSH until the running-job file appears,
 * then marks the job RUNNING. It then reads the remote stdout and stderr files through two
 * SshFileWatchers and adds each line as an "out" or "err" Message. About every 30 seconds
 * remoteFileExists runs a separate ssh ls; once the file is gone, the remaining output is drained,
 * the status becomes FINISHED and the app code's jobFinished is called. die() stops either loop
 * from another thread.
 */
package TB.collab.pecomm;

import TB.collab.apps.ServerAppCode;
import TB.collab.cscomm.JobMonitorRequest;
import TB.collab.cscomm.JobRequest;
import TB.collab.submit.FileDetector;
import TB.collab.submit.FileWatcher;
import TB.collab.submit.accounts.BareBonesSsh;
import TB.collab.submit.accounts.SshFileDetector;
import TB.collab.submit.accounts.SshFileWatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import unnamed.Server;

public class MonitorJob extends Job {
	private  transient BufferedReader m_brStandardOutputFromCommand;

	private  transient BufferedReader m_brStandardErrorFromCommand;

	private  transient PrintWriter m_osInputToCommand;

	private Messages m_msgList;

	private Hashtable m_htMonitorJobs;

	private JobRequest m_jrMonitorJob;

	/**
	 * Set once the running-job file has been seen and watching begins; it never goes back to
	 * false.
	 */
	private boolean m_bAttemptedStart;

	/**
	 * True from the start of output watching until the running-job file is found missing.
	 */
	private boolean m_bRunning;

	private boolean m_bMonitorJobWasStarted;

	private ServerAppCode m_sacApp;
	/**
	 * Cleared by die() or when the running-job file disappears; every loop in run tests it.
	 */
	private boolean m_bContinue;
	private JobMonitorRequest m_jmrJob;
	private File m_fPrivKeyFile;

	/**
	 * SSH account built from the monitor request; the startup detector and both watchers use it,
	 * while the existence check opens its own ssh session instead.
	 */
	private BareBonesSsh m_acct;

	public MonitorJob(JobRequest jrMonitorJob, JobMonitorRequest jmrJob, Messages msgList, ServerAppCode sacApp){
    	super();
		m_msgList = msgList;
		m_sacApp = sacApp;
		m_jrMonitorJob = jrMonitorJob;
		m_jmrJob = jmrJob;
		Server.logClient("m_jmrJob = "+m_jmrJob);

		m_bContinue = true;
		// STARTING counts as alive in SuperJob.isAlive, so the job shows as live before the remote
		// file is seen.
		m_jrMonitorJob.getJobStatus().m_iStatus = JobStatus.STARTING;

		m_bAttemptedStart = false;
		m_bMonitorJobWasStarted = false;
		m_bRunning = false;

		 m_acct = new  BareBonesSsh(m_jmrJob.m_strServerAppClass, m_jmrJob.m_strDescription,m_jmrJob.m_strRemShellMachine, m_jmrJob.m_strUserName,m_jmrJob.m_rgbtPrivateKey,
                "/usr/local/bin");
		Server.logProcessDetails(m_jmrJob+"\n");
	}

	public void run(){

		// A job aborted before the thread runs returns here without touching the remote machine or
		// calling jobFinished.
		if (m_jrMonitorJob.getJobStatus().m_iStatus == JobStatus.ABORTED)
			return;

		// wait for the running-job file to appear, then relay stdout and stderr
		// until that file goes away

		//monitor the startup file
		FileDetector detector = new SshFileDetector(m_acct,"",m_jmrJob.m_strRunningJobFile,false);

		while (!detector.exists() && m_bContinue && !this.isInterrupted()) { // poll until file exists which signals process has started up
			// A detector that is neither starting nor running has stopped without finding the
			// file, so it is replaced to keep polling every 5 s.
			if (!detector.isStarting() && !detector.isRunning()) {
				detector.dispose();
				detector = new SshFileDetector(m_acct,"",m_jmrJob.m_strRunningJobFile,false);
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e){}
		}

		detector.dispose();

		//once the running-job file exists, start watching output stream and error stream until program exits
		if (!m_bContinue || this.isInterrupted()) return;

	    // If the startup wait ended through die() or an interrupt, run has already returned, so
	    // the status stays STARTING and jobFinished is not called.
	    FileWatcher outWatcher = new SshFileWatcher(m_acct,"",m_jmrJob.m_strStdOutFile,false);
		FileWatcher errWatcher = new SshFileWatcher(m_acct,"",m_jmrJob.m_strStdErrFile,false);

        m_bAttemptedStart = true;
        m_bRunning = true;
        m_jrMonitorJob.getJobStatus().m_iStatus = JobStatus.RUNNING;
        Server.logProcess("MonitorJob \"" +m_jmrJob.m_strDescription + "\" by " + m_jmrJob.m_strUserName + " running  . ID:"+m_jrMonitorJob.getJobID());

        // Time of the last existence check; the first check comes about 30 s after watching
        // starts.
        long lLastCheckedStartupFile = System.currentTimeMillis();
        // do not block when reading in the stdout and stderr
        while (m_bContinue && !this.isInterrupted()) {
        	// Each pass takes at most one line from each stream per iteration, 40 iterations in
        	// all, then pauses 100 ms: at most 40 "out" and 40 "err" lines per pause.
        	int j=0;
        	while (j++ < 40 && !this.isInterrupted()){
	    		String strLine = outWatcher.readLine();
	    		if (strLine != null){
	    			// The timestamp is when the line was relayed, not when the remote job wrote
	    			// it.
	    			m_msgList.addMessage("out",new Message(System.currentTimeMillis(), "out", strLine.getBytes()));
	    		}
	    		strLine = errWatcher.readLine();
	    		if (strLine != null){
	    			m_msgList.addMessage("err",new Message(System.currentTimeMillis(), "err", strLine.getBytes()));
	    		}
	    		Thread.yield();
        	}
    		try {
    			Thread.sleep(100);
    		} catch (InterruptedException e){}


    		// if startup file is gone take more drastic measures
    		if (System.currentTimeMillis() > lLastCheckedStartupFile + 30*1000) {
    			// Uses its own ssh ls through SpecificProcess rather than the shared account.
    			boolean bStartupFileExists = remoteFileExists(m_jmrJob.m_strRunningJobFile);
    			if (!bStartupFileExists) {
	    		// Watchers are told to stop first; the wait and drain loops below then take
	    		// whatever lines they still return until a null.
	    		outWatcher.stopReading();
	    	        		errWatcher.stopReading();
		        	m_bRunning = false;

		        	// now make sure we got all the remaining input from std output and error
		        	// wait 5 seconds
		   			try {
		   				Thread.sleep(5000);
		   			} catch (InterruptedException e){}

	   				// pick up the rest of the output
		        	String strLine;
	    			// The drain moves at one line per 100 ms, so 50 leftover lines take about 5 s.
	    			while ((strLine = outWatcher.readLine()) != null && !this.isInterrupted()) {
		        			m_msgList.addMessage("out",new Message(System.currentTimeMillis(), "out", strLine.getBytes()));
		    				try {
		    					Thread.sleep(100);
		    				} catch (InterruptedException e){}
		        	}

		        	// and from std error
		        	while ((strLine = errWatcher.readLine()) != null && !this.isInterrupted()) {
		        			m_msgList.addMessage("err",new Message(System.currentTimeMillis(), "err", strLine.getBytes()));
	    				try {
	    					Thread.sleep(100);
	    				} catch (InterruptedException e){}
		        	}
    				// Ends the outer loop after this pass.
    				m_bContinue = false;
    			}
	    		// The 30-second timer restarts even when the file still exists.
	    		lLastCheckedStartupFile = System.currentTimeMillis();
    		}
        }
        	// Also reached after die() during watching, so a forced stop still marks FINISHED and
        	// calls jobFinished before the watchers are destroyed.
        	m_jrMonitorJob.getJobStatus().m_iStatus = JobStatus.FINISHED;
        	Server.logProcess("MonitorJob \"" +m_jmrJob.m_strDescription + "\" by " + m_jmrJob.m_strUserName + " finished . ID:"+m_jrMonitorJob.getJobID());
        	m_sacApp.jobFinished();
        if (outWatcher != null) {
        	outWatcher.destroy(); outWatcher = null;
        }
        if (errWatcher != null) {
        	errWatcher.destroy(); errWatcher = null;
        }

	}

	/**
	 * Writes the private key to a file, launches ls of the quoted path over ssh and deletes the
	 * key file. It then returns true only if the first non-empty output line equals the path
	 * exactly. A nonzero exit value is only logged; end of output or an interrupt gives false.
	 */
	private boolean remoteFileExists(String strStandardOutFile) {
    	SpecificProcess sp;
    	System.out.println("remoteFile:Looking for "+strStandardOutFile);
    	m_fPrivKeyFile=m_jmrJob.writePrivKeyFile();
         sp = new SpecificProcess();
		 int iExitVal = sp.remote(m_jmrJob.m_strRemShellMachine, "ls "+shellQuote(strStandardOutFile), m_jmrJob.m_strUserName, m_fPrivKeyFile);
		 if (iExitVal !=0) {
			 System.out.println("remoteFileExists remote returned "+iExitVal);
		 }
		 m_fPrivKeyFile.delete();
		 String strFile = "";
		 // Empty lines are skipped with a 100 ms pause; an IOException leaves the line unchanged
		 // and the loop retries.
		 while ((strFile == null || strFile.equals("")) && !this.isInterrupted()) {
			 try {
				 strFile = sp.m_brOutput.readLine();
				 if (strFile == null) return false; // the listing ended with nothing: no such file
			 } catch (IOException e){}
			 try {
			 Thread.sleep(100);
			 } catch (InterruptedException e){}
		 }
		 if (this.isInterrupted()) return false;
		 return strFile.equals(strStandardOutFile);
	}

	/**
	 * Wraps the argument in single quotes so the shell passes it literally; each embedded quote
	 * becomes '\'' (close, escaped quote, reopen), e.g. it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String strArg) {
		StringBuffer sb = new StringBuffer("'");
		for (int i = 0; i < strArg.length(); i++) {
			char c = strArg.charAt(i);
			if (c == '\'') {
				sb.append("'\\''");
			} else {
				sb.append(c);
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	public boolean wasStartAttempted() {
		return m_bAttemptedStart;
	}

	/**
	 * Waits on this object's monitor for up to lSleepTime ms; a notify or an interrupt ends it
	 * early, and the interrupt is swallowed.
	 */
	public synchronized void goToSleep(long lSleepTime) {
		try{
			wait(lSleepTime);
		} catch (InterruptedException e){
		}
	}

	public boolean isRunning(){
		return m_bRunning;
	}

	public boolean wasStarted(){
		return m_bRunning;
	}

	/**
	 * The sleeps in run swallow InterruptedException, which clears the interrupt flag, so clearing
	 * m_bContinue is what reliably ends the loops; the interrupt only cuts a pending sleep short.
	 */
	public void die(){
		m_bContinue = false;
		interrupt();
    }

}
