package im.common.threading;

import im.common.ProgramError;
import im.common.time.TimeSpan;

/** A flag that threads wait for until another sets it. */
public class WaitFlag
{
	private static final TimeSpan _defaultWait = TimeSpan.fromMinutes(1);

	public static WaitFlag create()
	{
		return new WaitFlag();
	}

	private boolean _isSet;

	private WaitFlag() {}

	public synchronized void set()
	{
		_isSet = true;
		notifyAll();
	}

	/** Waits up to a minute, and fails when the flag is still not set. */
	public void waitFor()
	{
		if (!waitFor(_defaultWait))
			throw ProgramError.withMessage("Gave up waiting after " + _defaultWait);
	}

	private synchronized boolean waitFor(TimeSpan maxTime)
	{
		long end = System.currentTimeMillis() + maxTime.milliseconds();
		try
		{
			for (long left = maxTime.milliseconds(); !_isSet && left > 0; left = end - System.currentTimeMillis())
				wait(left);
		}
		catch (InterruptedException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
		return _isSet;
	}

	public void waitForever()
	{
		waitFor(TimeSpan.forever);
	}
}
