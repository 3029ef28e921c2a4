package im.common.rx;

import im.common.Disposable;

import javax.annotation.Nullable;

/** A Disposable whose target is set later; when closed before that, the target is closed as soon as it is set. */
public class DeferredDisposer implements Disposable
{
	public static DeferredDisposer create()
	{
		return new DeferredDisposer();
	}

	private boolean _isClosed;
	@Nullable private Disposable _target;

	private DeferredDisposer() {}

	public void setTo(Disposable target)
	{
		synchronized (this)
		{
			if (!_isClosed)
			{
				_target = target;
				return;
			}
		}
		target.close();
	}

	@Override
	public void close()
	{
		Disposable target;
		synchronized (this)
		{
			if (_isClosed)
				return;
			_isClosed = true;
			target = _target;
			_target = null;
		}
		if (target != null)
			target.close();
	}
}
