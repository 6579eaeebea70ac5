package com.garmera.sabyangambus;

import java.util.Locale;

/**
 * Formats track times for the music controls.
 */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	/**
	 * Gives "m:ss" below an hour and "h:mm:ss" from an hour on. For example, 65000 gives "1:05"
	 * and 3725000 gives "1:02:05". A negative time counts as 0.
	 */
	public static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		// Minutes wrap at 60 because the hours hold the rest: 3725 s gives 62 minutes, shown as
		// 02.
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if(hours > 0)
		{
			// Locale.US keeps the digits ASCII whatever the device's locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
