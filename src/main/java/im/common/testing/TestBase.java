/*
 * Adds asserts for containment, prefixes and suffixes of strings and collections. Each builds a
 * failure message naming both values and delegates to JUnit's assertTrue or assertFalse.
 */
package im.common.testing;

import java.util.Collection;

import org.junit.Assert;

/** JUnit's asserts, and a few more for strings and collections. */
public class TestBase extends Assert
{
	public static void assertContains(String expected, String actual)
	{
		// Expected comes first and actual second, as in assertEquals; a null actual throws
		// NullPointerException instead of failing the assert.
		assertTrue("expected \"" + actual + "\" to contain \"" + expected + "\"", actual.contains(expected));
	}

	public static <T> void assertContains(T expected, Collection<T> actual)
	{
		// The message shows the collection through its toString.
		assertTrue("expected " + actual + " to contain " + expected, actual.contains(expected));
	}

	public static void assertDoesNotContain(String unexpected, String actual)
	{
		assertFalse("expected \"" + actual + "\" not to contain \"" + unexpected + "\"", actual.contains(unexpected));
	}

	public static <T> void assertDoesNotContain(T unexpected, Collection<T> actual)
	{
		assertFalse("expected " + actual + " not to contain " + unexpected, actual.contains(unexpected));
	}

	public static void assertEndsWith(String expected, String actual)
	{
		assertTrue("expected \"" + actual + "\" to end with \"" + expected + "\"", actual.endsWith(expected));
	}

	public static void assertStartsWith(String expected, String actual)
	{
		assertTrue("expected \"" + actual + "\" to start with \"" + expected + "\"", actual.startsWith(expected));
	}
}
