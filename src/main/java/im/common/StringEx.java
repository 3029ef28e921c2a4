/*
 * Helpers for null or empty strings, literal splitting and reflective toString.
 */
package im.common;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public final class StringEx
{
	public static String defaultToString(Object value)
	{
		// Builds the text from the object's fields by reflection, in commons-lang's short style
		// with the simple class name in front.
		return ToStringBuilder.reflectionToString(value, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public static String denull(@Nullable String value, String defaultValue)
	{
		return value == null ? defaultValue : value;
	}

	public static String deNullOrEmpty(@Nullable String value, String defaultValue)
	{
		// An empty string counts the same as null, so deNullOrEmpty("", "x") gives "x".
		return isNullOrEmpty(value) ? defaultValue : Ensure.notNull(value);
	}

	public static boolean isNullOrEmpty(@Nullable String value)
	{
		return value == null || value.isEmpty();
	}

	/** Splits on a literal separator, not a regular expression. */
	public static String[] split(String value, String separator)
	{
		// String.split drops trailing empty pieces, so split("a.b.", ".") gives ["a", "b"].
		return value.split(Pattern.quote(separator));
	}

	private StringEx() {}
}
