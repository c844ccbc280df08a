/*
 * Adds Converse-specific handling to the generic application server code: client commands that
 * forward CCS requests to the running job, CCS setup driven by the job's output, and the node list
 * and launch flags for the job script. Each override calls the superclass first;
 * processClientMessage stops once the superclass has handled the command, while processJobMessage
 * stops once the superclass rejects the message. The CCS controller only exists after two "ccs: "
 * output lines have arrived, so forwarding before then does nothing.
 */
package TB.collab.apps;

import TB.collab.pecomm.ArchDetail;
import TB.collab.pecomm.CcsController;
import TB.collab.pecomm.Message;
import TB.collab.pecomm.QueueInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import unnamed.Server;

public class ServerConverseCode extends ServerAppCode {

  public boolean processClientMessage(String strIP, String strCommand,
				      String strClientID, ObjectInputStream ois, ObjectOutputStream oos) {
    if (super.processClientMessage(strIP, strCommand, strClientID, ois,
				   oos))
      return (true);

    // "conv" expects two strings, request then data, and sends them to PE 0.
    if (strCommand.equals("conv")) {
      try {
	String strRequest = null;
	String strData = null;

	try {
	  strRequest = (String) ois.readObject();
	} catch (ClassNotFoundException cnf) {
	  cnf.printStackTrace();
	}
	try {
	  strData = (String) ois.readObject();
	} catch (ClassNotFoundException cnf) {
	  cnf.printStackTrace();
	}

	if (m_ccsCont != null) // no ccs connection yet, or not a ccs job
	  m_ccsCont.sendRequest(strRequest, 0, strData);

	return (true);
      } catch (IOException ioex) {
	Server.logException(ioex);
      }
    } else if (strCommand.equals("tope")) {
      try {
	int iPe = 0;
	String strPe = null;
	String strRequest = null;
	String strData = null;

	try {
	  strPe = (String) ois.readObject();
	  iPe = Integer.parseInt(strPe);
	} catch (ClassNotFoundException cnf) {
	  cnf.printStackTrace();
	} catch (java.lang.NumberFormatException nf) {
	  nf.printStackTrace();
	  iPe = 0;
	}
	try {
	  strRequest = (String) ois.readObject();
	} catch (ClassNotFoundException cnf) {
	  cnf.printStackTrace();
	}
	try {
	  strData = (String) ois.readObject();
	} catch (ClassNotFoundException cnf) {
	  cnf.printStackTrace();
	}

	if (m_ccsCont != null)
	  m_ccsCont.sendRequest(strRequest, iPe, strData);

	return (true);
      } catch (IOException ioex) {
	Server.logException(ioex);
      }
    }

    return (false);
  }
	
  public boolean processJobMessage(String strType, Message msg) {
    if (!super.processJobMessage(strType, msg))
      return (false);

    if (strType.equals("out")) {
      // With CCS enabled the first "ccs: " line gives the version and the next one the machine;
      // the five-character prefix is stripped from both.
      if (m_strVersion == null && m_sjJob.getJobRequest().getConverseCcs()) {
	if (new String(msg.m_rgbtData).startsWith("ccs: ")) {
	  m_strVersion = new String(msg.m_rgbtData).substring(5);
	}
      } else if (m_strMachine == null
		 && m_sjJob.getJobRequest().getConverseCcs()) {
	if (new String(msg.m_rgbtData).startsWith("ccs: ")) {
	  m_strMachine = new String(msg.m_rgbtData).substring(5);

	  // The controller is made only once both values are known, and then started.
	  m_ccsCont = new CcsController(m_msgList, m_strVersion,
					m_strMachine);
	  Server.logProcess("ccs connection initiated.  ID: "
			    + m_sjJob.getJobRequest().getJobID());
	  m_ccsCont.start();
	}
      }
    }
		
    return (true);
  }
	
  /**
   * Stops the CCS controller before the superclass does its own cleanup.
   */
  public void jobFinished() {
    if (m_ccsCont != null)
      m_ccsCont.terminate();
		
    super.jobFinished();
  }

  // application specific goodies

  // sets up the node file used by converse on non-sgi architectures
  protected String appAddToScript() {
    // The lines are csh syntax (">!", foreach/end); they write "group main" and then one "host"
    // line per node into the job's node list file.
    String strRet = super.appAddToScript();

    if (!m_sjJob.getJobRequest().getArch().equals("sgi")) {
      String strNodeFile = "${working_dir}nodelist.$jid";

      strRet += "echo group main >! " + strNodeFile + "\n";
      strRet += "foreach node ($nodes)\n";
      strRet += "  echo host $node >> " + strNodeFile + "\n";
      strRet += "end\n\n";
    }

    return (strRet);
  }

  // node count, the nodelist on non-sgi architectures and ccs if needed
  protected String appRunCmdParameters() {
    // Non-sgi jobs get the node count plus "++nodelist" pointing at the file made in
    // appAddToScript; sgi jobs only get the count; both add " ++server " when CCS is on.
    String strRet = super.appRunCmdParameters();

    if (!m_sjJob.getJobRequest().getArch().equals("sgi")) {
      String strNodeFile = "${working_dir}nodelist.$jid";

      strRet += nodeSpecLine();
      strRet += " ++nodelist " + strNodeFile;
      strRet += m_sjJob.getJobRequest().getConverseCcs() ? " ++server "
	: " ";
    } else {
      strRet += nodeSpecLine();
      strRet += m_sjJob.getJobRequest().getConverseCcs() ? " ++server "
	: " ";
    }

    return (strRet);
  }
	
  private String nodeSpecLine() {
    String strRet = "";
		
    // With no queue, a CPU count of 0 or equal to the machine count gives the machine count,
    // otherwise the CPU count: 4 machines and 0 CPUs give "+p4", 4 machines and 8 CPUs give "+p8".
    if (m_sjJob.getJobRequest().getArchDetail().m_iQueueSubmittal == ArchDetail.NOQUEUE) // none
      strRet += "+p"
	+ ((m_sjJob.getJobRequest().getArchDetail().m_iNonQueueCpus == 0
	   || m_sjJob.getJobRequest().getArchDetail().m_iNonQueueCpus == m_sjJob.getJobRequest().getArchDetail().m_vctMachines.size()) ? m_sjJob.getJobRequest().getArchDetail().m_vctMachines.size()
	: m_sjJob.getJobRequest().getArchDetail().m_iNonQueueCpus);
    if (m_sjJob.getJobRequest().getArchDetail().m_iQueueSubmittal == ArchDetail.DQS) {// queue
      // Queued non-sgi jobs let the shell count the node list with $#nodes.
      if (!m_sjJob.getJobRequest().getArch().equals("sgi"))
	strRet += "+p$#nodes";
      else {
	// Only the first queue is used; other submission types add no node count at all.
	QueueInfo qiQueue = (QueueInfo) m_sjJob.getJobRequest().getArchDetail().m_vctQueue.get(0);

	// queues not named "sgi" are counted as four processes per PE
	if (qiQueue.getName().equals("sgi"))
	  strRet += "+p" + qiQueue.getPEs();
	else
	  strRet += "+p" + (qiQueue.getPEs() * 4);
      }
    }

    return (strRet);
  }

  /**
   * Transient so the live controller is left out when the object is serialized.
   */
  private transient CcsController	m_ccsCont;
  private String					m_strVersion;
  private String					m_strMachine;
}
