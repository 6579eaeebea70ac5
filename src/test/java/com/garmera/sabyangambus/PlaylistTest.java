/*
 * Exercises the playlist screens end to end and the Playlist class on its own. Screen tests open
 * Audio557471 or Audio557473 under Robolectric and record the Audio557471 manager's broadcasts by
 * their last name segment. Because the manager works on its own thread, they wait for
 * PLAYLIST_SAVED before checking rows. The remaining tests build a Playlist from the Audio557473
 * resource arrays. They check next and previous at the ends of the list for each repeat mode, the
 * shuffle order, and that a saved list loads back equal.
 */
package com.garmera.sabyangambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.garmera.sabyangambus.Playlist.AdvanceMode;
import com.garmera.sabyangambus.Playlist.RepeatMode;
import com.garmera.sabyangambus.host.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist screens' jobs (open, expand, refresh) and the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Titles Audio557471 shows after its expansion, in order. They are compared after a fresh
	 * expansion, after a reload on the next start, and after a refresh.
	 */
	private static final List<String> EXPANDED = Arrays.asList(
			"Morning Tone", "River Tone", "Hill Tone", "Evening Tone", "Tone Radio");
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();
	private SystemHost system;
	private AudioHost host;

	@Before
	public void setUp() throws Exception {
		host = AudioHost.start(AudioHost.PORT);
		system = new SystemHost(app);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction("com.garmera.sabyangambus.Audio557471.PlaylistManager.broadcast." + b);
		}
		broadcasts.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the text after the last dot; for example, a saved broadcast is
				// recorded as "PLAYLIST_SAVED".
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private <T extends Activity> ActivityController<T> open(Class<T> screen) {
		// The launcher's MAIN intent with CATEGORY_LAUNCHER, as a normal start from the home
		// screen.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
		system.settle();
		return controller;
	}

	/**
	 * settle() watches only the main thread and the started intents, not the playlist manager's
	 * worker thread: go on until the manager has saved the list.
	 */
	private void settleUntilSaved() {
		// Stops at the first PLAYLIST_SAVED in heard, after at most 25 rounds. Callers therefore
		// clear heard before waiting for a second save.
		for (int i = 0; i < 25 && !heard.contains("PLAYLIST_SAVED"); i++) system.settle();
	}

	private static List<String> rows(Activity screen) {
		PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		// A null adapter gives an empty list instead of throwing.
		for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
			titles.add(rows.getItem(i).title);
		}
		return titles;
	}

	private long savedAt() throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Reads the file Audio557471's list is saved to and returns the timestamp stored with it.
		loader.load(app, "Audio557471_playlist.json");
		return loader.timestampMillis;
	}

	private Playlist tracks557473() {
		// Builds the four-track Audio557473 list straight from its resource arrays, with no
		// manager or screen involved.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app).loadTracks(app,
				R.array.Audio557473_track_files, R.array.Audio557473_track_titles,
				R.array.Audio557473_track_descriptions, R.array.Audio557473_track_types);
		builder.id = "Audio557473/playlist";
		return builder.build();
	}

	@Test
	public void nonExpandableScreenShowsItsArraysWithoutRefresh() {
		Activity screen = open(Audio557473.class).get();
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio557473_track_titles)), rows(screen));
		// Audio557473 shows its arrays directly and has no refresh item in its options menu.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void expandableScreenExpandsAndSavesThenLoadsTheSavedListOnTheNextStart() throws Exception {
		ActivityController<Audio557471> first = open(Audio557471.class);
		settleUntilSaved();
		// On a first start there is no saved file, so the load fails and the manager expands and
		// then saves.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(EXPANDED, rows(first.get()));
		heard.clear();
		first.pause().stop().destroy(); // saves the list once more
		settleUntilSaved();
		heard.clear();
		Activity second = open(Audio557471.class).get();
		settleUntilSaved();
		// On the second start the saved file loads, followed by one more save and no expansion.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
		assertEquals(EXPANDED, rows(second));
	}

	@Test
	public void refreshExpandsAgainWithSpinnerUntilExpandedAndSaves() throws Exception {
		Activity screen = open(Audio557471.class).get();
		settleUntilSaved();
		long before = savedAt();
		heard.clear();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// The action view is the spinner; it is shown while refresh expands and removed once the
		// list is saved.
		assertNotNull(refresh.getActionView());
		settleUntilSaved();
		assertNull(refresh.getActionView());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		// A later save stores a larger timestamp, which shows that refresh wrote the file again.
		assertTrue(savedAt() > before);
		assertEquals(EXPANDED, rows(screen));
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		Playlist p = tracks557473();
		int last = p.size() - 1;
		p.repeatMode = RepeatMode.OFF;
		p.setCurrentIndex(last);
		// With OFF, next past the last track and previous before the first both return -1 and
		// leave the index unchanged.
		assertEquals(-1, p.next(AdvanceMode.AUTOMATIC));
		assertEquals(last, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertEquals(-1, p.previous());
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = RepeatMode.ONE_TRACK;
		p.setCurrentIndex(last);
		// With ONE_TRACK, an automatic advance repeats the last track, while a manual next wraps
		// to 0. Previous from 0 then wraps back to last, so the ALL_TRACKS checks below start from
		// the last track.
		assertEquals(last, p.next(AdvanceMode.AUTOMATIC));
		assertEquals(0, p.next(AdvanceMode.MANUAL));
		assertEquals(last, p.previous());
		p.repeatMode = RepeatMode.ALL_TRACKS;
		assertEquals(0, p.next(AdvanceMode.AUTOMATIC));
		assertEquals(last, p.previous());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingWithTheCurrent() {
		Playlist p = tracks557473();
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(2);
		// shuffle() keeps track 2 first. The three automatic nexts therefore cover 0, 1 and 3 in
		// some order, and a fourth returns -1.
		p.shuffle();
		Set<Integer> played = new HashSet<>(Arrays.asList(2));
		for (int i = 1; i < p.size(); i++) played.add(p.next(AdvanceMode.AUTOMATIC));
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), played);
		assertEquals(-1, p.next(AdvanceMode.AUTOMATIC));
	}

	@Test
	public void savedListLoadsBackAsTheSameList() throws Exception {
		Playlist p = tracks557473();
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.playerState = AudioService.State.Paused;
		p.ownerClassName = Audio557473.class.getName();
		p.extras = "extras";
		p.setCurrentIndex(1);
		// Shuffling before saving makes hasSameOrder check that the shuffled order itself survives
		// the round trip.
		p.shuffle();
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
		saver.save(app, "list.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "list.json");
		Playlist q = loader.createPlaylist(app);
		assertTrue(q.isEqualTo(p));
		assertTrue(q.hasSameOrder(p));
		assertEquals(saver.timestampMillis, loader.timestampMillis);
		// Compares in one assertion every field the file must carry, including the folder and id
		// derived from the screen and the last track's STREAM type.
		assertEquals(Arrays.asList(1, "Audio557473", "Audio557473/playlist", RepeatMode.ALL_TRACKS, AudioService.State.Paused,
						Audio557473.class.getName(), "extras", "noon.wav", AudioItem.Type.STREAM),
				Arrays.asList(q.getCurrentIndex(), q.folder, q.id, q.repeatMode, q.playerState,
						q.ownerClassName, q.extras, q.getUri(0), q.getItem(3).type));
	}
}
