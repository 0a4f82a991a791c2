/*
 * Loads, expands and saves playlists on the IntentService worker thread, records progress as a
 * PlaylistStatus in shared preferences, and reports each outcome through local broadcasts. A load
 * reads a stored playlist through Playlist.PlaylistLoader and keeps it in a static field. An
 * expand rebuilds that stored playlist with tracks from string-array resources through
 * Playlist.PlaylistBuilder, and can then save it. A save writes the stored playlist to a file.
 * Cancel intents are caught in onStartCommand on the main thread, which flags and cancels the
 * current loader or builder. Static helpers read the persisted status so other components can
 * check progress.
 */
package com.lordalio.suarahantuseramoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587141078_50a75e6267_PlaylistManager extends IntentService
{
 /**
  * Shared preferences file that holds the "STATUS" key; getPrefix also derives a key prefix from
  * it.
  */
 private static final String PREFS_NAME = "com.sampledev.suarahantuseramoffline.Audioplayer_1587141078_50a75e6267.PlaylistManager";

 /**
  * 24 hours in milliseconds; used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS.
  */
 private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

 private static final String ACTION_LOAD = "com.sampledev.suarahantuseramoffline.Audioplayer_1587141078_50a75e6267.PlaylistManager.action.LOAD";

 private static final String ACTION_CANCEL = "com.sampledev.suarahantuseramoffline.Audioplayer_1587141078_50a75e6267.PlaylistManager.action.CANCEL";

 private static final String ACTION_SAVE = "com.sampledev.suarahantuseramoffline.Audioplayer_1587141078_50a75e6267.PlaylistManager.action.SAVE";

 private static final String ACTION_EXPAND = "com.sampledev.suarahantuseramoffline.Audioplayer_1587141078_50a75e6267.PlaylistManager.action.EXPAND";

 private static final String EXTRA_FILENAME = "com.sampledev.suarahantuseramoffline.PlaylistManager.extra.FILENAME";

 private static final String EXTRA_PLAYLIST_ID = "com.sampledev.suarahantuseramoffline.PlaylistManager.extra.PLAYLIST_ID";

 private static final String EXTRA_FILES_RES_ID = "com.sampledev.suarahantuseramoffline.PlaylistManager.extra.FILES_RES_ID";

 private static final String EXTRA_TITLES_RES_ID = "com.sampledev.suarahantuseramoffline.PlaylistManager.extra.TITLES_RES_ID";

 private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.suarahantuseramoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

 private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.suarahantuseramoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

 private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.suarahantuseramoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

 private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.suarahantuseramoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

 private static final String EXTRA_STATUS = "com.sampledev.suarahantuseramoffline.PlaylistManager.extra.STATUS";

 private static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.suarahantuseramoffline.Audioplayer_1587141078_50a75e6267.PlaylistManager.broadcast.PLAYLIST_LOADED";

 private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.suarahantuseramoffline.Audioplayer_1587141078_50a75e6267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

 private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.suarahantuseramoffline.Audioplayer_1587141078_50a75e6267.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

 private static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.suarahantuseramoffline.Audioplayer_1587141078_50a75e6267.PlaylistManager.broadcast.PLAYLIST_SAVED";

 private static final String BROADCAST_ERROR = "com.sampledev.suarahantuseramoffline.Audioplayer_1587141078_50a75e6267.PlaylistManager.broadcast.ERROR";

 private LocalBroadcastManager broadcastManager;

 /**
  * Mirror of the last setStatus value; it is sent as EXTRA_STATUS in not-loaded and error
  * broadcasts.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

 /**
  * Replaced for each load or save; volatile so the main-thread cancel path sees the instance the
  * worker is using.
  */
 private volatile Playlist.PlaylistLoader loader;

 private volatile Playlist.PlaylistBuilder builder;

 /**
  * Set only by a cancel intent and reset nowhere here, so it also stops every later load or expand
  * handled by this instance.
  */
 private volatile boolean cancelled;

 /**
  * Static, so the playlist survives between service instances; expand and save work on it.
  */
 private static Playlist loadedPlaylist;

 public Audioplayer_1587141078_50a75e6267_PlaylistManager()
 {
  super("Audioplayer_1587141078_50a75e6267_PlaylistManager");
 }

 /**
  * A max age of 0 makes loadPlaylist skip the age check, so a stored playlist is read however old
  * it is.
  */
 static Intent createLoadIntent(final Context context, final String filename)
 {
  Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587141078_50a75e6267_PlaylistManager.class);
  intent.putExtra(EXTRA_FILENAME, filename);
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  return intent;
 }

 public static String getPrefix()
 {
  return PREFS_NAME+".";
 }

 /**
  * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
  * text is not an enum name.
  */
 static PlaylistStatus getStatus(final ContextWrapper context)
 {
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
    Context.MODE_PRIVATE);
  if (preferences != null && preferences.contains("STATUS"))
   status = PlaylistStatus.valueOf(preferences.getString("STATUS",
     PlaylistStatus.UNKNOWN.name()));
  return status;
 }

 static boolean isExpanding(final ContextWrapper context)
 {
  return getStatus(context) == PlaylistStatus.EXPANDING;
 }

 static boolean isLoadingOrExpanding(final ContextWrapper context)
 {
  PlaylistStatus status = getStatus(context);
  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
 }

 static boolean isSavingOrExpanding(final ContextWrapper context)
 {
  PlaylistStatus status = getStatus(context);
  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
 }

 public void onCreate()
 {
  super.onCreate();
  // Must be set before onHandleIntent runs, since every result broadcast goes through it.
  broadcastManager = LocalBroadcastManager.getInstance(this);
 }

 public void onDestroy()
 {
  // A loader in use for a save is left alone, so a write in progress is not marked cancelled.
  if (status != PlaylistStatus.SAVING  && loader != null && (loader.isPending() || loader.isRunning()))
   loader.state = Playlist.PlaylistLoader.State.CANCELLED;
  if (builder != null && (builder.isPending() || builder.isRunning()))
   builder.cancel();
  super.onDestroy();
 }

 protected void onHandleIntent(final Intent intent)
 {
  Playlist playlist = null;
  if (intent != null)
  {
   final String action = intent.getAction();
   if (ACTION_LOAD.equals(action))
   {
    setStatus(PlaylistStatus.LOADING);
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
    if (filename != null && !"".equals(filename))
    {
     playlist = loadPlaylist(filename, maxAgeMilliseconds);
     // Results are reported only if no cancel was seen from the flag, the loader or a builder left
     // over from an earlier expand; otherwise CANCELLED_LOADING is recorded.
     if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled()))
     {
      if (playlist != null)
      {
       Intent loadedIntent = new Intent();
       loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
       loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // Stored before broadcasting so a receiver calling getLoadedPlaylist gets this playlist.
       loadedPlaylist = playlist;
       loadedIntent.putExtra(EXTRA_FILENAME, filename);
       loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       broadcastManager.sendBroadcast(loadedIntent);
      }
      else
      {
       Intent notLoadedIntent = new Intent();
       notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
       notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
       // the loader reported failure.
       notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
       notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
       broadcastManager.sendBroadcast(notLoadedIntent);
      }
     }
     else
     {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
     }
    }
    else
    {
     // A missing or empty filename never reaches the loader.
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(filename, null);
    }
   }
   else if (ACTION_EXPAND.equals(action))
   {
    setStatus(PlaylistStatus.EXPANDING);
    playlist = loadedPlaylist;
    if (playlist != null)
    {
     String playlistId = playlist.id;
     Playlist expandedPlaylist = null;
     // Missing ids default to 0, which is never a valid resource, so getStringArray would throw
     // Resources.NotFoundException.
     int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
     int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
     int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
     int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
     String filename = intent.getStringExtra(EXTRA_FILENAME);
     // A null filename passes this test; savePlaylist then rejects it and broadcasts ERROR_SAVING.
     boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
     // Checked before building so a cancel that has already arrived skips the resource work.
     if (cancelled)
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlist.id);
      return;
     }
     else if (playlist != null)
     {
      Resources resources = getResources();
      if (resources != null)
      {
       builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
       if (builder != null)
       {
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);

        builder.name = playlist.name;
        builder.albumArtist = playlist.albumArtist;
        builder.artist = playlist.artist;
        builder.albumTitle = playlist.albumTitle;
        // The four arrays are passed in parallel to addTracks after the playlist metadata is
        // copied onto the builder.
        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();

       }
      }
     }
     // A cancel during the build wins over any result the builder returned.
     if (builder != null && builder.isCancelled())
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistId);
     }
     else if (expandedPlaylist != null)
     {
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService gets the expanded playlist before the broadcast and before it replaces the
      // static field.
      AudioService.onPlaylistExpanded(expandedPlaylist);
      Intent expandedIntent = new Intent();
      expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      loadedPlaylist = expandedPlaylist;
      expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      broadcastManager.sendBroadcast(expandedIntent);
      // The save happens after the expanded broadcast and reports its own SAVED or ERROR_SAVING
      // broadcast.
      if (save)
       savePlaylist(expandedPlaylist, filename);
     }
     else
     {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
     }
    }
    else
    {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, null);
    }
   }
   else if (ACTION_SAVE.equals(action))
   {
    setStatus(PlaylistStatus.SAVING);
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    // With no loaded playlist this ends in ERROR_SAVING.
    savePlaylist(loadedPlaylist, filename);
   }
   else if (ACTION_CANCEL.equals(action))
   {
    // cancelling is handled in onStartCommand
   }
  }
 }

 /**
  * Returns null on cancel, loader failure, staleness, a missing file or an I/O error, having set
  * the matching status where one applies.
  */
 private Playlist loadPlaylist(final String filename, final long maxAge)
 {
  Playlist playlist = null;
  loader = new Playlist.PlaylistLoader();
  if (loader != null)
  {
   try
   {
    // Taken before open so the age is measured from the start of the call.
    long now = System.currentTimeMillis();
    loader.open(this, filename);
    if (loader.isCancelled() || loader.hasFailed())
     return playlist;
    // Example: maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000 > maxAge,
    // so STALE. A timestamp in the future gives a negative age, which is also stale.
    long age = now - loader.timestamp;
    // a stored playlist older than maxAge is not used
    if (maxAge > 0L && (age < 0L || age > maxAge))
     setStatus(PlaylistStatus.STALE);
    else
    {
     playlist = loader.read(this);
     setStatus(PlaylistStatus.FRESH);
     // Only a fresh playlist is passed on to AudioService.
     AudioService.onPlaylistLoaded(playlist);
    }
   }
   catch (FileNotFoundException fe)
   {
    setStatus(PlaylistStatus.NOT_FOUND);
   }
   catch (IOException ie)
   {
    ie.printStackTrace();
    setStatus(PlaylistStatus.ERROR_LOADING);
   }
  }
  return playlist;
 }

 /**
  * Each path ends in either a SAVED broadcast or an ERROR_SAVING error broadcast. The new loader
  * wraps the playlist for writing, and onDestroy skips it while the status is SAVING.
  */
 private void savePlaylist(final Playlist playlist, final String filename)
 {
  if (playlist != null && filename != null && !("".equals(filename)))
  {
   setStatus(PlaylistStatus.SAVING);
   loader = new Playlist.PlaylistLoader(playlist);
   if (loader == null)
    return;
   try
   {
    loader.write(this, filename);
    setStatus(PlaylistStatus.SAVED);
    broadcastSaved(filename);
    return;
   }
   catch (IOException ie)
   {
    ie.printStackTrace();
   }
  }
  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(filename, null);
 }

 /**
  * Runs on the main thread as each intent arrives, so a cancel reaches running work at once rather
  * than waiting in the queue. The cancel intent is still passed to super and queued, and
  * onHandleIntent ignores it.
  */
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  if (intent != null)
  {
   final String action = intent.getAction();
   if (ACTION_CANCEL.equals(action))
   {
    cancelled = true;
    if (loader != null)
     loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if (builder != null)
     builder.cancel();
    stopSelf();
   }
  }
  return super.onStartCommand(intent, flags, startId);
 }

 static Playlist getLoadedPlaylist()
 {
  return loadedPlaylist;
 }

 /**
  * Lets other code set the playlist that a later expand or save will use.
  */
 static void setLoadedPlaylist(final Playlist playlist)
 {
  loadedPlaylist = playlist;
 }

 private void setStatus(final PlaylistStatus status)
 {
  // Updates both the field and the preference. The preference write uses commit, which is
  // synchronous, so getStatus sees the new value before any broadcast that follows.
  this.status = status;
  putStatusPref("STATUS", status);
 }

 private void putStatusPref(final String key, final PlaylistStatus status)
 {
  SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
    Context.MODE_PRIVATE);
  if (prefs != null)
  {
   SharedPreferences.Editor editor = prefs.edit();
   if (editor != null)
   {
    editor.putString(key, status.name());
    editor.commit();
   }
  }
 }

 private void broadcastError(final String filename, final String playlistId)
 {
  final Intent errorIntent = new Intent();
  errorIntent.setAction(BROADCAST_ERROR);
  errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
  // Reads the status field, so each caller sets the status before calling this.
  errorIntent.putExtra(EXTRA_STATUS, status.name());
  if (filename != null)
   errorIntent.putExtra(EXTRA_FILENAME, filename);
  if (playlistId != null)
   errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  broadcastManager.sendBroadcast(errorIntent);
 }

 private void broadcastSaved(final String filename)
 {
  final Intent savedIntent = new Intent();
  savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
  savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
  // The filename is always added here, even when it is null.
  savedIntent.putExtra(EXTRA_FILENAME, filename);
  broadcastManager.sendBroadcast(savedIntent);
 }
}
