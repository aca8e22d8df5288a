/*
 * Lists the states of loading, expanding and saving a playlist: a running state for each step,
 * followed by its outcome.
 */
package com.mivorio.dev798759.app1041014;

/**
 * What a playlist manager last did with its playlist. The managers persist it by name, so the
 * names must stay as they are.
 */
public enum PlaylistStatus
{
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
