package im.common.rx;

import im.common.Disposable;
import im.common.threading.CancelFlag;

public final class Disposables
{
	/** A Disposable that sets the flag when closed. */
	public static Disposable cancel(final CancelFlag flag)
	{
		return new Disposable()
		{
			@Override
			public void close()
			{
				flag.set();
			}
		};
	}

	private Disposables() {}
}
