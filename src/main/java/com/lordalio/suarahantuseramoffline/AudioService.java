package com.lordalio.suarahantuseramoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist that the playlist managers hand over.
 */
public class AudioService extends Service {
    /**
     * Static, like the managers' loaded playlist, so a playlist handed over before the service
     * starts is there when it does.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
