/*
 * Builds the panel for a NAMD run: the molecule movie at the top, a Show Output button, a row of
 * three energy and temperature charts, and a utilization display at the bottom. Incoming "ccs"
 * messages are split on whitespace and routed by their first token: "namdpr" readings go to the
 * charts, "robert" is printed, and anything else goes to the utilization display. setCommThread
 * gives one client to the molecule display and the output log, and starts the molecule thread.
 * close stops that thread, so setCommThread must run first.
 */
package TB.collab.apps.namd;

import TB.collab.pecomm.Message;
import TB.collab.ui.ApplicationDisplay;
import TB.collab.ui.CommThread;
import TB.collab.ui.DisplayPanel;
import TB.collab.ui.UtilizationDisplay;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.util.StringTokenizer;

public class NamdDisplay extends ApplicationDisplay {
	private DisplayPanel teDisp, peDisp, keDisp, tempDisp;
	private UtilizationDisplay utilization;
	private MoleculeDisplay molDisp;
	private Panel buttonPanel;
	private StdoutLog stdoutLog;

	private Panel energiesPanel;
	private Panel moleculePanel;
	
	private CommThread client;


	/**
	 * namdNumItems is how many integers each "namdpr" message must carry; namdInterval is the
	 * sample index passed to the charts, one step per message.
	 */
	private int namdNumItems, namdInterval, numPs;

	public NamdDisplay() {
		namdInterval = 0;
		namdNumItems = 4;
		
		stdoutLog = new StdoutLog( this );

		this.setLayout(new GridBagLayout());  
		GridBagConstraints c = new GridBagConstraints();  
		c.fill = GridBagConstraints.BOTH;
		int x = 0, y = 0;
		c.gridx = x;
		c.gridy = y;        
		c.weightx = 0.50;  
		c.weighty = 0.50;  
		moleculePanel = new Panel();
		moleculePanel.setSize(200,200);
		moleculePanel.setLayout(new GridLayout(1, 1 ));
		molDisp = new MoleculeDisplay();
		moleculePanel.add( molDisp );
		add( moleculePanel, c );
		x = 0;
		y = 1;
		c.gridx = x;
		c.gridy = y;        
		c.weightx = 0.50;  
		// Zero vertical weight keeps the button row at its preferred height, so extra height goes
		// to the molecule and chart rows.
		c.weighty = 0.0;          
		buttonPanel = new Panel();
		buttonPanel.setLayout( new FlowLayout() );
		Button logButton = new Button( "Show Output" );
		logButton.addActionListener( stdoutLog );
		buttonPanel.add( logButton );
		add( buttonPanel, c );
		y = 2;
		c.gridx = x;
		c.gridy = y;    
		c.weighty = 0.5;          
		
		energiesPanel = new Panel();
		energiesPanel.setLayout( new GridLayout(1, 3) );
		teDisp = new DisplayPanel();
		teDisp.setTitle("Total Energy [kcal/mol]");
		teDisp.ToggleDisplayType();
		energiesPanel.add( teDisp );
		peDisp = new DisplayPanel();
		peDisp.setTitle("Potential Energy [kcal/mol]");
		peDisp.ToggleDisplayType();		
		energiesPanel.add( peDisp );
		tempDisp = new DisplayPanel();
		tempDisp.setTitle("Temperature [K]"); 
		tempDisp.ToggleDisplayType();
		energiesPanel.add( tempDisp );
		add( energiesPanel, c );

		y = 3;
		c.gridx = x;
		c.gridy = y;  
		c.gridwidth = 2;  
		c.weighty = 0.5;          
		utilization = new UtilizationDisplay();
		add( utilization, c );
	}


	public void receiveMessage(Message msg) {
		StringTokenizer tokens;
		String command;

		if ( msg.m_strResponse.equals( "ccs" ) ) {
			String data = new String(msg.m_rgbtData);
			tokens = new StringTokenizer( data );
			command = tokens.nextToken();
			if ( command.equals( "robert" ) ) {
				System.out.println( data );
			} else if ( command.equals( "namdpr" ) ) {
				// Each reading goes into a one-element array for setValues. For "namdpr 10 20 30
				// 40", total energy gets 10, potential energy 20 and temperature 40; the third
				// number is read but not charted. Fewer than four numbers, or a token that is not
				// an integer, throws.
				int[][] values = new int[namdNumItems][1];
				for (int count = 0; count < namdNumItems; count++) {
					values[count][0] = Integer.parseInt( tokens.nextToken().trim() );
				}			
				teDisp.setValues( values[0], namdInterval );
				peDisp.setValues( values[1], namdInterval );
				tempDisp.setValues( values[3], namdInterval );
				namdInterval++;
			} else {
				utilization.receiveMessage(msg);
			}
		}

	}

	public void sendMessage( Message msg ) {
		// Do nothing
	}

	public void setCommThread(CommThread client) {
		this.client = client;
		molDisp.setCommThread( client );
		molDisp.start();
		stdoutLog.setCommThread( client );
	}

	public void close() {
		molDisp.stop();
	}
}
