package TB.collab.submit;

/**
 * Follows a file on the job's machine in the background, a line at a time.
 */
public interface FileWatcher
{
	/** The next line that arrived, or null when none is waiting. */
	public String readLine();

	/** Ends the follow; lines that already arrived stay readable. */
	public void stopReading();

	/** Ends the follow and drops what is left. */
	public void destroy();
}
