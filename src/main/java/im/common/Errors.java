/*
 * Logs an error through Log.error, under the fixed text "Unhandled error" or under the caller's
 * own message.
 */
package im.common;

import im.common.logs.Log;

public final class Errors
{
	public static void handle(Throwable error)
	{
		Log.error(error, "Unhandled error");
	}

	public static void handleSilently(Throwable error, String message)
	{
		Log.error(error, message);
	}

	private Errors() {}
}
