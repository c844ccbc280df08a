package TB.collab.apps.primes;

import TB.collab.pecomm.Message;
import TB.collab.ui.ApplicationDisplay;
import TB.collab.ui.CommThread;
import TB.collab.ui.UtilizationDisplay;

import java.awt.BorderLayout;
import java.util.StringTokenizer;

/**
 * 
 * Shows the prime progress widget above a utilization display.
 */

public class PrimesDisplay extends ApplicationDisplay {
	private UtilizationDisplay utilization;
	private CommThread  client;
    private Prime       prime;

    public PrimesDisplay() {
    	super();	
    	this.setLayout(new BorderLayout());
        prime = new Prime();
        add(prime, BorderLayout.NORTH);
		utilization=new UtilizationDisplay();
		add(utilization, BorderLayout.CENTER);
    }
    
    /**
     * A payload whose first token is namdpr carries the prime count and the result count as its
     * next two tokens. Every other ccs message goes to the utilization display.
     */
    public void receiveMessage(Message msg) {
    	
    	// handle messages from appcode.

		if (!msg.m_strResponse.equals("ccs")) // only ccs messages are handled
			return;
		
		String msg1=new String(msg.m_rgbtData);
		StringTokenizer st=new StringTokenizer(msg1);
		// An empty payload has no first token, so nextToken throws here.
		String firstWord=st.nextToken();
		if (firstWord.equals("namdpr")) {
			System.out.println(msg1); // print the whole message.  That way, if we need to look at the other stuff, 
									  // we can.
    		int p=Integer.parseInt(st.nextToken().trim());
        	int r=Integer.parseInt(st.nextToken().trim());
        	System.out.println("p,r = "+p+" "+r);
        	prime.getResult(p,r);
			
		} else {
			utilization.receiveMessage(msg);
		}
    }
	
    public void sendMessage(Message m) {
    	// Nothing is sent from this display.
    }

}
