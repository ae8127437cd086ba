package com.mivorio.dev546104.app985278;

/**
 * Progress of a playlist manager's work. Stored by name in the manager's shared preferences and
 * sent by name in its broadcasts, so the constant names are part of the saved format.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
