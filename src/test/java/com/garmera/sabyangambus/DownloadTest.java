/*
 * Runs each download job of a track row's context menu on both screens against the local audio
 * host, parameterized by screen class and track file name. open builds the screen and polls for up
 * to ten seconds until the track's row appears, keeping its adapter position in a field. item
 * builds that row's real context menu and finds an item by group id; select, offers and the
 * state-icon check all go through it. cached prepares a map with the track already downloaded and
 * registers it under the shared cache file name, so a test can begin from an earlier run's state.
 * Results are read from AudioCacheService, the files on disk, the shown notification, and the
 * cache file reloaded into a fresh map.
 */
package com.garmera.sabyangambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.garmera.sabyangambus.host.AudioHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/** The download jobs of a row's menu, run on both screens against the audio host. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each screen is paired with a track file that its list holds.
		return Arrays.asList(new Object[][] {{Audio557471.class, "evening.wav"}, {Audio557473.class, "night.wav"}});
	}

	/**
	 * The shared cache file name; old() gives the per-screen file name that the merge test expects
	 * to be folded in and removed.
	 */
	private static final String CACHE = "audio_cache.dat";
	private final Class<? extends Activity> screen;
	private final String track;
	private final String uri;
	private AudioHost host;
	private SystemHost system;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/**
	 * Set by open to the track's row and used by row() afterwards.
	 */
	private int position;

	public DownloadTest(Class<? extends Activity> screen, String track) {
		this.screen = screen;
		this.track = track;
		this.uri = "http://127.0.0.1:8557/tracks/" + track;
	}

	@Before
	public void start() throws Exception {
		host = AudioHost.start(AudioHost.PORT);
		system = new SystemHost(RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCacheAndSavesIt() throws Exception {
		// Filled by the receiver below with the shown notification's progress and maximum.
		int[] progress = new int[2];
		IntentFilter filter = new IntentFilter("com.garmera.sabyangambus.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) { // runs after the cache service's receiver
				// Each progress broadcast overwrites both values, so after settling they hold the
				// notification's last state.
				Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification);
				progress[0] = shown.extras.getInt(Notification.EXTRA_PROGRESS);
				progress[1] = shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
			}
		}, filter);
		open();
		select(12);
		system.settle();
		File file = new File(cache().getItemFilePath(uri));
		// The expected size is that of the track file under stubs/audiohost/tracks.
		int size = (int) new File("stubs/audiohost/tracks", track).length();
		assertEquals(new File(cache().getCacheDirectory()), file.getParentFile());
		assertEquals(size, file.length());
		// The final progress must be positive and the maximum equal to the full file size.
		assertTrue(progress[0] > 0 && progress[1] == size);
		// Once downloaded the row offers group 19 and no longer group 12.
		assertTrue(offers(19) && !offers(12));
		assertShowsDownloaded(true);
		AudioCacheMap saved = new AudioCacheMap(16, null);
		// Reloading the shared file shows the finished download was saved, not only held in
		// memory.
		saved.load(activity, CACHE, new BasicLoadCanceller());
		assertTrue(saved.getItem(uri).available);
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFileWhenDone() throws Exception {
		open();
		// Group 11 downloads and then plays, so the service ends on this uri, playing from the
		// file.
		select(11);
		system.settle();
		AudioService player = system.service(AudioService.class);
		assertEquals(uri, player.getCurrentItem().uri);
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		assertTrue(new File(cache().getItemFilePath(uri)).exists());
	}

	@Test
	public void cancelWhileDownloadingRemovesThePartialFile() throws Exception {
		// The host sends the track at once; a pipe at the file's path holds the downloader on
		// opening it until the test reads, so the cancel comes while the download runs.
		File partial = new File(new AudioCacheMap(1, null).createFilePath(uri));
		partial.getParentFile().mkdirs();
		assertEquals(0, new ProcessBuilder("mkfifo", partial.getPath()).start().waitFor());
		open();
		select(12);
		system.settle(400, 1500); // the downloader stays busy until the pipe is read
		// The download is still DOWNLOADING because its open is held by the pipe.
		assertEquals(CacheItem.Status.DOWNLOADING, cache().getCacheItem(uri).status);
		select(13);
		system.settle(400, 1500);
		// Opening the pipe for reading releases the downloader's open, after the cancel has come.
		new FileInputStream(partial).close();
		system.settle();
		assertFalse(partial.exists());
		assertEquals(CacheItem.Status.CANCELLED, cache().getCacheItem(uri).status);
		assertTrue(offers(12) && !offers(13));
		assertShowsDownloaded(false);
	}

	@Test
	public void deleteDownloadRemovesTheFile() throws Exception {
		// Starts with the track already downloaded, at position 0.
		File file = cached(0);
		open();
		select(19);
		system.settle();
		assertFalse(file.exists());
		assertTrue(offers(12) && !offers(19));
		assertShowsDownloaded(false);
	}

	@Test
	public void rewindSetsTheCachedPositionToZero() throws Exception {
		// Starts the track at position 1500 so the change to 0 is visible.
		cached(1500);
		open();
		select(14);
		system.settle();
		// The progress is read straight after this selection, without a further settle.
		select(18);
		assertEquals(0, cache().getCacheItem(uri).progress);
	}

	@Test
	public void cacheFilesAreLoadedAndTheScreensOldFileMergedOnStart() throws Exception {
		// An earlier run saved the shared cache; an older version kept the screen's own file.
		AudioCacheMap shared = new AudioCacheMap(16, null);
		shared.setStatus("http://127.0.0.1:8557/tracks/other.wav", CacheItem.Status.CANCELLED);
		shared.save(RuntimeEnvironment.getApplication(), CACHE);
		// cached registers a map holding the track; it is saved under the screen's old file name,
		// then unregistered so the screen must read both files from disk.
		cached(0);
		AudioCacheService.getRegisteredCache(CACHE).save(RuntimeEnvironment.getApplication(), old());
		AudioCacheService.registerCache(CACHE, null);
		open();
		assertEquals(CacheItem.Status.CANCELLED, cache().getCacheItem("http://127.0.0.1:8557/tracks/other.wav").status);
		assertTrue(cache().getCacheItem(uri).available);
		// The old per-screen file is removed once merged.
		assertFalse(activity.getFileStreamPath(old()).exists());
		assertTrue(offers(19));
		assertShowsDownloaded(true);
	}

	@Test
	public void syncTaskClearsARowWhoseFileWasDeletedWhileTheScreenWasAway() throws Exception {
		File file = cached(0);
		open();
		controller.pause().stop();
		// The file is deleted while the screen is stopped, and restarting it must notice.
		assertTrue(file.delete());
		controller.restart().resume();
		system.settle();
		assertFalse(cache().getCacheItem(uri).available);
		assertTrue(offers(12) && !offers(19));
		assertShowsDownloaded(false);
	}

	@Test
	public void syncTaskClearsARowWhoseFileWasDeletedBeforeANewStart() throws Exception {
		File file = cached(0);
		open(); // the earlier start saves its list
		controller.pause().stop();
		// Saved before the delete, so the file on disk still claims the track is downloaded.
		AudioCacheService.getRegisteredCache(CACHE).save(RuntimeEnvironment.getApplication(), CACHE);
		assertTrue(file.delete());
		// A new SystemHost for the second start, as the test's earlier one is left behind.
		system = new SystemHost(RuntimeEnvironment.getApplication());
		open();
		system.settle();
		assertTrue(offers(12) && !offers(19));
	}

	@Test
	public void syncTaskClearsARowWhoseFileWasDeletedBeforeAStartWithAStaleList() throws Exception {
		if (screen != Audio557471.class) return; // Audio557473 saves no list here: its list comes from its arrays
		File file = cached(0);
		open();
		controller.pause().stop();
		AudioCacheService.getRegisteredCache(CACHE).save(RuntimeEnvironment.getApplication(), CACHE);
		assertTrue(file.delete());
		File saved = activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
		JSONObject list = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		list.put("timestampMillis", System.currentTimeMillis() - 2 * 86400000L); // a day away and more
		Files.write(saved.toPath(), list.toString().getBytes("UTF-8"));
		system = new SystemHost(RuntimeEnvironment.getApplication());
		open();
		system.settle();
		assertTrue(offers(12) && !offers(19));
	}

	/** The track downloaded in an earlier start of the screen, at the given position. */
	private File cached(int progress) throws Exception {
		// The track's file is created empty at its cache path and marked downloaded at the given
		// progress.
		AudioCacheMap map = new AudioCacheMap(16, null);
		File file = new File(map.createFilePath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		map.setPath(uri, file.getPath());
		map.setCached(uri, true);
		map.setProgressAndStatus(uri, progress, CacheItem.Status.DOWNLOADED);
		// Registering under the shared name makes the screen's cache service pick this map up on
		// open.
		AudioCacheService.registerCache(CACHE, map);
		return file;
	}

	private String old() {
		return screen.getSimpleName() + "_cache.dat";
	}

	private void open() {
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		// Audio557471's list is expanded from the host's playlist before the track has a row.
		for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
			system.settle();
			RecyclerView.Adapter<?> adapter = recycler().getAdapter();
			// The loop uses the position field itself, so on return it holds the matching row.
			for (position = 0; adapter != null && position < adapter.getItemCount(); position++) {
				if (uri.equals(((PlaylistAdapter) adapter).getItem(position).uri)) return;
			}
		}
		// The deadline passed with no row for the track.
		throw new AssertionError("no row for " + uri);
	}

	private AudioCacheService cache() {
		return system.service(AudioCacheService.class);
	}

	private RecyclerView recycler() {
		return activity.findViewById(R.id.recycler);
	}

	/** The track's row, laid out as the screen draws it. */
	private View row() {
		// 2000 pixels tall so the track's row, wherever it sits, is laid out and has a view
		// holder.
		recycler().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler().layout(0, 0, 480, 2000);
		return recycler().findViewHolderForAdapterPosition(position).itemView;
	}

	/** The item of the group in the row's real context menu, or null. */
	private MenuItem item(int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row().createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	private boolean offers(int group) {
		return item(group) != null;
	}

	private void select(int group) {
		MenuItem item = item(group);
		assertNotNull("the row's menu lacks group " + group, item);
		activity.onContextItemSelected(item);
	}

	private void assertShowsDownloaded(boolean downloaded) {
		ImageView state = row().findViewById(R.id.state);
		// Shown as downloaded only when the state icon has a drawable and its alpha is exactly 1.
		assertEquals(downloaded, state.getDrawable() != null && state.getAlpha() == 1f);
	}
}
