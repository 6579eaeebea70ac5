package com.garmera.sabyangambus;

import android.app.PendingIntent;

/**
 * What a screen asks of the download cache. AudioCacheService implements it; the screens hold
 * the bound service through it.
 */
public interface AudioCacheController
{
	/**
	 * Told of every change of an item's status (or of its cached flag), with the item's key.
	 */
	interface StatusListener
	{
		/**
		 * The key is the one the item is stored under. After a change of only the cached flag,
		 * status is the item's unchanged status.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}

	/**
	 * Uris are the cache keys the map stores items under.
	 */
	boolean startDownload(String fromUri);

	boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String fromUri);

	boolean deleteCacheItem(String key);

	void setItemProgress(String key, int progress);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemProgressAndStatus(String key, int progress, CacheItem.Status status);

	void setItemFlag(String key, boolean flag);

	CacheItem getCacheItem(String fromUri);

	boolean isItemReady(String fromUri);

	boolean containsItem(String fromUri);

	String getCacheDirectory();

	String getItemFilePath(String fromUri);

	String getItemFileName(String fromUri);

	void setCurrentCache(String fileName);

	void loadAndMerge(String fileName);
}
