/*
 * Holds a batch queue's name and its maximum processor count, set by the two-argument constructor,
 * by create, or by setPEs for the count alone.
 */
package TB.collab.pecomm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;

/**
 * Stores information about a batch queue
 */
public class QueueInfo implements Serializable {
	/**
	 * Queue name.
	 */
	private String m_strName;
	/**
	 * Max PEs this queue will run on.
	 */
	private int    m_iPEs;

	public QueueInfo() {
		super();
	}
	/**
	 * Prompts on standard output and reads two lines; a non-numeric or missing count line throws
	 * NumberFormatException, leaving the name already set.
	 */
	public void create(BufferedReader br) throws IOException {
		System.out.println("What is the queue name?");
		m_strName = br.readLine();
		System.out.println("How many processors max?");
		m_iPEs = Integer.parseInt(br.readLine());
	}

	public QueueInfo(String strName, int iPEs) {
		m_strName = strName;
		m_iPEs    = iPEs;
	}

	public String toString() {
		return "Queue: "+m_strName+"  Max PEs: "+m_iPEs;
	}


	public String getName() {
		return m_strName;
	}

	public int getPEs() {
		return m_iPEs;
	}

	public void setPEs(int i) {
		m_iPEs = i;
	}

}
