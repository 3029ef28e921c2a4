/*
 * DateTimes from the system clock.
 */
package im.common.time;

public final class Clock
{
	public static DateTime now()
	{
		return new DateTime(System.currentTimeMillis());
	}

	public static DateTime secondsAgo(int seconds)
	{
		// 1000L makes the multiplication long, so a large count cannot overflow int.
		return new DateTime(System.currentTimeMillis() - seconds * 1000L);
	}

	private Clock() {}
}
