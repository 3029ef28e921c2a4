/*
 * An immutable span stored in milliseconds; minutes and seconds are converted by multiplying, e.g.
 * fromMinutes(2) gives 120000.
 */
package im.common.time;

public class TimeSpan
{
	public static final TimeSpan zero = new TimeSpan(0);
	public static final TimeSpan forever = new TimeSpan(Long.MAX_VALUE);

	public static TimeSpan fromMinutes(long minutes)
	{
		return fromSeconds(minutes * 60);
	}

	public static TimeSpan fromSeconds(long seconds)
	{
		return new TimeSpan(seconds * 1000);
	}

	private final long _milliseconds;

	private TimeSpan(long milliseconds)
	{
		_milliseconds = milliseconds;
	}

	public long milliseconds()
	{
		return _milliseconds;
	}

	@Override
	public String toString()
	{
		// forever prints as a word, other spans as seconds, e.g. 1500 ms as 1.5s.
		return this == forever ? "forever" : _milliseconds / 1000.0 + "s";
	}
}
