/*
 * Daemon thread that loops forever: it sleeps the given number of milliseconds, then calls the
 * target's tick with itself and the streams it was given. An interrupt only cuts a sleep short.
 */
package unnamed;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ClientTimer extends Thread
{
	private ClientTimed m_tdTarget;
	private int m_iInterval;
	private ObjectOutputStream m_dos;
	private ObjectInputStream m_dis;

	public ClientTimer(ClientTimed target, int interval, ObjectOutputStream dos, ObjectInputStream dis)
	{
		m_tdTarget = target;
		m_iInterval = interval;
		m_dos = dos;
		m_dis = dis;
		setDaemon(true);
	}

	public void run()
	{
		while (true)
		{
			try
			{
				Thread.sleep(m_iInterval);
			}
			catch(InterruptedException e)
			{}
			m_tdTarget.tick(this, m_dos, m_dis);

		}
	}
}
