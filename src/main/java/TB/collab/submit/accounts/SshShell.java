package TB.collab.submit.accounts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Runs commands on a remote machine with the ssh program, authenticating with a private key file:
 * each command runs as "cmd -i key args... command", its error output joined to its output.
 */
public class SshShell
{
	private String m_strCmd;
	private String[] m_rgstrArgs;
	private File m_fPrivKeyFile;

	public SshShell(String strCmd, String[] rgstrArgs, File fPrivKeyFile)
	{
		m_strCmd = strCmd;
		m_rgstrArgs = rgstrArgs;
		m_fPrivKeyFile = fPrivKeyFile;
	}

	public Connection openConnection()
	{
		return new Connection();
	}

	public class Connection
	{
		// ssh makes its own connection for each command, so there is nothing to wait for
		public boolean isConnected()
		{
			return true;
		}

		public Command executeCommand(String strCommand)
		{
			return new Command(strCommand);
		}
	}

	public class Command
	{
		private String m_strCommand;
		private Process m_p;
		private boolean m_bFailed;
		private volatile boolean m_bAnswered;

		Command(String strCommand)
		{
			m_strCommand = strCommand;
		}

		// The command's output; reading it waits until start() has run.
		public InputStream getInputStream() throws IOException
		{
			// Usable before start(); a read then blocks in output() until start has run.
			return new InputStream()
			{
				public int read() throws IOException
				{
					InputStream in = output();
					int iRead = (in == null) ? -1 : in.read();
					// Set after any read, even at end of stream, so hasStarted turns true and the
					// key file can be deleted.
					m_bAnswered = true;
					return iRead;
				}

				public int read(byte[] rgbt, int iOff, int iLen) throws IOException
				{
					InputStream in = output();
					int iRead = (in == null) ? -1 : in.read(rgbt, iOff, iLen);
					m_bAnswered = true;
					return iRead;
				}

				public int available() throws IOException
				{
					// 0 before start rather than blocking.
					return (m_p == null) ? 0 : m_p.getInputStream().available();
				}

				public void close() throws IOException
				{
					if (m_p != null)
						m_p.getInputStream().close();
				}
			};
		}

		private synchronized InputStream output()
		{
			// start() sets the process or the failure flag and then notifyAll wakes this wait.
			while (m_p == null && !m_bFailed)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					// An interrupted reader sees end of stream.
					return null;
				}
			}
			return (m_p == null) ? null : m_p.getInputStream();
		}

		public synchronized void start()
		{
			Vector vctCmd = new Vector();
			vctCmd.add(m_strCmd);
			vctCmd.add("-i");
			vctCmd.add(m_fPrivKeyFile.getPath());
			// The remote command is one argument after the account arguments: ssh -i <key> -l
			// <user> <machine> "<command>"; the remote shell splits it, which is why paths are
			// quoted.
			vctCmd.addAll(Arrays.asList(m_rgstrArgs));
			vctCmd.add(m_strCommand);
			try
			{
				// Error output is merged so ssh's own messages reach whoever reads the output.
				m_p = new ProcessBuilder(vctCmd).redirectErrorStream(true).start();
				// Closing stdin gives the remote command end of input instead of a wait for
				// typing.
				m_p.getOutputStream().close();
			}
			catch (IOException e)
			{
				System.out.println("SshShell: could not run " + m_strCmd + ": " + e);
				m_bFailed = true;
			}
			// Wakes readers whether the process started or failed.
			notifyAll();
		}

		// True once the remote command has answered (its output began) or the ssh program ended.
		public boolean hasStarted()
		{
			try
			{
				return m_bFailed || m_bAnswered || (m_p != null
					&& (!m_p.isAlive() || m_p.getInputStream().available() > 0));
			}
			catch (IOException e)
			{
				// Counted as started so the key cleanup does not wait forever.
				return true;
			}
		}

		public void destroy()
		{
			if (m_p != null)
				m_p.destroy();
		}
	}
}
