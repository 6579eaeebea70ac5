package com.garmera.sabyangambus;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that records a finished download in the cache that started it when that
 * cache is no longer the current one (action SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY,
 * PATH). The cache's registered map is updated when there is one, else its file is read; either
 * way the file is written again. Replies SAVED or ERROR with the request's extras, which
 * AudioCacheService uses for KEY, PATH and the autoplay extras. It is started as a foreground
 * service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String ACTION_SET_DOWNLOADED = "com.garmera.sabyangambus.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String ACTION_BROADCAST_SAVED = "com.garmera.sabyangambus.AudioCacheUpdater.broadcast.SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.garmera.sabyangambus.AudioCacheUpdater.broadcast.ERROR";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garmera.sabyangambus.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.garmera.sabyangambus.extra.KEY";
	private static final String EXTRA_PATH = "com.garmera.sabyangambus.extra.PATH";
	/**
	 * Different from AudioCacheSaver's 2, so the two notifications do not replace each other.
	 */
	private static final int NOTIFICATION_ID = 3;

	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Every start came from startForegroundService, so each one is answered with startForeground.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			// Any other action gets no reply.
			return;
		}
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String action = ACTION_BROADCAST_ERROR;
		try
		{
			AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
			if(map == null)
			{
				// No eviction listener: files evicted while this map loads or updates are deleted
				// without a report.
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try
				{
					map.load(this, fileName, new BasicLoadCanceller());
				}
				catch(FileNotFoundException e)
				{
					// The cache has no file yet: the download is its first entry.
				}
			}
			// Each setter creates the entry if the load did not. A registered map's status
			// listener hears of the cached flag and then of DOWNLOADED.
			map.setPath(key, intent.getStringExtra(EXTRA_PATH));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// Also saves a registered map, so its file and its memory agree afterwards.
			map.save(this, fileName);
			action = ACTION_BROADCAST_SAVED;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// A reply is sent for every SET_DOWNLOADED, success or not.
		broadcastManager.sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
