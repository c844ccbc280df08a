/*
 * Launches one "ls" of a single path over ssh on its own daemon thread, which the constructor
 * starts, and exposes three volatile flags for the caller to poll: starting until the command is
 * launched, running until its output ends, and exists once a line equal to the path comes back.
 * dispose kills the ssh process and interrupts the thread.
 */
package TB.collab.submit.accounts;

import TB.collab.submit.FileDetector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Looks once, in the background, for a file on the account's machine: "ls" over ssh names the
 * file back only when it is there.
 */
public class SshFileDetector extends Thread implements FileDetector
{
	private BareBonesSsh m_acct;
	private String m_strPath;
	private SshShell.Command m_command;
	private volatile boolean m_bStarting = true;
	private volatile boolean m_bRunning;
	private volatile boolean m_bExists;

	public SshFileDetector(BareBonesSsh acct, String strDir, String strFile, boolean bRecursive)
	{
		m_acct = acct;
		// The directory and file are joined as given, so the directory needs its own trailing
		// separator; for example, "/home/a/" plus "out" gives "/home/a/out".
		m_strPath = strDir + strFile;
		setDaemon(true);
		start();
	}

	public void run()
	{
		try
		{
			m_bRunning = true;
			m_command = m_acct.execute("ls " + BareBonesSsh.quote(m_strPath));
			m_bStarting = false;
			BufferedReader br = new BufferedReader(new InputStreamReader(m_command.getInputStream()));
			String strLine;
			while ((strLine = br.readLine()) != null)
			{
				// ls prints an existing file under the path it was given, so an exact match means
				// the file is there; an error line does not match.
				if (strLine.equals(m_strPath))
					m_bExists = true;
			}
			br.close();
		}
		catch (IOException e)
		{
			System.out.println("SshFileDetector: " + e);
		}
		// Cleared on failure too, so a caller polling isStarting or isRunning is not left waiting
		// after execute throws.
		m_bStarting = false;
		m_bRunning = false;
	}

	public boolean isStarting()
	{
		return m_bStarting;
	}

	public boolean isRunning()
	{
		return m_bRunning;
	}

	public boolean exists()
	{
		return m_bExists;
	}

	public void dispose()
	{
		if (m_command != null)
			m_command.destroy();
		interrupt();
	}
}
