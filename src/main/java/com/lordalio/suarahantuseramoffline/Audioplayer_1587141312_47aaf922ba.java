package com.lordalio.suarahantuseramoffline;

import android.content.Intent;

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
    /** Set by the playlist result listener ($16) when a playlist cannot be played. */
    String lastErrorMessage;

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
    static void access$3200(final Audioplayer_1587141312_47aaf922ba audioplayer, final AudioItem item, final PlaylistResult result) {
        audioplayer.playFirstEntry(result);
    }

    /**
     * Builds the text of dialog 2 from the info fields.
     */
    static void access$4700(final Audioplayer_1587141312_47aaf922ba audioplayer) {
        audioplayer.setTrackInfoText(audioplayer.infoTitle, INFO_LABELS, audioplayer.infoArtist, audioplayer.infoAlbum,
                audioplayer.infoGenre, audioplayer.infoComment, audioplayer.infoLocation);
    }

    /**
     * Marks the info fields as not ready while they are refilled.
     */
    static void access$4900(final Audioplayer_1587141312_47aaf922ba audioplayer) {
        audioplayer.trackInfoReady = false;
    }

    /**
     * Drops dialog 2 as built for an earlier track, so showDialog builds it anew.
     */
    static void access$5100(final Audioplayer_1587141312_47aaf922ba audioplayer) {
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
        PlaylistCallbacks.resolve(this, item, new Audioplayer_1587141312_47aaf922ba$16(this, item), () -> showPlaylistError(lastErrorMessage));
    }

    @Override
    void readTrackInfo(final AudioItem item) {
        TrackInfo.read(this, item.location, new Audioplayer_1587141312_47aaf922ba$17(this, item), new Audioplayer_1587141312_47aaf922ba$19(this));
    }

    @Override
    Runnable createShowTrackInfoRunnable(final AudioItem item) {
        return new Audioplayer_1587141312_47aaf922ba$18(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }
}
