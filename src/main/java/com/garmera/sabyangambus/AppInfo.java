package com.garmera.sabyangambus;

import android.content.Context;

/**
 * What the app says of itself.
 */
public final class AppInfo
{
	/**
	 * Only static helpers; it is never instantiated.
	 */
	private AppInfo()
	{
	}

	/**
	 * The app's own text for "Listening to ..." when no track can be named: the app's name. The
	 * share text is plain text, so the colour the screens pass has no part in it.
	 */
	public static String getShareText(Context context, int color)
	{
		return context.getString(R.string.app_name);
	}

	/**
	 * The theme's colorAccent.
	 */
	public static int getAccentColor(Context context)
	{
		// Resolved from the context's theme, so a themed context can give a different colour.
		return ThemeAttrs.resolveColor(context, R.attr.colorAccent);
	}
}
