package TB.collab.pecomm;

import java.io.Serializable;

/**This job status class is currently just a wrapper for an integer, but
 * it is held in a class to indicate what sort of things the user might
 * caring about.
 */
public class JobStatus implements Serializable {
   /**The numeric job status - running, queued, starting, aborted, or finished*/
   public int m_iStatus;
   /**
    * Empty constructor leaves m_iStatus at 0, which toString() shows as "Unknown".
    */
   public JobStatus(){
   }

   public JobStatus (int iStatus) {
      m_iStatus=iStatus;
   }
   /**
    * Values outside 1 to 5 give "Unknown".
    */
   public String toString(){
      switch (m_iStatus){
         case STARTING:
            return "Starting";
         case RUNNING:
            return "Running";
         case QUEUED:
            return "Queued";
         case FINISHED:
            return "Finished";
         case ABORTED:
            return "Aborted!";
      }
      return "Unknown";

   }
   /**Reason given for the status, such as why the job failed*/
   public String m_strReason = "Unknown";

   public final static int STARTING=1;
   public final static int QUEUED=2;
   public final static int RUNNING=3;
   public final static int FINISHED=4;
   public final static int ABORTED=5;
}
