package com.garmera.sabyangambus;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate that an asset track carries. Its one parameter is the asset's
 * AssetFileDescriptor, which the task closes. An asset that can't be read gives
 * ShoutcastInfo.empty().
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor>
{
	public AssetInfoTask(OnInfoReadyListener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors)
	{
		// Only the first descriptor is read and closed.
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The asset is a slice of the package file: only its own bytes are read.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return readMetadata(retriever);
		}
		catch(RuntimeException e)
		{
			// An unreadable or unsupported asset makes setDataSource or the read throw; that gives
			// empty info rather than failing the task.
			return ShoutcastInfo.empty();
		}
		finally
		{
			// Runs on every path, the empty result included, before the descriptor is closed.
			release(retriever);
			try
			{
				descriptor.close();
			}
			catch(IOException e)
			{
				// The descriptor is gone either way.
			}
		}
	}
}
