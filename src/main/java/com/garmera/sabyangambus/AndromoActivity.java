package com.garmera.sabyangambus;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of the app's screens. It shows the screen's layout with its toolbar as the action bar,
 * gives Up to a parent screen when one is reachable, tells the screen the toolbar's colours and
 * when ads may load.
 */
public abstract class AndromoActivity extends Activity
{
	/**
	 * Finds the parent screen that Up leads to: the first class named in the screen's
	 * getParentClassNamesArray() that exists and is not the screen itself.
	 */
	public static class ParentChecker
	{
		/**
		 * True when the screen has a parent to go Up to. The navigation style names the app's kind
		 * of navigation; this app has one kind, so it does not change the answer.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle)
		{
			return findParent(activity) != null;
		}

		static Class<?> findParent(AndromoActivity activity)
		{
			for (String name : activity.getParentClassNamesArray())
			{
				// A screen listed as its own parent is skipped, so Up never restarts the same
				// screen.
				if (name.equals(activity.getClass().getName())) continue;
				try
				{
					// The first name that loads wins, so the array's order decides the parent.
					return Class.forName(name);
				}
				catch (ClassNotFoundException e)
				{
					// not part of this app - try the next name
				}
			}
			// Null makes isReachable false and sends Up to the platform's own handling.
			return null;
		}
	}

	/**
	 * Sets the screen's layout (calls setContentView(int)).
	 */
	protected abstract void setContentView();

	/**
	 * Called once the toolbar's colours are known: its background, and its foreground (-1 when
	 * the theme has no toolbar_theme).
	 */
	protected abstract void onToolbarSwatchReady(int background, int foreground);

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Class names of the screens that may be this screen's parent, in order of preference.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			// A layout without R.id.toolbar keeps whatever action bar the window theme gives,
			// possibly none.
			if (toolbar != null) setActionBar(toolbar);
		}
		// getActionBar() is null when neither the theme nor a toolbar provides one; then no Up
		// arrow is shown.
		if (getActionBar() != null && isParentReachable())
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * The screen's views exist only once its onCreate is done, so the toolbar colours are handed
	 * over here: the background is the theme's primary colour, the foreground the primary colour
	 * of its toolbar_theme (the colour drawn on the toolbar).
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		// A resource id of 0 means the theme has no toolbar_theme, reported to the screen as -1.
		int foreground = toolbarTheme == 0? -1:
			ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
		onToolbarSwatchReady(ThemeAttrs.getPrimaryColor(this), foreground);
		// ads may load once the window is shown:
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Called once the screen is shown; the screen loads its ads here.
	 */
	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
		ActionBar actionBar = getActionBar();
		// The window title and the action bar title are set together so both show the same text.
		if (actionBar != null) actionBar.setTitle(titleRes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	/**
	 * Finishes the options menu the screen has inflated; true shows it. The flag is the one the
	 * screens pass (false); the base has nothing that depends on it.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
	{
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up starts the parent screen (over its existing instance, if any) and closes this one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Class<?> parent = ParentChecker.findParent(this);
			if (parent != null)
			{
				// CLEAR_TOP closes the screens above an existing parent in the task instead of
				// stacking a second copy.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		// Up with no parent, and every other item, falls through to the platform.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Final so screens keep per-instance data through onRetainCustomNonConfigurationInstance only.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance()
	{
		return onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called when the screen is about to be made again for a configuration change (such as a
	 * rotation); what it returns is getLastNonConfigurationInstance() of the new screen.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}
}
