package com.garmera.sabyangambus;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Background service that downloads FROM_URI over HTTP into TO_PATH, one request at a time. It
 * reports DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, 0 when unknown), then DOWNLOADED,
 * CANCELLED or ERROR (with ERROR_MESSAGE), each as a local broadcast that carries the request's
 * extras. A response of a type in UNACCEPTABLE_MIME_TYPES is refused. A cancelled or failed
 * download leaves no partial file.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.garmera.sabyangambus.FileDownloader.action.CANCEL";
	private static final String ACTION_BROADCAST_DOWNLOADING = "com.garmera.sabyangambus.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_BROADCAST_PROGRESS = "com.garmera.sabyangambus.FileDownloader.broadcast.PROGRESS";
	private static final String ACTION_BROADCAST_DOWNLOADED = "com.garmera.sabyangambus.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_BROADCAST_CANCELLED = "com.garmera.sabyangambus.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_BROADCAST_ERROR = "com.garmera.sabyangambus.FileDownloader.broadcast.ERROR";
	private static final String EXTRA_FROM_URI = "com.garmera.sabyangambus.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.garmera.sabyangambus.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.garmera.sabyangambus.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garmera.sabyangambus.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.garmera.sabyangambus.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.garmera.sabyangambus.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.garmera.sabyangambus.extra.ERROR_MESSAGE";

	/**
	 * At most one PROGRESS broadcast per this many milliseconds.
	 */
	private static final long PROGRESS_INTERVAL = 500;

	/**
	 * Uris a CANCEL has arrived for. Written on the main thread, read by the download loop.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A cancel is marked here, on arrival, so the running download and any queued one for the
	 * uri see it. The cancel is still queued: when its turn comes, every download it was meant
	 * for has run, and the mark is taken off.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as the intent arrives, not in the queue, which is how the
		// mark reaches a download already running.
		if(ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void reply(String action, Intent request)
	{
		// The request's extras go back with every reply, so a receiver can tell by FROM_URI which
		// download it is about. With the category set, a receiver's filter must list
		// CATEGORY_DEFAULT to match.
		broadcastManager.sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(request));
	}

	private void replyError(Intent request, String message)
	{
		broadcastManager.sendBroadcast(new Intent(ACTION_BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(request)
				.putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if(ACTION_CANCEL.equals(intent.getAction()))
		{
			// The mark comes off only now, so every download queued before this cancel was
			// refused; one queued after it runs normally.
			cancelledUris.remove(fromUri);
			return;
		}
		if(cancelledUris.contains(fromUri))
		{
			reply(ACTION_BROADCAST_CANCELLED, intent);
			return;
		}
		File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
		HttpURLConnection connection = null;
		// Stays false until the file is about to be opened, so a failure before that leaves a file
		// already at TO_PATH alone.
		boolean writing = false;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if(accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// This sends the request; any code but 200, 206 included, is an error.
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK)
			{
				replyError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
				return;
			}
			// "text/html; charset=utf-8" is compared as "text/html".
			String type = connection.getContentType();
			List<String> badTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if((type != null) && (badTypes != null) &&
			   badTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				replyError(intent, "Refused content type " + type + ": " + fromUri);
				return;
			}
			// getContentLength gives -1 for an unknown length; that becomes 0, the "unknown" of
			// TOTAL_BYTES.
			long totalSize = Math.max(connection.getContentLength(), 0);
			reply(ACTION_BROADCAST_DOWNLOADING, intent);

			file.getParentFile().mkdirs();
			writing = true;
			boolean cancelled = false;
			try(InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[16 * 1024];
				long progressSize = 0;
				// The first chunk is reported at once.
				long lastProgressTime = SystemClock.uptimeMillis() - PROGRESS_INTERVAL;
				int count;
				while((count = in.read(buffer)) != -1)
				{
					// The mark is looked at only after a read returns, so the chunk just read is
					// dropped, and a read that is still waiting does not see it.
					if(cancelledUris.contains(fromUri))
					{
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progressSize += count;
					// uptimeMillis does not jump when the wall clock is set.
					long now = SystemClock.uptimeMillis();
					if(now - lastProgressTime >= PROGRESS_INTERVAL)
					{
						lastProgressTime = now;
						broadcastManager.sendBroadcast(new Intent(ACTION_BROADCAST_PROGRESS)
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtras(intent)
								.putExtra(EXTRA_PROGRESS_BYTES, progressSize)
								.putExtra(EXTRA_TOTAL_BYTES, totalSize));
					}
				}
			}
			// Both streams are closed by now, so the file can be deleted.
			if(cancelled)
			{
				file.delete();
				reply(ACTION_BROADCAST_CANCELLED, intent);
				return;
			}
			reply(ACTION_BROADCAST_DOWNLOADED, intent);
		}
		catch(IOException e)
		{
			// A failure while writing deletes the file, so no partial file stays.
			if(writing)
			{
				file.delete();
			}
			replyError(intent, e.toString());
		}
		finally
		{
			// Runs on every return too, so the connection is released however the request ended.
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
