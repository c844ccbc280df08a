/*
 * Base panel for one job's application view: a CommThread hands it messages through
 * receiveMessage, which ignores them unless a subclass overrides it, and both sendMessage forms
 * write a command tag and its parts through that thread, so setCommThread must come first.
 */
package TB.collab.ui;

import TB.collab.pecomm.Message;

import java.awt.Panel;

public abstract class ApplicationDisplay 
extends Panel 
{
	public ApplicationDisplay()
	{
	}

	public void receiveMessage( Message msg ) {}

	public void setCommThread( CommThread comm )
	{
		this.comm = comm;
	}

	public final void sendMessage( String handler, String data )
	{
		// the client's own polling must not come between the parts of one command
		synchronized ( comm )
		{
			comm.sendMessage( "conv" );
			comm.sendMessage( handler );
			comm.sendMessage( data );
		}
	}


	public final void sendMessage( int pe, String handler, String data )
	{
		synchronized ( comm )
		{
			comm.sendMessage( "tope" );
			comm.sendMessage( Integer.toString( pe )  );
			comm.sendMessage( handler );
			comm.sendMessage( data );
		}
	}

	public void close() {}

	private CommThread comm;
}
