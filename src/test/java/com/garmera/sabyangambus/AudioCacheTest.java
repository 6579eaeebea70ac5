/*
 * Tests the download cache's services and AudioCacheMap against a local audio host, which is
 * started before each test and stopped after it. A SystemHost over the application hands out the
 * services, delivers started intents and lets their work settle. The loader test gathers
 * LocalBroadcastManager replies as "file reply" strings and checks their order. The service tests
 * switch the current cache file, download, delete and save, then reload the saved files into fresh
 * maps to see what was written. The map tests cover least-recently-used eviction with a callback,
 * merging by the newer entry, and a save and load round trip.
 */
package com.garmera.sabyangambus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The download cache's services and the rules of its map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Served by the audio host; the maps use this URL as the entry key.
	 */
	private static final String TRACK = "http://127.0.0.1:8557/tracks/river.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioHost host;
	private SystemHost system;

	@Before
	public void start() throws Exception {
		host = AudioHost.start(AudioHost.PORT);
		system = new SystemHost(app);
	}

	@After
	public void stop() {
		// Stopping in @After frees the host's port even when a test fails, so the next test can
		// start its own host.
		host.stop();
	}

	@Test
	public void loaderReportsLoadedFileNotFoundErrorAndCancelled() throws Exception {
		List<String> replies = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// One action for each kind of reply; the receiver keeps only the part after the last dot,
		// so "...broadcast.LOADED" is recorded as "LOADED".
		for (String reply : new String[] {"LOADED", "FILE_NOT_FOUND", "ERROR", "CANCELLED"}) {
			filter.addAction("com.garmera.sabyangambus.AudioCacheLoader.broadcast." + reply);
		}
		// An IntentFilter matches only when it holds every category the broadcast carries, so the
		// default category is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// A reply with no FILENAME extra is concatenated as "null", which the last
				// expected entry relies on.
				replies.add(intent.getStringExtra("com.garmera.sabyangambus.extra.FILENAME") + " "
						+ action.substring(action.lastIndexOf('.') + 1));
			}
		}, filter);
		// Capacity 16 and no eviction listener, so nothing is dropped or reported.
		AudioCacheMap map = new AudioCacheMap(16, null);
		map.setStatus(TRACK, CacheItem.Status.QUEUED);
		// good.dat is a real saved map, bad.dat holds HTML bytes that cannot be read as one, and
		// missing.dat is never written.
		map.save(app, "good.dat");
		try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			out.write("<html>".getBytes());
		}
		load("good.dat");
		load("missing.dat");
		load("bad.dat");
		system.settle();
		// A successful load registers its map under the file name, so the QUEUED status saved
		// above comes back.
		assertEquals(CacheItem.Status.QUEUED, AudioCacheService.getRegisteredCache("good.dat").getStatus(TRACK));

		// A pipe holds the loader inside the file until the cancel has come; the load queued
		// behind it is still made.
		File slow = app.getFileStreamPath("slow.dat");
		// mkfifo makes a named pipe; an open for reading blocks until a writer opens it, which
		// holds the loader inside slow.dat.
		assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
		load("slow.dat");
		system.deliverStartedServices();
		// Opening the pipe for writing releases the loader's open; the queued good.dat load and
		// the cancel arrive while it is still held.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(slow))) {
			load("good.dat");
			app.startService(new Intent("com.garmera.sabyangambus.AudioCacheLoader.action.CANCEL", null, app,
					AudioCacheLoader.class));
			system.deliverStartedServices();
			// A service that stops itself is stopped at once by the system, its queue dropped.
			assertFalse(shadowOf(system.service(AudioCacheLoader.class)).isStoppedBySelf());
			out.writeInt(1); // format
			out.writeInt(1); // entries
		}
		system.settle();
		// The system destroys the loader while it is inside the file.
		load("slow.dat");
		system.deliverStartedServices();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(slow))) {
			system.destroy(AudioCacheLoader.class);
			out.writeInt(1);
			out.writeInt(1);
		}
		system.settle();
		// Even an intent with no filename gets a reply, the ERROR at the end of the list.
		app.startService(new Intent(app, AudioCacheLoader.class)); // no extras at all
		system.settle();
		assertEquals(List.of("good.dat LOADED", "missing.dat FILE_NOT_FOUND", "bad.dat ERROR", "slow.dat CANCELLED",
				"good.dat LOADED", "slow.dat CANCELLED", "null ERROR"), replies);
		// Neither cancelled load of slow.dat left a map registered under its name.
		assertEquals(null, AudioCacheService.getRegisteredCache("slow.dat"));
	}

	@Test
	public void downloadForACacheNoLongerCurrentIsWrittenIntoItsOwnFile() throws Exception {
		AudioCacheService cache = system.service(AudioCacheService.class);
		// Each switch of the current cache is settled first, so first.dat is loaded before the
		// download starts.
		cache.setCurrentCache("first.dat");
		system.settle();
		cache.startDownload(TRACK);
		cache.setCurrentCache("second.dat");
		system.settle();
		// isItemReady asks the current cache, now second.dat, which never had the track.
		assertFalse(cache.isItemReady(TRACK));
		AudioCacheMap first = new AudioCacheMap(16, null);
		// A fresh BasicLoadCanceller lets this load run to the end.
		first.load(app, "first.dat", new BasicLoadCanceller());
		assertTrue(first.getItem(TRACK).available);
		assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(TRACK));
		assertTrue(new File(first.getFilePath(TRACK)).exists());
	}

	@Test
	public void downloadOfACachedTrackLeavesTheForegroundAndItsDeleteOutlivesTheService() {
		AudioCacheService cache = system.service(AudioCacheService.class);
		cache.setCurrentCache("current.dat");
		cache.startDownload(TRACK);
		system.settle();
		File file = new File(cache.getItemFilePath(TRACK));
		assertTrue(file.exists());
		// The track is already cached, so startDownload returns true at once and the service
		// leaves the foreground.
		assertTrue(cache.startDownload(TRACK)); // already in the cache: nothing to fetch
		assertTrue(shadowOf(cache).isForegroundStopped());
		cache.deleteCacheItem(TRACK);
		// Destroying the service before the delete reports shows the file is still removed and the
		// registered map updated.
		system.destroy(AudioCacheService.class); // before the delete has reported
		system.settle();
		assertFalse(file.exists());
		assertFalse(AudioCacheService.getRegisteredCache("current.dat").getItem(TRACK).available);
	}

	@Test
	public void changeMadeWhileASaveRunsIsSavedByTheNextSaveOfChanges() throws Exception {
		AudioCacheService cache = system.service(AudioCacheService.class);
		cache.setCurrentCache("current.dat");
		system.settle();
		AudioCacheMap map = AudioCacheService.getRegisteredCache("current.dat");
		map.setStatus(TRACK, CacheItem.Status.QUEUED);
		// Deleting the file lets the loop below tell when the saver has reopened it.
		app.getFileStreamPath("current.dat").delete();
		// An unconditional save, started but not settled, so the map can change while it runs.
		app.startService(save(false));
		system.deliverStartedServices();
		// The saver opens the file once it has taken the map; its SAVED waits on the main thread.
		while (!app.getFileStreamPath("current.dat").exists()) Thread.sleep(5);
		Thread.sleep(5);
		// This change lands after the saver took the map, so the file it writes still holds
		// QUEUED.
		map.setStatus(TRACK, CacheItem.Status.CANCELLED);
		system.settle();
		// A save only-if-changed must still count the late change as unsaved and write CANCELLED.
		app.startService(save(true));
		system.settle();
		AudioCacheMap saved = new AudioCacheMap(16, null);
		saved.load(app, "current.dat", new BasicLoadCanceller());
		assertEquals(CacheItem.Status.CANCELLED, saved.getStatus(TRACK));
	}

	@Test
	public void downloadOfAnHtmlPageIsRefused() {
		String page = "http://127.0.0.1:8557/7.html";
		AudioCacheService cache = system.service(AudioCacheService.class);
		cache.startDownload(page);
		system.settle();
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
		assertFalse(new File(cache.getItemFilePath(page)).exists());
	}

	@Test
	public void evictionPastTheSizeDeletesTheLeastRecentlyUsedFileAndReportsIt() throws Exception {
		List<String> evicted = new ArrayList<>();
		// Capacity 2; the listener records key, path and a success flag for each eviction.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> evicted.add(key + " " + path + " " + success));
		File[] files = new File[3];
		for (int i = 0; i < 3; i++) {
			files[i] = new File(app.getCacheDir(), i + ".wav");
			assertTrue(files[i].createNewFile());
			map.setPath("track" + i, files[i].getPath());
			// Trace: after i=1 the use order is track1 then track0; adding track2 at i=2 makes
			// three entries, and track1, the eldest, goes.
			map.getItem("track0"); // track0 stays in use, so track1 is the least recently used
		}
		assertEquals(List.of("track1 " + files[1].getPath() + " true"), evicted);
		assertFalse(files[1].exists() || map.isReady("track1"));
		assertTrue(files[0].exists() && files[2].exists() && map.isReady("track0"));
	}

	@Test
	public void mergeKeepsTheNewerEntry() throws Exception {
		AudioCacheMap older = new AudioCacheMap(16, null);
		AudioCacheMap newer = new AudioCacheMap(16, null);
		older.setStatus("a", CacheItem.Status.DOWNLOADED);
		older.setStatus("b", CacheItem.Status.DOWNLOADED);
		// The pause gives newer's entry a later timestamp than older's.
		Thread.sleep(5);
		newer.setStatus("a", CacheItem.Status.CANCELLED);
		AudioCacheMap both = new AudioCacheMap(16, null);
		// Merging in both orders, and into older itself, shows the newer "a" wins either way while
		// "b", only in older, stays.
		both.merge(newer);
		both.merge(older);
		older.merge(newer);
		for (AudioCacheMap map : new AudioCacheMap[] {both, older}) {
			assertEquals(CacheItem.Status.CANCELLED, map.getStatus("a"));
			assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("b"));
		}
	}

	@Test
	public void mapSavedAndLoadedIsTheSame() throws Exception {
		AudioCacheMap map = new AudioCacheMap(16, null);
		// TRACK gets a path, cached flag, progress and status; hill.wav gets only a status, so
		// defaults are round-tripped as well.
		map.setPath(TRACK, "/sdcard/cache/river.wav");
		map.setCached(TRACK, true);
		map.setProgressAndStatus(TRACK, 1500, CacheItem.Status.PAUSED);
		map.setStatus("http://127.0.0.1:8557/tracks/hill.wav", CacheItem.Status.QUEUED);
		map.save(app, "round.dat");
		AudioCacheMap loaded = new AudioCacheMap(16, null);
		loaded.load(app, "round.dat", new BasicLoadCanceller());
		for (String key : new String[] {TRACK, "http://127.0.0.1:8557/tracks/hill.wav"}) {
			CacheItem expected = map.getItem(key);
			CacheItem actual = loaded.getItem(key);
			// Comparing the fields as lists makes one assert show every field of an entry that
			// differs.
			assertEquals(List.of(expected.status, expected.available, expected.path, expected.fileName,
					expected.progress, expected.timestamp), List.of(actual.status, actual.available,
					actual.path, actual.fileName, actual.progress, actual.timestamp));
		}
	}

	/**
	 * ONLY_IF_CHANGED false saves unconditionally; true saves only when the map has unsaved
	 * changes.
	 */
	private Intent save(boolean onlyIfChanged) {
		return new Intent("com.garmera.sabyangambus.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra("com.garmera.sabyangambus.extra.ONLY_IF_CHANGED", onlyIfChanged);
	}

	private void load(String fileName) {
		app.startService(new Intent(app, AudioCacheLoader.class)
				.putExtra("com.garmera.sabyangambus.extra.FILENAME", fileName));
	}
}
