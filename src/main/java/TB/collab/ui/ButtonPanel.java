/*
 * Shows buttons in a panel and keeps them in a list, so one listener can be attached to all of
 * them; addActionListener reaches only buttons that were added before it is called.
 */
package TB.collab.ui;

import java.awt.Button;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

public class ButtonPanel extends Panel
{
	public ButtonPanel()
	{
		vButtons = new Vector(1);
	}

	public void addButton( Button b )
	{
		vButtons.addElement( b );
		add( b );
	}

	public void addActionListener( ActionListener listener )
	{
		Enumeration e = vButtons.elements();

		while( e.hasMoreElements() )
			((Button)(e.nextElement())).addActionListener( listener );
	}

	private Vector vButtons; 	// of Buttons

}
