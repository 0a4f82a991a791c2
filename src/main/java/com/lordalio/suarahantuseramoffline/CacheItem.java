package com.lordalio.suarahantuseramoffline;

/**
 * One entry of an AudioCacheMap: the key (the audio's URI), the path of its downloaded file, its
 * size in bytes, its status and whether its file is downloaded.
 */
public class CacheItem {
    final String key;
    String path = "";
    int size;
    Status status = Status.READY;
    boolean downloaded;

    CacheItem(String key) {
        this.key = key;
    }

    /** The item reported for a key the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }
}
