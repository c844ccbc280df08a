package TB.collab.pecomm;

/**
 *
 * WrapArray.java
 * This is a specialized message queue that wraps around.
 */

public class WrapArray{
  /**
   * Messages are numbered 0, 1, 2 and so on. Message n sits in slot n % size, and only numbers
   * m_iStart..m_iEnd are held. A size of 0 makes the first add throw ArithmeticException.
   */
  private int m_iTotalElements;
  private int m_iStart,m_iEnd;
  private Message[] m_rgmsgList;
  
  WrapArray(int totalElements) {
    m_iTotalElements = totalElements;
    m_rgmsgList = new Message[m_iTotalElements];
    m_iStart = 0; // number of the oldest message still held
    m_iEnd = -1; // number of the last message added
  }
  
  public synchronized void addMessage(Message msg) {

	  ++m_iEnd; // increment end index
	  msg.m_iNumber = m_iEnd; // set number
	  int iEnd = m_iEnd % m_iTotalElements;
	  m_rgmsgList[iEnd] = msg; // copy in message
	  // With size 4, the fifth message (number 4) goes to slot 0, and m_iStart becomes 1.
	  if (m_iEnd >= m_iTotalElements) {
		  // once the queue has wrapped, the oldest message was overwritten
		  m_iStart = m_iEnd - m_iTotalElements + 1;
	  }
  }
  
  public int getFirstIndex() {
	  return m_iStart;
  }

  public int getLastIndex() {
	  return m_iEnd;
  }

  public synchronized Message getMsg(int iNum) {
	  Message msg = null;
	  // A number outside the held range returns null.
	  if (iNum < m_iStart || iNum > m_iEnd) // make sure we have it
	  {
		  System.out.println("I no longer have the requested message "+iNum);
	  }
	  else
	  {
		  int iIndex = iNum % m_iTotalElements;
		  msg = m_rgmsgList[iIndex];
	  }
	  return msg;
  }
  
  public synchronized Message[] getSubArray(int iStart, int iEnd) {
	  
	  // The requested range is clamped to the held messages. null is returned when the queue is
	  // empty or nothing overlaps.
	  if (iStart < m_iStart)
		  iStart = m_iStart;
	  if (iEnd > m_iEnd)
		  iEnd = m_iEnd;
	  if (iStart > iEnd)
		  return null;
	  if (iStart > m_iEnd)
		  return null;
	  if (iEnd < m_iStart)
		  return null;
	  if (m_iEnd == -1)
		  return null;
	  Message[] msgNew = new Message[iEnd-iStart+1];
	  int iNumStart = iStart % m_iTotalElements;
	  int iNumEnd   = iEnd   % m_iTotalElements;
	  // With size 4 and range 2..5, slots are 2 and 1, and 5 - 1 = 4 > 2, so the range wraps.
	  // Slots 2 and 3 are copied first, then slots 0 and 1.
	  if ((iEnd - iNumEnd) <= iStart) {
		  System.arraycopy(m_rgmsgList,iNumStart,msgNew,0,iEnd-iStart+1);
	  }
	  else
	  {	
		  // range wraps past the end of the buffer: copy the tail, then the head
		  int iToMark = m_iTotalElements - iNumStart;
		  System.arraycopy(m_rgmsgList,iNumStart,msgNew,0,iToMark);
		  System.arraycopy(m_rgmsgList,0,msgNew,iToMark,iNumEnd+1);
	  }
	  return msgNew;
  }

  public String toString(){
      return "num elements=" + m_iTotalElements + " start = " + m_iStart + " end = " + m_iEnd;
  }
} // end of wraparray class
