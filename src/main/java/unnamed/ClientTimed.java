/*
 * Callback a ClientTimer invokes after each interval, receiving the timer and the shared streams.
 */
package unnamed;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

interface ClientTimed
{
	public abstract void tick(ClientTimer t, ObjectOutputStream oos, ObjectInputStream ois);
}
