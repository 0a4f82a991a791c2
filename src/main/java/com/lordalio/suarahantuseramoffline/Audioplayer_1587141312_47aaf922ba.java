package com.lordalio.suarahantuseramoffline;

import android.content.Intent;
import android.widget.Toast;

/**
 * An audio player screen: see AudioPlayerActivity. Dialog 2 shows the track's title, artist,
 * album, genre, comment and location.
 */
public class Audioplayer_1587141312_47aaf922ba extends AudioPlayerActivity {
    private static final int[] INFO_LABELS = {R.string.track_info_artist, R.string.track_info_album,
            R.string.track_info_genre, R.string.track_info_comment, R.string.track_info_location};

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /** Whether the info fields are complete, so dialog 2 can be built from them. */
    boolean trackInfoReady;
    /** Set by PlaylistResultListener when a playlist cannot be played. */
    String failedListName;

    public Audioplayer_1587141312_47aaf922ba() {
        super(Audioplayer_1587141312_47aaf922ba_PlaylistManager.class,
                "com.example.suarahantuseramoffline.Audioplayer_1587141312_47aaf922ba.PlaylistManager.",
                "com.example.suarahantuseramoffline.PlaylistManager.extra.",
                R.array.Audioplayer_1587141312_47aaf922ba_files,
                R.array.Audioplayer_1587141312_47aaf922ba_titles,
                R.array.Audioplayer_1587141312_47aaf922ba_descriptions,
                R.array.Audioplayer_1587141312_47aaf922ba_track_types);
    }

    /**
     * Plays the first entry of the resolved playlist.
     */
    static void playPlaylist(final Audioplayer_1587141312_47aaf922ba audioplayer, final AudioItem item, final PlaylistResult result) {
        audioplayer.playFirstEntry(result);
    }

    /**
     * Builds the text of dialog 2 from the info fields.
     */
    static void buildTrackInfoText(final Audioplayer_1587141312_47aaf922ba audioplayer) {
        audioplayer.setTrackInfoText(audioplayer.infoTitle, INFO_LABELS, audioplayer.infoArtist, audioplayer.infoAlbum,
                audioplayer.infoGenre, audioplayer.infoComment, audioplayer.infoLocation);
    }

    /**
     * Marks the info fields as not ready while they are refilled.
     */
    static void clearTrackInfoReady(final Audioplayer_1587141312_47aaf922ba audioplayer) {
        audioplayer.trackInfoReady = false;
    }

    /**
     * Drops dialog 2 as built for an earlier track, so showDialog builds it anew.
     */
    static void removeTrackInfoDialog(final Audioplayer_1587141312_47aaf922ba audioplayer) {
        audioplayer.removeDialog(2);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audioplayer_1587141312_47aaf922ba_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audioplayer_1587141312_47aaf922ba_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setLoadedPlaylist(final Playlist playlist) {
        Audioplayer_1587141312_47aaf922ba_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void resolvePlaylist(final AudioItem item) {
        PlaylistCallbacks.resolve(this, item, new PlaylistResultListener(this, item), () -> showPlaylistError(failedListName));
    }

    @Override
    void readTrackInfo(final AudioItem item) {
        TrackInfo.read(this, item.location, new TrackInfoResultListener(this, item), new TrackInfoErrorRunnable(this));
    }

    @Override
    Runnable createShowTrackInfoRunnable(final AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    /**
     * Hands a resolved playlist on to be played, and records the list name of one that cannot be
     * played.
     */
    static final class PlaylistResultListener implements PlaylistCallbacks.ResultListener {
        final Audioplayer_1587141312_47aaf922ba audioplayer;
        final AudioItem item;

        PlaylistResultListener(final Audioplayer_1587141312_47aaf922ba audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        /**
         * Only error codes ERROR_EMPTY and ERROR_UNREADABLE record the list name in
         * failedListName. Other codes are ignored.
         */
        public final void onError(final String listName, final int errorCode) {
            if (errorCode == PlaylistCallbacks.ERROR_EMPTY || errorCode == PlaylistCallbacks.ERROR_UNREADABLE)
                audioplayer.failedListName = listName;
        }

        /**
         * Passes the result on together with the item captured at construction.
         */
        public final void onResult(final PlaylistResult result) {
            Audioplayer_1587141312_47aaf922ba.playPlaylist(audioplayer, item, result);
        }
    }

    static final class TrackInfoResultListener implements TrackInfoListener {
        final Audioplayer_1587141312_47aaf922ba audioplayer;
        final AudioItem item;

        TrackInfoResultListener(final Audioplayer_1587141312_47aaf922ba audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            audioplayer.removeDialog(3);
            Audioplayer_1587141312_47aaf922ba.clearTrackInfoReady(audioplayer);
            audioplayer.infoTitle = item.title;
            // A null trackInfo clears artist, album and genre so values from an earlier track are not
            // shown.
            if (trackInfo != null) {
                audioplayer.infoArtist = trackInfo.artist;
                audioplayer.infoAlbum = trackInfo.album;
                audioplayer.infoGenre = trackInfo.genre;
            } else {
                audioplayer.infoArtist = "";
                audioplayer.infoAlbum = "";
                audioplayer.infoGenre = "";
            }
            audioplayer.infoComment = "";
            audioplayer.infoLocation = item.location;
            Audioplayer_1587141312_47aaf922ba.buildTrackInfoText(audioplayer);
            // Set before removeTrackInfoDialog and showDialog(2) run.
            audioplayer.trackInfoReady = true;
            Audioplayer_1587141312_47aaf922ba.removeTrackInfoDialog(audioplayer);
            audioplayer.showDialog(2);
        }
    }

    static final class ShowTrackInfoRunnable implements Runnable {
        final Audioplayer_1587141312_47aaf922ba audioplayer;
        final AudioItem item;

        ShowTrackInfoRunnable(final Audioplayer_1587141312_47aaf922ba audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        /**
         * Fills the same fields as the trackInfo listener with empty values. Here
         * removeTrackInfoDialog runs before trackInfoReady is set.
         */
        public final void run() {
            audioplayer.removeDialog(3);
            Audioplayer_1587141312_47aaf922ba.clearTrackInfoReady(audioplayer);
            Audioplayer_1587141312_47aaf922ba.removeTrackInfoDialog(audioplayer);
            audioplayer.infoTitle = item.title;
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
            audioplayer.infoComment = "";
            audioplayer.infoLocation = item.location;
            Audioplayer_1587141312_47aaf922ba.buildTrackInfoText(audioplayer);
            audioplayer.trackInfoReady = true;
            audioplayer.showDialog(2);
        }
    }

    static final class TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1587141312_47aaf922ba audioplayer;

        TrackInfoErrorRunnable(final Audioplayer_1587141312_47aaf922ba audioplayer) {
            this.audioplayer = audioplayer;
        }

        public final void run() {
            audioplayer.removeDialog(3);
            // Shows the toast after removing dialog 3.
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
