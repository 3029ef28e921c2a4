package im.common.threading;

/** A flag that asks a running piece of work to stop. */
public class CancelFlag
{
	/** A flag for work that cannot be cancelled: setting it does nothing. */
	public static final CancelFlag dummy = new CancelFlag()
	{
		@Override
		public void set()
		{}
	};

	public static CancelFlag create()
	{
		return new CancelFlag();
	}

	private volatile boolean _isSet;

	private CancelFlag() {}

	public boolean isSet()
	{
		return _isSet;
	}

	public void set()
	{
		_isSet = true;
	}
}
