package com.lordalio.suarahantuseramoffline;

import android.content.Intent;

/**
 * An audio player screen: see AudioPlayerActivity. Dialog 2 shows the track's title, artist,
 * album, year, comment and description.
 */
public class Audioplayer_1587141078_50a75e6267 extends AudioPlayerActivity {
    private static final int[] INFO_LABELS = {R.string.track_info_artist, R.string.track_info_album,
            R.string.track_info_year, R.string.track_info_comment, R.string.track_info_description};

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /** Whether the info fields are complete, so dialog 2 can be built from them. */
    boolean trackInfoReady;
    /** Set by PlaylistResultListener when a playlist cannot be played. */
    String failedListName;

    public Audioplayer_1587141078_50a75e6267() {
        super(Audioplayer_1587141078_50a75e6267_PlaylistManager.class,
                "com.sampledev.suarahantuseramoffline.Audioplayer_1587141078_50a75e6267.PlaylistManager.",
                "com.sampledev.suarahantuseramoffline.PlaylistManager.extra.",
                R.array.Audioplayer_1587141078_50a75e6267_files,
                R.array.Audioplayer_1587141078_50a75e6267_titles,
                R.array.Audioplayer_1587141078_50a75e6267_descriptions,
                R.array.Audioplayer_1587141078_50a75e6267_track_types);
    }

    /**
     * Plays the first entry of the resolved playlist.
     */
    static void playPlaylist(final Audioplayer_1587141078_50a75e6267 audioplayer, final AudioItem item, final PlaylistResult result) {
        audioplayer.playFirstEntry(result);
    }

    /**
     * Builds the text of dialog 2 from the info fields.
     */
    static void buildTrackInfoText(final Audioplayer_1587141078_50a75e6267 audioplayer) {
        audioplayer.setTrackInfoText(audioplayer.infoTitle, INFO_LABELS, audioplayer.infoArtist, audioplayer.infoAlbum,
                audioplayer.infoYear, audioplayer.infoComment, audioplayer.infoDescription);
    }

    /**
     * Marks the info fields as not ready while they are refilled.
     */
    static void clearTrackInfoReady(final Audioplayer_1587141078_50a75e6267 audioplayer) {
        audioplayer.trackInfoReady = false;
    }

    /**
     * Drops dialog 2 as built for an earlier track, so showDialog builds it anew.
     */
    static void removeTrackInfoDialog(final Audioplayer_1587141078_50a75e6267 audioplayer) {
        audioplayer.removeDialog(2);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audioplayer_1587141078_50a75e6267_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audioplayer_1587141078_50a75e6267_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setLoadedPlaylist(final Playlist playlist) {
        Audioplayer_1587141078_50a75e6267_PlaylistManager.setLoadedPlaylist(playlist);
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
}
