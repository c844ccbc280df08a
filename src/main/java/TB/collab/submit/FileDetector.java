package TB.collab.submit;

/**
 * Looks once, in the background, for a file on the job's machine.
 */
public interface FileDetector
{
	/** True until the check has been launched. */
	public boolean isStarting();

	/** True while the check runs. */
	public boolean isRunning();

	/** True once the file was seen. */
	public boolean exists();

	/** Ends the check. */
	public void dispose();
}
