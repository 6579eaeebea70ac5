package com.garmera.sabyangambus;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens load banners from, which cannot be had here. It shows
 * no ad: the screens' ad layouts stay empty.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	/**
	 * Would load a banner ad into the layout.
	 */
	public static void loadBanner(Activity activity, LinearLayout layout)
	{
	}

	/**
	 * Would reset the ad service's state for a screen that comes back into view.
	 */
	public static void reset()
	{
	}
}
