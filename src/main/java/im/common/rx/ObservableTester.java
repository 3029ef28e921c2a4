package im.common.rx;

import im.common.threading.WaitFlag;

/** For tests: subscribes to an Observable and records the calls it gets, joined with "; ". */
public class ObservableTester<T>
{
	public static <T> ObservableTester<T> subscribeTo(Observable<T> source)
	{
		return new ObservableTester<T>(source);
	}

	private final WaitFlag _finished = WaitFlag.create();
	private final StringBuilder _log = new StringBuilder();

	private ObservableTester(Observable<T> source)
	{
		source.subscribe(new Observer<T>()
		{
			@Override
			public void onCompleted()
			{
				record("onCompleted");
				_finished.set();
			}

			@Override
			public void onError(Throwable error)
			{
				record("onError: " + error);
				_finished.set();
			}

			@Override
			public void onNext(T value)
			{
				record("onNext: " + value);
			}
		});
	}

	/** The calls recorded so far. */
	public synchronized String logString()
	{
		return _log.toString();
	}

	private synchronized void record(String entry)
	{
		if (_log.length() > 0)
			_log.append("; ");
		_log.append(entry);
	}

	/** Waits up to a minute for the completion or the error, then gives the record. */
	public String waitForString()
	{
		_finished.waitFor();
		return logString();
	}
}
