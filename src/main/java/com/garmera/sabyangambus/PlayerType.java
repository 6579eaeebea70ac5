package com.garmera.sabyangambus;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType
{
	/**
	 * The only value, so a PlayerType that is not null is STREAM.
	 */
	STREAM
}
