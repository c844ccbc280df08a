package TB.collab.submit.accounts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * An account on a remote machine reached with ssh and a private key: the user name, the machine,
 * the key and the folder of the ssh program.
 */
public class BareBonesSsh
{
	private String m_strServerAppClass;
	private String m_strDescription;
	private String m_strMachine;
	private String m_strUserName;
	private byte[] m_rgbtPrivateKey;
	private String m_strSshDir;

	public BareBonesSsh(String strServerAppClass, String strDescription, String strMachine,
			String strUserName, byte[] rgbtPrivateKey, String strSshDir)
	{
		m_strServerAppClass = strServerAppClass;
		m_strDescription = strDescription;
		m_strMachine = strMachine;
		m_strUserName = strUserName;
		m_rgbtPrivateKey = rgbtPrivateKey;
		m_strSshDir = strSshDir;
	}

	/**
	 * Writes the key to a new file that only its owner can read; the caller deletes it.
	 */
	public static File writeKeyFile(byte[] rgbtKey) throws IOException
	{
		// The permissions are set as the file is created, so it is never readable by others, even
		// briefly; a file system without POSIX permissions makes this throw
		// UnsupportedOperationException.
		File fKey = Files.createTempFile("key", null,
				PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))).toFile();
		FileOutputStream fos = new FileOutputStream(fKey);
		fos.write(rgbtKey);
		fos.close();
		return fKey;
	}

	/**
	 * Starts the command on the account's machine. The key is written to a private file, which is
	 * deleted once the command has answered or ended.
	 */
	public SshShell.Command execute(String strCommand) throws IOException
	{
		final File fKey = writeKeyFile(m_rgbtPrivateKey);
		final SshShell.Command command = new SshShell(m_strSshDir + "/ssh",
				new String[] {"-l", m_strUserName, m_strMachine}, fKey)
				.openConnection().executeCommand(strCommand);
		command.start();
		// ssh reads the key only as it starts, so the file is kept until the command has answered
		// or ended.
		Thread tCleanup = new Thread()
		{
			public void run()
			{
				while (!command.hasStarted())
				{
					try
					{
						// Interrupts are ignored; only hasStarted ends the wait.
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
					}
				}
				fKey.delete();
			}
		};
		// A daemon, so a command that never answers doesn't keep the JVM running.
		tCleanup.setDaemon(true);
		tCleanup.start();
		return command;
	}

	// Quotes a path as one word for the remote shell
	static String quote(String strPath)
	{
		// Each ' becomes '\'' (close, escaped quote, reopen): it's becomes 'it'\''s'.
		return "'" + strPath.replace("'", "'\\''") + "'";
	}

	public String toString()
	{
		return m_strUserName + "@" + m_strMachine + " (" + m_strDescription + ", " + m_strServerAppClass + ")";
	}
}
