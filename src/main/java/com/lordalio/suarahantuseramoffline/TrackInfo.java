package com.lordalio.suarahantuseramoffline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * The tags of an audio file. A tag the file does not have is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackInfo(final String artist, final String album, final String year, final String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Reads the tags of the asset at location on a worker thread. The main thread then gets them
     * through listener, or runs onFailure when the asset cannot be opened or read.
     */
    static void read(final Context context, final String location, final TrackInfoListener listener, final Runnable onFailure) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final TrackInfo trackInfo = read(context, location);
                mainHandler.post(() -> listener.onTrackInfo(trackInfo));
            } catch (IOException | RuntimeException e) {
                mainHandler.post(onFailure);
            }
        }).start();
    }

    private static TrackInfo read(final Context context, final String location) throws IOException {
        final AssetFileDescriptor file = AudioService.openAsset(context, location);
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            retriever.release();
            file.close();
        }
    }
}
