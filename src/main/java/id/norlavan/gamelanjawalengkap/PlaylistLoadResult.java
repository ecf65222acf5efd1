/*
 * The values are stored and sent by name, so renaming a constant stops previously stored names
 * from matching it.
 */
package id.norlavan.gamelanjawalengkap;

/**
 * Status of a playlist manager: what it is doing or how its last load, expand or save ended.
 * The managers keep it in their preferences by name and send it in their STATUS extra.
 */
public enum PlaylistLoadResult {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
