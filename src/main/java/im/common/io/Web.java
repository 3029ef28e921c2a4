/*
 * Builds URLs and reads a URL's whole body as a UTF-8 string, wrapping any exception, checked or
 * not, in ProgramError.
 */
package im.common.io;

import im.common.ProgramError;

import java.io.InputStream;
import java.net.URL;

public final class Web
{
	public static URL makeUrl(String url)
	{
		try
		{
			return new URL(url);
		}
		catch (Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	/** The body of the answer, as it was sent. */
	public static String readUrlSync(URL url)
	{
		// try-with-resources closes the stream even when reading fails.
		try (InputStream input = url.openStream())
		{
			return Streams.captureString(input);
		}
		catch (Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	private Web() {}
}
