package im.common.time;

import java.time.Instant;

/** A point in time, to the millisecond. */
public class DateTime
{
	private final long _millis;

	DateTime(long millis)
	{
		_millis = millis;
	}

	public long timeInMillis()
	{
		return _millis;
	}

	@Override
	public String toString()
	{
		return Instant.ofEpochMilli(_millis).toString();
	}
}
