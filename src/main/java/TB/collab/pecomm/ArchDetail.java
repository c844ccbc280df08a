package TB.collab.pecomm;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ArchDetail implements Serializable
{
   public static final int NOQUEUE = 0;
   public static final int DQS     = 1;

	public int m_iQueueSubmittal;


	public Vector m_vctQueue;  // Will contain QueueInfo Objects
	public Vector m_vctMachines;
	public int              m_iNonQueueCpus;

	public ArchDetail()
	{
		m_vctQueue = new Vector();
		m_vctMachines = new Vector();
	}

	/**
	 * Reads "programs/architectures" relative to the working directory. Each record is a name line
	 * followed by exactly two lines. A "dqs" line carries queue and maximum-PE pairs, and a
	 * "nondqs" line carries machine names. A line starting with any other word adds nothing.
	 */
	public static Hashtable getArchitectures()
    {
	 BufferedReader in = null;
	 try 
	     {
		 in = new BufferedReader(new FileReader("programs/architectures")); 
	     }
	 catch ( FileNotFoundException e )
	     {
		 e.printStackTrace();
		 return new Hashtable(); // no architectures
	     }
	 
	 String str;
	 Hashtable table = new Hashtable();
	 
	 try {
	 
	     while ( (str = in.readLine()) != null )
	         {
		 ArchDetail detail = new ArchDetail();

		 for (int c=0; c< 2; c++)
		     {
			 StringTokenizer st = new StringTokenizer(in.readLine());
			 String strType = st.nextToken();

			 if (strType.equals("dqs"))
			     {
				 while (st.hasMoreTokens())
				     {
					 String strQueue = st.nextToken();
					 int iNumProcs = Integer.parseInt(st.nextToken());
					 detail.m_vctQueue.addElement(new QueueInfo(strQueue,iNumProcs));
				     }
			     }
			 else if (strType.equals("nondqs"))
			     {
				 while (st.hasMoreTokens())
				     {
					 detail.m_vctMachines.addElement(st.nextToken());
				     }
			     }
		    // The key is the trimmed name line, so a repeated name replaces the earlier entry.
		    table.put(str.trim(), detail);
		     }
	         }
	     in.close();
	 } catch (IOException e)
	     {
		 e.printStackTrace();
	     }

	 return(table);
    }


    public String toString()
    {
	String strTmp = "Queue Type: " + m_iQueueSubmittal +  "  Queue Info :\n" + m_vctQueue + 
	    						"\nNum non queue: " + m_iNonQueueCpus + "   Machine Info:\n" + m_vctMachines;
	return(strTmp);
    }
}
