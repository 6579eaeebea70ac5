package com.garmera.sabyangambus;

/**
 * What a track file says of itself beyond its title.
 */
public class TrackMetadata
{
	/**
	 * No field has a default, so each may be null when unset.
	 */
	public String artist;
	public String album;
	public String year;
}
