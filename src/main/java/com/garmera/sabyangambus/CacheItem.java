package com.garmera.sabyangambus;

/**
 * One entry of an AudioCacheMap: what is known of one track, under its uri. The map hands out
 * copies, so a CacheItem a caller holds does not change under it.
 */
public class CacheItem
{
	public enum Status
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * The one shared item for a key the map does not hold. It is never changed.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}

	/**
	 * A new item, like empty(), is NONE and not available, at position 0 with timestamp 0.
	 */
	public Status status = Status.NONE;
	/**
	 * True while the downloaded file is in the cache folder.
	 */
	public boolean available;
	/**
	 * Full path of the cached file, and its last part; both "" until a path is set.
	 */
	public String path = "";
	public String fileName = "";
	/**
	 * The playback position, in milliseconds.
	 */
	public int progress;
	/**
	 * Epoch milliseconds of the last change; merge keeps the entry with the larger one.
	 */
	public long timestamp;

	/**
	 * Every field is copied here; a field added to the class must be added here too, or copies
	 * lose it.
	 */
	CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.status = status;
		item.available = available;
		item.path = path;
		item.fileName = fileName;
		item.progress = progress;
		item.timestamp = timestamp;
		return item;
	}
}
