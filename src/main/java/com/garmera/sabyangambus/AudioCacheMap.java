package com.garmera.sabyangambus;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's records: one CacheItem per track uri, kept in least recently used order.
 * Past maxItems the least recently used entry is evicted and its file deleted. Every method is
 * synchronized, since the service, the screens' sync tasks and the cache services use a map from
 * different threads.
 *
 * The file (in the app's files dir) is written with DataOutputStream: an int format version, an
 * int entry count, then per entry, least recently used first: key (UTF), status name (UTF), path
 * (UTF), available (boolean), progress (int), timestamp (long).
 */
public class AudioCacheMap
{
	public interface EvictionListener
	{
		void onEvicted(String key, String path, boolean success);
	}

	/**
	 * Stands for "no map"; it is only compared against, never filled.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * load rejects a file whose first int differs, so a change of the record layout needs a new
	 * value here.
	 */
	private static final int FORMAT_VERSION = 1;

	/**
	 * Volatile so a listener set from another thread is seen without taking the map's lock.
	 */
	public volatile EvictionListener evictionListener;
	public volatile AudioCacheController.StatusListener statusListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxItems, EvictionListener evictionListener)
	{
		this.evictionListener = evictionListener;
		// Access order: every get moves the entry to the end, so the eldest is the least
		// recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// At most one entry goes per put. Example: with maxItems 50, the 51st distinct key
				// drops the least recently used one.
				if(size() <= maxItems)
				{
					return false;
				}
				String path = eldest.getValue().path;
				boolean success = true;
				// An empty path means no file was ever recorded, so there is nothing to delete.
				if(path.length() > 0)
				{
					File file = new File(path);
					// A file already gone counts as success.
					success = file.delete() || !file.exists();
				}
				EvictionListener listener = AudioCacheMap.this.evictionListener;
				if(listener != null)
				{
					// Every put runs under the map's lock, so the listener is called while it is
					// held and must not wait on a thread that needs this map.
					listener.onEvicted(eldest.getKey(), path, success);
				}
				// The eldest is removed after the listener has heard of it.
				return true;
			}
		};
	}

	/**
	 * The entry for the key, created (status NONE) when there is none yet.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if(item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		// Every write refreshes the timestamp; merge uses it to choose the newer copy.
		item.timestamp = System.currentTimeMillis();
		return item;
	}

	private void notifyStatus(String key, CacheItem.Status status)
	{
		AudioCacheController.StatusListener listener = statusListener;
		if(listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * True when a file path has been recorded for the key.
	 */
	public synchronized boolean contains(String key)
	{
		// get counts as a use in access order, so even this check moves the entry away from
		// eviction.
		CacheItem item = items.get(key);
		// An entry with a status but no path yet does not count as contained.
		return (item != null) && (item.path.length() > 0);
	}

	/**
	 * True when the map holds an entry for the key.
	 */
	public synchronized boolean isReady(String key)
	{
		// containsKey is not an access, so the order stays as it was. True also for an entry that
		// has only a status.
		return items.containsKey(key);
	}

	/**
	 * A copy of the key's entry, or CacheItem.empty() when there is none.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A copy, so callers cannot change the map's entry outside the lock.
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key)
	{
		CacheItem item = items.get(key);
		// Unknown keys read as NONE and no entry is made for them.
		return (item != null) ? item.status : CacheItem.Status.NONE;
	}

	/**
	 * The status listener hears of the change only when the status differs from the one held.
	 */
	public synchronized void setStatus(String key, CacheItem.Status status)
	{
		CacheItem item = obtain(key);
		// An unchanged status is not told, but obtain has still refreshed the timestamp.
		if(item.status != status)
		{
			item.status = status;
			notifyStatus(key, status);
		}
	}

	/**
	 * Sets whether the key's file is in the cache. A change is told to the status listener with
	 * the item's status, so the change is saved like a status change.
	 */
	public synchronized void setCached(String key, boolean cached)
	{
		CacheItem item = obtain(key);
		if(item.available != cached)
		{
			item.available = cached;
			// Told with the unchanged status, so the listener can save the new flag.
			notifyStatus(key, item.status);
		}
	}

	public synchronized void setProgress(String key, int progress)
	{
		// Progress changes are never told to the status listener.
		obtain(key).progress = progress;
	}

	public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status)
	{
		obtain(key).progress = progress;
		// Progress is written even when the status does not change. The lock is reentrant, so
		// setStatus runs under the same hold.
		setStatus(key, status);
	}

	public synchronized void setPath(String key, String path)
	{
		CacheItem item = obtain(key);
		item.path = path;
		// The file name is always derived from the path; e.g. "/x/audio_cache/1a_b.mp3" gives
		// "1a_b.mp3". load rebuilds it the same way, as the file does not store it.
		item.fileName = new File(path).getName();
	}

	/**
	 * Given a key, the path recorded for it. Given the file name of a cached file (no separator
	 * in it), the path of that name in the cache folder. Otherwise "".
	 */
	public synchronized String getFilePath(String keyOrFileName)
	{
		CacheItem item = items.get(keyOrFileName);
		if(item != null)
		{
			return item.path;
		}
		// A key that is not in the map and contains '/' gives "".
		if(keyOrFileName.indexOf('/') < 0)
		{
			return new File(getDirectory(), keyOrFileName).getPath();
		}
		return "";
	}

	public synchronized String getFileName(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item.fileName : "";
	}

	/**
	 * A path in the cache folder for the key: the uri's last segment, made safe as a file name,
	 * after the key's hash so that two uris ending alike get two files.
	 */
	public String createFilePath(String key)
	{
		// Null for a uri without a path, such as a bare host.
		String name = Uri.parse(key).getLastPathSegment();
		if(name == null)
		{
			name = "audio";
		}
		// Example: a last segment "my song!.mp3" becomes "my_song_.mp3", after eight hex digits of
		// the hash and an underscore. A negative hash prints as its unsigned 32-bit form, still
		// eight digits.
		name = String.format("%08x_%s", key.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * The app's own folder on external storage, as Context.getExternalFilesDir("audio_cache")
	 * names it; the callers ask without a Context.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
						"Android/data/com.garmera.sabyangambus/files/audio_cache").getPath();
	}

	/**
	 * Copies of every entry, least recently used first, without touching the order.
	 */
	private synchronized List<Map.Entry<String, CacheItem>> snapshot()
	{
		// Iterating entrySet is not an access, so taking a snapshot does not change the eviction
		// order.
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
		}
		return entries;
	}

	/**
	 * Takes in every entry of the other map that this one lacks or holds with an older timestamp.
	 */
	public void merge(AudioCacheMap other)
	{
		// The other map's lock is taken and released before this one's, so two maps merging into
		// each other never hold both locks.
		List<Map.Entry<String, CacheItem>> entries = other.snapshot();
		synchronized(this)
		{
			for(Map.Entry<String, CacheItem> entry : entries)
			{
				CacheItem mine = items.get(entry.getKey());
				// On equal timestamps this map keeps its own entry.
				if((mine == null) || (entry.getValue().timestamp > mine.timestamp))
				{
					// The stored object is the snapshot's copy, so the two maps never share a
					// CacheItem. The put moves the key to the end and may evict.
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Reads the named file of the app's files dir into this map. A missing file throws
	 * FileNotFoundException. A cancel stops the reading between entries, leaving the map part
	 * filled.
	 */
	public void load(Context context, String fileName, LoadCanceller canceller) throws IOException
	{
		try(DataInputStream in = new DataInputStream(
				new BufferedInputStream(context.openFileInput(fileName))))
		{
			// The version is checked before anything is read into the map.
			if(in.readInt() != FORMAT_VERSION)
			{
				throw new IOException("Unknown cache file format: " + fileName);
			}
			int count = in.readInt();
			// Cancellation is checked before each entry. A count of zero or less reads none.
			for(int i = 0; (i < count) && !canceller.isCancelled(); i++)
			{
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				try
				{
					item.status = CacheItem.Status.valueOf(in.readUTF());
				}
				catch(IllegalArgumentException e)
				{
					// Turned into an IOException so callers handle one kind of failure. Entries
					// read before it stay in the map.
					throw new IOException("Unknown cache item status in " + fileName, e);
				}
				item.path = in.readUTF();
				item.fileName = new File(item.path).getName();
				item.available = in.readBoolean();
				item.progress = in.readInt();
				item.timestamp = in.readLong();
				// The lock is held only for the put, not during file reads. Entries come least
				// recently used first, so the order is rebuilt. Past maxItems the eldest are
				// evicted and their files deleted.
				synchronized(this)
				{
					// A key already present is replaced and moved to the end.
					items.put(key, item);
				}
			}
		}
	}

	/**
	 * Writes this map to the named file of the app's files dir, replacing it.
	 */
	public void save(Context context, String fileName) throws IOException
	{
		// The snapshot lets the file be written outside the lock.
		List<Map.Entry<String, CacheItem>> entries = snapshot();
		try(DataOutputStream out = new DataOutputStream(
				new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
		{
			out.writeInt(FORMAT_VERSION);
			out.writeInt(entries.size());
			for(Map.Entry<String, CacheItem> entry : entries)
			{
				CacheItem item = entry.getValue();
				// writeUTF throws for a string longer than 65535 bytes once encoded.
				out.writeUTF(entry.getKey());
				// Stored by constant name: a renamed or removed Status makes older files fail to
				// load.
				out.writeUTF(item.status.name());
				out.writeUTF(item.path);
				out.writeBoolean(item.available);
				out.writeInt(item.progress);
				out.writeLong(item.timestamp);
			}
		}
	}
}
