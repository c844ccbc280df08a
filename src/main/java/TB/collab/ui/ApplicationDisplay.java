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

	public final void sendMessage( String msg, String type )
	{
		// the client's own polling must not come between the parts of one command
		synchronized ( comm )
		{
			comm.sendMessage( "conv" );
			comm.sendMessage( msg );
			comm.sendMessage( type );
		}
	}


	public final void sendMessage( int jobID, String msg, String type )
	{
		synchronized ( comm )
		{
			comm.sendMessage( "tope" );
			comm.sendMessage( Integer.toString( jobID )  );
			comm.sendMessage( msg );
			comm.sendMessage( type );
		}
	}

	public void close() {}

	private CommThread comm;
}
