package im.apps.cycles.business;

/** A counter shared by the projects and jobs: each change takes the next tick, so a client can ask for what changed since a tick. */
public class GlobalTime
{
	public static GlobalTime create()
	{
		return new GlobalTime();
	}

	private int _time;

	private GlobalTime() {}

	/** Moves the clock on at least as far as the given time. */
	public synchronized void movePast(int time)
	{
		_time = Math.max(_time, time);
	}

	public synchronized int peek()
	{
		return _time;
	}

	public synchronized int tick()
	{
		return ++_time;
	}
}
