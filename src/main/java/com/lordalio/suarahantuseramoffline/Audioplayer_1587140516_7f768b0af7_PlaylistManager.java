/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a playlist
 * file through Playlist.PlaylistLoader, EXPAND rebuilds the current playlist with tracks taken
 * from string-array resources, and SAVE writes it back out. Each step records a PlaylistStatus in
 * a field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding
 * checks work from any context. Results go out as local broadcasts, and the finished playlist is
 * kept in a static field, so EXPAND and SAVE depend on a prior LOAD or on setLoadedPlaylist.
 * CANCEL is caught in onStartCommand on the main thread, where it flags the volatile fields the
 * worker checks.
 */
package com.lordalio.suarahantuseramoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587140516_7f768b0af7_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate; every broadcast goes through it, so nothing may send before onCreate has
     * run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder in use so that onStartCommand and onDestroy can cancel it from another
     * thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Holds the loader or writer in use so that CANCEL and onDestroy can mark it CANCELLED while
     * the worker is inside open or read.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance; LOAD and EXPAND replace it, while
     * EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Sets MAX_AGE to 0, which makes loadPlaylist skip the age check so a file of any age loads;
     * without this extra onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1587140516_7f768b0af7_PlaylistManager.class);
        intent.putExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on a stale, missing, unreadable, cancelled or failed file. In the cancelled or
     * failed case no status is set here, so the LOADING set by the caller remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null)
        {
            return loadedPlaylist;
        }
        try
        {
            // Taken before open so that the age is measured from when loading began.
            long loadStartTime = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
            {
                // Example: with maxAgeMillis of one day (86,400,000) and a loader timestamp two
                // days before loadStartTime, fileAge is 172,800,000, which exceeds the limit, so
                // the result is STALE. A negative age, from a timestamp after the start, is stale
                // too. A maxAgeMillis of 0 or below skips the check.
                long fileAge = loadStartTime - playlistFile.timestamp;
                if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }

                loadedPlaylist = playlistFile.read(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told here, before onHandleIntent stores the playlist in the
                // static field and broadcasts it.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
            return loadedPlaylist;
        }
        catch (FileNotFoundException fnfe)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return loadedPlaylist;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return loadedPlaylist;
        }
    }

    /**
     * Returns UNKNOWN when storeStatus has never run; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
        {
            returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    /**
     * A null playlist, null filename or empty filename gives ERROR_SAVING and an error broadcast
     * without writing. A successful write gives SAVED and a PLAYLIST_SAVED broadcast, and an
     * IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else
        {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null)
            {
                return;
            }
        }
        try
        {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together so in-process code and the static readers
     * going through readStatus see the same value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs == null)
        {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null)
        {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call right after setStatus returns the new
        // value.
        editor.commit();
    }

    /**
     * Carries the current status field, and adds the filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These three checks read only the stored status. EXPANDING counts as both loading and saving,
     * so during an expand isLoading, isSaving and isExpanding all return true.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1587140516_7f768b0af7_PlaylistManager()
    {
        super("Audioplayer_1587140516_7f768b0af7_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Common prefix of the action, broadcast and preference names used by this class.
     */
    public static String getPrefix()
    {
        return "com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone so shutdown does not interrupt a
        // write; otherwise a pending or running loader is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
        {
            playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
        {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.FILENAME");
            // Falls back to one day only when the extra is absent.
            long maxAgeMillis = intent.getLongExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Checked only after loadPlaylist returns, so a cancel that arrives mid-load discards
            // any playlist read and reports CANCELLED_LOADING, although AudioService has already
            // been told of it.
            if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistBuilder != null) && (playlistBuilder.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setLoadedPlaylist(loadedPlaylist);
                broadcastIntent.putExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } else
            {
                // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the loader stopped without an exception.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
        }
        if ("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist builtPlaylist = null;
            // Uses the static playlist from an earlier LOAD or setLoadedPlaylist; without one the
            // expand fails with ERROR_EXPANDING.
            Playlist playlist = loadedPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Missing resource ids default to 0, so callers must pass all four; getStringArray
            // throws Resources.NotFoundException for an id it cannot resolve.
            int filesResId = intent.getIntExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, so save can be true; savePlaylist then rejects the
            // null filename with ERROR_SAVING after the expand has already been broadcast.
            boolean save = !"".equals(filename) && (intent.getBooleanExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                builtPlaylist = null;
                return;
            } else if (playlist != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // The builder keeps the loaded playlist's id and title and gets its items,
                    // name, description and author before addTracks receives the four arrays.
                    playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                    if (playlistBuilder != null)
                    {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        playlistBuilder.itemList = playlist.itemList;

                        playlistBuilder.name = playlist.name;

                        playlistBuilder.description = playlist.description;

                        playlistBuilder.author = playlist.author;

                        builtPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during building is noticed only here, after build returns, and the built
            // playlist is dropped.
            if ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (builtPlaylist != null)
            {
                // Order: status, then AudioService, then the static field, then the broadcast,
                // then the optional save, which moves the status on to SAVING and then SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(builtPlaylist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setLoadedPlaylist(builtPlaylist);
                broadcastIntent.putExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.PLAYLIST_ID", builtPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                if (!save)
                {
                    return;
                }
                savePlaylist(builtPlaylist, filename);
                return;
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else
        {
            if ("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again; with no static playlist or a missing filename
                // the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.lordalio.suarahantuseramoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
                return;
            }
            if ("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a LOAD
     * or EXPAND is still running on the worker. The intent still goes to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ("com.lordalio.suarahantuseramoffline.Audioplayer_1587140516_7f768b0af7.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistBuilder != null)
            {
                playlistBuilder.cancel();
            }
            // Stopping the service leads to onDestroy, which runs its own checks on any loader or
            // builder still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
