/*
 * Holds a last-read index, starting at -1, and an only-last value.
 */
package TB.collab.pecomm;

class ClientQueueInfo 
  {
    public int m_iLastRead = -1;
    public int m_iOnlyLast;

    ClientQueueInfo(int iOnlyLast)
    {
	m_iOnlyLast = iOnlyLast;
    }
  }
