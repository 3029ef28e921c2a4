package im.common.rx;

import im.common.Errors;

/** An Observer that ignores values and completion and logs errors; override what is needed. */
public class ObserverBase<T> implements Observer<T>
{
	@Override
	public void onCompleted()
	{}

	/**
	 * A subclass that overrides this must deal with errors itself, or they are lost.
	 */
	@Override
	public void onError(Throwable error)
	{
		Errors.handle(error);
	}

	@Override
	public void onNext(T value)
	{}
}
