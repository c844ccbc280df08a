package TB.collab.pecomm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import unnamed.Server;

//===================================================================
/**
 Class for controlling the connection to the CCS monitor program.
 Replies from the CCS server are passed on to the message list.

*/
public class CcsController extends Thread {

  //------------------ FIELDS ---------------------
  protected CcsServer ccs;
  private ServerSocket m_ssSrv;
  private volatile boolean m_bContinue;

  private boolean m_bPersistent;

  private Vector  m_vctMsgQueue;
  private static int m_iMessagesToKeep;

  private Vector  m_vctReqSockets;

  private Messages m_msgList;

    /**
     * The two performance requests are queued here, so their sockets are already pending when
     * run() starts polling.
     */
    public CcsController(Messages msgList, String strVersion, String strServer)
	{
	// Create connections
	m_msgList = msgList;
	m_vctReqSockets =new Vector();
	m_vctMsgQueue = new Vector();

	// Create the ccs connection 
	try
		{

		ccs = new CcsServer(strServer); //connect to ccs server
		System.out.println("Connected to CCS Server");
		}
	catch(Exception e)
	  	{
		System.out.println("Exception during connection to CCS Server:");
		e.printStackTrace();
	  	}
	 
		// request perf info from machine
		sendRequest("perf_monitor",0,"");
	 	sendRequest("perf_app",0,"");
	}

	public void sendRequest(String strReq, int iVal, String strData)
	{
	if (ccs == null) // the connection to the CCS server failed: no request can be sent
		return;
	try 
		{
		m_vctReqSockets.addElement(ccs.sendRequest(strReq,iVal,strData.getBytes()));
		}
	catch(IOException e) 
		{
		System.out.println("Server shutdown unexpectedly!");
		Server.logException(e);
		// This stops run()'s loop if it is already running. run() sets the flag back to true when
		// it starts.
		m_bContinue = false;
		}
	}

  /**
   Poll the pending request sockets for CCS replies until
   terminated, then close the remaining sockets.
  */
  public void run()
	{
	System.out.println("Starting in on CcsController:run()" + System.currentTimeMillis());

	// Set here, so a terminate() called before start() has no effect.
	m_bContinue=true;
  	while(m_bContinue)
	{
	// Polls about every 10 ms. An interrupt only cuts one wait short.
	try {  Thread.sleep(10);} catch(InterruptedException e) {}
	for (int c=0; c< m_vctReqSockets.size();c++)
		{
		boolean bRemoveSocket=false;
		Socket skt = (Socket)m_vctReqSockets.elementAt(c);

		try 
			{
			if (ccs.hasResponse(skt))
				{
				handleCcsReply(ccs.recvResponse(skt));
				bRemoveSocket=true;
				}
			}
		catch(IOException e) 
			{
			Server.logException(e);
			bRemoveSocket=true;
			}
		if (bRemoveSocket)
			{
			// Decrementing c makes the next pass check this index again, which now holds the
			// following socket after the shift.
			m_vctReqSockets.removeElementAt(c--);
			}
		}
	}
	// Need to close down our sockets
	System.out.println("CcsController:run() finished");
	for (int i=0; i< m_vctReqSockets.size(); i++)
		ccs.close((Socket)m_vctReqSockets.elementAt(i));
	m_vctReqSockets.removeAllElements();
	}
    
  private void handleCcsReply(byte [] aByte)
  {
    	// A matching reply queues the next request of the same kind, so polling continues while
    	// replies keep arriving. A reply must be long enough for every byte compared.
    	if (aByte[0]=='p' && aByte[1]=='e' && aByte[2]=='r' && aByte[3]=='f')
    	{
    	    sendRequest("perf_monitor",0,""); 	// ask the CCS for info
    	}

    	if (aByte[0]=='n' && aByte[1]=='a' && aByte[2]=='m' && aByte[3]=='d' && aByte[4]=='p' && aByte[5]=='r' )
    	{
    	    sendRequest("perf_app",0,"");		// ask the CCS for info
    	}
		
		Message msgTmp = new Message();
		msgTmp.m_strResponse = "ccs";
		// The last byte of the reply is left out. For example, a 10-byte reply yields 9 data
		// bytes.
		msgTmp.m_rgbtData = new byte[aByte.length-1];
		for (int c=0; c< aByte.length-1; c++)
			msgTmp.m_rgbtData[c] = aByte[c];
		msgTmp.m_lCreationTime = System.currentTimeMillis();
		m_msgList.addMessage(msgTmp.m_strResponse, msgTmp);
    }
	public void terminate()
	{
	m_bContinue=false;
	}
  
    /**
     * Add an object to a circular buffer. If we have too many messages pop the oldest
     * off before adding the newest one. 
     * @param obj Some sort of data object.
     */
    private void enQueue (Object obj) 
    {
	// The check runs before adding, so the queue can hold m_iMessagesToKeep + 1 entries. For
	// example, it holds 6 when keeping 5.
	if (m_vctMsgQueue.size() > m_iMessagesToKeep)
	    {
		deQueue();
	    }
	m_vctMsgQueue.addElement(obj);
    }
    
    /**
     * Pull an object off the bottom of our buffer.
     */
    private Object deQueue() 
    {
	Object obj = m_vctMsgQueue.elementAt(0);
	m_vctMsgQueue.removeElementAt(0);
	return obj;
    }

    /**
     * Returns the oldest message first, or null when the queue is empty.
     */
    public Object getMsg()
    {
	if (m_vctMsgQueue.isEmpty())
	    {
		return null;
	    }
	else
	    {
		return deQueue();
	    }
    }
}
