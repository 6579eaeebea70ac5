package com.garmera.sabyangambus;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the title and bitrate that a track file carries. Its one parameter is a file path or an
 * http(s) uri. A file that can't be opened or read gives ShoutcastInfo.empty().
 */
public class FileInfoTask extends InfoTask<String>
{
	public FileInfoTask(OnInfoReadyListener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris)
	{
		String uri = uris[0];
		String lower = uri.toLowerCase(Locale.ROOT);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if(lower.startsWith("http://") || lower.startsWith("https://"))
			{
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(uri);
			}
			// The NumberFormatException readMetadata throws for a bad bitrate is a
			// RuntimeException too, so it also gives empty().
			return readMetadata(retriever);
		}
		catch(RuntimeException e)
		{
			// setDataSource throws for a source it can't open or read.
			return ShoutcastInfo.empty();
		}
		finally
		{
			release(retriever);
		}
	}
}
