/*
 * UNKNOWN comes first, followed by the values for load, expansion and save, each of which has its
 * own in-progress and error value.
 */
package com.obteria.wesam;

/** Status of the playlist manager's last load, expansion or save. */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
