/*
 * Drives AudioService from the real screens against the local audio host, tapping rows and picking
 * context-menu items as a user would. open builds a screen and settles until its list has rows;
 * row measures and lays out the RecyclerView so view holders exist; selectRowItem builds a row's
 * real context menu and selects by group id. play moves the main looper's clock forward so tracks
 * run on. Each test then reads the state of the running service.
 */
package com.garmera.sabyangambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.garmera.sabyangambus.host.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * AudioService's own rules, driven as the screens and the download cache drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The playlist id of Audio557471's saved list, the same id written into the JSON of the share
	 * test.
	 */
	private static final String LIST_557471 = "Audio557471/playlist_1000148_873070_557471";

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioHost host;
	private SystemHost system;
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp() throws Exception {
		host = AudioHost.start(AudioHost.PORT);
		system = new SystemHost(app);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private Activity open(Class<? extends Activity> screen) {
		// The earlier screen is paused and stopped first, so only one screen is in the foreground.
		if (controller != null) controller.pause().stop();
		controller = Robolectric.buildActivity(screen).setup();
		// At most 20 settle rounds, ending early once the adapter has items, since the list can
		// fill after setup.
		for (int i = 0; i < 20; i++) {
			system.settle();
			if (recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0) break;
		}
		return controller.get();
	}

	private RecyclerView recycler() {
		return (RecyclerView) controller.get().findViewById(R.id.recycler);
	}

	private View row(int position) {
		// A RecyclerView has no view holders until measured and laid out; 480 by 800 is tall
		// enough for the rows used here.
		recycler().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler().layout(0, 0, 480, 800);
		return recycler().findViewHolderForAdapterPosition(position).itemView;
	}

	private void tapRow(int position) {
		row(position).performClick();
		system.settle();
	}

	private void selectRowItem(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		row(position).createContextMenu(menu);
		// Every item of the group is selected, not only the first.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) controller.get().onContextItemSelected(menu.getItem(i));
		}
		system.settle();
	}

	private AudioService service() {
		return system.service(AudioService.class);
	}

	private void play(long millis) {
		// Playback follows the looper's clock; the shuffle test advances 3100 ms per step and
		// expects each step to move to another track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		system.settle();
	}

	@Test
	public void downloadedTrackPlaysFromItsFileOthersStream() {
		open(Audio557473.class);
		tapRow(2); // Night Tone, a web file
		assertTrue(service().isStreaming());
		selectRowItem(2, 12); // download it
		AudioCacheMap cache = AudioCacheService.getRegisteredCache(AudioService.CACHE_FILE_NAME);
		// Bounded to 20 rounds, waiting for the current track's cache entry to become available.
		for (int i = 0; i < 20 && !cache.getItem(service().getCurrentItem().uri).available; i++) {
			system.settle(); // FileDownloader works on its own thread
		}
		// Moving to row 0 and back makes the service open row 2 again, now from its file.
		tapRow(0);
		assertFalse(service().isStreaming()); // an asset
		tapRow(2);
		assertTrue(service().isPlaying());
		assertFalse(service().isStreaming());
	}

	@Test
	public void playForAListTheServiceLacksLoadsThatListThenPlays() {
		open(Audio557471.class); // expands and saves its list
		open(Audio557473.class);
		tapRow(0); // the service holds another list
		// What a finished download-and-play sends for a screen that is gone.
		Intent load = Audio557471_PlaylistManager.createLoadIntent(app, "Audio557471_playlist.json");
		// The service holds Audio557473's list, so this play carries the target list's id and a
		// PendingIntent that loads it.
		app.startService(new Intent(service().getPlayAction(), null, app, AudioService.class)
				.putExtra("com.garmera.sabyangambus.extra.TRACK_INDEX", 2)
				.putExtra("com.garmera.sabyangambus.extra.PLAYLIST_ID", LIST_557471)
				.putExtra("com.garmera.sabyangambus.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		system.settle();
		// The service switched lists before playing index 2.
		assertEquals(LIST_557471, service().getPlaylist().id);
		assertEquals("Hill Tone", service().getCurrentItem().title);
		assertTrue(service().isPlaying());
	}

	@Test
	public void shuffledListPlaysEveryTrackOnceThenStopsOrStartsOverByRepeat() {
		Activity screen = open(Audio557473.class);
		// Shuffle is on before the first pick, so the hand-picked track begins the shuffled order.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		tapRow(2); // a track chosen by hand starts the shuffled order
		Set<String> played = new HashSet<>();
		played.add(service().getCurrentItem().uri);
		// Three steps after the first track; a set of four uris shows no track repeated.
		for (int i = 1; i < 4; i++) {
			play(3100);
			played.add(service().getCurrentItem().uri);
		}
		assertEquals(4, played.size());
		// With every track played once and repeat off, one more step stops the service.
		play(3100);
		assertTrue(service().isStopped()); // repeat off: the list ends

		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick(); // repeat all
		tapRow(0);
		// Four steps' worth with repeat all still ends playing, as the list starts over.
		play(4 * 3100);
		assertTrue(service().isPlaying());
	}

	@Test
	public void rowShareTextNamesTitleAlbumArtistYearAndWebUri() throws Exception {
		// Only a saved list (Audio557471's) can carry album, artist and year.
		String web = "http://127.0.0.1:8557/tracks/";
		// Written with single quotes for readability; they become double quotes before the file is
		// saved.
		String json = "{'id':'Audio557471/playlist_1000148_873070_557471','folder':'Audio557471',"
				+ "'shuffleMode':'SEQUENTIAL','repeatMode':'OFF','playerState':'Stopped','currentIndex':-1,"
				+ "'timestampMillis':" + System.currentTimeMillis() + ",'tracks':["
				+ "{'uri':'morning.wav','title':'Morning','album':'Dawn','artist':'Ann','year':'1999','type':'ASSET'},"
				+ "{'uri':'" + web + "river.wav','title':'River','artist':'Ann','type':'FILE'},"
				+ "{'uri':'" + web + "hill.wav','title':'Hill','album':'Dawn','year':'2001','type':'FILE'},"
				+ "{'uri':'" + web + "night.wav','title':'Night','year':'1999','type':'FILE'},"
				+ "{'uri':'http://127.0.0.1:8557/stream.wav','type':'STREAM'}]}";
		try (java.io.OutputStream out = RuntimeEnvironment.getApplication()
				.openFileOutput("Audio557471_playlist.json", 0)) {
			out.write(json.replace('\'', '"').getBytes("UTF-8"));
		}
		Activity activity = open(Audio557471.class);
		// Only the fields a track has appear in the parentheses, in the order album, artist, year;
		// FILE tracks add their web uri, the ASSET does not, and the untitled stream shows its uri
		// alone.
		String[] expected = {"Morning (Dawn, Ann, 1999)", "River (Ann) " + web + "river.wav",
				"Hill (Dawn, 2001) " + web + "hill.wav", "Night (1999) " + web + "night.wav",
				"http://127.0.0.1:8557/stream.wav"};
		for (int i = 0; i < expected.length; i++) {
			// Group 4 starts one ACTION_SEND activity per selection, read back in the same order.
			selectRowItem(i, 4);
			Intent sent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals("Listening to " + expected[i], sent.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
