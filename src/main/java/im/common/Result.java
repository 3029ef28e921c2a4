/*
 * Result holds the success flag and message. Its static factories build the ValueResult subclass,
 * so a success or failure can carry a value of any type.
 */
package im.common;

import im.common.logs.Log;

import javax.annotation.Nullable;

/** The outcome of something that may fail: success, or failure with a message. */
public class Result
{
	/**
	 * A plain success holds nothing, so every call to success() shares this one instance.
	 */
	private static final Result _succeeded = new Result(true, null);

	public static Result success()
	{
		return _succeeded;
	}

	public static <T> ValueResult<T> success(T value)
	{
		return new ValueResult<T>(true, null, value);
	}

	public static <T> ValueResult<T> failure(String message)
	{
		return new ValueResult<T>(false, message, null);
	}

	public static <T> ValueResult<T> failureWithLog(String message)
	{
		// Logged at info level before the failure is returned.
		Log.info(message);
		return failure(message);
	}

	private final boolean _success;
	private final @Nullable String _errorMessage;

	protected Result(boolean success, @Nullable String errorMessage)
	{
		_success = success;
		_errorMessage = errorMessage;
	}

	public String errorMessage()
	{
		// A successful result has no message and gives "" here.
		return StringEx.denull(_errorMessage, "");
	}

	public boolean failed()
	{
		return !_success;
	}

	public boolean wasSuccessful()
	{
		return _success;
	}

	public <T> ValueResult<T> withValue(T value)
	{
		// A failure keeps its message and carries no value; a success takes the given value.
		return _success ? success(value) : Result.<T>failure(errorMessage());
	}

	@Override
	public String toString()
	{
		return _success ? "success" : "failure: " + errorMessage();
	}
}
