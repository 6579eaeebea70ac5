/*
 * Runs each playlist-manager action for both screens by starting the manager service with the
 * intents a screen sends. It then checks the broadcasts heard and the status the manager leaves in
 * the screen's shared preferences. A local receiver records each broadcast as its short name plus
 * any STATUS extra. start() clears that record, sends the actions, and settles until enough
 * reports arrive. The manager's list is set and read through the static accessors of the screen's
 * manager class, so each test controls what is saved or expanded.
 */
package com.garmera.sabyangambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.garmera.sabyangambus.host.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Both playlist managers' LOAD / EXPAND / SAVE / CANCEL, started as the screens start them: their
 * status in preferences and their broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The extras' prefix is the same for both managers, while actions, broadcasts and preferences
	 * carry the screen's own prefix.
	 */
	private static final String EXTRA = "com.garmera.sabyangambus.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final String screen;
	private final String prefix;
	private final List<String> heard = new ArrayList<>();
	private SystemHost system;
	private AudioHost host;

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[] {"Audio557471"}, new Object[] {"Audio557473"});
	}

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
		// For example, "Audio557471" gives
		// "com.garmera.sabyangambus.Audio557471.PlaylistManager.", and every action, broadcast and
		// preference name below is built from it.
		this.prefix = "com.garmera.sabyangambus." + screen + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		host = AudioHost.start(AudioHost.PORT);
		system = new SystemHost(app);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			// Only these five broadcasts are recorded.
			filter.addAction(prefix + "broadcast." + b);
		}
		broadcasts.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// prefix.length() + 10 also skips "broadcast." (10 characters). A
				// PLAYLIST_NOT_LOADED broadcast with STATUS STALE is therefore recorded as
				// "PLAYLIST_NOT_LOADED STALE", and one without STATUS is recorded by its name
				// alone.
				heard.add(intent.getAction().substring(prefix.length() + 10) + (status == null ? "" : " " + status));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Null when failuresEndInTheirErrorStatus has already stopped the host.
		if (host != null) host.stop();
	}

	private void setList(Playlist p) {
		// The two managers keep their lists under differently named static accessors.
		if (screen.equals("Audio557471")) Audio557471_PlaylistManager.setCachedPlaylist(p);
		else Audio557473_PlaylistManager.setCurrentPlaylist(p);
	}

	private Playlist list() {
		return screen.equals("Audio557471") ? Audio557471_PlaylistManager.getCachedPlaylist()
				: Audio557473_PlaylistManager.getCurrentPlaylist();
	}

	/** The empty list a screen hands the manager before an expansion. */
	private Playlist template() {
		// Only the id is set, so the list is empty; a size of 0 after a failed expansion shows
		// that nothing was added.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.id = screen + "/playlist";
		return builder.build();
	}

	/** Starts each "ACTION [file [max age]]" as a screen does, settles, and gives what was broadcast. */
	private List<String> start(String... actions) {
		heard.clear();
		for (String action : actions) {
			// Splits the action text on spaces. The first word names the action, and the second,
			// if any, is the file name, with list.json by default.
			Intent intent = new Intent(prefix + "action." + action.split(" ")[0])
					.setClassName(app, "com.garmera.sabyangambus." + screen + "_PlaylistManager")
					.putExtra(EXTRA + "FILENAME", action.contains(" ") ? action.split(" ")[1] : "list.json");
			if (action.startsWith("EXPAND")) {
				// Every EXPAND uses Audio557471's arrays, whichever screen is tested, and asks for
				// a save afterwards. That is why an expansion reports both PLAYLIST_EXPANDED and
				// PLAYLIST_SAVED.
				intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio557471_track_files)
						.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio557471_track_titles)
						.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio557471_track_descriptions)
						.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio557471_track_types)
						.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			}
			if (action.split(" ").length > 2) {
				// The third word is the maximum age in milliseconds, parsed as a long.
				intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", Long.parseLong(action.split(" ")[2]));
			}
			app.startService(intent);
		}
		// settle() watches only the main thread and the started intents, not a manager's worker
		// thread: go on while an action has not yet reported or a save still runs.
		int reports = actions.length - (actions[0].equals("CANCEL") ? 1 : 0);
		// Waits up to 25 rounds, and also while STATUS reads SAVING, so the next step does not
		// overlap a save still running.
		for (int i = 0; i < 25 && (heard.size() < reports || "SAVING".equals(status())); i++) system.settle();
		return heard;
	}

	private String status() {
		// The preferences file is named by the prefix without its trailing dot.
		return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
	}

	@Test
	public void expandSavesThenLoadAndSaveKeepTheExpandedList() {
		setList(template());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), start("EXPAND"));
		assertEquals("SAVED", status());
		Playlist expanded = list();
		assertEquals(5, expanded.size());
		setList(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), start("LOAD")); // default max age: one day
		assertEquals("FRESH", status());
		assertTrue(list().isEqualTo(expanded));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), start("SAVE copy.json"));
		assertEquals("SAVED", status());
		assertTrue(app.getFileStreamPath("copy.json").exists());
	}

	@Test
	public void loadTakesASavedListOnlyWithinItsMaxAge() throws Exception {
		new Playlist.PlaylistLoader(template()).save(app, "list.json");
		// The 5 ms pause makes the saved list older than the 1 ms maximum age used next.
		Thread.sleep(5);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), start("LOAD list.json 1"));
		assertEquals("STALE", status());
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), start("LOAD list.json 0")); // 0: no age check
	}

	@Test
	public void failuresEndInTheirErrorStatus() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), start("LOAD"));
		// A file that is not a saved list turns LOAD's failure from NOT_FOUND into ERROR_LOADING.
		try (OutputStream out = app.openFileOutput("list.json", Context.MODE_PRIVATE)) {
			out.write("not a list".getBytes());
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), start("LOAD"));
		setList(null);
		// With no list set, SAVE has nothing to write and reports ERROR_SAVING.
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), start("SAVE"));
		host.stop(); // the remote M3U list can't be fetched
		host = null;
		setList(template());
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), start("EXPAND"));
		assertEquals("ERROR_EXPANDING", status());
		assertEquals(0, list().size());
	}

	@Test
	public void cancelEndsLoadAndExpandCancelled() throws Exception {
		new Playlist.PlaylistLoader(template()).save(app, "list.json");
		setList(template());
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"),
				start("CANCEL", "LOAD", "EXPAND"));
		assertEquals("CANCELLED_EXPANDING", status());
	}
}
