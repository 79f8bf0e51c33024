package com.zentetix.alge017;

/**
 * The step a playlist manager is at; its name is stored in the manager's preferences and sent in
 * its broadcasts.
 */
public enum PlaylistStatus
{
    /**
     * UNKNOWN is what getStatus returns when no status has been recorded yet.
     */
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
