/*
 * Extends the Converse server code for NAMD jobs. It learns run details from NAMD's standard
 * output (time step, first PE host, working directory, trajectory and structure files, interactive
 * MD settings) and uses them to answer client commands. "NAMD-rimg" fills in a picture request's
 * missing files from what was learned, opens a listening socket on a free port, sends the port
 * number to the client and leaves rendering and sending to a CreateSendPic thread. "NAMD-step"
 * returns the last time step seen on an ENERGY line.
 */
package TB.collab.apps;

import TB.collab.cscomm.PicRequest;
import TB.collab.pecomm.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.StringTokenizer;

import unnamed.Server;

public class ServerNamdCode extends ServerConverseCode {
  public boolean processClientMessage(String strIP, String strCommand,
				      String strClientID, ObjectInputStream ois, ObjectOutputStream oos) {
    if (super.processClientMessage(strIP, strCommand, strClientID, ois,
				   oos))
      return (true);
		
    // Stays true for any NAMD command, even when an I/O error is then logged; only unknown
    // commands return false.
    boolean bRet = true;

    try {
      if (strCommand.equals("NAMD-rimg")) {
	PicRequest preq = null;
	try {
	  preq = (PicRequest) ois.readObject();
	} catch (ClassNotFoundException cnf) {
	  Server.logException(cnf);
	}

				// get the correct directory and file(s).
	String strWorkingDir = m_sjJob.getJobRequest().getWorkingDir();
				// a missing directory becomes the working directory,
				// a relative one is put below the working directory.
	if ((m_strDirectory==null || !m_strDirectory.startsWith("/"))&&(strWorkingDir!=null)){
	  // The resolved path is stored back into the field, so later requests see it already
	  // absolute: "run/" under "/home/u" becomes "/home/u/run/".
	  if (m_strDirectory==null){
	    m_strDirectory= strWorkingDir;
	  } else {
	    m_strDirectory = strWorkingDir+"/"+m_strDirectory;
	  }
	}
	System.out.println("ServerNamdCode:Directory=" +m_strDirectory);
	System.out.println("ServerNamdCode:DCD="+m_strDcd);	
	System.out.println("ServerNamdCode:PSF="+m_strPsf);
	System.out.println("ServerNamdCode:Input file="+preq.m_strInputFile);
	System.out.println("ServerNamdCode:Struture file="+preq.m_strStructureFile);
	if (m_strDirectory!=null) {
	  if (preq.m_strInputFile==null) {
	    // The DCD and PSF names are kept relative, so joining them to the directory rebuilds full
	    // paths.
	    preq.m_strInputFile=m_strDirectory+m_strDcd;
	  }
	  if (preq.m_strStructureFile==null) {
	    preq.m_strStructureFile=m_strDirectory+m_strPsf;
	  }
	}
 
				// set up the socket connection
	ServerSocket	svrskt = new ServerSocket(0);	// find the local port
	Integer			intPort = new Integer(svrskt.getLocalPort());
	System.out.println("Writing port number " + intPort+" to client");
	// If the port cannot be sent, the socket is closed before the error reaches the outer handler,
	// and no thread is started.
	try { oos.writeObject(intPort); } catch (IOException e) { svrskt.close(); throw e; }

	// spin off the creation and sending thread
	new CreateSendPic(strIP, strClientID, preq, svrskt).start();
	System.out.println("ServerNamdCode:Input file="+preq.m_strInputFile);
	System.out.println("ServerNamdCode:Struture file="+preq.m_strStructureFile);				
      } else if (strCommand.equals("NAMD-step")) {
	// Sends the step most recently parsed from an ENERGY line.
	oos.writeInt(m_sjJob.getJobRequest().getTimeStep());
	oos.flush();
      } else
	bRet = false;
    } catch (IOException ioex) {
      Server.logException(ioex);
    }
		
    return (bRet);
  }

  public boolean processJobMessage(String strType, Message msg) {
    if (!super.processJobMessage(strType, msg))
      return (false);

    if (strType.equals("out")) {// standard output
      // The first token after "ENERGY:" is the time step; a line that does not parse leaves the
      // stored step unchanged.
      if (new String(msg.m_rgbtData).startsWith("ENERGY:")) {
	try {
	  m_sjJob.getJobRequest().setTimeStep(Integer.parseInt(
							       new StringTokenizer(new String(msg.m_rgbtData)
								   .substring(7)).nextToken()));
	} catch (Exception e) {
	}
	return (true);
      }
			
      if (m_strProcZero == null
	  && new String(msg.m_rgbtData).startsWith("Info: Pe(0) Starting out on host: ")) {
	// Each of these values is captured only from the first matching line; later matches fall
	// through.
	m_strProcZero = new String(msg.m_rgbtData).substring(34);
	return (true);
      }
			
      if (m_strDirectory == null
	  && new String(msg.m_rgbtData).startsWith("Info: Changed directory to ")) {
	m_strDirectory = new String(msg.m_rgbtData).substring(27);
	// A trailing slash lets file names be appended directly.
	if (!m_strDirectory.endsWith("/"))
	  m_strDirectory += "/";
	return (true);
      }

      if (m_strDcd == null
	  && new String(msg.m_rgbtData).startsWith("Info: DCD FILENAME           ")) {
	m_strDcd = new String(msg.m_rgbtData).substring(29);
				  // fall back to the job's working directory if none is known yet
	if(m_strDirectory==null) {
	  m_strDirectory = m_sjJob.getJobRequest().getWorkingDir();
	  System.out.println("DCD Got dir from SuperJob: " + m_strDirectory);
	}	    
	// An absolute name is made relative by cutting the directory's length from its front:
	// directory "/home/u/run/" and "/home/u/run/out.dcd" give "out.dcd".
	if (m_strDcd.startsWith("/")) m_strDcd = m_strDcd.substring(m_strDirectory.length());
	return (true);
      }
			
      if (m_strPsf == null
	  && new String(msg.m_rgbtData).startsWith("Info: STRUCTURE FILE         ")) {
	m_strPsf = new String(msg.m_rgbtData).substring(29);
				  // fall back to the job's working directory if none is known yet
	if(m_strDirectory==null) {
	  m_strDirectory = m_sjJob.getJobRequest().getWorkingDir();
	  System.out.println("PSF Got dir from SuperJob: " + m_strDirectory);
	}			
	if (m_strPsf.startsWith("/")) m_strPsf = m_strPsf.substring(m_strDirectory.length());
	return (true);
      }
			
      
      // BIND, PORT and FREQ lines are only recognised after the "INTERACTIVE MD ACTIVE" line has
      // been seen.
      if (!m_bInteractiveMD) {
	if (new String(msg.m_rgbtData).equals("Info: INTERACTIVE MD ACTIVE")) {
	  m_bInteractiveMD = true;
	  return (true);
	}
      } else {
	if (m_strIMDBind == null
	    && new String(msg.m_rgbtData)
	    .startsWith("Info: INTERACTIVE MD BIND    ")) {
	  m_strIMDBind = new String(msg.m_rgbtData).substring(29);
	  return (true);
	}
	if (m_strIMDPort == null
	    && new String(msg.m_rgbtData)
	    .startsWith("Info: INTERACTIVE MD PORT    ")) {
	  m_strIMDPort = new String(msg.m_rgbtData).substring(29);
	  return (true);
	} 
	if (m_strIMDFreq == null
	    && new String(msg.m_rgbtData)
	    .startsWith("Info: INTERACTIVE MD FREQ    ")) {
	  m_strIMDFreq = new String(msg.m_rgbtData).substring(29);
	  return (true);
	}
      }
    } // out
		
    return (true);
  }

  public void jobFinished() {
    super.jobFinished();
  }
	
  public boolean getInteractive() {
    return (m_bInteractiveMD);
  }
	
  public String getInteractivePort() {
    return (m_strIMDPort);
  }
	
  public String getInteractiveFreq() {
    return (m_strIMDFreq);
  }
	
  public String getProcZero() {
    return (m_strProcZero);
  }

  /**
   * Tab-separated: first PE host, interactive port, frequency and job description; unset values
   * appear as "null".
   */
  public String toInteractiveString() {
    return (m_strProcZero + '\t' + m_strIMDPort + '\t' + m_strIMDFreq
	    + '\t' + m_sjJob.getJobRequest().getDescription());
  }
	
  private boolean	m_bInteractiveMD;
  private String	m_strIMDPort;
  private String	m_strIMDBind;
  private String	m_strIMDFreq;
  private String	m_strProcZero;
  private String	m_strDirectory;
  private String	m_strDcd;
  private String	m_strPsf;
}
