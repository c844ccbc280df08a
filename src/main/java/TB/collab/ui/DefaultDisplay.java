/*
 * Fallback application view: fills its whole area with one UtilizationDisplay and hands every
 * received message to it.
 */
package TB.collab.ui;

import TB.collab.pecomm.Message;

import java.awt.GridLayout;

public class DefaultDisplay 
extends ApplicationDisplay 
{
	public DefaultDisplay()
	{
		setLayout( new GridLayout( 1, 1 ) );
		utilization = new UtilizationDisplay();
		add( utilization );
	}

	public void receiveMessage( Message msg )
	{
		utilization.receiveMessage( msg );
	}

	private UtilizationDisplay utilization;
}
