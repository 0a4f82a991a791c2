/*
 * Opens each of the two audio player screens under Robolectric with shadow media classes and
 * checks the track list, tap-to-play, track info on long press, and playlist tracks. setUp turns
 * every asset file descriptor into a data source keyed by its start offset, gives every source a
 * duration of 300 ms, and keeps the shadow of the most recently created MediaPlayer in player, so
 * assertPlaying always checks the newest player. open() builds a screen and then runs the services
 * it started through runServices. Work the screens do on other threads is waited for with await,
 * which idles the main looper between polls.
 */
package com.lordalio.suarahantuseramoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreensTest {
    /**
     * Each test repeats its checks for both screens, and picks expected values by the screen's
     * position in this array.
     */
    private static final Class<?>[] SCREENS = {Audioplayer_1587141078_50a75e6267.class, Audioplayer_1587141312_47aaf922ba.class};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced each time a MediaPlayer is created, through the listener set in setUp.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // Tells the assets apart by where they start in the resources apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every data source reports a duration of 300 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    private DataSource asset(String location) throws Exception {
        // Builds the same asset@offset key that the descriptor transform gives, so the result
        // equals the data source the player received for that asset.
        return DataSource.toDataSource("asset@" + AudioService.openAsset(app, location).getStartOffset());
    }

    private String[] array(Class<?> screen, String suffix) {
        Resources res = app.getResources();
        // The resource name is the screen's simple class name plus the suffix; a missing array
        // gives identifier 0, and getStringArray then fails.
        return res.getStringArray(res.getIdentifier(screen.getSimpleName() + suffix, "array", app.getPackageName()));
    }

    private ListView open(Class<?> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
        runServices();
        return activity.findViewById(R.id.track_list);
    }

    /** Runs the services started so far, as Robolectric runs none. */
    private void runServices() throws Exception {
        // The update clause idles the main looper after each service, so whatever a service posted
        // is handled before the next started intent is taken.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            if (service.get() instanceof IntentService) {
                // getDeclaredMethod looks only at type itself, so an IntentService reached here
                // must declare onHandleIntent in its own class; calling it runs the work on the
                // test thread.
                type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service.get(), intent);
            } else {
                service.startCommand(0, 1);
            }
        }
    }

    /** Waits for the work the screens do off the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 1000 × 10 ms, which is 10 seconds; the final assertion fails the test
        // if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String dialogText() {
        // Reads the message view of the newest dialog, where the screens put the text that is
        // checked.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void assertPlaying(String location) throws Exception {
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(asset(location), player.getDataSource());
    }

    @Test
    public void listsTracksAndPlaysTappedOne() throws Exception {
        for (Class<?> screen : SCREENS) {
            ListView list = open(screen);
            String[] titles = array(screen, "_titles");
            assertEquals(titles.length, list.getCount());
            assertEquals(titles[1], list.getItemAtPosition(1));
            // Clicks position 1 with no item view; runServices then runs the player service the
            // click started.
            list.performItemClick(null, 1, 1);
            runServices();
            assertPlaying(array(screen, "_files")[1]);
        }
    }

    @Test
    public void longPressShowsTrackInfoOrFailedRead() throws Exception {
        for (Class<?> screen : SCREENS) {
            ListView list = open(screen);
            String[] files = array(screen, "_files");
            DataSource tagged = asset(files[0]);
            // Only the first track is given tags, and the second is made to throw when its tags
            // are read, so one long press takes the info path and the other takes the failure
            // path.
            ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ARTIST, "Hantu Band");
            ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_ALBUM, "Malam Jumat");
            ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_YEAR, "1999");
            ShadowMediaMetadataRetriever.addMetadata(tagged, METADATA_KEY_GENRE, "Horor");
            ShadowMediaMetadataRetriever.addException(asset(files[1]), new IllegalArgumentException());
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            // A progress dialog shows first, while the tags are read elsewhere.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            // Waits for an alert dialog that is not the progress dialog, that is, the dialog with
            // the result.
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != progress);
            String info = dialogText();
            // Both screens show artist and album; the first screen is expected to show the year
            // and the second the genre.
            assertTrue(info, info.contains("Hantu Band") && info.contains("Malam Jumat") && info.contains(screen == SCREENS[0] ? "1999" : "Horor"));
            // The playlist track has no tags to read: dialog 2 shows its description or location.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
            assertTrue(dialogText().contains(screen == SCREENS[0] ? array(screen, "_descriptions")[2] : files[2]));

            // Counts the toasts shown so far, so the wait below reacts only to a new toast from
            // the failed read.
            int toasts = ShadowToast.shownToastCount();
            list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
            await(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void playlistTrackPlaysFirstEntryOrReportsError() throws Exception {
        // An empty .m3u file; clicking the entry that points to it must end in the playlist error
        // toast.
        File empty = new File(app.getFilesDir(), "empty.m3u");
        assertTrue(empty.createNewFile());
        for (Class<?> screen : SCREENS) {
            // Saved before the screen opens, so its manager loads it: the screen's playlist track,
            // then an empty and a missing playlist file.
            Playlist saved = new Playlist("saved", "Saved");
            saved.itemList.add(new AudioItem("Ok", "", array(screen, "_files")[2], "playlist"));
            saved.itemList.add(new AudioItem("Empty", "", empty.toURI().toString(), "playlist"));
            saved.itemList.add(new AudioItem("Missing", "", "asset:///missing.m3u", "playlist"));
            // Written to a file named after the screen's simple class name, which the screen's
            // manager is expected to load in place of its built-in list.
            new Playlist.PlaylistLoader(saved).write(app, screen.getSimpleName() + ".playlist");
            ListView list = open(screen);
            list.performItemClick(null, 0, 0);
            // The playlist is read away from the main thread, so the player service starts only
            // some time after the click.
            await(() -> shadowOf(app).peekNextStartedService() != null);
            runServices();
            // Each screen's .m3u names its second track.
            assertPlaying(array(screen, "_files")[1]);

            // Positions 1 and 2 are the empty and the missing playlist; each must show a toast
            // with the error text formatted with that item's title.
            for (int i = 1; i <= 2; i++) {
                int toasts = ShadowToast.shownToastCount();
                list.performItemClick(null, i, i);
                await(() -> ShadowToast.shownToastCount() > toasts);
                assertEquals(app.getString(R.string.unable_to_play_playlist, saved.itemList.get(i).title), ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
