package com.quavero.laguostkoki2kecil.mp3ceria;

/**
 * The state of a playlist manager's last request, kept in its shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	/**
	 * LOADING, EXPANDING and SAVING are requests still under way.
	 */
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDED,
	SAVED,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
