/*
 * Runs one submitted job on a remote machine over a remote shell and streams its output into a
 * Messages list. The constructor writes the job's script remotely, then either makes it executable
 * and runs it or hands it to qsub, and records the outcome in the request's JobStatus. run() comes
 * after that and returns at once if the status is ABORTED. Otherwise it waits for the job's .out
 * and .err files, relays their current lines, then follows each with tail, sending lines tagged
 * "out" and "err" until die() clears m_bContinue or a file named by the job ID is found missing.
 * Each remote step goes through a new SpecificProcess using the request's shell program, machine,
 * user and password.
 */
package TB.collab.pecomm;

import TB.collab.apps.ServerAppCode;
import TB.collab.cscomm.JobRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import unnamed.Server;

/**
*A job takes a job request, writes its script on the remote machine,
*starts it there (directly or through the queue) and relays the
*job's output and error streams as messages.
*/
public class Job extends Thread {
   /**
    * Receives every relayed line, tagged "out" or "err", so clients reading this Messages object
    * see the job's output.
    */
   private Messages m_msgList;
   private Hashtable m_htJobs;
   private JobRequest m_jrJob;
   /**
    * Set only in run(), once both tail processes are started; read by wasStartAttempted().
    */
   private boolean m_bAttemptedStart;
   /**
    * True from the start of relaying until the finish check finds the job-ID file missing.
    */
   private boolean m_bRunning;
   private boolean m_bJobWasStarted;
   private ServerAppCode m_sacApp;
   /**
    * Loop flag for run(), cleared by die() or by the finish check; while it is true the file waits
    * and the relay loop keep going.
    */
   private boolean m_bContinue;
   /**
    * Description with spaces and slashes turned into underscores, e.g. "my run/2" becomes
    * "my_run_2", so it forms one file name for the .scr, .out and .err files.
    */
   private String m_strTrimmedName;


   public Job (){
   }

   public Job (JobRequest jrJob, Messages msgList, ServerAppCode sacApp){
      int iAbort=0;
      int iErrorCode=0;
      String strMsg="";
      m_bContinue=true;
      m_jrJob=jrJob;
      // Status is STARTING before the slow remote calls, so a client polling the request sees it
      // early.
      m_jrJob.getJobStatus().m_iStatus=JobStatus.STARTING;
      m_msgList=msgList;
      m_sacApp=sacApp;
      m_bAttemptedStart=false;
      m_bJobWasStarted=false;
      m_bRunning=false;
      SpecificProcess sp = new SpecificProcess();


      m_strTrimmedName=m_jrJob.getDescription().replace(' ', '_').replace('/', '_');
      // The working directory is prefixed as is, so it must end with a separator; with job ID 7
      // and the name above, the script is "<dir>my_run_2.scr.7".
      String strFileName = m_jrJob.getWorkingDir() 
          	+ m_strTrimmedName + ".scr." + m_jrJob.getJobID();

      // writeFile returns 0, 2 or 4 from its own checks, or the remote call's nonzero code; any
      // nonzero value aborts below.
      iErrorCode = writeFile(strFileName, m_sacApp.createScript(m_strTrimmedName));
	Server.logProcess("Job \"" + m_jrJob.getDescription() + "\" by " + 
		m_jrJob.getUser().getUserName()  + " script written. ID:" +
                m_jrJob.getJobID());


      if (iErrorCode ==0){

         if (m_jrJob.getArchDetail().m_iQueueSubmittal==ArchDetail.NOQUEUE){
            // The script must be executable before the second remote call can run it by its path.
            String strCommand = "chmod 700 " + shellQuote(strFileName);
            iErrorCode = sp.remote(m_jrJob.getRemShellPrg(), m_jrJob.getRemShellPrgOptions(), 
                                   m_jrJob.getRemShellMachine(), strCommand,
                                   m_jrJob.getUser().getUserName(), m_jrJob.getUser().getPassword());
            if (iErrorCode == 0){
               // Waits for chmod to end so the script is not started before its mode changes; an
               // interruption is ignored and the run goes ahead.
               try{   sp.m_p.waitFor();     }catch (Exception e){}

      	       iErrorCode = sp.remote(m_jrJob.getRemShellPrg(), m_jrJob.getRemShellPrgOptions(), 
                        m_jrJob.getRemShellMachine(), shellQuote(strFileName), 
                        m_jrJob.getUser().getUserName(),m_jrJob.getUser().getPassword());
               if (iErrorCode == 0){
                  // Only the direct path keeps the script's process.
                  m_p = sp.m_p;
                  strMsg ="Job is now running!";
               } else {
                  iAbort = 1;
               }
            } else {
               iAbort = 1;
            }
         } // End direct submittal

         else if (m_jrJob.getArchDetail().m_iQueueSubmittal==ArchDetail.DQS){
            String strCommand = "qsub " + shellQuote(strFileName);
            iErrorCode = sp.remote(m_jrJob.getRemShellPrg(), m_jrJob.getRemShellPrgOptions(), 
                                   m_jrJob.getRemShellMachine(), strCommand,
                                   m_jrJob.getUser().getUserName(), m_jrJob.getUser().getPassword());
		Server.logProcess("Job \"" + m_jrJob.getDescription() + "\" by " + 
			m_jrJob.getUser().getUserName()  + " submitted to queue. ID:" +
                	m_jrJob.getJobID());

            if (iErrorCode != 0){
               iAbort = 1;
            } else {

               try{
                  // The first line of the queue's reply, or the second if the first is empty, is
                  // taken as the answer.
                  String strQueueOutput = sp.m_brOutput.readLine();
                  if (strQueueOutput.equals("")){
                     strQueueOutput = sp.m_brOutput.readLine();
                  }
                  System.out.println ("Response from queue submit:" + strQueueOutput);
                  // A reply not starting with "your job " counts as a refused submit: code -1
                  // keeps this reply as the reason, prefixed "TRY AGAIN: ", instead of a mapped
                  // text.
                  if (!strQueueOutput.startsWith("your job ")){
                     iAbort=1;
                     iErrorCode=-1;
                     strMsg = "TRY AGAIN: ";
                  }
                  strMsg=strMsg.concat(strQueueOutput);
               } catch (IOException e){}

               sp.waitclose(10000);
            }
         } // End queue submittal

      } else {
         iAbort = 1;
      }

      //Mark it as failed if needed
      if (iAbort != 0){
         m_jrJob.getJobStatus().m_iStatus=JobStatus.ABORTED;
         String strLogMsg = "Job \"" + m_jrJob.getDescription() + "\" by " + 
            	m_jrJob.getUser().getUserName()  + " aborted.  Code: ";

	      // Turns the code into a reason, e.g. 2 from writeFile's "Permission denied" check gives
	      // "Permission Denied.  Check Name/Password", and an unlisted 5 gives "Code: 5".
	      switch (iErrorCode){
          case -1:
            break;
          case 2:
            strMsg="Permission Denied.  Check Name/Password";
            break;
          case 3:
            strMsg="Bad SSH Host Name";
            break;
          case 4:
            strMsg="Invalid File Location.  Check directory";
            break;
          case 6:
            strMsg="Command Not Found";
            break;
          case 10:
            strMsg="EOF after yes for Host Key Not Found";
            break;
          case 11:
            strMsg="EOF immediately";
            break;
          default:
            strMsg="Code: " + iErrorCode; 
	      }
      
         strLogMsg = strLogMsg.concat(strMsg);
         Server.logProcess(strLogMsg + ". Job ID:"+ m_jrJob.getJobID());
      } else {
         // Any successful submittal other than direct is marked QUEUED; a direct job stays
         // STARTING until run() starts relaying.
         if (m_jrJob.getArchDetail().m_iQueueSubmittal!=ArchDetail.NOQUEUE){
            m_jrJob.getJobStatus().m_iStatus=JobStatus.QUEUED;
         }
         
         
         Server.logProcess("Job \"" + m_jrJob.getDescription() + "\" by " + 
            	m_jrJob.getUser().getUserName()  + " initiated. ID:" +m_jrJob.getJobID());

      }
      // The reason is set on success too: "Job is now running!" for direct, the queue reply for
      // qsub.
      m_jrJob.getJobStatus().m_strReason=strMsg;

      Server.logProcessDetails(m_jrJob+"\n");
   }


   public void run(){

      // An aborted job has no output files to wait for, so the thread ends at once.
      if (m_jrJob.getJobStatus().m_iStatus == JobStatus.ABORTED){
         return;
      }

      boolean bFound=false;
      int iWaitTime=-999; // 1 second less for the first loop
      do{
         bFound=remoteFileExists(m_jrJob.getWorkingDir() + m_strTrimmedName + ".out." 
            + m_jrJob.getJobID());
         if (!bFound){
            // Sleeps grow by one second each miss, 1 ms, then 1001, 2001, 3001 ms, with no upper
            // bound, until the file appears or die() is called.
            try{   Thread.sleep (iWaitTime+= 1000);   } catch (Exception e){}
         }
      } while (!bFound && m_bContinue);

      // Lines already in the file are relayed at once, and their count sets where tail starts.
      int iNumLines=addFileContentsToList(m_jrJob.getWorkingDir() + m_strTrimmedName
           + ".out." + m_jrJob.getJobID(), "out");

      // Follow the file from the first line not read yet
      SpecificProcess spOut = new SpecificProcess();
      spOut.remote(m_jrJob.getRemShellPrg(), m_jrJob.getRemShellPrgOptions(), 
             	m_jrJob.getRemShellMachine(),

             "tail +" + (iNumLines + (iNumLines==0?0:1)) + "f "
           + shellQuote(m_jrJob.getWorkingDir() + m_strTrimmedName + ".out." + m_jrJob.getJobID()),
             m_jrJob.getUser().getUserName(),m_jrJob.getUser().getPassword());
      m_brStandardOutputFromCommand = spOut.m_brOutput; 

      bFound=false;
      iWaitTime=-999;
      do{
         bFound=remoteFileExists(m_jrJob.getWorkingDir() + m_strTrimmedName 
           + ".err." + m_jrJob.getJobID());
         if (!bFound){
            try{   Thread.sleep (iWaitTime+= 1000);   } catch (Exception e){}
         }
      } while (!bFound && m_bContinue);

      // The .err file is waited for only after the .out file has been found and followed.
      iNumLines=addFileContentsToList(m_jrJob.getWorkingDir() + m_strTrimmedName
           + ".err." + m_jrJob.getJobID(), "err");

      SpecificProcess spErr = new SpecificProcess();
      spErr.remote(m_jrJob.getRemShellPrg(), m_jrJob.getRemShellPrgOptions(), 
             	m_jrJob.getRemShellMachine(), "tail +" + (iNumLines + (iNumLines==0?0:1)) + "f "
             + shellQuote(m_jrJob.getWorkingDir() + m_strTrimmedName + ".err." + m_jrJob.getJobID()),
             m_jrJob.getUser().getUserName(),m_jrJob.getUser().getPassword());
      m_brStandardErrorFromCommand = spErr.m_brOutput; 

      m_bAttemptedStart=true;
      m_bRunning=true;
      // RUNNING is set only once both files exist and are followed, whichever submittal path was
      // used.
      m_jrJob.getJobStatus().m_iStatus=JobStatus.RUNNING;

      Server.logProcess("Job \"" + m_jrJob.getDescription() + "\" by " + 
            	m_jrJob.getUser().getUserName()  + " running  . ID:"+ m_jrJob.getJobID());

      try {
         String strLine="";
         long lStartTime=System.currentTimeMillis();
         while (m_bContinue){
            int i=0;
            // At most 40 lines per stream per pass, so a busy stream cannot hold back the other;
            // ready() keeps the reads from blocking.
            while ((i++ < 40) && m_brStandardOutputFromCommand.ready()){
               strLine = m_brStandardOutputFromCommand.readLine();
               m_msgList.addMessage("out", 
                     new Message(System.currentTimeMillis(),"out",strLine.getBytes()));   
            }
            i=0;
            while ((i++ < 40) && m_brStandardErrorFromCommand.ready()){
               strLine = m_brStandardErrorFromCommand.readLine();               
               m_msgList.addMessage("err", 
                     new Message(System.currentTimeMillis(),"err",strLine.getBytes()));
            }

            try{
               // The 10 ms pause keeps the loop from spinning when no output waits.
               Thread.sleep(10);
            } catch (InterruptedException e){}

            // Every 30 seconds the working directory is checked for a file named by the job ID
            // alone, e.g. "<dir>7"; its absence is taken to mean the job ended.
            if (System.currentTimeMillis()>lStartTime+30000){
               //Check to see if it is still running - if not, stop
               if (! remoteFileExists(m_jrJob.getWorkingDir()+ Long.toString((m_jrJob.getJobID())))){
                  m_bRunning=false;
                  try{
                     // The 5 second pause lets the last lines reach the tail streams; the drains
                     // below have no 40-line cap.
                     Thread.sleep (5000);
                  } catch (InterruptedException e){}
                  while (m_brStandardOutputFromCommand.ready()){
                     strLine = m_brStandardOutputFromCommand.readLine();
                     m_msgList.addMessage("out",
                        new Message(System.currentTimeMillis(),"out",strLine.getBytes()));
                  }
                  while (m_brStandardErrorFromCommand.ready()){
                     strLine = m_brStandardErrorFromCommand.readLine();
                     m_msgList.addMessage("err",
                        new Message(System.currentTimeMillis(),"err",strLine.getBytes()));
                  }
                  m_bContinue=false;
               }
               lStartTime=System.currentTimeMillis();
            }

         }
         // Reached when the loop ends by the finish check or by die(); an IOException skips it and
         // the status stays RUNNING.
         m_jrJob.getJobStatus().m_iStatus=JobStatus.FINISHED;
      } catch (IOException ioe){
         Server.logException(ioe);
      }
      Server.logProcess("Job \"" + m_jrJob.getDescription() + "\" by " + 
            m_jrJob.getUser().getUserName()  + " finished . ID:"+ m_jrJob.getJobID());

      // Tell the application the job has finished
      m_sacApp.jobFinished();


      // Sends a control character to each tail process's input and flushes it before destroying
      // that process.
      spOut.m_pwInput.print('\003');
      spOut.m_pwInput.flush();
      spOut.destroy();

      spErr.m_pwInput.print('\003');
      spErr.m_pwInput.flush();
      spErr.destroy();

   }




      /**
       * Sends the contents to a remote cat whose output is redirected to the file; returns 0 on
       * success, 2 or 4 from the error text, or the remote call's own nonzero code.
       */
      private int writeFile(String strFileName, String strFileToWrite) {
         // Write the file remotely through cat, checking for error conditions
         int iError = -1;
         SpecificProcess p = new SpecificProcess();
         iError = p.remote(m_jrJob.getRemShellPrg(), m_jrJob.getRemShellPrgOptions(), 
                           m_jrJob.getRemShellMachine(), "cat >! " + shellQuote(strFileName), 
                           m_jrJob.getUser().getUserName(), m_jrJob.getUser().getPassword());
         if (iError == 0){
            int iLen = strFileToWrite.length();
            int i;
            // Written in 255-character pieces: for 600 characters the loop sends 0-255 and
            // 255-510, then println sends 510-600; for exactly 510, println writes only the line
            // end.
            for (i=0; i<iLen/255; i++){
               p.m_pwInput.print(strFileToWrite.substring(255*i,255*(i+1)));
            }
            p.m_pwInput.println(strFileToWrite.substring(255*i));
            p.m_pwInput.flush();
            // The same control character is sent twice after the text, each flushed.
            p.m_pwInput.print('\004');
            p.m_pwInput.flush();
            p.m_pwInput.print('\004');
            p.m_pwInput.flush();

            try{
               // Two seconds give the remote side time to report errors; only lines ready after
               // that are scanned.
               Thread.sleep(2000);
            } catch (Exception e){
            }

            p.m_pwInput.close();

            try {
               String strLine="";
               while (p.m_brOutput.ready()){
                  strLine = p.m_brOutput.readLine();
                  if (strLine.indexOf("Permission denied")!=-1){ //Not allowed to write
                     p.waitclose(10000);
                     return 2;
                  }
                  if (strLine.indexOf("No such file or directory")!=-1){
                     p.waitclose(10000);
                     return 4;
                  }
               }
            } catch (IOException ioe){
               Server.logException(ioe);
            }
            System.out.println ("Ready to waitclose()");
            p.waitclose(10000);
            return 0;
         }
      return iError;
   }


   public boolean wasStartAttempted(){
      return m_bAttemptedStart;
   }

   /**
    * Waits on this Job's monitor up to lTime milliseconds; a notify on this object or an
    * interrupt, as die() sends, ends it early, and the interrupt is swallowed.
    */
   public synchronized void goToSleep(long lTime){
      try{
         wait(lTime);
      } catch (InterruptedException e) {}
   }

   public boolean isRunning(){
      return m_bRunning;
   }

   public boolean wasStarted(){
      return m_bRunning;
   }

   /**
    * Clearing the flag ends run()'s wait and relay loops; the interrupt cuts short a sleep in
    * progress.
    */
   public void die(){
      m_bContinue=false;
      interrupt();
   }


   /**
    * Retries the remote cat with no limit until it returns 0, relays the lines and returns how
    * many were read, counting a dropped blank first line; e.g. "", "a", "b" give messages "a" and
    * "b" and a count of 3.
    */
   private int addFileContentsToList(String strFileName, String strWhat){
      SpecificProcess p = new SpecificProcess();
      int iError=1;
      while (iError!=0){
         iError=p.remote(m_jrJob.getRemShellPrg(), m_jrJob.getRemShellPrgOptions(), 
                         m_jrJob.getRemShellMachine(), "cat "+shellQuote(strFileName), 
                         m_jrJob.getUser().getUserName(), m_jrJob.getUser().getPassword());
      }

      int iNumLines=0;

      try {
      // Only lines available without blocking are read, so a line still in transit is left for
      // tail.
      while (p.m_brOutput.ready()){
         String strLine = p.m_brOutput.readLine();
         if ((iNumLines>0) || (!strLine.equals(""))){
            System.out.println (strWhat+": "+ strLine);
            m_msgList.addMessage(strWhat, 
                  new Message(System.currentTimeMillis(),strWhat,strLine.getBytes()));
         }
         iNumLines++;

      }
      }catch (IOException e) {}

      iError = p.waitclose(10000);

      return iNumLines;
   }

   private boolean remoteFileExists(String strFile){
      // Loops until the remote call succeeds and gives a line.  There is no timeout here.
      SpecificProcess p = new SpecificProcess();
      String strLine = "";
      int iError=1;
      while (iError != 0){
         iError=p.remote(m_jrJob.getRemShellPrg(), m_jrJob.getRemShellPrgOptions(), 
                         m_jrJob.getRemShellMachine(), "ls "+shellQuote(strFile), 
                         m_jrJob.getUser().getUserName(),m_jrJob.getUser().getPassword());
      } 
      // Blocks until a nonblank line arrives; a stream that ends gives null: no such file.
      while (strLine != null && strLine.equals("")){
         try {
            strLine = p.m_brOutput.readLine();
         }catch (IOException e){}
      }
      p.destroy();
      // ls echoes the name back only when the file exists, so a match means it is present; the
      // remote shell expands a leading "~/", so then the rest of the name must end the line.
      if (strLine != null && (strLine.equals(strFile) || strFile.startsWith("~/") && strLine.endsWith(strFile.substring(1)))){
         return true;
         }
      return false;
   }

   private static String shellQuote(String strPath){
      // Quotes a path as one word for the remote shell, keeping a leading home directory
      String strPrefix = "";
      if (strPath.startsWith("~/")){
         strPrefix = "~/";
         strPath = strPath.substring(2);
      }
      // E.g. "~/a b" becomes ~/'a b' and "it's" becomes 'it'\''s'.
      return strPrefix + "'" + strPath.replace("'", "'\\''") + "'";
   }


    private transient BufferedReader m_brStandardOutputFromCommand;
    private transient BufferedReader m_brStandardErrorFromCommand;
    private transient PrintWriter m_osInputToCommand;
    /**
     * Set only on the direct path.
     */
    private transient Process m_p;


}
