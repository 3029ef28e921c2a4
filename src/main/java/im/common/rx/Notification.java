package im.common.rx;

/** One call to an Observer (a value, the completion or an error), kept as an object. */
public abstract class Notification<T>
{
	public static <T> Notification<T> completed()
	{
		return new Notification<T>()
		{
			@Override
			public void accept(Observer<T> observer)
			{
				observer.onCompleted();
			}

			@Override
			public String toString()
			{
				return "onCompleted";
			}
		};
	}

	public static <T> Notification<T> error(final Throwable error)
	{
		return new Notification<T>()
		{
			@Override
			public void accept(Observer<T> observer)
			{
				observer.onError(error);
			}

			@Override
			public String toString()
			{
				return "onError(" + error + ")";
			}
		};
	}

	public static <T> Notification<T> next(final T value)
	{
		return new Notification<T>()
		{
			@Override
			public void accept(Observer<T> observer)
			{
				observer.onNext(value);
			}

			@Override
			public String toString()
			{
				return "onNext(" + value + ")";
			}
		};
	}

	private Notification() {}

	/** Makes the call on the observer. */
	public abstract void accept(Observer<T> observer);
}
