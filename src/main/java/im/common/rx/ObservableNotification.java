package im.common.rx;

import im.common.Disposable;

/** An Observable of Notifications, which can be turned back into the calls they stand for. */
public abstract class ObservableNotification<T> extends Observable<Notification<T>>
{
	public Observable<T> dematerialize()
	{
		return new Observable<T>()
		{
			@Override
			public Disposable subscribe(final Observer<T> observer)
			{
				return ObservableNotification.this.subscribe(new ObserverBase<Notification<T>>()
				{
					@Override
					public void onError(Throwable error)
					{
						observer.onError(error);
					}

					@Override
					public void onNext(Notification<T> notification)
					{
						notification.accept(observer);
					}
				});
			}
		};
	}
}
