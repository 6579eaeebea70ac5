package com.garmera.sabyangambus;

/**
 * What a playlist manager is doing, or how its last load, expansion or save ended. The managers
 * keep it in their preferences under its name.
 */
public enum PlaylistStatus
{
	/**
	 * Stored by name, so renaming or removing a constant loses values already stored.
	 */
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	SAVED,
	EXPANDED,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	ERROR_SAVING,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
