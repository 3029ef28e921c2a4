/*
 * Holds the latest value as a Notification until onCompleted or onError. Either one sets _end once
 * and hands the last value and the end to the observers subscribed so far, then drops them. Later
 * subscribers get both at once, outside the lock. An error discards the last value, so only the
 * error is delivered.
 */
package im.common.rx;

import im.common.Disposable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Keeps the last value and, once completed, gives it and the completion to every observer, later ones too. */
public class AsyncSubject<T> extends Observable<T> implements Observer<T>
{
	public static <T> AsyncSubject<T> create()
	{
		return new AsyncSubject<T>();
	}

	@Nullable private Notification<T> _end;
	@Nullable private Notification<T> _last;
	private final Object _lock = new Object();
	private final List<Observer<T>> _observers = new ArrayList<Observer<T>>();

	private AsyncSubject() {}

	/** _last and _end no longer change once _end is set. */
	private void deliverTo(Observer<T> observer)
	{
		Notification<T> last = _last;
		if (last != null)
			last.accept(observer);
		if (_end != null)
			_end.accept(observer);
	}

	private void finish(Notification<T> end, boolean keepLast)
	{
		List<Observer<T>> targets;
		synchronized (_lock)
		{
			// Only the first completion or error counts; later ones are ignored.
			if (_end != null)
				return;
			_end = end;
			if (!keepLast)
				_last = null;
			// Copied and cleared under the lock, then delivered outside it, so observer code runs
			// without holding the lock.
			targets = new ArrayList<Observer<T>>(_observers);
			_observers.clear();
		}
		for (Observer<T> observer : targets)
			deliverTo(observer);
	}

	@Override
	public void onCompleted()
	{
		finish(Notification.<T>completed(), true);
	}

	@Override
	public void onError(Throwable error)
	{
		finish(Notification.<T>error(error), false);
	}

	@Override
	public void onNext(T value)
	{
		synchronized (_lock)
		{
			// Values that arrive after the end are dropped.
			if (_end == null)
				_last = Notification.next(value);
		}
	}

	@Override
	public Disposable subscribe(final Observer<T> observer)
	{
		synchronized (_lock)
		{
			if (_end == null)
			{
				_observers.add(observer);
				return new Disposable()
				{
					@Override
					public void close()
					{
						synchronized (_lock)
						{
							_observers.remove(observer);
						}
					}
				};
			}
		}
		deliverTo(observer);
		return Disposable.empty;
	}
}
