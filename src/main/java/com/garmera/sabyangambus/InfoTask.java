package com.garmera.sabyangambus;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches what can be known of one track in the background and hands it, as a ShoutcastInfo, to
 * the listener on the main thread. A cancelled task calls nothing.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo>
{
	public interface OnInfoReadyListener
	{
		void onInfoReady(ShoutcastInfo info);
	}

	private final OnInfoReadyListener listener;

	InfoTask(OnInfoReadyListener listener)
	{
		this.listener = listener;
	}

	/**
	 * AsyncTask calls onCancelled instead of this for a cancelled task, so the listener hears
	 * nothing.
	 */
	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		listener.onInfoReady(info);
	}

	/**
	 * Reads the title and bitrate that the retriever's source carries. A file has no listeners; its
	 * status is 1 because it could be read, and its bitrate (bits per second in the file) is given
	 * in kbps, as a Shoutcast status line gives it. A source that carries neither gives
	 * ShoutcastInfo.empty(); a bitrate that is not a number throws NumberFormatException.
	 */
	static ShoutcastInfo readMetadata(MediaMetadataRetriever retriever)
	{
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		// An empty title with a bitrate still gives an info; only when both are missing is it
		// empty().
		if((title == null || title.length() == 0) && bitrate == null)
		{
			return ShoutcastInfo.empty();
		}
		// Integer division: "128000" gives 128, "127999" gives 127. No bitrate gives 0.
		int kbps = bitrate != null? Integer.parseInt(bitrate.trim()) / 1000: 0;
		return new ShoutcastInfo(0, 1, 0, 0, 0, kbps, title);
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch(IOException e)
		{
			// Nothing more can be done with it.
		}
	}
}
