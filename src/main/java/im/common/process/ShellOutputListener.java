/*
 * Receives a command's output lines, from two reader threads, then its exit code.
 */
package im.common.process;

public interface ShellOutputListener
{
	void onStderr(String data);

	void onStdout(String data);

	void onTerminate(int exitCode);
}
