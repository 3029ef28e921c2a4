/*
 * Wraps a FileInputStream so that open, skip, copyTo and close throw ProgramError in place of a
 * checked IOException; the caller must call close itself.
 */
package im.common.io;

import im.common.ProgramError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A file opened for reading. */
public class FileInput
{
	public static FileInput open(File file)
	{
		try
		{
			return new FileInput(new FileInputStream(file));
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	private final FileInputStream _stream;

	private FileInput(FileInputStream stream)
	{
		_stream = stream;
	}

	public void close()
	{
		try
		{
			_stream.close();
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public void copyTo(OutputStream output)
	{
		// Reads from the current position, so bytes passed over by an earlier skip are left out.
		Streams.copy(_stream, output);
	}

	public void skip(long count)
	{
		try
		{
			_stream.skip(count);
		}
		catch (IOException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}
}
