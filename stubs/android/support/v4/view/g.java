package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stands in for a shrunk helper of the support library (the obfuscated "g" next to MenuItemCompat)
 * that no served library holds. The screens call it to run the refresh spinner in the refresh
 * menu item.
 */
public final class g
{
	private g()
	{
	}

	/**
	 * Stops the refresh spinner: the item shows its icon again.
	 */
	public static void a(MenuItem item)
	{
		item.setActionView(null);
	}

	/**
	 * Starts the refresh spinner: an indeterminate ProgressBar becomes the item's action view.
	 */
	public static void b(MenuItem item)
	{
		item.setActionView(com.garmera.sabyangambus.R.layout.refresh_progress);
	}
}
