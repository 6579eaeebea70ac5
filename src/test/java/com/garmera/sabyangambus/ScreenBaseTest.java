/*
 * Runs the same checks against both player screens, with a fresh AudioHost and SystemHost for each
 * test, so no playback or static state carries over. Each test opens its screen through open(),
 * which lets SystemHost settle the started services and the main looper before any assertion. The
 * tests then inspect the toolbar, the tinted controls, the intents the screen starts and the
 * PendingIntents it makes.
 */
package com.garmera.sabyangambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.garmera.sabyangambus.host.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** What AndromoActivity, ThemeAttrs, AppInfo and IdGenerator give both screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenBaseTest {
	/**
	 * Each row gives the screen class, its expected title string and the screen its Up button must
	 * start; the two rows point at each other.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{index}")
	public static List<Object[]> screens() {
		return Arrays.asList(
				new Object[] {Audio557471.class, R.string.Audio557471_activity_title, Audio557473.class},
				new Object[] {Audio557473.class, R.string.Audio557473_activity_title, Audio557471.class});
	}

	private final Class<? extends AndromoActivity> screen;
	private final int title;
	private final Class<?> otherScreen;
	private AudioHost host;
	private SystemHost system;

	public ScreenBaseTest(Class<? extends AndromoActivity> screen, int title, Class<?> otherScreen) {
		this.screen = screen;
		this.title = title;
		this.otherScreen = otherScreen;
	}

	@Before
	public void startHosts() throws Exception {
		// Each test starts its own host on the fixed port; stopHost frees the port so the next
		// test can start a host again.
		host = AudioHost.start(AudioHost.PORT);
		// A new SystemHost clears the static state that the app's services and playlist managers
		// keep, so earlier tests leave no playlist or service instance behind.
		system = new SystemHost(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopHost() {
		host.stop();
	}

	private AndromoActivity open() {
		// setup() takes the activity through create, start, resume and visible; settle then
		// delivers the intents it started and runs the main looper until quiet, so the controls
		// show their final state.
		AndromoActivity activity = Robolectric.buildActivity(screen).setup().get();
		system.settle();
		return activity;
	}

	/**
	 * Reads the colour of the view's PorterDuffColorFilter; a view with no filter, or with another
	 * filter type, fails the test with an exception rather than an assertion.
	 */
	private static int tint(Activity activity, int id) {
		return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
	}

	private static int textColor(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void opensWithTitleMenuAndControlsTintedFromTheToolbarTheme() {
		AndromoActivity activity = open();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(activity.getString(title), toolbar.getTitle());
		assertNotNull(toolbar.getMenu().findItem(R.id.stop));
		// The play controls and the track texts must all take toolbar_primary from the toolbar
		// theme.
		int accent = activity.getColor(R.color.toolbar_primary);
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			assertEquals(accent, tint(activity, id));
		}
		for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
			assertEquals(accent, textColor(activity, id));
		}
		int inactive = tint(activity, R.id.indicator_shuffle);
		assertEquals(inactive, tint(activity, R.id.indicator_repeat));
		assertNotEquals(accent, inactive);
		// Masking with 0xFFFFFF keeps the red, green and blue bytes, so together with the
		// assertNotEquals above, only the alpha byte of the shuffle and repeat indicators differs
		// from the accent.
		assertEquals(accent & 0xFFFFFF, inactive & 0xFFFFFF); // the accent, faded
	}

	@Test
	public void themeWithoutToolbarThemeKeepsTheAccentAndGivesTheBackground() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Rewrites the screen's registered theme in the package manager before open(), so the
		// activity is created under Theme.AppCompat.Light, which gives no toolbar theme.
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, screen), 0);
		info.theme = R.style.Theme_AppCompat_Light;
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		AndromoActivity activity = open();
		assertEquals(activity.getColor(R.color.primary_material_light),
				((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(0xDFFFFFFF, tint(activity, R.id.play)); // the screen's own accent
		assertEquals(0xDFFFFFFF, textColor(activity, R.id.track_title));
		assertEquals(0xDFFFFFFF, tint(activity, R.id.indicator_shuffle));
	}

	@Test
	public void shareWithNothingPlayingNamesTheApp() {
		AndromoActivity activity = open();
		((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void eachDownloadAndPlayHasItsOwnRequestCodes() {
		AndromoActivity activity = open();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		PlaylistAdapter rows = (PlaylistAdapter) recycler.getAdapter();
		int row = 0;
		while (!rows.getItem(row).isDownloadable()) row++;
		// Robolectric records every PendingIntent made in this static list; counting from its size
		// here leaves out the ones the screen made while opening.
		List<PendingIntent> made = ReflectionHelpers.getStaticField(ShadowPendingIntent.class, "createdIntents");
		int before = made.size();
		for (int i = 0; i < 2; i++) {
			RoboMenuItem downloadAndPlay = new RoboMenuItem(row);
			downloadAndPlay.setGroupId(11);
			activity.onContextItemSelected(downloadAndPlay);
		}
		Set<Integer> codes = new HashSet<>();
		for (PendingIntent made1 : made.subList(before, made.size())) {
			ComponentName target = shadowOf(made1).getSavedIntent().getComponent();
			// Only intents aimed at AudioService or a playlist manager count toward the codes.
			if (target.getClassName().equals(AudioService.class.getName())
					|| target.getClassName().endsWith("_PlaylistManager")) {
				codes.add(shadowOf(made1).getRequestCode());
			}
		}
		// The set drops repeated codes, so two selections of two intents each give 4 only when no
		// two of them share a request code.
		assertEquals(4, codes.size()); // a play and a playlist-load intent each time
	}

	@Test
	public void upLeadsToTheOtherScreen() {
		AndromoActivity activity = open();
		// The action bar must show the Up affordance; pressing home must then start otherScreen
		// and finish this screen.
		assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(otherScreen.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
