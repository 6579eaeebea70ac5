/*
 * Runs every playback test once for each screen, Audio557471 and Audio557473, under Robolectric.
 * Each test opens the screen through an ActivityController and drives it with row taps, button
 * clicks, menu selections and seek-bar changes. It then checks both the AudioService state and
 * what the controls show. Every user step is followed by system.settle(), so the service's started
 * intents and broadcasts reach the screen before the assertions run. An AudioHost is started
 * before each test and stopped after it. Tests that switch screens go through open(), which pauses
 * and stops the previous controller before building the next.
 */
package com.garmera.sabyangambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.garmera.sabyangambus.host.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Playback on both screens (issue 5): the controls, the row menu and the options menu driving
 * AudioService, and the service's broadcasts driving the controls.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The {0} name pattern puts the screen class into each test's name, so a failure shows which
	 * of the two screens it came from.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{Audio557471.class}, {Audio557473.class}});
	}

	/**
	 * Fixed per parameter row; setUp opens it, and otherScreen() derives the second screen from
	 * it.
	 */
	private final Class<? extends Activity> screen;
	private AudioHost host;
	private SystemHost system;
	/**
	 * The controller of the screen opened last. open() pauses and stops it before building the
	 * next one, and the auto-play and rotation tests call recreate() on it.
	 */
	private ActivityController<? extends Activity> controller;
	/**
	 * The helpers read views from this field. A test that calls open() or settleUntilListed() must
	 * reassign it, or text(), row() and click() keep acting on the previous screen.
	 */
	private Activity activity;

	public PlaybackTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// Started before the screen opens; tearDown stops it after every test, so the next setUp
		// can start it again on the same port.
		host = AudioHost.start(AudioHost.PORT);
		system = new SystemHost(RuntimeEnvironment.getApplication());
		activity = open(screen, null);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	// ---- helpers ----

	private Activity open(Class<? extends Activity> screenClass, Integer autoPlayTrack) {
		// The screen gets the launcher's ACTION_MAIN intent. AutoPlayTrack is put only when a
		// track index is given, so null leaves the extra out entirely.
		Intent launch = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), screenClass);
		if (autoPlayTrack != null) launch.putExtra("AutoPlayTrack", autoPlayTrack.intValue());
		if (controller != null) controller.pause().stop(); // the user leaves the screen shown before
		// setup() drives the new activity through create, start, resume and visible, so its views
		// exist before the list is awaited.
		controller = Robolectric.buildActivity(screenClass, launch).setup();
		// The first call, from setUp, finds controller null and skips the stop step above.
		return settleUntilListed();
	}

	/** Audio557471's list comes from its manager's thread. */
	private Activity settleUntilListed() {
		// Read from the controller rather than the activity field, because callers reassign the
		// field only after this returns.
		RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// Gives at most 20 settle rounds and leaves early once the adapter has a row. For example,
		// if rows appear after the third round, only three settles run; if none ever appear, the
		// loop ends quietly and later assertions see an empty list.
		for (int i = 0; i < 20; i++) {
			system.settle();
			if (recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0) break;
		}
		return controller.get();
	}

	private Class<? extends Activity> otherScreen() {
		// With two parameters only, this maps Audio557471 to Audio557473 and anything else to
		// Audio557471.
		return screen == Audio557471.class ? Audio557473.class : Audio557471.class;
	}

	private AudioService service() {
		return system.service(AudioService.class);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private View row(int position) {
		// Measures and lays out the list at a fixed 480 by 800 pixels so RecyclerView binds its
		// view holders. Without a layout pass findViewHolderForAdapterPosition finds no holder,
		// and a position outside the laid-out area has none either.
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private AudioItem item(int position) {
		// Reads the adapter's data rather than a bound view, so it needs no layout pass.
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/** The first row of a web file (not a live stream): it is streamed while not downloaded. */
	private int webRow() {
		// Precondition: the list holds at least one downloadable item, since the scan has no upper
		// bound.
		int position = 0;
		while (!item(position).isDownloadable()) position++;
		return position;
	}

	private List<String> rowTitles() {
		List<String> titles = new ArrayList<>();
		// Stops at the first null item, so this relies on getItem returning null past the last
		// row.
		for (int i = 0; item(i) != null; i++) titles.add(item(i).title);
		return titles;
	}

	private String rowTitle(int position) {
		// Unlike item().title, this reads the title bound into the row's view, so assertions
		// compare what the user sees.
		return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
	}

	private void tapRow(int position) {
		row(position).performClick();
		system.settle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		system.settle();
	}

	/** Lets the player run for the given time, as the device's clock would. */
	private void play(long millis) {
		// Advances the paused main looper's clock and runs every task scheduled within that time
		// by the screen, the service or the shadow player. It then settles for the broadcasts
		// those tasks send.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		system.settle();
	}

	/** The options menu as the action bar shows it: created, then prepared. */
	private Menu optionsMenu() {
		// Each call builds a new menu and passes it through create and then prepare, so checked
		// states always come from the screen's current state, never from an earlier menu.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void selectOption(int id) {
		activity.onOptionsItemSelected(optionsMenu().findItem(id));
		system.settle();
	}

	/** The row's context menu, as a long press builds it. */
	private ContextMenuBuilder rowMenu(int position) {
		// createContextMenu calls the row's context-menu listener just as a long press would,
		// without a real touch event.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		return menu;
	}

	/**
	 * Returns the first item whose group id matches, or null when none does. Tests assert that
	 * null to show that an action is hidden in the current state.
	 */
	private static MenuItem itemOfGroup(Menu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	private void selectRowItem(int position, int group) {
		activity.onContextItemSelected(itemOfGroup(rowMenu(position), group));
		system.settle();
	}

	private String sharedText() {
		// getNextStartedActivity hands out each started intent once. Every share must therefore be
		// read exactly once, or the next call returns the older one.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private SeekBar seekBar() {
		return (SeekBar) activity.findViewById(R.id.seekbar);
	}

	// ---- jobs ----

	@Test
	public void tappingRowPlaysItWithTitleButtonsAndTimes() {
		// The asserts below tie row 0 to a three-second track: the total reads 0:03 and the bar's
		// maximum is its length in milliseconds, 3000.
		tapRow(0);
		assertTrue(service().isPlaying());
		assertEquals(rowTitle(0), service().getCurrentItem().title);
		assertEquals(service().getNowPlayingText(), text(R.id.track_title));
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(3000, seekBar().getMax());
		// 1200 ms of playing shows 0:01. Progress is only checked as at least 1000, so the test
		// does not depend on how often the screen updates.
		play(1200);
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(seekBar().getProgress() >= 1000);
	}

	@Test
	public void playPausePreviousNextAndStop() {
		tapRow(0);
		// Playing 1200 ms first means the later check of at least 1000 can pass only if Play
		// resumes rather than restarting at 0.
		play(1200);
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertTrue(shows(R.id.play));
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertTrue(service().getCurrentPosition() >= 1000); // resumed, not started over
		click(R.id.next);
		assertEquals(rowTitle(1), text(R.id.track_title));
		click(R.id.prev);
		assertEquals(rowTitle(0), service().getCurrentItem().title);
		// Stop has no button here; it is reached through the options menu.
		selectOption(R.id.stop);
		assertTrue(service().isStopped());
		assertTrue(shows(R.id.play));
	}

	@Test
	public void previousAndNextMoveOnlyTheHighlightWhileAnotherListPlays() {
		// Playback starts on the other screen's list, then this screen is reopened. Its Next and
		// Prev therefore act on a list that is not the one playing.
		activity = open(otherScreen(), null);
		tapRow(0);
		AudioItem playing = service().getCurrentItem();
		activity = open(screen, null);
		click(R.id.next);
		click(R.id.next);
		// The state icon marks the highlighted row. After two Nexts it sits on row 1 and row 0 is
		// cleared, while the other list's item keeps playing.
		assertNotNull(((ImageView) row(1).findViewById(R.id.state)).getDrawable());
		assertNull(((ImageView) row(0).findViewById(R.id.state)).getDrawable());
		assertTrue(service().isPlaying());
		assertEquals(playing, service().getCurrentItem());
	}

	@Test
	public void seekBarSeeksTheTrack() {
		tapRow(0);
		// setProgress reports to the listener with fromUser false. The listener is therefore
		// called directly with fromUser true, as a drag would call it.
		seekBar().setProgress(2000);
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 2000, true);
		system.settle();
		assertEquals(2000, service().getCurrentPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void indicatorsToggleShuffleAndRepeatAndKeepThemAcrossStarts() {
		// The play button's color filter is the reference for an active indicator: shuffle differs
		// from it while off and matches it once on.
		ImageView play = (ImageView) activity.findViewById(R.id.play);
		ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		// getCreatedFromResId shows which drawable resource the repeat icon uses. After one click
		// it is the one-track icon; after the second click it is the all-tracks icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// After reopening, the modes are read back from the service and the repeat indicator is
		// drawn active again.
		activity = open(screen, null);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals(((ImageView) activity.findViewById(R.id.play)).getColorFilter(),
				((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
	}

	@Test
	public void menuSetsShuffleAndRepeatAndChecksThemAcrossStarts() {
		selectOption(R.id.shuffle_mode_on);
		selectOption(R.id.repeat_mode_single);
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		activity = open(screen, null);
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
	}

	@Test
	public void shareTellsWhatPlaysOrTheAppAndGoToCurrentTrackToasts() {
		// Before any track has played, the goto item only toasts and share falls back to the app's
		// name.
		selectOption(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		selectOption(R.id.share);
		assertEquals("Listening to Sabyang Ambus", sharedText());
		// A web row is used because its shared text ends with the item's URI.
		int web = webRow();
		AudioItem item = item(web);
		tapRow(web);
		selectOption(R.id.share);
		assertEquals("Listening to " + item.title + " " + item.uri, sharedText());
		// Group 4 of the row menu shares too, and gives the same text as the options menu.
		selectRowItem(web, 4);
		assertEquals("Listening to " + item.title + " " + item.uri, sharedText());
	}

	@Test
	public void rowMenuPausesRewindsPlaysAndStopsTheCurrentTrack() {
		// Group 14 is the row menu's play action: it is offered while the row is not playing and
		// withdrawn once it plays. Groups 16, 18 and 17 pause, rewind and stop.
		assertNotNull(itemOfGroup(rowMenu(0), 14));
		selectRowItem(0, 14);
		assertTrue(service().isPlaying());
		assertNull(itemOfGroup(rowMenu(0), 14));
		selectRowItem(0, 16);
		assertTrue(service().isPaused());
		// The 1500 ms pass while the track is paused; group 18 then puts the position back to 0.
		play(1500);
		selectRowItem(0, 18);
		assertEquals(0, service().getCurrentPosition());
		selectRowItem(0, 14);
		assertTrue(service().isPlaying());
		selectRowItem(0, 17);
		assertTrue(service().isStopped());
	}

	@Test
	public void endedTrackGoesOnByRepeatMode() {
		tapRow(0);
		// 3100 ms is past the end of the three-second track, so under the starting repeat mode the
		// service moves on to row 1.
		play(3100);
		assertEquals(rowTitle(1), service().getCurrentItem().title);
		assertEquals(rowTitle(1), text(R.id.track_title));
		// One click from the starting mode gives "Repeating the current song", as the indicator
		// test shows. Row 1 therefore plays again after it ends.
		click(R.id.indicator_repeat); // repeat the current song
		play(3100);
		assertEquals(rowTitle(1), service().getCurrentItem().title);
		assertTrue(service().isPlaying());
	}

	@Test
	public void autoPlayTrackPlaysThatTrackOnce() {
		// Index 1 means the second row starts on opening.
		activity = open(screen, 1);
		assertTrue(service().isPlaying());
		assertEquals(rowTitle(1), service().getCurrentItem().title);
		selectOption(R.id.stop);
		controller.recreate(); // the launching intent stays with the screen
		activity = settleUntilListed();
		// The recreated screen receives the same AutoPlayTrack extra but must not start it again,
		// so the service stays stopped.
		assertTrue(service().isStopped());
	}

	@Test
	public void rotationKeepsStatusTextAndList() {
		int web = webRow();
		// Making the web row's URI fail puts an error in the title that differs from the service's
		// now-playing text. The test can therefore tell a restored status from a recomputed one.
		ShadowMediaPlayer.addException(DataSource.toDataSource(item(web).uri), new IOException("unreachable"));
		tapRow(web);
		String status = text(R.id.track_title); // the error, not the service's now-playing text
		List<String> titles = rowTitles();
		// recreate() destroys and rebuilds the activity as a configuration change does, so the
		// rows must be awaited again.
		controller.recreate();
		activity = settleUntilListed();
		assertEquals(status, text(R.id.track_title));
		assertEquals(titles, rowTitles());
	}

	// ---- rules ----

	@Test
	public void autoPlayStartsOnlyOnAStoppedServiceOrOnePausedOnAnotherList() {
		tapRow(0);
		click(R.id.pause);
		// Paused on this same list, the auto-play extra is ignored and row 0 stays current.
		activity = open(screen, 1); // paused on this list: stays paused
		assertTrue(service().isPaused());
		assertEquals(rowTitle(0), service().getCurrentItem().title);

		activity = open(otherScreen(), null);
		tapRow(0);
		AudioItem other = service().getCurrentItem();
		// Another list is playing, so auto-play does not interrupt it.
		activity = open(screen, 1); // playing another list: not interrupted
		assertEquals(other, service().getCurrentItem());

		activity = open(otherScreen(), null);
		click(R.id.pause);
		// Another list is only paused, so auto-play takes over and row 1 plays.
		activity = open(screen, 1); // paused on another list: plays
		assertTrue(service().isPlaying());
		assertEquals(rowTitle(1), service().getCurrentItem().title);
	}

	@Test
	public void serviceStatesSetTheControls() {
		// MediaInfo(3000, 500) gives every source a 3000 ms length and a 500 ms preparation delay.
		// The service therefore stays in Preparing until the clock advances past 500 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 500));
		tapRow(0); // Preparing for half a second
		assertEquals(AudioService.State.Preparing, service().getState());
		assertTrue(shows(R.id.pause));
		assertEquals(rowTitle(0), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		play(600); // Playing
		assertTrue(seekBar().isEnabled());
		assertEquals("0:03", text(R.id.time_total));
		click(R.id.pause); // Paused: Play shows and the current time blinks
		assertTrue(shows(R.id.play));
		// While paused, each 500 ms step toggles the current time: hidden after 500 ms, shown
		// after 1000 ms, hidden again after 1500 ms.
		play(500);
		assertFalse(shows(R.id.time_current));
		play(500);
		assertTrue(shows(R.id.time_current));
		play(500); // hidden again
		// Stopping while the time is hidden checks that the blink ends with the time visible.
		selectOption(R.id.stop); // Stopped: the blink ends, title and times clear
		assertTrue(shows(R.id.time_current));
		assertTrue(shows(R.id.play));
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, seekBar().getProgress());
	}

	@Test
	public void failingStreamIsRetriedThenStopsWithItsErrorShown() {
		int web = webRow();
		AudioItem item = item(web);
		// Every attempt on this URI throws the IOException, so each retry fails as well.
		ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("unreachable"));
		tapRow(web);
		assertTrue(service().isStopped());
		// retryCount is read straight from the service; three attempts are expected before it
		// stops.
		assertEquals(3, service().retryCount);
		assertEquals("Unable to play " + item.title, text(R.id.track_title));
		assertTrue(shows(R.id.play));
	}

	@Test
	public void anotherListsBroadcastsLeaveTheControlsIdle() {
		// Gives every track the same 500 ms preparation delay as in serviceStatesSetTheControls.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 500));
		activity = open(otherScreen(), null);
		tapRow(0);
		activity = open(screen, null);
		// 500 ms of preparation plus the 3000 ms track ends at 3500. The next track's own 500 ms
		// preparation runs until 4000, so at 3700 it is still Preparing.
		play(3700); // the other list's track ends and its next one prepares
		assertEquals(AudioService.State.Preparing, service().getState());
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shows(R.id.play));
		assertFalse(seekBar().isEnabled());
	}
}
