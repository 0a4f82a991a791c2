package com.lordalio.suarahantuseramoffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist that the playlist managers hand over: the track asked for by its index, or
 * a location given instead. Stopping the service stops the playback.
 */
public class AudioService extends Service {
    /** A location starting with this names a file in the app's assets. */
    static final String ASSET = "asset:///";

    private static final String ACTION_PLAY = "com.lordalio.suarahantuseramoffline.AudioService.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.lordalio.suarahantuseramoffline.AudioService.extra.TRACK_INDEX";
    private static final String EXTRA_LOCATION = "com.lordalio.suarahantuseramoffline.AudioService.extra.LOCATION";

    /**
     * Static, like the managers' loaded playlist, so a playlist handed over before the service
     * starts is there when it does.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Plays the track at index of the playlist handed over.
     */
    static Intent createPlayTrackIntent(final Context context, final int index) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_TRACK_INDEX, index);
    }

    static Intent createPlayLocationIntent(final Context context, final String location) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_LOCATION, location);
    }

    static AssetFileDescriptor openAsset(final Context context, final String location) throws IOException {
        return context.getAssets().openFd(location.substring(ASSET.length()));
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (ACTION_PLAY.equals(intent.getAction())) {
            String location = intent.getStringExtra(EXTRA_LOCATION);
            if (location == null) {
                location = playlist.itemList.get(intent.getIntExtra(EXTRA_TRACK_INDEX, 0)).location;
            }
            play(location);
        }
        return START_NOT_STICKY;
    }

    /**
     * Replaces the current playback. The track starts once prepared.
     */
    private void play(final String location) {
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            if (location.startsWith(ASSET)) {
                final AssetFileDescriptor file = openAsset(this, location);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else {
                player.setDataSource(location);
            }
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
