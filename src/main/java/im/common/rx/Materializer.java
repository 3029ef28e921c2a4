package im.common.rx;

/** Passes each call it gets on to the output as a Notification; the output itself never completes. */
public class Materializer<T> implements Observer<T>
{
	private final Observer<Notification<T>> _output;

	public Materializer(Observer<Notification<T>> output)
	{
		_output = output;
	}

	@Override
	public void onCompleted()
	{
		_output.onNext(Notification.<T>completed());
	}

	@Override
	public void onError(Throwable error)
	{
		_output.onNext(Notification.<T>error(error));
	}

	@Override
	public void onNext(T value)
	{
		_output.onNext(Notification.next(value));
	}
}
