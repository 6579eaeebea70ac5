package com.garmera.sabyangambus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable so the screens can keep it in their saved state and
 * pass it in intents.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of track named in the track-type resource arrays.
	 */
	public enum Type
	{
		ASSET, FILE, STREAM, PLAYLIST;

		/**
		 * Reads a track-type string such as "stream" or "Stream"; surrounding blanks are ignored.
		 */
		static Type parse(String name)
		{
			// Locale.ROOT keeps the case mapping the same in every device locale. An unknown name
			// throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.ROOT));
		}

		public boolean isLiveStream()
		{
			return this == STREAM;
		}
	}

	/**
	 * Its null uri makes matches() false against any other item, so it only matches itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Type.FILE);

	public final String uri;
	public final String title;
	public final String description;
	public final String album;
	public final String artist;
	public final String year;
	public final Type type;

	AudioItem(String uri, String title, String description, String album, String artist, String year, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.album = album;
		this.artist = artist;
		this.year = year;
		this.type = type;
	}

	/**
	 * One shared item without a uri: it matches no item but itself.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * The same track: the same object, or two items with the same uri.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same; one null and one item do not.
		return a == b || (a != null && a.matches(b));
	}

	/**
	 * True when other is this item or has the same uri.
	 */
	public boolean matches(AudioItem other)
	{
		// Two distinct items with null uris never match.
		return other == this || (other != null && uri != null && uri.equals(other.uri));
	}

	/**
	 * An asset track: its uri is a path inside the playlist's asset folder.
	 */
	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean hasWebUri()
	{
		String lower = uri == null? "": uri.toLowerCase(Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * A file on the web; live streams and remote playlists are not downloadable.
	 */
	public boolean isDownloadable()
	{
		// Both are needed: a FILE with a local uri is not downloadable.
		return type == Type.FILE && hasWebUri();
	}

	/*
	 * Parcelable implementation.
	 */

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must be the order createFromParcel reads in. type must be non-null.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the reads follow the write order.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
