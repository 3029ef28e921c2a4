/*
 * Callback interfaces that take no argument or one and return nothing.
 */
package im.common.functions;

public final class Actions
{
	public interface Action
	{
		void run();
	}

	public interface Action1<T>
	{
		void run(T argument);
	}

	private Actions() {}
}
