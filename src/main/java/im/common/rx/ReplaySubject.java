package im.common.rx;

import java.util.ArrayList;
import java.util.List;

/** A Subject that first gives each new observer every call made before, in order, then the live ones. */
public class ReplaySubject<T> extends Subject<T>
{
	public static <T> ReplaySubject<T> create()
	{
		return new ReplaySubject<T>();
	}

	private final List<Notification<T>> _history = new ArrayList<Notification<T>>();

	private ReplaySubject() {}

	@Override
	void remember(Notification<T> notification)
	{
		_history.add(notification);
	}

	@Override
	void replayTo(Observer<T> observer)
	{
		// by index, as the observer may add to the history while it is replayed
		for (int i = 0; i < _history.size(); i++)
			_history.get(i).accept(observer);
	}
}
