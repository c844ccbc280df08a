/*
 * Runs a helper script that renders a range of trajectory frames to JPEG files, then sends the
 * script's console output and each frame to one client over a listening socket handed in by the
 * caller. run first calls createPictures, which starts the script and polls it every 500 ms until
 * it exits, gathering stdout and stderr through readReady. It then accepts a single connection,
 * closes the listener and streams the output and frames. finalize removes the frame files when run
 * never reached its normal end.
 */
package TB.collab.apps;

import TB.collab.cscomm.ClientConnection;
import TB.collab.cscomm.PicRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.Server;

public class CreateSendPic extends Thread {
	
  private String			m_strIP;
  private String			m_strClientID;
  private PicRequest	m_prPic;
	
  /**
   * Set only as run's last step, so finalize can tell whether the frames were sent.
   */
  private boolean			m_bNormalExit			= false;
  private ServerSocket  m_svrskt;
	
  public CreateSendPic(String strIP, String strClientID, PicRequest prPic, ServerSocket svrskt) {
    m_strIP = strIP;
    m_strClientID = strClientID;
    m_prPic = prPic;
    m_svrskt = svrskt;
    // A daemon thread does not keep the JVM alive while it waits for a client that never connects.
    setDaemon(true);
  }
	
  public void run() {
    System.out.println("CreateSendPic: run(): start");
    String strOut = createPictures();
    System.out.println("after createPictures" + strOut);
    // An interrupt during rendering skips sending; the listener is closed so its port is released.
    if (this.isInterrupted()) {
      try { m_svrskt.close(); } catch (IOException e) {}
      return;
    }

    ObjectOutputStream	oos = null;
    Socket		skt = null;

    try {			
      System.out.println("CreateSendPic waiting for connection");
      skt = m_svrskt.accept();
      System.out.println("CreateSendPic connected");
      // Only one client is served, so the listening socket is closed as soon as it connects.
      m_svrskt.close();
      oos = new ObjectOutputStream(skt.getOutputStream());
      System.out.println("output string length:" + strOut.length());
      oos.writeObject(strOut.toCharArray());
      // Frames run from start to end inclusive; start 0, end 10, step 5 gives frames 0, 5 and 10.
      for (int i = m_prPic.m_iStartFrame; i <= m_prPic.m_iEndFrame; i += m_prPic.m_iFrameStep) {
        byte[] rgbtFile = ClientConnection.getFileContents(ClientConnection.getFileName("/tmp/", m_strClientID, "."+i+".jpeg"), true);
        System.out.println(rgbtFile + " Looked for "+ClientConnection.getFileName("/tmp/", m_strClientID, "."+i+".jpeg"));
        // The client reads a boolean before each frame; false means no file was found and no byte
        // array follows.
        if (rgbtFile == null)
          oos.writeBoolean(false);
        else {
          System.out.println("Writing frame "+i);
          oos.writeBoolean(true);
          // reset makes the stream forget objects already written, so it does not keep every frame
          // array referenced.
          oos.reset();
          oos.writeObject(rgbtFile);
        }
      }

      oos.flush();
      oos.close();
    } catch (IOException ioe) {
      Server.logException(ioe);
      try {
        m_svrskt.close();
        if (skt != null) skt.close();
      } catch (IOException e) {}
    }
		
    m_bNormalExit=true;
  }
	
  public void finalize() {
    try {
      if (!m_bNormalExit) {
				
        // Uses the same frame range and file names as run, so every file the script may have left
        // is deleted.
        for (int i = m_prPic.m_iStartFrame; i <= m_prPic.m_iEndFrame; i += m_prPic.m_iFrameStep) {
          new File(ClientConnection.getFileName("/tmp/", m_strClientID, "."+i+".jpeg")).delete();
        }
      }
    } catch (Exception e) {
    }
  }
	
  private String createPictures() {
    String strCommand = "";
    String strOutFromExec = "";

    Process pro = null;
    try {
      strCommand = m_prPic.makeCommandLine("./helper_apps/rframe.pl", ClientConnection
					     .getFileName("/tmp/", m_strClientID,
							  ""));
      // The command string is split on whitespace by exec, so its arguments cannot contain spaces.
      pro = Runtime.getRuntime().exec(strCommand);
      System.out.println("CreateSendPic: Executing: " + strCommand);
    } catch (IOException ioe) {
      // the command probably doesn't exist.
      return ("Couldn't exec command!");
    }

    BufferedReader brOut = new BufferedReader(new InputStreamReader(pro
								    .getInputStream()));
    BufferedReader brErr = new BufferedReader(new InputStreamReader(pro
								    .getErrorStream()));

    int iDone = 1;

    // poll until the helper process has exited, reading its output as it comes
    while ((iDone != 0) && (!this.isInterrupted())) {
      try {
	Thread.sleep(500);
      } catch (InterruptedException ex) {
      }
      // Reading both pipes while polling keeps a chatty helper from filling a pipe buffer and
      // stalling.
      strOutFromExec += readReady(brOut) + readReady(brErr);
      try {
	pro.exitValue();
	iDone = 0;
      } catch (IllegalThreadStateException itse) {
      }
    }
    // Picks up any lines written between the last poll and the process exit.
    strOutFromExec += readReady(brOut) + readReady(brErr);
    try {
      brOut.close();
      brErr.close();
    } catch (IOException ioe) {
    }

    return (strOutFromExec);
  }

  // the lines that can be read now without waiting
  private static String readReady(BufferedReader br) {
    String str = "";
    try {
      while (br.ready())
	str += br.readLine() + "\n";
    } catch (IOException ioe) {
    }
    return (str);
  }
}
