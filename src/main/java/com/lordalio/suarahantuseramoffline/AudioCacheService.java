/*
 * Runs an Android service, both started and bound, that keeps the current AudioCacheMap of audio
 * items and turns requests into work for helper services: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write named cache files, and AudioCacheUpdater
 * records downloads that belong to another cache file. Requests arrive as intent actions in
 * onStartCommand or as direct calls through the binder. Results come back as local broadcasts
 * caught by the four inner receivers, which update item status and send the service's own local
 * broadcasts. Each enqueued download opens a foreground job on a shared progress notification;
 * when the open count drops to zero, the map is saved if a status changed since the last finished
 * save. A static, process-wide registry keyed by file name holds the maps, and the saver and
 * loader intents carry only that name.
 */
package com.lordalio.suarahantuseramoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallbacks {
    /**
     * Process-wide map from cache file name to its AudioCacheMap, created lazily by registerCache
     * as a ConcurrentHashMap; findCache returns null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Evaluates to 1024 and is the size argument for every AudioCacheMap this class creates,
     * including the placeholders made in switchCache.
     */
    private static final int DEFAULT_CACHE_SIZE = 1 * 1024;
    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so they rely on onCreate
     * having run.
     */
    LocalBroadcastManager localBroadcaster;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of open foreground jobs: raised once for each enqueueDownload call that gets past the
     * pending check, and lowered by finishForegroundJob when that job ends; zero means the
     * notification can be removed.
     */
    private int activeForegroundCount;
    /**
     * URIs with a download underway; set back to null rather than left empty, and isPending treats
     * null as nothing pending.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty; saveCacheFile refuses a second
     * save of the same name until a saver broadcast for that name clears it.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file the loader is reading for a plain load, or empty; startLoader skips a
     * repeat request for the same name while it is set.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheMap cache;

    /**
     * Name the current map belongs to; empty until the first selectCache, which then carries the
     * entries gathered meanwhile into the chosen file's map.
     */
    private String currentFileName = "";

    /**
     * Name whose load waits for the running save to end; every saver outcome starts its loader and
     * then clears it.
     */
    private String queuedFileName = "";

    /**
     * Optional second receiver of each status change, called after the local STATUS_CHANGE
     * broadcast; null means none.
     */
    private CacheCallbacks.StatusListener externalListener;

    /**
     * Time of the latest status change or finished load; needsSave compares it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Start time of the last save that reported success, copied from saveStartTime by the saver
     * receiver.
     */
    private long lastSaveTime;

    /**
     * Stamped when a save is started and copied into lastSaveTime only when that save reports
     * success.
     */
    private long saveStartTime;

    /**
     * Given to every map this service creates or adopts; it is called with the key, the file path
     * and whether the file was deleted, and sends DELETED on success or an ERROR broadcast naming
     * the path on failure.
     */
    private AudioCacheMap.EvictionListener deleteListener =
            (key, filePath, deleted) -> {
                if (deleted) {
                    broadcastDeleted(key, filePath);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                }
            };

    /**
     * Attached to the current map; each status change marks the map as changed for needsSave,
     * announces the key and the status name in a local STATUS_CHANGE broadcast, and then forwards
     * to externalListener.
     */
    private CacheCallbacks.StatusListener statusListener =
            (filePathOrKey, status) -> {
                lastChangeTime = System.currentTimeMillis();
                Intent local = new Intent();
                local.setAction("com.example.suarahantuseramoffline.AudioCache.broadcast.STATUS_CHANGE");
                local.addCategory(Intent.CATEGORY_DEFAULT);
                local.putExtra("com.example.suarahantuseramoffline.extra.STATUS", status.name());
                local.putExtra("com.example.suarahantuseramoffline.extra.FILE", filePathOrKey);
                localBroadcaster.sendBroadcast(local);
                if (externalListener != null) {
                    externalListener.onStatusChanged(filePathOrKey, status);
                }
            };

    /**
     * Builds a first empty map with the delete listener only; the status listener is attached in
     * onCreate, after localBroadcaster exists.
     */
    public AudioCacheService() {
        currentFileName = "";
        queuedFileName = "";
        cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Every call re-posts under the same notification id, so several downloads share one
     * notification while the count records how many must end before it is removed.
     */
    private void showForegroundNotification(Notification notification) {
        activeForegroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts AudioCacheUpdater as a foreground service to mark a download done in a cache file
     * other than the current one; nothing is sent if any of the three strings is null or empty.
     */
    private void startDownloadUpdate(
            String cacheFilePath, String fromUri, String toPath, Intent downloadedIntent) {
        if (cacheFilePath != null
                && !cacheFilePath.isEmpty()
                && fromUri != null
                && !fromUri.isEmpty()
                && toPath != null
                && !toPath.isEmpty()) {
            Intent i = new Intent("com.example.suarahantuseramoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // The downloader broadcast's extras are copied first so that the three extras put
            // below overwrite any extras of the same names.
            if (downloadedIntent != null) {
                i.putExtras(downloadedIntent.getExtras());
            }

            i.putExtra("com.example.suarahantuseramoffline.extra.AUDIO_CACHE_FILENAME", cacheFilePath);
            i.putExtra("com.example.suarahantuseramoffline.extra.KEY", fromUri);
            i.putExtra("com.example.suarahantuseramoffline.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored; registering
     * again under the same name replaces the earlier map.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Persists notfound_<name> = true in the private AudioCacheService preferences; loadCacheFile
     * reads this flag and skips that name from then on, and nothing in this class clears it.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes to disk in the background, but reads through the same
                    // preferences object see the new value at once.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for the named map unless that name is already being saved; the map is
     * registered under the name first, and the intent carries only the name. saveStartTime is
     * stamped here so a later success counts every change up to this moment as saved.
     */
    private void saveCacheFile(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            i.putExtra("com.example.suarahantuseramoffline.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Makes current the map registered under fileName, or a new placeholder when none is
     * registered, and attaches this service's listeners to it; currentFileName is updated in both
     * branches.
     */
    private void switchCache(String fileName, boolean copyPending) {
        AudioCacheMap previous = findCache(fileName);
        // No map is registered for this name yet. A placeholder is registered at once and the
        // loader started, so calls made before loading finishes land in the placeholder. With
        // copyPending it starts with the entries collected in the current map.
        if (previous == null) {
            AudioCacheMap pending = cache;
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            if (copyPending && pending != null) {
                cache.merge(pending);
            }
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            startLoader(fileName);
        } else {
            // The registered map gets this service's listeners before it becomes current, so its
            // later status changes and evictions reach this service's broadcasts.
            previous.evictionListener = deleteListener;
            previous.statusListener = statusListener;
            // Merging is skipped when the registered map already is the current one, which is the
            // case when the current map is the placeholder registered for this name.
            if (copyPending && cache != null && previous != cache) {
                previous.merge(cache);
            }

            cache = previous;
        }

        currentFileName = fileName;
    }

    // Merges a previously loaded cache file into the current one, then deletes the old file.
    private boolean mergeAndDelete(String oldFileName) {
        if (oldFileName != null && oldFileName.length() > 0 && !oldFileName.equals(currentFileName)) {
            AudioCacheMap previousCache = findCache(oldFileName);
            if (previousCache != null) {
                previousCache.evictionListener = deleteListener;
                previousCache.statusListener = statusListener;
                if (previousCache != cache && cache != null) {
                    previousCache.merge(cache);
                }

                // The merged map becomes current and is registered under the current name, so the
                // next save writes it to the current file.
                cache = previousCache;
                registerCache(currentFileName, cache);

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the outcome of the background delete is ignored.
                File file = getFileStreamPath(oldFileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask =
                            new FileDeleteTask(
                                    (boolean deleted) -> {
                                    });
                    deleteTask.execute(path);
                }

                // Marking the old name not found stops loadCacheFile from requesting it again even
                // if the delete fails; removing its registry entry means findCache no longer
                // returns the merged map under the old name.
                markFileNotFound(this, oldFileName);
                if (oldFileName != null && oldFileName.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(oldFileName);
                }

                return true;
            } else {
                // No map is registered under the old name, so nothing is merged and the loader
                // receiver sends no LOADED broadcast.
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Starts a save of the current map only when a status change is newer than the last finished
     * save; called when the foreground count reaches zero and on destroy.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            saveCacheFile(currentFileName, cache);
        }
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as broadcastDownloaded, with the path of the file
     * already on disk.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.example.suarahantuseramoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.suarahantuseramoffline.extra.FROM_URI", fromUri);
        i.putExtra("com.example.suarahantuseramoffline.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Example: a change at 1000, a save started at 1200, a change at 1300, then the save succeeds.
     * lastSaveTime becomes 1200 and 1300 > 1200, so another save is still needed. With both times
     * at their initial 0 it returns false.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Created once and reused, so progress updates and new downloads edit the same notification;
     * its channel id audio_cache matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Sets the set to null once it empties; a URI not in the set is ignored.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Closes one foreground job; at zero the map is saved if changed and the notification is
     * removed. The clamp holds the count at zero if more jobs are closed than opened. Example: two
     * downloads give 2, the first end gives 1 and keeps the notification, and the second gives 0.
     */
    private void finishForegroundJob() {
        activeForegroundCount--;
        if (activeForegroundCount <= 0) {
            activeForegroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last backslash if there is no '/'. For
     * example 'a/b/c.mp3' gives 'c.mp3', a name with neither separator is returned whole, and null
     * gives an empty string.
     */
    private static String fileNameOf(String uri) {
        if (uri == null) {
            return "";
        } else {
            int end = uri.lastIndexOf('/');
            if (end < 0) {
                end = uri.lastIndexOf('\\');
            }

            if (end >= 0) {
                uri = uri.substring(end + 1);
            }

            return uri;
        }
    }

    /**
     * Saves the current map under the given name, which can differ from currentFileName when a
     * SAVE_CACHE intent names another file.
     */
    private void saveCache(String fileName) {
        saveCacheFile(fileName, cache);
    }

    /**
     * ArraySet keeps each URI once, so the second add that comes with the DOWNLOADING broadcast
     * changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Starts AudioCacheLoader for a plain load as a normal started service; a request for the same
     * name is skipped while loadingFileName holds it, and the result arrives in
     * AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.example.suarahantuseramoffline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(i);
            // Clearing the queued name here stops the saver receiver from starting the same load a
            // second time.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * This setter and the two below forward to the current map and do nothing once onDestroy has
     * set it to null.
     */
    public final void setItemSize(String fromUriOrPath, int bytes) {
        if (cache != null) {
            cache.setSize(fromUriOrPath, bytes);
        }
    }

    public final void setItemSizeAndStatus(
            String fromUriOrPath, int bytes, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(fromUriOrPath, bytes, status);
        }
    }

    public final void setItemStatus(String fromUriOrPath, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUriOrPath, status);
        }
    }

    /**
     * Sent when a download is recorded, either from the downloader broadcast or from an
     * AudioCacheUpdater reply for another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.example.suarahantuseramoffline.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.suarahantuseramoffline.extra.FROM_URI", fromUri);
        i.putExtra("com.example.suarahantuseramoffline.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(i);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, is cached with its file on disk, or has been
     * handed to FileDownloader; returns false when there is no map, the URI is null or empty, or
     * no network is available.
     */
    public final boolean enqueueDownload(
            String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URI returns before the foreground count is raised, so one download
        // never holds two jobs.
        if (isPending(fromUri)) {
            return true;
        } else {
            // The content text is reset because the shared builder may still hold a file name from
            // an earlier progress update.
            Notification foregroundNotification = getNotificationBuilder().setContentText("").build();
            showForegroundNotification(foregroundNotification);
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // The cached shortcut is taken only when the map reports the URI as cached and the
                // file still exists; a missing file falls through to a fresh download.
                if (!overwrite && cache.isCached(fromUri)) {
                    String cachedFilePath = cache.getPath(fromUri);
                    File f = new File(cachedFilePath);
                    if (f.exists()) {
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyCached(fromUri, cachedFilePath);
                        finishForegroundJob();
                        return true;
                    }
                }

                // From here the job stays open until the downloader's DOWNLOADED, CANCELLED or
                // ERROR broadcast, or the updater's reply, closes it.
                if (NetworkChecker.isAvailable()) {
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    String cacheDir = cache.getDirectory();
                    File cacheDirFile = new File(cacheDir);
                    cacheDirFile.mkdirs();
                    // A new path is created and stored before the intent is built, so TO_PATH
                    // reads back the stored path.
                    String tempPath = cache.createPath(fromUri);
                    cache.setPath(fromUri, tempPath);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.example.suarahantuseramoffline.extra.FROM_URI", fromUri);
                    i.putExtra("com.example.suarahantuseramoffline.extra.TO_PATH", cache.getPath(fromUri));
                    i.putExtra("com.example.suarahantuseramoffline.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.example.suarahantuseramoffline.extra.AUTOPLAY", autoplay);
                    // The current file name lets the receivers tell later whether the result
                    // belongs to the current cache or must go through AudioCacheUpdater.
                    i.putExtra("com.example.suarahantuseramoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    i.putExtra("com.example.suarahantuseramoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        i.putExtra("com.example.suarahantuseramoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The overwrite argument only decides whether the cached shortcut above is
                    // skipped; the downloader is sent false here in every case.
                    i.putExtra("com.example.suarahantuseramoffline.extra.OVERWRITE", false);
                    // Responses of type text/html are listed as unacceptable to the downloader.
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    i.putStringArrayListExtra("com.example.suarahantuseramoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(i);
                    addPendingDownload(fromUri);
                    return true;
                }
            }

            // No map, an empty URI or no network: the job opened above is closed at once and false
            // is returned.
            finishForegroundJob();
            return false;
        }
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.example.suarahantuseramoffline.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.suarahantuseramoffline.extra.FROM_URI", fromUri);
        i.putExtra("com.example.suarahantuseramoffline.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Generic error with an empty FILE extra and no message, sent when no detail is available.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.example.suarahantuseramoffline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.suarahantuseramoffline.extra.FILE", "");
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * fileName must not be null. Asks the loader to read another cache file so it can be merged
     * into the current one, skipping names marked not found and the current name. The
     * MERGE_AND_DELETE flag sends the result to mergeAndDelete, and loadingFileName is left
     * unchanged, so this can run beside a plain load.
     */
    public final void loadCacheFile(String fileName) {
        if (fileName.length() > 0) {
            boolean markedNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    markedNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!markedNotFound && !fileName.equals(currentFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.example.suarahantuseramoffline.extra.FILENAME", fileName);
                i.putExtra("com.example.suarahantuseramoffline.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Uses the same ERROR action as broadcastError, adding a message and the file or key it
     * concerns.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent i = new Intent();
        i.setAction("com.example.suarahantuseramoffline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.suarahantuseramoffline.extra.ERROR_MESSAGE", message);
        i.putExtra("com.example.suarahantuseramoffline.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * fileName must not be null. Leaving a named cache first registers and saves the old map; the
     * save runs in the background while the switch happens at once.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                // No file was selected yet, so the entries gathered under the empty name are
                // carried into the new file's map instead of being saved.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }

                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }

            // Reached when there is no map or after the old map was saved; in both cases the new
            // map starts without the old entries.
            switchCache(fileName, false);
        }
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download: a cached copy is used when present, and there is no autoplay.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL request; the downloader's CANCELLED
     * broadcast then sets the status and closes the foreground job.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent =
                        new Intent(
                                "com.example.suarahantuseramoffline.FileDownloader.action.CANCEL",
                                null,
                                getApplicationContext(),
                                FileDownloader.class);
                intent.putExtra("com.example.suarahantuseramoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.suarahantuseramoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.suarahantuseramoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false without a map, with an empty URI, with no network, or when the map has no
     * cached entry; otherwise it returns true, even when the stored path is empty and nothing is
     * removed. An existing file is deleted in the background, and on success the item is reset to
     * not downloaded and READY. A file already gone is reset at once, without a DELETED broadcast.
     */
    public final boolean deleteCache(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()
                && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File f = new File(toPath);
                if (f.exists()) {
                    FileDeleteTask deleteTask =
                            new FileDeleteTask(
                                    (boolean deleted) -> {
                                        if (deleted) {
                                            cache.setDownloaded(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.Status.READY);
                                            broadcastDeleted(fromUri, toPath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                        }
                                    });
                    deleteTask.execute(toPath);
                } else {
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() once onDestroy has set the map to null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Answers from map membership through contains, while isCached below uses the map's own
     * isCached check.
     */
    public final boolean isDownloaded(String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    public final String getCachedPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    public final String getTempPath(String fromUri) {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.example.suarahantuseramoffline.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.suarahantuseramoffline.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.example.suarahantuseramoffline.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.suarahantuseramoffline.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(i);
    }

    /**
     * Returns a new LocalBinder wrapping this service on each bind.
     */
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Channel setup, map setup and receiver registration happen here once per service instance.
     */
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id audio_cache must match the
        // builder's, and low importance keeps the download notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map made in the constructor is normally kept; a null map or EMPTY_CACHE is replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }

        // Attached now that localBroadcaster exists for statusListener to use.
        cache.statusListener = statusListener;

        IntentFilter filter;
        // Each receiver is registered once and only with LocalBroadcastManager, so it hears only
        // broadcasts sent within this process.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.example.suarahantuseramoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.suarahantuseramoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.suarahantuseramoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.suarahantuseramoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.suarahantuseramoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.example.suarahantuseramoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.suarahantuseramoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.suarahantuseramoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
            }

            // Clears any earlier save name so the first save request is not skipped.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.example.suarahantuseramoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.suarahantuseramoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.suarahantuseramoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.suarahantuseramoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
            }

            // Clears any earlier load name so the first startLoader call is not skipped.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.example.suarahantuseramoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.suarahantuseramoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.suarahantuseramoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the map is set to null because their handlers use the map
     * without a null check. The save requested below starts after unregistering, so its outcome no
     * longer reaches this instance.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, since saveCacheFile needs the map.
        saveIfChanged();
        if (cache != null) {
            // Listeners are detached so that the map, which may stay in the static registry, no
            // longer calls into this destroyed service.
            cache.statusListener = null;
            cache.evictionListener = null;
        }

        cache = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent and its action must not be null. A START intent only starts the service.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.suarahantuseramoffline.AudioCache.action.START")) {
            ;
        } else if (action.equals("com.example.suarahantuseramoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null
                    && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // When ONLY_IF_CHANGED is true, the save runs only if needsSave holds; for example,
            // lastChangeTime 500 and lastSaveTime 800 save nothing. Without the flag the save
            // starts unless the name is empty or already being saved.
            boolean force = !intent.getBooleanExtra("com.example.suarahantuseramoffline.extra.ONLY_IF_CHANGED", false);
            if (!force && !needsSave()) {
                ;
            } else {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.suarahantuseramoffline.AudioCache.action.LOAD_CACHE")) {
            // An empty name falls back to the current file; startLoader ignores a name that is
            // still empty.
            String fileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null
                    && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            startLoader(fileName);
        } else {
            // SET_ITEM is accepted and does nothing, and unknown actions are ignored as well.
            if (!action.equals("com.example.suarahantuseramoffline.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.example.suarahantuseramoffline.AudioCache.action.DOWNLOAD")) {
                    enqueueDownload(intent.getStringExtra("com.example.suarahantuseramoffline.extra.FROM_URI"),
                            intent.getBooleanExtra("com.example.suarahantuseramoffline.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.example.suarahantuseramoffline.extra.AUTOPLAY", false),
                            intent.getParcelableExtra(
                                    "com.example.suarahantuseramoffline.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.example.suarahantuseramoffline.AudioCache.action.DELETE")) {
                    deleteCache(intent.getStringExtra("com.example.suarahantuseramoffline.extra.FROM_URI"));
                }

            }
        }

        // After the process is killed, the system does not restart the service with a null intent.
        // This matters because the first line reads the intent's action without a null check.
        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that belonged to another cache file,
     * matching them by the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            // On success, autoplay fires if requested and DOWNLOADED is broadcast in both
            // branches; only a pending URI also closes its foreground job, so a reply for a
            // download this instance is not tracking leaves the count alone.
            if ("com.example.suarahantuseramoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.suarahantuseramoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.suarahantuseramoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.suarahantuseramoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.suarahantuseramoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is skipped silently.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if (AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        AudioCacheService.this.finishForegroundJob();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.suarahantuseramoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.suarahantuseramoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    AudioCacheService.this.removePendingDownload(fromUri);
                    AudioCacheService.this.finishForegroundJob();
                }
            } else if ("com.example.suarahantuseramoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.example.suarahantuseramoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    AudioCacheService.this.removePendingDownload(fromUri);
                    AudioCacheService.this.finishForegroundJob();
                }
            }

        }
    }

    /**
     * Handles loader results; the MERGE_AND_DELETE extra separates merges requested by
     * loadCacheFile from plain loads started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.example.suarahantuseramoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean isMerging = intent.getBooleanExtra("com.example.suarahantuseramoffline.extra.MERGE_AND_DELETE", false);
                    if (isMerging) {
                        // A merge counts as a change, so the merged map is written at the next
                        // save.
                        if (AudioCacheService.this.mergeAndDelete(fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // switchCache takes the map registered under the name and, if that map is
                        // not already current, merges the current entries into it.
                        AudioCacheService.this.switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }

                        // Marking a change here makes the next save write the combined map.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.example.suarahantuseramoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.example.suarahantuseramoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FILENAME");
                boolean isMerging = intent.getBooleanExtra("com.example.suarahantuseramoffline.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded so loadCacheFile stops asking for it; a
                // missing file for a plain load becomes a generic error.
                if (isMerging) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.example.suarahantuseramoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FILENAME");
                boolean isMerging = intent.getBooleanExtra("com.example.suarahantuseramoffline.extra.MERGE_AND_DELETE", false);
                // Errors during merges are dropped without a broadcast.
                if (!isMerging && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }

        }
    }

    /**
     * Handles saver results only for the name in savingFileName, ignoring reports for other names;
     * every outcome clears the saving name and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.example.suarahantuseramoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Recording when the save started makes needsSave false until the next status
                    // change; changes made while it ran still count as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    // Listeners receive the success under the service's own SAVED action, with the
                    // file name.
                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.example.suarahantuseramoffline.AudioCache.broadcast.SAVED");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.example.suarahantuseramoffline.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(cacheIntent);
                    AudioCacheService.this.savingFileName = "";
                    // The queued name is read before it is cleared here, and startLoader also
                    // clears it when it matches.
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.example.suarahantuseramoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else if ("com.example.suarahantuseramoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Follows FileDownloader broadcasts; the AUDIO_CACHE_FILENAME extra set by enqueueDownload
     * tells whether a result belongs to the current cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String toPath;
            String fileName;
            String action = intent.getAction();
            String intentFileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.AUDIO_CACHE_FILENAME");
            // Downloads started for another cache file are only tracked if the current cache knows the item.
            boolean isCurrentCache = intentFileName != null && intentFileName.equals(AudioCacheService.this.currentFileName);
            PendingIntent autoplayIntent;
            // DOWNLOADING sets the status and adds the URI as pending again without opening
            // another foreground job.
            if ("com.example.suarahantuseramoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri))) {
                    toPath = intent.getStringExtra("com.example.suarahantuseramoffline.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.example.suarahantuseramoffline.AudioCache.broadcast.DOWNLOADING");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.example.suarahantuseramoffline.extra.FROM_URI", fromUri);
                    cacheIntent.putExtra("com.example.suarahantuseramoffline.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(cacheIntent);
                }
            }

            // DOWNLOADED is tested in an if separate from DOWNLOADING; an intent has one action,
            // so at most one of the two branches runs.
            if ("com.example.suarahantuseramoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.example.suarahantuseramoffline.extra.TO_PATH");
                        // The flag and the DOWNLOADED status are set on the current map, including
                        // for another file's result when the current map knows the key.
                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        autoplayIntent = null;
                        if (intent.getBooleanExtra("com.example.suarahantuseramoffline.extra.AUTOPLAY", false)) {
                            autoplayIntent = intent.getParcelableExtra(
                                    "com.example.suarahantuseramoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before removePendingDownload, which would make isPending false; for
                        // the current cache the job is always closed.
                        boolean wasPending = isCurrentCache || AudioCacheService.this.isPending(fromUri);
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            AudioCacheService.this.finishForegroundJob();
                        }
                    }

                    // A result for another cache file is also passed to AudioCacheUpdater with
                    // that file's name, and the updater receiver broadcasts DOWNLOADED again on
                    // its SAVED reply.
                    if (!isCurrentCache) {
                        toPath = intent.getStringExtra("com.example.suarahantuseramoffline.extra.TO_PATH");
                        AudioCacheService.this.startDownloadUpdate(intentFileName, fromUri, toPath, intent);
                    }
                }

            } else {
                if ("com.example.suarahantuseramoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    fromUri = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri))) {
                        // Missing extras give 0; the notification shows the file name taken from
                        // TO_PATH, and both counts are cast to int for setProgress.
                        long progress = intent.getLongExtra("com.example.suarahantuseramoffline.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.example.suarahantuseramoffline.extra.TOTAL_BYTES", 0L);
                        toPath = intent.getStringExtra("com.example.suarahantuseramoffline.extra.TO_PATH");
                        fileName = toPath != null ? fileNameOf(toPath) : "";
                        Notification updatedNotification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                        // Posting under the foreground notification id updates the shared
                        // notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, updatedNotification);
                    }
                } else if ("com.example.suarahantuseramoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri))) {
                        // Cancelled and failed downloads set a status and close the job when the
                        // URI was pending or the result belongs to the current cache.
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                            AudioCacheService.this.removePendingDownload(fromUri);
                            AudioCacheService.this.finishForegroundJob();
                        }
                    }
                } else if ("com.example.suarahantuseramoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                    fromUri = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri))) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.suarahantuseramoffline.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded with the URI as FILE; without
                        // one, the generic error is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent cacheIntent = new Intent();
                            cacheIntent.setAction("com.example.suarahantuseramoffline.AudioCache.broadcast.ERROR");
                            cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cacheIntent.putExtra("com.example.suarahantuseramoffline.extra.ERROR_MESSAGE", errorMessage);
                            cacheIntent.putExtra("com.example.suarahantuseramoffline.extra.FILE", fromUri);
                            AudioCacheService.this.localBroadcaster.sendBroadcast(cacheIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        if (isCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                            AudioCacheService.this.removePendingDownload(fromUri);
                            AudioCacheService.this.finishForegroundJob();
                        }
                    }
                }

            }
        }
    }
}
