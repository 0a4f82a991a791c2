package com.lordalio.suarahantuseramoffline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a playlist-type track, whose location is an .m3u file, into the entries it lists.
 */
interface PlaylistCallbacks {
    /** The playlist file is missing or cannot be read. */
    int ERROR_UNREADABLE = -1;
    /** The playlist file lists no entries. */
    int ERROR_EMPTY = -3;

    /**
     * Gets the outcome of resolve on the main thread.
     */
    interface ResultListener {
        void onResult(PlaylistResult result);

        /**
         * listName is the title of the playlist track, errorCode one of the ERROR_ codes.
         */
        void onError(String listName, int errorCode);
    }

    /**
     * Reads the playlist file of item on a worker thread. The main thread then gets the result,
     * or the error followed by afterError.
     */
    static void resolve(final Context context, final AudioItem item, final ResultListener listener, final Runnable afterError) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int errorCode = ERROR_EMPTY;
            try {
                final List<String> entries = readEntries(context, item.location);
                if (!entries.isEmpty()) {
                    mainHandler.post(() -> listener.onResult(new PlaylistResult(entries)));
                    return;
                }
            } catch (IOException e) {
                errorCode = ERROR_UNREADABLE;
            }
            final int code = errorCode;
            mainHandler.post(() -> {
                listener.onError(item.title, code);
                afterError.run();
            });
        }).start();
    }

    /**
     * One entry per line that is neither blank nor a # comment. An entry without a scheme is
     * taken relative to the playlist file's folder.
     */
    private static List<String> readEntries(final Context context, final String location) throws IOException {
        final InputStream in = location.startsWith(AudioService.ASSET)
                ? context.getAssets().open(location.substring(AudioService.ASSET.length()))
                : new URL(location).openStream();
        final String folder = location.substring(0, location.lastIndexOf('/') + 1);
        final List<String> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    entries.add(line.contains("://") ? line : folder + line);
                }
            }
        }
        return entries;
    }
}
