package unnamed;

//Use it by creating a new Timer(Object that implements Timed, int PauseLength)
//call its start() method

class Timer extends Thread
{
	private Timed m_tdTarget;
	private int m_iInterval;

	/**
	 * The interval is in milliseconds. As a daemon thread it never keeps the JVM alive.
	 */
	public Timer(Timed target, int interval)
	{
		m_tdTarget = target;
		m_iInterval = interval;
		setDaemon(true);
	}

	public void run()
	{
		while (true)
		{
			try
			{
				// An interrupt only shortens this sleep; tick still runs.
				Thread.sleep(m_iInterval);
			}
			catch(InterruptedException e)
			{}

			m_tdTarget.tick(this);
		}
	}
}
