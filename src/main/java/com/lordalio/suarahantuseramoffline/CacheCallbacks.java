package com.lordalio.suarahantuseramoffline;

/**
 * Implemented by AudioCacheService. StatusListener receives every status change of a cache item.
 */
public interface CacheCallbacks {
    interface StatusListener {
        void onStatusChanged(String filePathOrKey, CacheItem.Status status);
    }
}
