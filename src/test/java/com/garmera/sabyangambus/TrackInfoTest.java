/*
 * Checks the track-info flow on both screens: a row's menu item brings up a progress dialog,
 * background info tasks fetch what the file, asset or stream carries, and the info dialog shows
 * the result. Screens drives this through a real activity, with AudioHost serving the streams and
 * SystemHost settling the app. Rules calls StreamInfoTask and FileInfoTask directly to pin down
 * when they return the shared empty ShoutcastInfo. The static helpers at the end find rows, pick
 * menu items and read dialog text.
 */
package com.garmera.sabyangambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmera.sabyangambus.host.AudioHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Track info (issue 8): the row menu's "track info" on both screens, through the progress dialog
 * (3), the info tasks and the info dialog (2); then the status page rules of StreamInfoTask.
 */
@RunWith(Enclosed.class)
public class TrackInfoTest {
	/**
	 * Expected multi-line texts are joined with the platform line separator.
	 */
	static final String NL = System.getProperty("line.separator");

	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class Screens {
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static Collection<Object[]> screens() {
			return Arrays.asList(new Object[][] {{Audio557471.class}, {Audio557473.class}});
		}

		private final Class<? extends Activity> screen;
		private AudioHost host;
		private SystemHost system;
		private ActivityController<? extends Activity> controller;
		/** Info tasks wait here until run: a fetch "still running". */
		private final List<Runnable> heldTasks = new ArrayList<>();

		public Screens(Class<? extends Activity> screen) {
			this.screen = screen;
		}

		@Before
		public void setUp() throws Exception {
			host = AudioHost.start(AudioHost.PORT);
			system = new SystemHost(RuntimeEnvironment.getApplication());
			// The activity is set up and settled before each test.
			controller = Robolectric.buildActivity(screen).setup();
			system.settle();
		}

		@After
		public void tearDown() {
			// Closes whichever activity the controller holds at the end; after rotate, that is the
			// rebuilt one.
			controller.pause().stop().destroy();
			host.stop();
		}

		@Test
		public void assetTrackShowsItsTitleDescriptionAndWhatTheFileCarries() {
			// The asset's descriptor is a slice of the package; the retriever is told its bitrate.
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
					MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
			AudioItem item = showInfo(AudioItem.Type.ASSET);
			Dialog info = infoDialog(controller.get());
			assertEquals(item.title, text(info, R.id.title_text));
			assertEquals(item.description, text(info, R.id.description_text));
			// 705600 is shown as 705 kbps: the value is divided by 1000 and the remainder dropped,
			// not rounded up to 706.
			assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 705 kbps"));
			// An asset with no artist, album or year must hide those headings and texts, not show
			// them empty.
			for (int id : new int[] {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
					R.id.album_text, R.id.year_heading, R.id.year_text}) {
				assertEquals(View.GONE, info.findViewById(id).getVisibility());
			}
		}

		@Test
		public void liveStreamShowsTheStationStatusAndTheSong() {
			AudioItem item = showInfo(AudioItem.Type.STREAM);
			Dialog info = infoDialog(controller.get());
			// stubs/audiohost/7.html: 2,1,5,32,3,128,Twilight Chord
			assertEquals(item.title + NL + NL + "Twilight Chord", text(info, R.id.title_text));
			// Read against the stub's fields in order: listeners 2, status 1 shown as online, peak
			// 5, max 32, unique 3, bitrate 128, then the song title.
			assertEquals("Status: online" + NL + "Listeners: 2 (3 unique)" + NL + "Peak listeners: 5" + NL
					+ "Max listeners: 32" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
			assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
			assertEquals(item.description, text(info, R.id.description_text));
		}

		@Test
		public void remoteFileShowsTheTitleItCarries() {
			AudioItem file = row(controller.get(), AudioItem.Type.FILE);
			// The metadata is keyed on the row's URI with empty headers, which must match the data
			// source the file info task opens.
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.uri, new HashMap<String, String>()),
					MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone at 440 Hz");
			showInfo(AudioItem.Type.FILE);
			Dialog info = infoDialog(controller.get());
			assertEquals(file.title + NL + NL + "Tone at 440 Hz", text(info, R.id.title_text));
			assertEquals(file.description, text(info, R.id.description_text));
		}

		@Test
		public void cancellingTheProgressStopsTheFetchAndOpensNothing() {
			// Info tasks go into heldTasks instead of running, so the progress dialog stays up as
			// if the fetch were slow.
			ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
			select(controller.get(), 6, AudioItem.Type.STREAM);
			Dialog progress = shadowOf(controller.get()).getDialogById(3);
			assertTrue(progress.isShowing());
			progress.cancel();
			system.settle();
			runHeldTasks(); // a task that was not stopped would fetch and post its info now
			system.settle();
			assertFalse(progress.isShowing());
			// The info dialog was never created, so the cancelled task posted nothing.
			assertNull(shadowOf(controller.get()).getDialogById(2));
		}

		@Test
		public void rotationKeepsTheOpenDialogAndItsScrollPosition() {
			AudioItem item = showInfo(AudioItem.Type.STREAM);
			// Scrolls 40 pixels down; rotate must bring back the same offset through the saved
			// state.
			infoDialog(controller.get()).findViewById(R.id.scrollview).scrollTo(0, 40);
			rotate();
			system.settle();
			Dialog info = infoDialog(controller.get());
			assertEquals(item.title + NL + NL + "Twilight Chord", text(info, R.id.title_text));
			assertEquals(40, info.findViewById(R.id.scrollview).getScrollY());
		}

		@Test
		public void rotationWhileFetchingFetchesAgainInTheNewScreen() {
			ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
			// The task is still held when the screen rotates, so its fetch finishes only after the
			// old activity is destroyed.
			AudioItem item = select(controller.get(), 6, AudioItem.Type.ASSET);
			Activity old = controller.get();
			rotate();
			runHeldTasks();
			system.settle();
			// The old screen must not open the info dialog; the new screen must show it with the
			// asset's title and description, from a fetch of its own.
			assertNull(shadowOf(old).getDialogById(2));
			Dialog info = infoDialog(controller.get());
			assertEquals(item.title, text(info, R.id.title_text));
			assertEquals(item.description, text(info, R.id.description_text));
		}

		private AudioItem showInfo(AudioItem.Type type) {
			AudioItem item = select(controller.get(), 6, type);
			system.settle();
			return item;
		}

		private void runHeldTasks() {
			// Copied and cleared first, so a task that queues another while running does not
			// change the list being walked.
			List<Runnable> tasks = new ArrayList<>(heldTasks);
			heldTasks.clear();
			for (Runnable task : tasks) task.run();
		}

		/**
		 * A configuration change. Robolectric's activity shadow keeps managed dialogs apart and
		 * does not restore them, so the system's part is played here: after the new screen's
		 * onRestoreInstanceState each dialog that was showing is created, prepared and shown again.
		 */
		private void rotate() {
			// Which dialogs are showing must be read from the old activity before it is destroyed.
			Activity old = controller.get();
			List<Integer> showing = new ArrayList<>();
			for (int id : new int[] {2, 3}) {
				Dialog dialog = shadowOf(old).getDialogById(id);
				if (dialog != null && dialog.isShowing()) showing.add(id);
			}
			Bundle state = new Bundle();
			// State is saved while pausing and before destroy; the new activity restores it, then
			// the recorded dialogs are shown again, and only after that does it resume.
			controller.pause().saveInstanceState(state).stop().destroy();
			controller = Robolectric.buildActivity(screen).create(state).start().restoreInstanceState(state);
			for (int id : showing) controller.get().showDialog(id);
			controller.postCreate(state).resume().visible();
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Rules {
		@Test
		public void statusLinesThatCannotBeReadGiveNoInfo() {
			// The song is everything after the sixth comma, so commas inside the title stay. Six
			// fields with no song, or a field that is not a number, give the shared empty
			// instance.
			ShoutcastInfo info = StreamInfoTask.parse("<html><body>2,1,5,32,3,128,Song, with a comma</body></html>");
			assertEquals("Song, with a comma", info.getSongTitle());
			assertEquals(128, info.bitrate);
			assertSame(ShoutcastInfo.empty(), StreamInfoTask.parse("<html><body>2,1,5,32,3,128</body></html>"));
			assertSame(ShoutcastInfo.empty(), StreamInfoTask.parse("2,1,five,32,3,128,Song"));
		}

		@Test
		public void stationThatAnswersNotFoundGivesNoInfo() throws Exception {
			// Port 0 lets the system pick a free loopback port; every request gets a 404 with no
			// body.
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			});
			server.start();
			try {
				String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
				// doInBackground runs directly on the test thread, so no executor is involved and
				// a null constructor argument is enough.
				assertSame(ShoutcastInfo.empty(), new StreamInfoTask(null).doInBackground(stream));
			} finally {
				server.stop(0);
			}
		}

		@Test
		public void fileThatCannotBeReadGivesNoInfo() {
			// One file throws when read and one reports a bitrate that is not a number; both must
			// give the empty info rather than an exception.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.wav"),
					new IllegalArgumentException("unreadable"));
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/sdcard/odd.wav"),
					MediaMetadataRetriever.METADATA_KEY_BITRATE, "fast");
			assertSame(ShoutcastInfo.empty(), new FileInfoTask(null).doInBackground("/sdcard/broken.wav"));
			assertSame(ShoutcastInfo.empty(), new FileInfoTask(null).doInBackground("/sdcard/odd.wav"));
		}
	}

	// ---- shared with RingtoneTest ----

	/** The first row of that type. */
	static AudioItem row(Activity screen, AudioItem.Type type) {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			if (adapter.getItem(i).type == type) return adapter.getItem(i);
		}
		// Fails the test when the playlist has no row of that type.
		throw new AssertionError("no " + type + " row");
	}

	/** Picks the row menu item of that group (its id is the row's position) on the first row of that type. */
	static AudioItem select(Activity screen, int group, AudioItem.Type type) {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		AudioItem item = row(screen, type);
		int position = 0;
		while (adapter.getItem(position) != item) position++;
		// The menu item's id is the row's position, and its group picks the action.
		RoboMenuItem menuItem = new RoboMenuItem(position);
		menuItem.setGroupId(group);
		screen.onContextItemSelected(menuItem);
		return item;
	}

	static Dialog infoDialog(Activity screen) {
		Dialog dialog = shadowOf(screen).getDialogById(2);
		// Fails unless dialog 2 was created and is still showing.
		assertTrue("track info dialog open", dialog != null && dialog.isShowing());
		return dialog;
	}

	static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden view fails the test instead of returning text the dialog does not show.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}
}
