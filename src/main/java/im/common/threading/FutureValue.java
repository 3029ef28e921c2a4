package im.common.threading;

import im.common.ProgramError;

import javax.annotation.Nullable;

/** A value that one thread sets and others wait for. */
public class FutureValue<T>
{
	public static <T> FutureValue<T> create()
	{
		return new FutureValue<T>();
	}

	private boolean _isSet;
	private @Nullable T _value;

	private FutureValue() {}

	public synchronized T get()
	{
		try
		{
			while (!_isSet)
				wait();
		}
		catch (InterruptedException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
		return _value;
	}

	public synchronized void set(T value)
	{
		_value = value;
		_isSet = true;
		notifyAll();
	}

	/** Sets the value unless it was set already. */
	public synchronized void setFirstTime(T value)
	{
		if (!_isSet)
			set(value);
	}
}
