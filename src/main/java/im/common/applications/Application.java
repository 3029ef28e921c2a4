/*
 * Runs a command-line program in a fixed order: every public @Optional field is set to its
 * default, --flag=value arguments are applied over the defaults, the log is set up, and execute's
 * Result becomes the exit code. Bad arguments print the error and usage to stderr and exit 1
 * before the log exists. A failed or throwing execute is logged, its message printed, and the
 * process exits 1; otherwise it exits 0.
 */
package im.common.applications;

import im.common.Result;
import im.common.logs.Log;

import java.lang.reflect.Field;

/** A program started from the command line, its settings taken from fields marked @Optional. */
public abstract class Application
{
	/**
	 * Never returns: every path ends in System.exit.
	 */
	public static void start(Application application, String[] args)
	{
		Result parsed = application.parse(args);
		if (parsed.failed())
		{
			System.err.println(parsed.errorMessage());
			System.err.println(application.usage());
			System.exit(1);
		}

		Result result;
		try
		{
			// The log is set up inside the try, so a failure there is reported like a failure of
			// execute.
			application.initializeLog();
			result = application.execute();
		}
		catch (Throwable error)
		{
			Log.error(error, "The program failed");
			result = Result.failure(error.toString());
		}

		if (result.failed())
		{
			Log.error("The program failed: " + result.errorMessage());
			System.err.println(result.errorMessage());
			System.exit(1);
		}
		System.exit(0);
	}

	public abstract Result execute();

	protected void initializeLog()
	{
		Log.toDefault();
	}

	private Result parse(String[] args)
	{
		// getFields sees only public fields; defaults go in first so any flag given overrides
		// them, and a default that fails to parse stops parsing.
		for (Field field : getClass().getFields())
		{
			Optional option = field.getAnnotation(Optional.class);
			if (option != null)
			{
				Result set = set(field, option.defaultValue());
				if (set.failed())
					return set;
			}
		}

		for (String arg : args)
		{
			int equals = arg.indexOf('=');
			// An argument without '=' or without a leading "--" finds no field, the same as an
			// unknown flag, so "--colour=blue" fails with "Unknown argument --colour=blue".
			Field field = equals == -1 || !arg.startsWith("--") ? null : fieldFor(arg.substring(2, equals));
			if (field == null)
				return Result.failure("Unknown argument " + arg);
			// The value is everything after the first '=', so "--name=a=b" sets "a=b"; a flag
			// given twice keeps its last value.
			Result set = set(field, arg.substring(equals + 1));
			if (set.failed())
				return set;
		}
		return Result.success();
	}

	private Field fieldFor(String flag)
	{
		for (Field field : getClass().getFields())
		{
			Optional option = field.getAnnotation(Optional.class);
			if (option != null && option.flag().equals(flag))
				return field;
		}
		return null;
	}

	private Result set(Field field, String value)
	{
		try
		{
			// Only int fields are parsed; every other field is given the raw string.
			field.set(this, field.getType() == int.class ? Integer.valueOf(value) : value);
			return Result.success();
		}
		catch (NumberFormatException theException)
		{
			// For example "--port=eighty" on an int field gives "--port=eighty: not a number".
			return Result.failure("--" + field.getAnnotation(Optional.class).flag() + "=" + value + ": not a number");
		}
		catch (IllegalAccessException theException)
		{
			return Result.failure(theException.toString());
		}
	}

	private String usage()
	{
		StringBuilder usage = new StringBuilder("Arguments:");
		// One line per option, as "  --port=... description (default "value")", in the order
		// getFields returns them.
		for (Field field : getClass().getFields())
		{
			Optional option = field.getAnnotation(Optional.class);
			if (option != null)
				usage.append("\n  --").append(option.flag()).append("=... ").append(option.description().trim())
					.append(" (default \"").append(option.defaultValue()).append("\")");
		}
		return usage.toString();
	}
}
