package TB.collab.ui;

import java.io.PrintStream;

// Where the panels print their messages: System's streams until the applet
// points them at its OutputPanel.
public class Output
{
	/**
	 * CollabApplet.init replaces both; prints go wherever they point at the time.
	 */
	public static PrintStream out = System.out;
	public static PrintStream err = System.err;
}
