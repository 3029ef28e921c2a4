/*
 * Records its creation time; each check throws ProgramError with the given message once more than
 * the span has passed.
 */
package im.common.threading;

import im.common.ProgramError;
import im.common.time.TimeSpan;

/** Fails a check once its time is up. */
public class TimeOut
{
	public static TimeOut lasting(TimeSpan time, String message)
	{
		return new TimeOut(time, message);
	}

	private final long _start = System.currentTimeMillis();
	private final TimeSpan _time;
	private final String _message;

	private TimeOut(TimeSpan time, String message)
	{
		_time = time;
		_message = message;
	}

	public void check()
	{
		// The comparison is strict, so a zero span still passes within the same millisecond.
		if (System.currentTimeMillis() - _start > _time.milliseconds())
			throw ProgramError.withMessage(_message);
	}
}
