package TB.collab.ui;

import TB.collab.cscomm.JobRequest;
import TB.collab.pecomm.RunnableProgram;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shows one running job: a status line and a Detach button on top, and the job's program display
 * below, fed by the client's poll thread.
 */
public class AppMonitorPanel extends Panel implements ActionListener 
{
	public AppMonitorPanel( CommThread client, long JobNumber, Applet theApp )
	{
		this.client = client;

		// used to show the done URL upon detach
		this.callingApplet = theApp;

		Long key = new Long( JobNumber );

		setLayout( new BorderLayout() );
		applicationPanel = new ApplicationPanel();
		applicationPanel.addActionListener( this );

		add( applicationPanel, BorderLayout.CENTER );

		//Attach to an existing job.
		System.out.println( "Trying to attach." );
		
		// Either lookup returns null when there is no connection or the request fails, and then no
		// display is built.
		Vector vExecutables = client.getExecutables();
		Hashtable hRunning = client.getRunning();

		// Extra code to display correct app panel 
		// either is null when the server could not be asked
		if ( vExecutables != null && hRunning != null && hRunning.containsKey( key ) )
		{
			JobRequest job = (JobRequest)hRunning.get( key );

			// Search for the class name from the prg descrip
			Enumeration e = vExecutables.elements();
			RunnableProgram rpr = new RunnableProgram();
			while( e.hasMoreElements() )
			{
				// only a match replaces the empty program, whose null class gives the default display
				RunnableProgram rpCandidate = (RunnableProgram) e.nextElement();
				if( job.getPrgName() != null )
				{
					// test for the program our user was running!
					if( job.getPrgName().equals( rpCandidate.m_strPrgDescription ) )
					{
						rpr = rpCandidate;
						break;
					}
				}
			}

			// This stays null when no program description matches, so Class.forName throws and
			// DefaultDisplay is used.
			String appClassName = rpr.m_strAppletClass;

			// Add the app display to the job monitoring panel
			try 
			{
				Class appClass = Class.forName(appClassName);
				System.out.println("Application class name is" + appClassName);
				// A class that is not an ApplicationDisplay, or has no public no-argument
				// constructor, also falls back to DefaultDisplay.
				appDisplay = (ApplicationDisplay) appClass.newInstance();
			} 
			catch (Exception e2) 
			{
				//ERROR
				System.err.println( "Could not load class " + appClassName + 
					", using default");
				appDisplay = new DefaultDisplay();
			}

			String status = "Program: "+job.getPrgName()+
			"    User: "+job.getUser().getUserName()+
			"    Description: "+job.getDescription();

			// Update the status bar
			applicationPanel.setStatusLine( status );
			// Add the app panel
			applicationPanel.addApplicationDisplay( appDisplay );

			// Register app panel with the comm thread
			client.addDisplay( "ccs", appDisplay);

		}

		// Attaching and starting the poll thread come after the display is registered, so the
		// startup backlog is delivered to it.
		if ( client.attachJob( JobNumber ) )
		{
			System.out.println( "Attached to job" );

			client.start();
		}
		else
			System.out.println( "Could not attach" );
	}


	public void actionPerformed( ActionEvent evt )
	{
		// The Detach button's label is its action command.
		if ( evt.getActionCommand().equals( "Detach" ) )
		{
			System.out.println( "Detaching" );

			// The poll thread is stopped and the server told before the page may be replaced.
			client.detachJob();

			AppletContext cont = callingApplet.getAppletContext();
			Method m = null;
			boolean ok = false;
			
			// this short block of code will return TRUE if the getDoneURL
			// method is implemented.  And if it is implemented, the following
			// block of code will execute
			try 
			{
				// A null parameter list means a method with no arguments. This lets any applet
				// offer a return page without a shared interface.
				m = callingApplet.getClass().getMethod("getDoneURL", null );
				ok = true;
			}
			catch( NoSuchMethodException e)
			{
				ok = false;
			}

			if( ok )
			{
				try {

					URL returnURL;
					String s =(String)m.invoke( callingApplet, null);
					returnURL = new URL(s);
					// "_self" replaces the page holding this applet.
					cont.showDocument( returnURL, "_self" );
				}
				catch (Exception e)
				{
					// Any failure lands here, including a null string or an exception from the
					// invoked method. The page then stays as it is.
					System.out.println( "Malformed URL" );
				}
			}

			if ( appDisplay != null )	// the job was not found, so no display was made
				appDisplay.close();
		}
	}

	private CommThread client;
	private ApplicationPanel applicationPanel;
	private ApplicationDisplay appDisplay; 

	private RunnableProgram currentProgram;

	private Applet callingApplet;
}
