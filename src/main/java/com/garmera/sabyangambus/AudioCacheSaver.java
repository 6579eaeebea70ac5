package com.garmera.sabyangambus;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Background service that writes the map registered with AudioCacheService under FILENAME to the
 * file of that name, and reports SAVED or ERROR with the request's extras. It is started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.garmera.sabyangambus.extra.FILENAME";
	private static final String ACTION_BROADCAST_SAVED = "com.garmera.sabyangambus.AudioCacheSaver.broadcast.SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.garmera.sabyangambus.AudioCacheSaver.broadcast.ERROR";
	/**
	 * Different from AudioCacheUpdater's 3, so both services can be in the foreground at once,
	 * each with its own notification.
	 */
	private static final int NOTIFICATION_ID = 2;

	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		// Called on every start, before the intent joins the queue, so the foreground promise is
		// kept even while earlier requests are still running.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The notification of the cache's foreground services, on the channel AudioCacheService
	 * creates.
	 */
	static Notification foregroundNotification(Context context)
	{
		// "audio_cache" must be the id of the channel AudioCacheService creates.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
		String action = ACTION_BROADCAST_ERROR;
		// A file name with no registered map gets ERROR and nothing is written.
		if(map != null)
		{
			try
			{
				map.save(this, fileName);
				action = ACTION_BROADCAST_SAVED;
			}
			catch(IOException e)
			{
				// Only logged; the caller learns of the failure from the ERROR broadcast.
				e.printStackTrace();
			}
		}
		// The reply carries every extra of the request, so a receiver can match it to its own file
		// name. The default category lets filters that require it match.
		broadcastManager.sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(intent));
	}
}
