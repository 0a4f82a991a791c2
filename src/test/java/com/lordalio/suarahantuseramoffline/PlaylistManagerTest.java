/*
 * Drives each of three playlist manager services straight through onHandleIntent under
 * Robolectric, and checks the local broadcasts they send back. Every action, extra and broadcast
 * name is built from the current manager's package prefix and player name. start must run before
 * any other helper, since they all read service, pkg and prefix. handle empties got before each
 * intent, so index 0 is the first broadcast for that intent and assertLast checks the final one.
 */
package com.lordalio.suarahantuseramoffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** Each manager's name prefix and player. */
    private static final String[][] MANAGERS = {
            {"com.lordalio", "Audioplayer_1587140516_7f768b0af7"},
            {"com.sampledev", "Audioplayer_1587141078_50a75e6267"},
            {"com.example", "Audioplayer_1587141312_47aaf922ba"}};
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private IntentService service;
    private String pkg;
    private String prefix;
    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onStatus;

    /**
     * For {"com.example", X}, pkg becomes "com.example.suarahantuseramoffline." and prefix becomes
     * pkg + "X.PlaylistManager.".
     */
    private void start(String[] manager) throws Exception {
        pkg = manager[0] + ".suarahantuseramoffline.";
        prefix = pkg + manager[1] + ".PlaylistManager.";
        // create() runs only onCreate, so intents are handed to onHandleIntent directly rather
        // than through the service's worker thread.
        service = Robolectric.buildService(Class.forName(getClass().getPackage().getName() + "." + manager[1] + "_PlaylistManager")
                .asSubclass(IntentService.class)).create().get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // A broadcast that carries the default category matches only if the filter lists it. A
        // broadcast with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers from earlier start calls stay registered, but their filters hold other
        // prefixes.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    /**
     * Unlike action and broadcast names, extra names leave out the player name, as in
     * "com.example.suarahantuseramoffline.PlaylistManager.extra.STATUS".
     */
    private String extra(String name) {
        return pkg + "PlaylistManager.extra." + name;
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(extra("FILENAME"), filename);
    }

    /**
     * Every manager gets the same player's resource arrays. SAVE_AFTER_EXPANDING makes a
     * successful expand end with a saved broadcast.
     */
    private Intent expand(String filename) {
        return intent("EXPAND", filename).putExtra(extra("FILES_RES_ID"), R.array.Audioplayer_1587141078_50a75e6267_files)
                .putExtra(extra("TITLES_RES_ID"), R.array.Audioplayer_1587141078_50a75e6267_titles)
                .putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.Audioplayer_1587141078_50a75e6267_descriptions)
                .putExtra(extra("TRACK_TYPES_RES_ID"), R.array.Audioplayer_1587141078_50a75e6267_track_types)
                .putExtra(extra("SAVE_AFTER_EXPANDING"), true);
    }

    private void handle(Intent intent) throws Exception {
        got.clear();
        call("onHandleIntent", intent);
        // LocalBroadcastManager delivers on the main looper, so got stays empty until the looper
        // is idled.
        shadowOf(getMainLooper()).idle();
    }

    private void assertLast(String broadcast, String status) {
        // Throws if nothing was received. A null status means the broadcast has no STATUS extra.
        Intent last = got.get(got.size() - 1);
        assertEquals(prefix + "broadcast." + broadcast, last.getAction());
        assertEquals(status, last.getStringExtra(extra("STATUS")));
    }

    /** Calls the manager's method of that name: each name is used once in a manager. */
    private Object call(String name, Object... args) throws Exception {
        // Picks the first declared method with the name. Inherited methods are not searched, and
        // protected ones work because the test shares the package.
        for (Method method : service.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(service, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Each track is joined as title|description|file|type, so the order and count must match the
     * resource arrays exactly.
     */
    private void assertTracks() throws Exception {
        Resources r = context.getResources();
        String[] titles = r.getStringArray(R.array.Audioplayer_1587141078_50a75e6267_titles);
        String[] descriptions = r.getStringArray(R.array.Audioplayer_1587141078_50a75e6267_descriptions);
        String[] files = r.getStringArray(R.array.Audioplayer_1587141078_50a75e6267_files);
        String[] trackTypes = r.getStringArray(R.array.Audioplayer_1587141078_50a75e6267_track_types);
        List<String> expected = new ArrayList<>();
        List<String> actual = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            expected.add(titles[i] + "|" + descriptions[i] + "|" + files[i] + "|" + trackTypes[i]);
        }
        Playlist playlist = (Playlist) call("getLoadedPlaylist");
        for (AudioItem item : playlist.itemList) {
            actual.add(item.title + "|" + item.description + "|" + item.location + "|" + item.trackType);
        }
        assertEquals("Title", playlist.title);
        assertEquals(expected, actual);
    }

    private void writeHeader(String filename, long timestamp) throws Exception {
        // Writes only the eight-byte timestamp, with nothing after it.
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        out.writeLong(timestamp);
        out.close();
    }

    @Test
    public void loadExpandSaveAndReload() throws Exception {
        for (String[] manager : MANAGERS) {
            start(manager);
            // No file has been saved yet, so the load reports NOT_FOUND whatever the max age.
            handle(intent("LOAD", manager[1]).putExtra(extra("MAX_AGE_MILLISECS"), 0L));
            assertLast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

            // An expand needs a loaded playlist. Without one it reports ERROR_EXPANDING, as
            // failuresAndCancel shows.
            call("setLoadedPlaylist", new Playlist("id", "Title"));
            handle(expand(manager[1]));
            assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
            assertLast("PLAYLIST_SAVED", null);
            assertTracks();
            assertSame(call("getLoadedPlaylist"), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

            // The cast passes one null argument instead of a null varargs array.
            call("setLoadedPlaylist", (Object) null);
            // With no max age given, the default applies, and the file just saved is fresh.
            handle(intent("LOAD", manager[1]));
            assertLast("PLAYLIST_LOADED", null);
            assertEquals("id", got.get(0).getStringExtra(extra("PLAYLIST_ID")));
            assertTracks();
        }
    }

    @Test
    public void failuresAndCancel() throws Exception {
        start(MANAGERS[2]);
        call("setLoadedPlaylist", (Object) null);
        handle(expand("x"));
        assertLast("ERROR", "ERROR_EXPANDING");

        // Written in 1970, so older than the default max age of a day.
        writeHeader("old", 0L);
        handle(intent("LOAD", "old"));
        assertLast("PLAYLIST_NOT_LOADED", "STALE");
        // A fresh header with no playlist after it.
        writeHeader("cut", System.currentTimeMillis());
        handle(intent("LOAD", "cut"));
        assertLast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");

        handle(intent("LOAD", ""));
        assertLast("ERROR", "ERROR_LOADING");
        handle(intent("SAVE", ""));
        assertLast("ERROR", "ERROR_SAVING");

        // CANCEL arrives once the load has started.
        onStatus = (prefs, key) -> service.onStartCommand(intent("CANCEL", null), 0, 1);
        // The preference file name is prefix without its final dot. The listener stays registered,
        // so the expand further down is cancelled too.
        context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).registerOnSharedPreferenceChangeListener(onStatus);
        // Without the cancel, this file would report STALE.
        handle(intent("LOAD", "old"));
        assertLast("ERROR", "CANCELLED_LOADING");
        // A cancelled EXPAND reports once.
        call("setLoadedPlaylist", new Playlist("id", "Title"));
        handle(expand("x"));
        assertEquals(1, got.size());
        assertLast("ERROR", "CANCELLED_EXPANDING");
    }
}
