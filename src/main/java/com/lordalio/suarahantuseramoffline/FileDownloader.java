/*
 * Downloads a file from a URL to a local path in a queued background service, and reports each
 * stage as a local broadcast whose extras copy the request's extras. onHandleIntent takes one
 * request at a time on the worker thread, records its URL and timestamp, and calls downloadFile,
 * which holds a Wi-Fi lock while Downloader.download runs and feeds progress to a
 * ProgressCallback. onStartCommand runs on the main thread, so a CANCEL request is matched against
 * the recorded URL and timestamp while a transfer is still running, and it stops the transfer
 * through the shared volatile cancelled flags. Outcomes go out as DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED actions.
 */
package com.lordalio.suarahantuseramoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Replaced for each transfer in downloadFile and read from the main thread in onStartCommand
     * and onDestroy, hence volatile; it is null until the first transfer starts.
     */
    volatile ProgressCallback progressCallback;
    /**
     * Set in onCreate, which the service runs before any command, so every broadcast below can use
     * it.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Set from each request in onHandleIntent and kept after that request ends; onStartCommand
     * compares cancel requests against it and against the timestamp below.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent then reports CANCELLED instead of
     * DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when it was downloaded, or when it already existed and overwrite is
     * false; returns null when the URL or path is missing or the transfer fails with IOException.
     */
    private File downloadFile(String urlString, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;
        if (urlString != null && path != null) {
            File outputFile = new File(path);
            // A directory path gets a file name guessed from the URL, and the file is placed
            // inside that directory.
            if (outputFile.isDirectory()) {
                String name = URLUtil.guessFileName(urlString, null, null);
                if (name == null) {
                    // Unlike IOException, this is not caught here, so it propagates out of
                    // downloadFile and onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                outputFile = new File(outputFile, name);
            }

            // An existing file with overwrite false is returned as it is, with no transfer and no
            // DOWNLOADING broadcast; onHandleIntent still reports it as DOWNLOADED.
            if (overwrite || !outputFile.exists()) {
                WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The lock keeps Wi-Fi up while the transfer runs.
                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it however
                        // many times it was acquired.
                        wifiLock.setReferenceCounted(false);

                        // If the lock cannot be taken, the transfer still goes ahead without it.
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String outputPath = outputFile.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.suarahantuseramoffline.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Request extras are copied first, so the URI and path put after them
                        // override any extras with the same names.
                        broadcastIntent.putExtras(intent.getExtras());
                    }

                    broadcastIntent.putExtra("com.example.suarahantuseramoffline.extra.FROM_URI", urlString);
                    broadcastIntent.putExtra("com.example.suarahantuseramoffline.extra.TO_PATH", outputPath);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                    // A fresh callback for each transfer, holding a copy of the request so its
                    // progress broadcasts carry the same extras.
                    this.progressCallback = new ProgressCallback(urlString, new Intent(intent));
                    Downloader.download(urlString, outputFile, acceptHeader, unacceptableMimeTypes, this.progressCallback);
                    // Reached only when Downloader.download returns without throwing.
                    file = outputFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure the file stays null, so onHandleIntent sends no DOWNLOADED
                    // broadcast for it.
                    this.broadcastError(urlString, e.getMessage(), intent);
                } finally {
                    // Checking isHeld covers the case where acquire threw and the lock was never
                    // taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                file = outputFile;
            }
        }

        return file;
    }

    private void broadcastCancelled(String uri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.example.suarahantuseramoffline.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }

        cancelledIntent.putExtra("com.example.suarahantuseramoffline.extra.FROM_URI", uri);
        this.broadcaster.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String uri, String errorMessage, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.suarahantuseramoffline.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }

        errorIntent.putExtra("com.example.suarahantuseramoffline.extra.FROM_URI", uri);
        errorIntent.putExtra("com.example.suarahantuseramoffline.extra.ERROR_MESSAGE", errorMessage);
        this.broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also flags the running callback, so its next onProgress call returns true if the service
        // is destroyed mid-transfer.
        this.cancelled = true;
        if (this.progressCallback != null) {
            this.progressCallback.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand. Queued through super, it does nothing
        // here.
        if ("com.example.suarahantuseramoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Recorded before the transfer starts, so a cancel that arrives meanwhile on the main
        // thread can match it.
        this.downloadUrl = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.example.suarahantuseramoffline.extra.TIMESTAMP", 0L);
        String filePath = intent.getStringExtra("com.example.suarahantuseramoffline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.suarahantuseramoffline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.suarahantuseramoffline.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a request without this extra replaces an existing file.
        boolean overwrite = intent.getBooleanExtra("com.example.suarahantuseramoffline.extra.OVERWRITE", true);
        if (this.downloadUrl != null && filePath != null) {
            File outputFile = this.downloadFile(this.downloadUrl, filePath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked after the transfer returns, so a cancel during it yields CANCELLED whatever
            // downloadFile returned.
            if (this.cancelled) {
                this.broadcastCancelled(this.downloadUrl, intent);
            } else {
                if (outputFile != null) {
                    String outputPath = outputFile.getAbsolutePath();
                    Intent completeIntent = new Intent();
                    completeIntent.setAction("com.example.suarahantuseramoffline.FileDownloader.broadcast.DOWNLOADED");
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        completeIntent.putExtras(intent.getExtras());
                    }

                    completeIntent.putExtra("com.example.suarahantuseramoffline.extra.FROM_URI", this.downloadUrl);
                    completeIntent.putExtra("com.example.suarahantuseramoffline.extra.TO_PATH", outputPath);
                    this.broadcaster.sendBroadcast(completeIntent);
                }

            }
        } else {
            // Either the URL or the path is missing; FROM_URI in this error broadcast may then be
            // null.
            this.broadcastError(this.downloadUrl, this.getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.example.suarahantuseramoffline.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.example.suarahantuseramoffline.extra.TIMESTAMP", 0L);
                // A zero on either side means no ordering is known, and the cancel counts as
                // current. Otherwise a cancel stamped 100 against a running request stamped 150 is
                // stale and ignored, while a stamp of 150 or later matches.
                boolean timestampIsCurrent = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;
                // A cancel without a URI cancels whatever is running. One with a URI must equal
                // the recorded URL and be current, so an empty URI matches nothing.
                if (uri == null || uri.length() > 0 && uri.equals(this.downloadUrl) && timestampIsCurrent) {
                    this.cancelled = true;
                    if (this.progressCallback != null) {
                        this.progressCallback.cancelled = true;
                    }

                    // Reports the recorded URL, not the cancel's own URI, which may be null.
                    this.broadcastCancelled(this.downloadUrl, intent);
                    this.stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passed to Downloader.download, which gives it the total size and each progress count; it
     * turns progress into PROGRESS broadcasts and returns the cancel flag that the main thread
     * sets.
     */
    final class ProgressCallback implements Downloader.DownloadCallback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        ProgressCallback(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getBufferSize() {
            // For example, a 100 MiB total gives 5242880 bytes (5 MiB). A 10 MiB total gives
            // 524288, so 2097152 is used instead, as it also is while the total is still 0.
            return Math.max((int) ((double) this.totalBytes * 0.05D), 2097152);
        }

        // Returns true when the download should stop
        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent.
            if (!this.cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.example.suarahantuseramoffline.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.requestIntent != null) {
                    progressIntent.putExtras(this.requestIntent.getExtras());
                }

                progressIntent.putExtra("com.example.suarahantuseramoffline.extra.FROM_URI", this.fromUri);
                progressIntent.putExtra("com.example.suarahantuseramoffline.extra.PROGRESS_BYTES", bytes);
                // The last value given to setTotalBytes, or 0 if it was never called.
                progressIntent.putExtra("com.example.suarahantuseramoffline.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcaster.sendBroadcast(progressIntent);
            }

            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }
    }
}
