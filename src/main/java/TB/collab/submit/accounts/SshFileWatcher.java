/*
 * Follows one path over ssh with "tail -n +1 -f" on a daemon thread that the constructor starts,
 * queuing each received line for readLine to take from the front. The line list has its own lock,
 * separate from the watcher's lock that orders stopReading against launching the command.
 */
package TB.collab.submit.accounts;

import TB.collab.submit.FileWatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

/**
 * Follows a file on the account's machine from its first line ("tail -f" over ssh) in the
 * background, keeping the lines until they are read.
 */
public class SshFileWatcher extends Thread implements FileWatcher
{
	private BareBonesSsh m_acct;
	private String m_strPath;
	private SshShell.Command m_command;
	private LinkedList m_llLines = new LinkedList();
	private volatile boolean m_bStopped;

	public SshFileWatcher(BareBonesSsh acct, String strDir, String strFile, boolean bRecursive)
	{
		m_acct = acct;
		m_strPath = strDir + strFile;
		setDaemon(true);
		start();
	}

	public void run()
	{
		try
		{
			// Checking the stop flag and launching under the same lock as stopReading means an
			// earlier stop prevents the launch, and a later stop finds m_command set and kills it.
			synchronized (this)
			{
				if (m_bStopped)
					return;
				m_command = m_acct.execute("tail -n +1 -f " + BareBonesSsh.quote(m_strPath));
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(m_command.getInputStream()));
			String strLine;
			while ((strLine = br.readLine()) != null)
			{
				synchronized (m_llLines)
				{
					m_llLines.add(strLine);
				}
			}
			br.close();
		}
		catch (IOException e)
		{
			System.out.println("SshFileWatcher: " + e);
		}
	}

	public String readLine()
	{
		synchronized (m_llLines)
		{
			return m_llLines.isEmpty() ? null : (String) m_llLines.removeFirst();
		}
	}

	public synchronized void stopReading()
	{
		m_bStopped = true;
		if (m_command != null)
			m_command.destroy();
	}

	public void destroy()
	{
		stopReading();
		synchronized (m_llLines)
		{
			m_llLines.clear();
		}
	}
}
