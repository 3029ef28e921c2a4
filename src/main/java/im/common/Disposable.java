package im.common;

/** Something that holds a resource or a subscription until it is closed. */
public interface Disposable extends AutoCloseable
{
	Disposable empty = new Disposable()
	{
		@Override
		public void close()
		{}
	};

	@Override
	void close();
}
