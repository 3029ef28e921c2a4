/*
 * Stream helpers that turn IOException into ProgramError. copy moves bytes in 8 KB chunks.
 * captureString collects a whole stream through copy and decodes it as UTF-8, and printToString
 * does the same for the text an action prints.
 */
package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.functions.Actions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public final class Streams
{
	/** Reads the stream to its end, as UTF-8. */
	public static String captureString(InputStream input)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		copy(input, buffer);
		return Ensure.notNull(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
	}

	public static void copy(InputStream input, OutputStream output)
	{
		try
		{
			byte[] buffer = new byte[8192];
			// read returns -1 only at the end of the stream, and each write sends just the count
			// bytes read, which can be fewer than 8192.
			for (int count = input.read(buffer); count != -1; count = input.read(buffer))
				output.write(buffer, 0, count);
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	/** What the action prints, as a string. */
	public static String printToString(Actions.Action1<PrintStream> action)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(buffer, true, StandardCharsets.UTF_8);
		action.run(stream);
		stream.flush();
		return Ensure.notNull(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
	}

	private Streams() {}
}
