/*
 * Builds a job view with a top bar, holding a status label and a Detach button, and one
 * replaceable application display in the centre; a listener given to addActionListener receives
 * the button's events.
 */
package TB.collab.ui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionListener;

public class ApplicationPanel 
extends Panel 
{
	public ApplicationPanel()
	{
		setLayout( new BorderLayout() );
		// Setup status bar
		topPanel = new Panel();
		topPanel.setLayout( new GridBagLayout() );
		add( topPanel, BorderLayout.NORTH );

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;

		statusLine = new Label();
		topPanel.add( statusLine, gbc );

		// The label takes all spare width with weight 1, while the button, one grid column to the
		// right with weight 0, keeps its preferred size.
		gbc.weightx = 0.0;
		++gbc.gridx;

		bDetach = new Button( "Detach" );

		topPanel.add( bDetach, gbc );
	}

	public void setStatusLine( String cmd )
	{
		statusLine.setText( cmd );
	}

	/**
	 * Only one display is shown at a time: a new one replaces whatever was in the centre.
	 */
	public void addApplicationDisplay( ApplicationDisplay disp )
	{
		// remove old display
		if ( myDisplay != null )
			remove( myDisplay );

		// add new display
		myDisplay = disp;
		add( myDisplay, BorderLayout.CENTER );
	}

	/**
	 * myDisplay is not cleared here, so it still names the removed display.
	 */
	public void removeApplicationDisplay()
	{
		remove( myDisplay );
	}

	public void addActionListener( ActionListener listener )
	{
		bDetach.addActionListener( listener );
	}

	private ApplicationDisplay myDisplay;
	private Panel topPanel;
	private Button bDetach;
	private Label statusLine;
}
