package com.garmera.sabyangambus;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

/**
 * A list of tracks with a current track and the modes that decide which track comes next. Lists
 * are made by a PlaylistExpander (from the track resources) or a PlaylistLoader (from a saved
 * file); their tracks do not change afterwards.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * How the list is kept up to date: AUTOMATIC lists are rebuilt from their track resources.
	 */
	public enum UpdateMode
	{
		AUTOMATIC
	}

	/**
	 * Why the list moves on: MANUAL is the user's next, AUTOMATIC the end of a track.
	 */
	public enum AdvanceMode
	{
		MANUAL, AUTOMATIC
	}

	private static final Random random = new Random();

	public String id;
	public String name;
	/** The asset folder of the list's asset tracks: the id up to its last "/". */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public UpdateMode updateMode;
	public String ownerClassName;
	public AudioService.State playerState = AudioService.State.Stopped;
	public String settings;
	public String options;
	public String trackData;
	public String extras;

	private final ArrayList<AudioItem> items;
	/**
	 * Kept in -1 to size() - 1; setCurrentIndex turns anything else into -1.
	 */
	private int currentIndex = -1;
	// The shuffled play order: order[k] is the index of the k-th track to play. It is made by
	// shuffle(), and used only while shuffleMode is SHUFFLE.
	private int[] order;

	private Playlist(ArrayList<AudioItem> items)
	{
		this.items = items;
	}

	/**
	 * The managers hand lists over between threads: build() and createPlaylist() finish each list
	 * while holding this class's lock, so taking the lock here makes all they wrote visible to
	 * the calling thread before it compares or copies lists.
	 */
	public static synchronized void sync()
	{
	}

	/**
	 * True when one of the tracks is a remote playlist, which only a manager's expansion can turn
	 * into tracks.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Only indexes both arrays have are looked at; files serves only to bound the count.
		for(int i = 0; i < types.length && i < files.length; i++)
		{
			if(AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST)
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/**
	 * The track at index, or null for an index outside the list.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index)? items.get(index): null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item == null? null: item.uri;
	}

	/**
	 * The index of the current track, -1 when there is none.
	 */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * An index outside the list leaves no current track (-1).
	 */
	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index)? index: -1;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index)
	{
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * The index of this very item object, -1 when the list does not hold it.
	 */
	public int indexOf(AudioItem item)
	{
		for(int i = 0; i < items.size(); i++)
		{
			if(items.get(i) == item)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of the first track with this uri, -1 when there is none.
	 */
	public int indexOfUri(String uri)
	{
		for(int i = 0; i < items.size(); i++)
		{
			if(items.get(i).uri != null && items.get(i).uri.equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the track after the current one in play order and returns its index. With repeat
	 * ONE_TRACK the end of a track (AUTOMATIC) plays it again. Past the last track the list starts
	 * over, unless repeat is OFF: then it returns -1 and the current track stays.
	 */
	public int next(AdvanceMode mode)
	{
		if(items.isEmpty())
		{
			return -1;
		}
		// A MANUAL next always moves on, even under ONE_TRACK; without a current track ONE_TRACK
		// takes the normal step.
		if(mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return currentIndex;
		}
		// With no current track the position is -1, so next goes to play position 0: the first
		// track, or the first of the shuffled order.
		int position = playPosition() + 1;
		if(position >= items.size())
		{
			if(repeatMode == RepeatMode.OFF)
			{
				return -1;
			}
			position = 0;
		}
		// trackAt turns the play position into an item index.
		currentIndex = trackAt(position);
		return currentIndex;
	}

	/**
	 * Moves to the track before the current one in play order and returns its index. Before the
	 * first track it goes to the last, unless repeat is OFF: then it returns -1 and the current
	 * track stays.
	 */
	public int previous()
	{
		if(items.isEmpty())
		{
			return -1;
		}
		// With no current track the position is -2: under repeat OFF -1 is returned, otherwise the
		// last track in play order.
		int position = playPosition() - 1;
		if(position < 0)
		{
			if(repeatMode == RepeatMode.OFF)
			{
				return -1;
			}
			position = items.size() - 1;
		}
		currentIndex = trackAt(position);
		return currentIndex;
	}

	/**
	 * Makes a new random play order that holds every track once, with the current track first so
	 * that all the others follow it.
	 */
	public void shuffle()
	{
		int size = items.size();
		int[] newOrder = new int[size];
		for(int i = 0; i < size; i++)
		{
			newOrder[i] = i;
		}
		// Fisher-Yates: nextInt(i + 1) may pick i itself, and every order comes out equally
		// likely.
		for(int i = size - 1; i > 0; i--)
		{
			swap(newOrder, i, random.nextInt(i + 1));
		}
		// With no current track (-1) nothing matches and the order stays as drawn. Example: {2, 0,
		// 1} with current 1 becomes {1, 0, 2}.
		for(int k = 0; k < size; k++)
		{
			if(newOrder[k] == currentIndex)
			{
				swap(newOrder, 0, k);
				break;
			}
		}
		// currentIndex is left as it was; only the order changes.
		order = newOrder;
	}

	/**
	 * The same list: the same id.
	 */
	public boolean isSameList(Playlist other)
	{
		// Lists without an id are the same only as the very same object.
		return other == this || (other != null && id != null && id.equals(other.id));
	}

	/**
	 * The same list with the same tracks at the same indexes.
	 */
	public boolean isEqualTo(Object o)
	{
		// Sizes are compared first, so the loop never reads past the end of the other list.
		if(!(o instanceof Playlist) || !isSameList((Playlist)o) || ((Playlist)o).size() != size())
		{
			return false;
		}
		for(int i = 0; i < items.size(); i++)
		{
			if(!items.get(i).matches(((Playlist)o).items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * True when other plays the same tracks in the same order as this list.
	 */
	public boolean hasSameOrder(Playlist other)
	{
		if(other == this)
		{
			return true;
		}
		if(other == null || other.size() != size())
		{
			return false;
		}
		// Compares play order, not ids: a shuffled list matches a sequential one whose items stand
		// in that order.
		for(int k = 0; k < items.size(); k++)
		{
			if(!items.get(trackAt(k)).matches(other.items.get(other.trackAt(k))))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The play-order position of the current track, -1 when there is none. A list in SHUFFLE
	 * mode that has no shuffled order yet gets one here.
	 */
	private int playPosition()
	{
		if(shuffleMode == ShuffleMode.SHUFFLE && order == null)
		{
			shuffle();
		}
		for(int k = 0; k < items.size(); k++)
		{
			if(trackAt(k) == currentIndex)
			{
				return k;
			}
		}
		return -1;
	}

	private int trackAt(int position)
	{
		// Under SEQUENTIAL the order is kept but ignored; switching back to SHUFFLE reuses it,
		// since only a missing order makes a new one.
		return shuffleMode == ShuffleMode.SHUFFLE && order != null? order[position]: position;
	}

	private static void swap(int[] a, int i, int j)
	{
		int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	private static String entry(String[] array, int i)
	{
		// A missing or short array gives null for that entry.
		return array != null && i < array.length? array[i]: null;
	}

	/**
	 * Builds a Playlist from track resources, expanding remote playlist entries (M3U) into their
	 * tracks when asked to.
	 */
	public static class PlaylistExpander
	{
		public String id;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String settings;
		public String options;
		public String trackData;
		public String extras;

		private String name;
		private final ArrayList<AudioItem> items = new ArrayList<>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.IDLE;
		private volatile HttpURLConnection connection;

		/**
		 * A builder for a screen's list; its owner is the screen's class.
		 */
		public PlaylistExpander(Context context)
		{
			// The id stays null until set, and so does the built list's folder.
			ownerClassName = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the resource arrays as they are, without expanding.
		 */
		public PlaylistExpander loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// types[i] is read without entry(), so types needs at least as many entries as files;
			// titles and descriptions may be shorter.
			for(int i = 0; i < files.length; i++)
			{
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), null, null, null,
						AudioItem.Type.parse(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks, fetching each remote playlist entry and adding its tracks in its place.
		 * A fetch that fails makes the expansion fail: build() then gives null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			setState(PlaylistLoader.LoaderState.STARTED);
			try
			{
				// A cancel stops the loop before the next entry; tracks added so far stay in
				// items, but build() then gives null.
				for(int i = 0; i < files.length && !isCancelled(); i++)
				{
					AudioItem.Type type = AudioItem.Type.parse(types[i]);
					if(type == AudioItem.Type.PLAYLIST)
					{
						fetch(files[i], entry(descriptions, i));
					}
					else
					{
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), null, null, null, type));
					}
				}
				setState(PlaylistLoader.LoaderState.DONE);
			}
			catch(IOException e)
			{
				// A connection cut by cancel() also lands here; setState leaves CANCELLED in
				// place, so the expansion does not turn FAILED.
				e.printStackTrace();
				setState(PlaylistLoader.LoaderState.FAILED);
			}
			return this;
		}

		/**
		 * Reads an M3U list: each web entry becomes a track titled by its "#EXTINF:<seconds>,<title>"
		 * line, a live stream when the length is negative (-1), a file otherwise.
		 */
		private void fetch(String address, String description) throws IOException
		{
			setState(PlaylistLoader.LoaderState.RUNNING);
			HttpURLConnection c = (HttpURLConnection)new URL(address).openConnection();
			// Published before the cancel check below: a cancel that came earlier is seen by that
			// check, one that comes later finds c and disconnects it.
			connection = c;
			try
			{
				// 15 seconds each for connecting and for reading, so a stalled server ends in an
				// IOException.
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				if(isCancelled())
				{
					return;
				}
				int code = c.getResponseCode();
				if(code != HttpURLConnection.HTTP_OK)
				{
					throw new IOException(address + ": HTTP " + code);
				}
				try(BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)))
				{
					String title = null;
					AudioItem.Type type = AudioItem.Type.FILE;
					String line;
					while((line = reader.readLine()) != null && !isCancelled())
					{
						line = line.trim();
						if(line.startsWith("#EXTINF:"))
						{
							int comma = line.indexOf(',');
							// "#EXTINF:" is 8 characters. "#EXTINF:-1,Radio" gives length "-1", a
							// STREAM titled "Radio"; "#EXTINF:245,Song" gives a FILE titled
							// "Song"; with no comma there is no title.
							String length = comma < 0? line.substring(8): line.substring(8, comma);
							type = length.trim().startsWith("-")? AudioItem.Type.STREAM: AudioItem.Type.FILE;
							title = comma < 0? null: line.substring(comma + 1).trim();
						}
						else if(line.length() > 0 && !line.startsWith("#"))
						{
							AudioItem item = new AudioItem(line, title, description, null, null, null, type);
							// An entry that is not a web uri is dropped, yet still uses up the
							// #EXTINF line before it.
							if(item.hasWebUri())
							{
								items.add(item);
							}
							// Title and type hold for the next uri line only.
							title = null;
							type = AudioItem.Type.FILE;
						}
					}
				}
			}
			finally
			{
				// Cleared before disconnecting, so a later cancel() does not reach a finished
				// connection.
				connection = null;
				c.disconnect();
			}
		}

		/**
		 * The list, or null when the expansion failed or was cancelled.
		 */
		public Playlist build()
		{
			if(state == PlaylistLoader.LoaderState.FAILED || isCancelled())
			{
				return null;
			}
			// Held so that Playlist.sync() on another thread sees every field set below.
			synchronized(Playlist.class)
			{
				// Copied, so tracks the expander adds afterwards do not reach the built list.
				Playlist p = new Playlist(new ArrayList<>(items));
				p.id = id;
				p.name = name;
				// "lists/rock/a" gives "lists/rock"; an id with no "/" gives an empty folder.
				p.folder = id == null? null: id.substring(0, Math.max(id.lastIndexOf('/'), 0));
				p.updateMode = updateMode;
				p.shuffleMode = shuffleMode;
				p.repeatMode = repeatMode;
				p.ownerClassName = ownerClassName;
				p.settings = settings;
				p.options = options;
				p.trackData = trackData;
				p.extras = extras;
				// Made here while there is no current track, so the order is random from its first
				// place.
				if(shuffleMode == ShuffleMode.SHUFFLE)
				{
					p.shuffle();
				}
				return p;
			}
		}

		/**
		 * Stops the expansion. A fetch that waits for the server is cut off; one that is reading
		 * stops at its next line.
		 */
		public void cancel()
		{
			// Set before disconnecting, so the IOException the cut causes meets a CANCELLED state
			// that setState will not overwrite.
			state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection c = connection;
			if(c != null)
			{
				c.disconnect();
			}
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isStarted()
		{
			return state == PlaylistLoader.LoaderState.STARTED;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		private void setState(PlaylistLoader.LoaderState newState)
		{
			// A cancel is never overwritten.
			if(!isCancelled())
			{
				state = newState;
			}
		}
	}

	/**
	 * Saves a Playlist as JSON in the app's files folder, and loads it back.
	 */
	public static class PlaylistLoader
	{
		/**
		 * IDLE before any work; STARTED once asked, before reading or writing; RUNNING while
		 * reading or writing; then DONE, FAILED or CANCELLED.
		 */
		public enum LoaderState
		{
			IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED
		}

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the loaded or saved file was saved. */
		public long timestampMillis;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException, a file
		 * that cannot be read or is not a saved list IOException.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			setState(LoaderState.STARTED);
			try(InputStream in = context.openFileInput(fileName))
			{
				setState(LoaderState.RUNNING);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) != -1; )
				{
					// A cancel returns at once; the state stays CANCELLED and nothing is parsed.
					if(isCancelled())
					{
						return;
					}
					bytes.write(buffer, 0, n);
				}
				// Read whole, then decoded as UTF-8, the charset save() writes.
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestampMillis = json.getLong("timestampMillis");
				setState(LoaderState.DONE);
			}
			catch(IOException e)
			{
				// FileNotFoundException is an IOException, so a missing file also ends FAILED.
				setState(LoaderState.FAILED);
				throw e;
			}
			catch(JSONException e)
			{
				setState(LoaderState.FAILED);
				throw new IOException(fileName + ": " + e.getMessage(), e);
			}
		}

		/**
		 * The list that load() read.
		 */
		public Playlist createPlaylist(Context context) throws IOException
		{
			try
			{
				JSONArray tracks = json.getJSONArray("tracks");
				ArrayList<AudioItem> items = new ArrayList<>();
				for(int i = 0; i < tracks.length(); i++)
				{
					JSONObject t = tracks.getJSONObject(i);
					items.add(new AudioItem(string(t, "uri"), string(t, "title"), string(t, "description"),
							string(t, "album"), string(t, "artist"), string(t, "year"), AudioItem.Type.valueOf(t.getString("type"))));
				}
				// The same lock as build(), for Playlist.sync().
				synchronized(Playlist.class)
				{
					Playlist p = new Playlist(items);
					p.id = string(json, "id");
					p.name = string(json, "name");
					p.folder = string(json, "folder");
					// valueOf throws IllegalArgumentException for an unknown name; it is turned
					// into an IOException below.
					p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
					p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
					// A null updateMode is not written, so a missing key reads as null.
					p.updateMode = json.isNull("updateMode")? null: UpdateMode.valueOf(json.getString("updateMode"));
					p.ownerClassName = string(json, "ownerClassName");
					p.playerState = AudioService.State.valueOf(json.getString("playerState"));
					p.settings = string(json, "settings");
					p.options = string(json, "options");
					p.trackData = string(json, "trackData");
					p.extras = string(json, "extras");
					// An index outside the tracks becomes -1.
					p.setCurrentIndex(json.getInt("currentIndex"));
					// Kept as saved even under SEQUENTIAL, where trackAt ignores it.
					JSONArray order = json.optJSONArray("order");
					if(order != null)
					{
						p.order = new int[order.length()];
						for(int k = 0; k < p.order.length; k++)
						{
							p.order[k] = order.getInt(k);
						}
					}
					return p;
				}
			}
			catch(JSONException | IllegalArgumentException e)
			{
				throw new IOException("not a saved playlist: " + e.getMessage(), e);
			}
		}

		/**
		 * Writes the list, stamped with the current time.
		 */
		public void save(Context context, String fileName) throws IOException
		{
			setState(LoaderState.STARTED);
			try
			{
				Playlist p = playlist;
				JSONArray tracks = new JSONArray();
				for(AudioItem item : p.items)
				{
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("album", item.album).put("artist", item.artist)
							.put("year", item.year).put("type", item.type.name()));
				}
				JSONObject out = new JSONObject();
				// org.json drops a key put with a null value; string() reads a missing key as
				// null, so null fields survive the round trip.
				out.put("id", p.id).put("name", p.name).put("folder", p.folder)
						.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
						.put("updateMode", p.updateMode == null? null: p.updateMode.name())
						.put("ownerClassName", p.ownerClassName).put("playerState", p.playerState.name())
						.put("settings", p.settings).put("options", p.options).put("trackData", p.trackData)
						.put("extras", p.extras).put("currentIndex", p.currentIndex).put("tracks", tracks);
				if(p.order != null)
				{
					JSONArray order = new JSONArray();
					for(int track : p.order)
					{
						order.put(track);
					}
					out.put("order", order);
				}
				// Stamped before the write, so timestampMillis changes even when the write then
				// fails.
				timestampMillis = System.currentTimeMillis();
				out.put("timestampMillis", timestampMillis);
				try(OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE))
				{
					// RUNNING only once the file is open.
					setState(LoaderState.RUNNING);
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				setState(LoaderState.DONE);
			}
			catch(IOException e)
			{
				setState(LoaderState.FAILED);
				throw e;
			}
			catch(JSONException e)
			{
				setState(LoaderState.FAILED);
				throw new IOException(fileName + ": " + e.getMessage(), e);
			}
		}

		public boolean isStarted()
		{
			return state == LoaderState.STARTED;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}

		private void setState(LoaderState newState)
		{
			// A cancel set from another thread is never overwritten.
			if(!isCancelled())
			{
				state = newState;
			}
		}

		private static String string(JSONObject o, String key) throws JSONException
		{
			return o.isNull(key)? null: o.getString(key);
		}
	}
}
