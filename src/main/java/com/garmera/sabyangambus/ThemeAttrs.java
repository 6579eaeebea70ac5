package com.garmera.sabyangambus;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme. The screens tint their music controls
 * with what these return for the app theme and its toolbar_theme.
 */
public final class ThemeAttrs
{
	/**
	 * Only static helpers; no instance is ever made.
	 */
	private ThemeAttrs()
	{
	}

	/**
	 * The colour the theme gives the attribute; a colour state list gives its default colour, and
	 * an attribute the theme lacks gives 0.
	 */
	public static int resolveColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		// The colour is read before recycle, since the array must not be used once recycled.
		a.recycle();
		return color;
	}

	/**
	 * The resource id (a style, a layout ...) the theme gives the attribute, or 0 when it has none.
	 */
	public static int getResourceId(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// Same order as above: read the id, then recycle.
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	/**
	 * The context with the theme applied over its own, as a view styled with that theme sees it.
	 */
	public static Context getThemedContext(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryColor(Context context)
	{
		return resolveColor(context, R.attr.colorPrimary);
	}

	/**
	 * The colour of a control that is switched off: the active colour faded by the theme's
	 * disabledAlpha (0.4 when the theme has none).
	 */
	public static int getInactiveColor(Context context, int activeColor)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.4f);
		a.recycle();
		// Keeps the RGB and scales only the alpha. For example, opaque 0xFF at 0.4 gives
		// round(102.0) = 102, that is 0x66.
		return (activeColor & 0x00FFFFFF) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
	}
}
