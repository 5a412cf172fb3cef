/*
 * Names the playlist manager's states: the stages of loading, expanding and saving a playlist and
 * the ways each can end, plus UNKNOWN.
 */
package com.dorretec.badliar;

/**
 * The playlist manager's status, also stored in its preferences for readStatus.
 */
public enum PlaylistStatus {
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
