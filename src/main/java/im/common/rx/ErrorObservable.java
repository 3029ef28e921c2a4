package im.common.rx;

import im.common.Disposable;

/** An Observable that gives each observer the error at once. */
class ErrorObservable<T> extends Observable<T>
{
	private final Throwable _error;

	public ErrorObservable(Throwable error)
	{
		_error = error;
	}

	@Override
	public Disposable subscribe(Observer<T> observer)
	{
		observer.onError(_error);
		return Disposable.empty;
	}
}
