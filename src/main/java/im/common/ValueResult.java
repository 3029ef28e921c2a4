/*
 * Adds a value to Result. Its constructor is package-private, so values come from Result.success
 * and Result.failure.
 */
package im.common;

import javax.annotation.Nullable;

/** A Result that carries a value when it succeeds. */
public class ValueResult<T> extends Result
{
	private final @Nullable T _value;

	ValueResult(boolean success, @Nullable String errorMessage, @Nullable T value)
	{
		super(success, errorMessage);
		_value = value;
	}

	public Result toResult()
	{
		// Drops the value; a success becomes the shared plain success.
		return wasSuccessful() ? Result.success() : Result.failure(errorMessage());
	}

	@Override
	public String toString()
	{
		return wasSuccessful() ? "success: " + Safe.string(_value) : super.toString();
	}

	public @Nullable T value()
	{
		return _value;
	}
}
