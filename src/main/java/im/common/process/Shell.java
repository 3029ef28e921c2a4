package im.common.process;

public final class Shell
{
	/** Starts the command at once; its output is read through the ShellOutput. */
	public static ShellOutput execute(String command)
	{
		return ShellOutput.start(command);
	}

	private Shell() {}
}
