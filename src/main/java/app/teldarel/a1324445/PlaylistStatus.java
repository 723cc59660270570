/*
 * Lists the states a playlist job can report: before any job, and while loading, expanding or
 * saving, with each one's outcomes.
 */
package app.teldarel.a1324445;

/**
 * Where the playlist manager's last job stands.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
