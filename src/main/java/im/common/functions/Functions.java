/*
 * Callback interfaces that return a value; call applies a one-argument function to an input.
 */
package im.common.functions;

public final class Functions
{
	public interface Func<T>
	{
		T run();
	}

	public interface Func1<T, R>
	{
		R apply(T input);
	}

	public static <T, R> R call(Func1<T, R> function, T input)
	{
		return function.apply(input);
	}

	private Functions() {}
}
