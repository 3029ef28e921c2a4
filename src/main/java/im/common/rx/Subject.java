package im.common.rx;

import im.common.Disposable;

import java.util.ArrayList;
import java.util.List;

/** A hot Observable: each call it gets goes to the observers subscribed at that moment. */
public class Subject<T> extends Observable<T> implements Observer<T>
{
	public static <T> Subject<T> create()
	{
		return new Subject<T>();
	}

	private final Object _lock = new Object();
	private final List<Observer<T>> _observers = new ArrayList<Observer<T>>();

	Subject() {}

	@Override
	public void onCompleted()
	{
		publish(Notification.<T>completed());
	}

	@Override
	public void onError(Throwable error)
	{
		publish(Notification.<T>error(error));
	}

	@Override
	public void onNext(T value)
	{
		publish(Notification.next(value));
	}

	/** Delivers outside the lock, to a copy of the observer list. */
	private void publish(Notification<T> notification)
	{
		List<Observer<T>> targets;
		synchronized (_lock)
		{
			remember(notification);
			targets = new ArrayList<Observer<T>>(_observers);
		}
		for (Observer<T> observer : targets)
			notification.accept(observer);
	}

	/** Called under the lock with each call, before it is delivered. */
	void remember(Notification<T> notification)
	{}

	/** Called under the lock with each new observer, before it is added. */
	void replayTo(Observer<T> observer)
	{}

	@Override
	public Disposable subscribe(final Observer<T> observer)
	{
		synchronized (_lock)
		{
			replayTo(observer);
			_observers.add(observer);
		}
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
