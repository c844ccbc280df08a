package TB.collab.pecomm;

import TB.collab.apps.ServerAppCode;
import TB.collab.cscomm.JobMonitorRequest;
import TB.collab.cscomm.JobRequest;
import TB.collab.cscomm.User;

import java.io.Serializable;
import java.util.Hashtable;

import unnamed.Server;

/**
 * This instance runs on the server machine and handles the JobRequest/JobMonitorRequest operations.
 *
 */
public class SuperJob implements Serializable {
    /**
     * Transient fields are not restored by deserialization; only m_jrRequestInfo carries over.
     */
    private transient ServerAppCode m_sacApp;
    private JobRequest m_jrRequestInfo;
    private transient Job m_jbProcess;
    private transient Messages m_msgList;
    private transient Hashtable m_htJobList;

    public SuperJob() {
        super();
    }

    /**
     * An instance of this class handles the job on the server machine,
     * collecting statistics and propagating messages between the client and the
     * running job.
     *
     * @param jr                JobRequest object
     * @param joblist           List of Jobs
    */
    public SuperJob(JobRequest jr, Hashtable joblist) {
        m_htJobList = joblist;
        m_jrRequestInfo = jr;
        // If no program matches the name, getRunnable yields the last listed program, so that
        // program's server class is used.
        String strServerClass = RunnableProgram.getRunnable(
                m_jrRequestInfo.getPrgName()).m_strServerClass;
        m_sacApp = new ServerAppCode();
        // The literal text "null" means the base ServerAppCode is used. If loading fails, the base
        // instance is kept and the error is logged.
        if (!strServerClass.equals("null")) {
            try {
                Class serverappclass = Class.forName(strServerClass);
                m_sacApp = (ServerAppCode) serverappclass.newInstance();
            } catch (Exception e) {
                Server.logException(e);
            }
        }
        // Messages takes the app code, so the app must be chosen before the queues are built. Both
        // are wired up before the job thread starts.
        m_sacApp.setJob(this);
        m_msgList = new Messages(m_sacApp, m_jrRequestInfo.getMsgQueueSize());
        m_sacApp.setMessageQueues(m_msgList);
        // The job ID is the current time in milliseconds.
        m_jrRequestInfo.setJobID(System.currentTimeMillis());
        m_jbProcess = new Job(m_jrRequestInfo, m_msgList, m_sacApp);
        m_jbProcess.start();
    }

    /**
     * An instance of this class monitors an already running job on the server
     * machine, propagating its output to the attached clients.
     */
    public SuperJob(JobMonitorRequest jmr, Hashtable joblist) {
        System.out.println("starting in superjob const with the job monitor request");
        Server.logClient("starting in superjob const with the job monitor request");
        m_htJobList = joblist;
        m_jrRequestInfo = new JobRequest();
        User userme = new User();
        userme.setUserName(jmr.m_strUserName);
        m_jrRequestInfo.setUser(userme);
        m_jrRequestInfo.setPrgName(jmr.m_strApplicationName);
        m_jrRequestInfo.setDescription(jmr.m_strDescription);
        m_jrRequestInfo.setWorkingDir(jmr.m_strBasePath);

        Server.logClient("m_jrRequestInfo="+ m_jrRequestInfo);

        String strServerClass = jmr.m_strServerAppClass;
        Server.logClient("starting job of class "+strServerClass);
        m_sacApp = new ServerAppCode();
        if (!strServerClass.equals("null")) {
            try {
                // the client names the class: it must be a ServerAppCode before it is initialized
                Class serverappclass = Class.forName(strServerClass, false,
                        ServerAppCode.class.getClassLoader()).asSubclass(ServerAppCode.class);
                // A class that is not a ServerAppCode fails at asSubclass, before any static
                // initializer runs. The base instance is then kept.
                m_sacApp = (ServerAppCode) serverappclass.newInstance();
            } catch (Exception e) {
                Server.logException(e);
            }
        }
        m_sacApp.setJob(this);

        //job creation
        m_msgList = new Messages(m_sacApp, m_jrRequestInfo.getMsgQueueSize());
        m_sacApp.setMessageQueues(m_msgList);
        m_jrRequestInfo.setJobID(System.currentTimeMillis());
        // The MonitorJob constructor marks the job STARTING, so isAlive is true from here on.
        m_jbProcess = new MonitorJob(m_jrRequestInfo, jmr, m_msgList, m_sacApp);
        m_jbProcess.start();
        System.out.println("ending in superjob const with the job monitor request");

    }
    public boolean isMsgAvailable(String strClient, String strStream) {
        return (m_msgList.getMessage(strClient, strStream, false) != null);
    }

    public Message getMsg(String strClient, String strStream) {
        return m_msgList.getMessage(strClient, strStream, true);
    }

    public Message[] getAllMsg(String strClient, String strStream) {
        return m_msgList.getMessageArray(strClient, strStream, 0, -1, true);
    }

    public boolean isMsgAvailable(String strClient) {
        return (m_msgList.getMessage(strClient, false) != null);
    }

    public Message getMsg(String strClient) {
        return m_msgList.getMessage(strClient, true);
    }

    /**
     * A job counts as alive only while it is RUNNING, STARTING or QUEUED.
     */
    public boolean isAlive() {
        return (m_jrRequestInfo.getJobStatus().m_iStatus == JobStatus.RUNNING)
                || (m_jrRequestInfo.getJobStatus().m_iStatus == JobStatus.STARTING)
                || (m_jrRequestInfo.getJobStatus().m_iStatus == JobStatus.QUEUED);
    }

    public String reason() {
        return m_jrRequestInfo.getJobStatus().m_strReason;
    }

    public ServerAppCode getAppCode() {
        return m_sacApp;
    }

    public JobRequest getJobRequest() {
        return m_jrRequestInfo;
    }

    /**
     * @param clientname client to attach to this job
     */
    public void attachToJob(String clientname) {

        Server.logClient(clientname + " Attachment ID: " + getJobID());
        m_msgList.registerClient(clientname);
    }

    /**
     * A job is removable only when no client is attached and its status is FINISHED. Any other
     * status keeps it, even with no clients.
     */
    public boolean checkRemoval() {
        if ((m_msgList.numClients() == 0)
                && (m_jrRequestInfo.getJobStatus().m_iStatus == JobStatus.FINISHED)) {
            return true;
        }

        return false;
    }

    /**
     * @param clientname client to detach from this job
     */
    public void detachFromJob(String clientname) {
        Server.logClient(clientname + " Detachment ID: " + getJobID());
        m_msgList.removeClient(clientname);
    }

    public long getJobID() {
        return m_jrRequestInfo.getJobID();
    }

    /**
     * Gets String representation of job request.
     *
     * @return String representation of job request object.
     */
    public String toString() {
        return m_jrRequestInfo.toString();
    }

    /**
     * Removes all clients and tells the job thread created from this to stop.
     */
    public void die() {
        // Clients are removed before the job thread is told to stop.
        m_msgList.removeAllClients();
        m_jbProcess.die(); // tell the job thread to stop
        Server.logProcess("Job forcefully killed: " + getJobID());
    }
}
