package com.garmera.sabyangambus;

/**
 * What is known of a track for the track info dialog: for a live stream, the station's Shoutcast
 * status line; for a file, the title and bitrate the file carries (the listener counts stay 0).
 */
public class ShoutcastInfo
{
	/**
	 * All counts 0 and title "". Only this instance counts as empty.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int listeners;
	/** Non-zero when the stream is up. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbps. */
	public final int bitrate;
	private final String songTitle;

	/**
	 * The arguments come in the order of a Shoutcast /7.html line: listeners, status, peak, max,
	 * unique, bitrate, song title. A null song title is kept as "".
	 */
	ShoutcastInfo(int listeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle)
	{
		this.listeners = listeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null? songTitle: "";
	}

	/**
	 * One shared instance that stands for "nothing known". The screens compare with it by
	 * reference.
	 */
	public static ShoutcastInfo empty()
	{
		// Always the same object, so an identity check finds it. A parsed line of all zeros is a
		// different instance and does not compare equal by reference.
		return EMPTY;
	}

	/**
	 * Never null; "" when no title is known.
	 */
	public String getSongTitle()
	{
		return songTitle;
	}
}
