/*
 * Callback a Timer calls after each interval, passing the timer itself.
 */
package unnamed;

interface Timed
{
	public abstract void tick(Timer t);
}
