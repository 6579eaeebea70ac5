package com.garmera.sabyangambus;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a playlist track the device's ringtone, notification sound or alarm (extra RINGTONE_TYPE,
 * a RingtoneManager.TYPE_*). The track (extra AUDIO_ITEM; an asset's folder in AUDIO_FOLDER) is
 * copied into the public folder of its kind, added to MediaStore as that kind and made the
 * default. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.garmera.sabyangambus.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.garmera.sabyangambus.SetRingtoneService.AUDIO_FOLDER");
		// Without the extra, the track becomes the ringtone.
		int type = intent.getIntExtra("com.garmera.sabyangambus.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		String kindColumn = MediaStore.Audio.Media.IS_RINGTONE;
		if(type == RingtoneManager.TYPE_NOTIFICATION)
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			kindColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
		}
		else if(type == RingtoneManager.TYPE_ALARM)
		{
			directory = Environment.DIRECTORY_ALARMS;
			kindColumn = MediaStore.Audio.Media.IS_ALARM;
		}
		// Stays ERROR unless a default was actually set, so every failure path ends in the ERROR
		// broadcast.
		String action = "com.garmera.sabyangambus.SetRingtoneService.ERROR";
		try
		{
			ContentResolver resolver = getContentResolver();
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
			values.put(kindColumn, true);
			Uri uri;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Scoped storage: MediaStore refuses a path in DATA; it makes the file in the public
				// folder itself, and the track is written through the new entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// A null uri means MediaStore made no entry. Nothing is written then, and ERROR is
				// broadcast.
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if(uri != null)
				{
					try(InputStream in = openTrack(item, folder); OutputStream out = resolver.openOutputStream(uri))
					{
						copy(in, out);
					}
					catch(IOException e)
					{
						// A copy that fails leaves no entry.
						resolver.delete(uri, null, null);
						throw e;
					}
				}
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The result is not checked. If the folder can't be made, the FileOutputStream
				// throws and ERROR is broadcast.
				dir.mkdirs();
				// A file of the same name in that folder is overwritten.
				File file = new File(dir, name);
				try(InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file))
				{
					copy(in, out);
				}
				catch(IOException e)
				{
					// A copy that fails leaves no partial file.
					file.delete();
					throw e;
				}
				String path = file.getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
				// A file set before has a row already; the new row takes its place.
				resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
				uri = resolver.insert(contentUri, values);
			}
			if(uri != null)
			{
				// This needs permission to write system settings. Without it the SecurityException
				// is caught and ERROR is broadcast.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "com.garmera.sabyangambus.SetRingtoneService.RINGTONE_SET";
			}
		}
		catch(IOException | SecurityException | IllegalArgumentException e)
		{
			// Reported by the ERROR broadcast (MediaStore throws the last two for what it refuses).
		}
		Intent broadcast = new Intent(action);
		// A receiver gets this only if its filter lists CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * An asset is read from the playlist's asset folder; any other track from the current
	 * download cache when its file is there, else from its uri.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if(item.isAsset())
		{
			// Asset paths are relative to the playlist's folder; with no folder, the uri is the
			// asset path.
			return getAssets().open(folder != null && folder.length() > 0? folder + "/" + item.uri: item.uri);
		}
		AudioCacheMap cache = AudioCacheService.getRegisteredCache("audio_cache.dat");
		CacheItem cached = cache != null? cache.getItem(item.uri): CacheItem.empty();
		// The file is checked as well, because the cache can list an item as available after its
		// file is gone.
		if(cached.available && new File(cached.path).exists())
		{
			return new FileInputStream(cached.path);
		}
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		// The streams are not closed here; the callers' try-with-resources closes both.
		byte[] buffer = new byte[8192];
		int count;
		while((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}
	}
}
