/*
 * Starts an external command and passes on its output. start splits the command line into
 * arguments unless the whole string names an existing file, and it keeps a failure to start as an
 * exception instead of throwing it. waitForCompletion reads stdout and stderr on two threads at
 * the same time. It waits for the process to exit and for both readers to finish, and then reports
 * the exit code. The listener may be called from both reader threads at once.
 */
package im.common.process;

import im.common.ProgramError;
import im.common.ThrowableEx;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/** A started command, whose output lines are handed to a listener. */
public class ShellOutput
{
	static ShellOutput start(String command)
	{
		try
		{
			// a script's path may hold spaces; any other command line is split into its arguments
			String[] arguments = new File(command).isFile() ? new String[] { command } : command.trim().split("\\s+");
			// For example, "echo hello there" becomes the arguments echo, hello and there.
			return new ShellOutput(command, new ProcessBuilder(arguments).start(), null);
		}
		catch (IOException theException)
		{
			// With no process, waitForCompletion returns -1 and toString adds the exception's
			// message.
			return new ShellOutput(command, null, theException);
		}
	}

	private final String _command;
	private final @Nullable Process _process;
	private final @Nullable Exception _exception;

	private ShellOutput(String command, @Nullable Process process, @Nullable Exception exception)
	{
		_command = command;
		_process = process;
		_exception = exception;
	}

	/**
	 * Each line reaches the listener without its line terminator, decoded as UTF-8.
	 */
	private static Thread readLines(final InputStream stream, final boolean isStderr, final ShellOutputListener listener)
	{
		Thread reader = new Thread()
		{
			@Override
			public void run()
			{
				try (BufferedReader lines = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)))
				{
					for (String line = lines.readLine(); line != null; line = lines.readLine())
					{
						if (isStderr)
							listener.onStderr(line);
						else
							listener.onStdout(line);
					}
				}
				catch (IOException theException)
				{
					// This is thrown on the reader thread and does not reach the caller of
					// waitForCompletion.
					throw ProgramError.insteadOf(theException);
				}
			}
		};
		reader.start();
		return reader;
	}

	/** Feeds each output line to the listener until the command ends, and returns its exit code. */
	public int waitForCompletion(ShellOutputListener listener)
	{
		Process process = _process;
		// When the start failed, the listener is never called.
		if (process == null)
			return -1;
		try
		{
			Thread stdout = readLines(process.getInputStream(), false, listener);
			Thread stderr = readLines(process.getErrorStream(), true, listener);
			int exitCode = process.waitFor();
			// The joins come before onTerminate, so every output line is delivered before the exit
			// code.
			stdout.join();
			stderr.join();
			listener.onTerminate(exitCode);
			return exitCode;
		}
		catch (InterruptedException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public boolean wasException()
	{
		return _exception != null;
	}

	@Override
	public String toString()
	{
		Exception exception = _exception;
		return exception == null ? _command : _command + ": " + ThrowableEx.longMessage(exception);
	}
}
