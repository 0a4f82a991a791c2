package com.lordalio.suarahantuseramoffline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the audio's URI. It holds at most maxSize items and
 * drops the least recently used one first; a dropped item that was downloaded loses its file.
 * Saver, loader and updater use it from their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {
    /** A map that holds nothing: with a maximum size of 0 each new item is dropped at once. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    private final LinkedHashMap<String, CacheItem> items;

    CacheCallbacks.StatusListener statusListener;

    EvictionListener evictionListener;

    public AudioCacheMap(final int maxSize, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // Access order keeps the least recently used item first, where removeEldestEntry sees it.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }

                CacheItem item = eldest.getValue();
                if (item.downloaded && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    if (AudioCacheMap.this.evictionListener != null) {
                        AudioCacheMap.this.evictionListener.onEvicted(item.key, item.path, deleted);
                    }
                }

                return true;
            }
        };
    }

    /** Reads a map written by save. Status is not stored, so every item comes back READY. */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.size = in.readInt();
                item.downloaded = in.readBoolean();
            }
        } finally {
            in.close();
        }

        return map;
    }

    /** Writes the items, least recently used first, so load rebuilds the same order. */
    synchronized void save(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeBoolean(item.downloaded);
            }
        } finally {
            out.close();
        }
    }

    // Returns the key's item, adding a new one if the key is unknown.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }

        return item;
    }

    /** Adds the other map's items; an item of the other map replaces one with the same key. */
    public synchronized void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public synchronized void setSize(String key, int bytes) {
        item(key).size = bytes;
    }

    public synchronized void setSizeAndStatus(String key, int bytes, CacheItem.Status status) {
        item(key).size = bytes;
        setStatus(key, status);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /** Whether the map holds an item for the key, downloaded or not. */
    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /** Whether the map holds the key's item with its file downloaded. */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** The key's item, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The stored path of the key's file, empty when none is stored. */
    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** A path in getDirectory for the key's file: the key's hash and the file name in the URI. */
    public String createPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** The path for the key's file while it is incomplete, next to the one createPath gives. */
    public String getTempPath(String key) {
        return createPath(key) + ".tmp";
    }

    /**
     * The folder downloads go to, in the shared Download folder since the map has no Context; from
     * Android 11 an app may write its own files there without a permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SuaraHantuSeramOffline").getAbsolutePath();
    }

    public interface EvictionListener {
        void onEvicted(String key, String filePath, boolean deleted);
    }
}
