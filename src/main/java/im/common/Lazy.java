package im.common;

import javax.annotation.Nullable;

/** A value made once, on first use. */
public abstract class Lazy<T>
{
	private @Nullable T _value;

	protected abstract T create();

	public synchronized T value()
	{
		T value = _value;
		if (value == null)
			_value = value = create();
		return value;
	}
}
