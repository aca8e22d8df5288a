/*
 * Every operation takes an entry's key, the same string AudioCacheMap uses as its map key;
 * StatusListener is the callback type that AudioCacheMap.notifyChange calls with a key and its new
 * status.
 */
package com.mivorio.dev798759.app1041014;

/**
 * What the screens ask of the audio cache: AudioCacheService implements it.
 */
public interface AudioCacheControl {

    /**
     * Told when an entry of the cache changes status
     */
    interface StatusListener {
        void onStatusChange(String key, CacheItem.CacheItemStatus status);
    }

    String getPath(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    CacheItem getItem(String key);

    boolean removeCachedFile(String key);

    void selectFile(String key);

    boolean download(String key);

    void cancelDownload(String key);
}
