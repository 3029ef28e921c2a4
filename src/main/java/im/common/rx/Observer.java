package im.common.rx;

/** Receives the values, and then the completion or the error, of an Observable. */
public interface Observer<T>
{
	/**
	 * Carries no value; values arrive only through onNext.
	 */
	void onCompleted();

	void onError(Throwable error);

	void onNext(T value);
}
