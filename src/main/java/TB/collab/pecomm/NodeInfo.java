package TB.collab.pecomm;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Serializable record of one node's first processor number, processor count and address.
 */
public class NodeInfo implements Serializable {
	// first processor number on this node
	public int m_iBeginningPE;

	// number of processors per node
	public int m_iProcsPerNode;

	// machine IP
	public int m_iIP;

	// machine port
	public int m_iPort;

	// machine address
	public InetAddress m_iaAddress;
}
