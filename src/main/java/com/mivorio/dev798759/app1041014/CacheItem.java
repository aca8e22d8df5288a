/*
 * Keeps the cache state for one URL in volatile fields, so writes from a download thread are
 * visible to other threads that read the entry.
 */
package com.mivorio.dev798759.app1041014;

/**
 * One entry of an AudioCacheMap: the state of the cached copy of one download URL.
 */
public class CacheItem {

    /**
     * The states a cached track goes through: download states, and the playback states the
     * screens mirror onto the track they show as current.
     */
    public enum CacheItemStatus {
        /**
         * A fresh entry starts at NONE. The last four values are the playback states, not download
         * ones.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // The current state of the entry
    public volatile CacheItemStatus status = CacheItemStatus.NONE;

    // Whether the downloaded file is kept (a complete download)
    public volatile boolean persistent;

    // The name of the cached file inside the cache directory, "" while there is none
    public volatile String fileName = "";

    // The last playback position stored for the track
    public volatile int progress;

    /**
     * @return a new entry with no file, status NONE
     */
    public static CacheItem getNewInstance() {
        // Each call returns a separate entry, so no state is shared between URLs.
        return new CacheItem();
    }
}
