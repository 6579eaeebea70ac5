package com.garmera.sabyangambus;

/**
 * The form of the screens' track-metadata helper files: the metadata of a track, or null when it
 * has none.
 */
public interface TrackMetadataCallback
{
	/**
	 * Called with null for a track without metadata; every implementation must accept that.
	 */
	void onTrackMetadata(TrackMetadata metadata);
}
