package com.lordalio.suarahantuseramoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * What the two audio player screens share. A screen lists the tracks of the playlist its playlist
 * manager loads, or has the manager expand one from the screen's arrays when none was saved.
 * Tapping a track plays it through AudioService; a playlist-type track plays the first entry of
 * its playlist file. Long-pressing a track shows its info: dialog 3 while it is read, then
 * dialog 2.
 */
abstract class AudioPlayerActivity extends AppCompatActivity {
    /** The track type of a track whose location is a playlist (.m3u) file. */
    private static final String TRACK_TYPE_PLAYLIST = "playlist";

    private final Class<? extends Service> manager;
    /** What the manager's actions and broadcasts start with. */
    private final String managerPrefix;
    private final String extraPrefix;
    /** The screen's string arrays: files, titles, descriptions and track types. */
    private final int[] trackArrays;
    private List<AudioItem> tracks = Collections.emptyList();
    private ArrayAdapter<String> adapter;
    private String trackInfoTitle;
    private String trackInfoText;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    };

    AudioPlayerActivity(final Class<? extends Service> manager, final String managerPrefix, final String extraPrefix, final int... trackArrays) {
        this.manager = manager;
        this.managerPrefix = managerPrefix;
        this.extraPrefix = extraPrefix;
        this.trackArrays = trackArrays;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getLoadedPlaylist();

    abstract void setLoadedPlaylist(Playlist playlist);

    /**
     * Resolves item's playlist file, handing the outcome to the screen's listener, and reports a
     * failure with showPlaylistError.
     */
    abstract void resolvePlaylist(AudioItem item);

    /**
     * Reads item's info off the main thread, for the screen's listener, or its error runnable
     * when that fails.
     */
    abstract void readTrackInfo(AudioItem item);

    /**
     * The info of a track with no file to read.
     */
    abstract Runnable createShowTrackInfoRunnable(AudioItem item);

    abstract boolean isTrackInfoReady();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        final ListView trackList = findViewById(R.id.track_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        trackList.setAdapter(adapter);
        trackList.setOnItemClickListener((parent, view, position, id) -> playTrack(position));
        trackList.setOnItemLongClickListener((parent, view, position, id) -> showTrackInfo(tracks.get(position)));
        final IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Dialog 3 is shown while track info is read, dialog 2 shows it once it is ready.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2 && isTrackInfoReady()) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Sets what dialog 2 shows: the title, then a line for each value that is not empty, in the
     * format of the label at the same index.
     */
    final void setTrackInfoText(final String title, final int[] labels, final String... values) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                text.append(getString(labels[i], values[i])).append('\n');
            }
        }
        trackInfoTitle = title;
        trackInfoText = text.toString().trim();
    }

    final void playFirstEntry(final PlaylistResult result) {
        startService(AudioService.createPlayLocationIntent(this, result.entries.get(0)));
    }

    final void showPlaylistError(final String listName) {
        Toast.makeText(this, getString(R.string.unable_to_play_playlist, listName), Toast.LENGTH_LONG).show();
    }

    private String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * Sets a new playlist to expand from the screen's arrays, saving it afterwards.
     */
    private void expandPlaylist() {
        setLoadedPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        startService(new Intent(managerPrefix + "action.EXPAND", null, this, manager)
                .putExtra(extraPrefix + "FILENAME", getPlaylistFilename())
                .putExtra(extraPrefix + "FILES_RES_ID", trackArrays[0])
                .putExtra(extraPrefix + "TITLES_RES_ID", trackArrays[1])
                .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", trackArrays[2])
                .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackArrays[3])
                .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
    }

    private void showTracks() {
        tracks = getLoadedPlaylist().itemList;
        adapter.clear();
        for (AudioItem item : tracks) {
            adapter.add(item.title);
        }
    }

    private void playTrack(final int position) {
        final AudioItem item = tracks.get(position);
        if (TRACK_TYPE_PLAYLIST.equals(item.trackType)) {
            resolvePlaylist(item);
        } else {
            startService(AudioService.createPlayTrackIntent(this, position));
        }
    }

    /**
     * Only an audio file in the assets has tags to read; a playlist file or a stream shows its
     * info straight away.
     */
    private boolean showTrackInfo(final AudioItem item) {
        if (TRACK_TYPE_PLAYLIST.equals(item.trackType) || !item.location.startsWith(AudioService.ASSET)) {
            createShowTrackInfoRunnable(item).run();
        } else {
            showDialog(3);
            readTrackInfo(item);
        }
        return true;
    }
}
