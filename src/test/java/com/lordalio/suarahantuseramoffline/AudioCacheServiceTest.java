/*
 * Tests the audio cache service against a local HTTP server on a random loopback port, collecting
 * the service's local broadcasts in got and running the helper services it starts by hand. setUp
 * starts the server, makes async tasks run inline, registers the receiver and creates the service.
 * Each test then drives the service through onStartCommand or direct calls, and uses run() to idle
 * the main looper and work through the started services. A request whose path starts with /slow
 * counts down arrived and then blocks until release opens, which lets a test cancel a transfer
 * while it is still in progress.
 */
package com.lordalio.suarahantuseramoffline;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name below is this prefix joined to a class or extra name, so the
     * strings here must match the ones the services put on their intents.
     */
    private static final String P = "com.example.suarahantuseramoffline.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every captured broadcast in the order it arrived; last() and cancelled() both search
     * it.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Opened by the server thread once a /slow request arrives, so the test knows the transfer has
     * begun.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    /**
     * Holds each /slow response until the test opens it; tearDown opens it too, so that no server
     * thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads the chosen port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().startsWith("/slow")) {
                arrived.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length of 4 matches the four zero bytes written next, which is why the
            // first test expects a cached file of length 4.
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write(new byte[4]);
            ex.close();
        });
        server.start();
        // FileDeleteTask deletes at once; its callback still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.CANCELLED");
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // A filter matches only broadcasts whose categories it lists, so broadcasts that carry
        // CATEGORY_DEFAULT would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        start();
    }

    @After
    public void tearDown() {
        // Opening release first frees any server thread blocked on a /slow request before the
        // server is stopped.
        release.countDown();
        server.stop(0);
        controller.destroy();
    }

    /**
     * Only create() runs here, so no command is started; the save test calls this again to get a
     * fresh service instance.
     */
    private void start() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        svc = controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Delivers pending broadcasts and runs each started helper service in turn on this thread. */
    private void run() throws Exception {
        // onHandleIntent is protected, so it is reached by reflection; calling it runs each
        // helper's work on the test thread instead of on an IntentService worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Delivers the broadcasts already posted before any helper runs, so got is in step with
        // the service state.
        shadowOf(getMainLooper()).idle();
        // Services started while a helper is handled are queued as well, so the loop keeps going
        // until no started intent is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            // Each intent gets a newly created instance of its service class.
            handle.invoke(Robolectric.buildService(c, i).create().get(), i);
            shadowOf(getMainLooper()).idle();
        }
    }

    private String download(String path) throws Exception {
        svc.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url(path)), 0, 1);
        run();
        return url(path);
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : got) {
            // A later match replaces an earlier one, so the newest broadcast of the action wins;
            // assertNotNull fails with the action name when none arrived.
            found = i.getAction().equals(P + action) ? i : found;
        }
        assertNotNull(action, found);
        return found;
    }

    @Test
    public void downloadEndsDownloadedThenRepeatIsAlreadyInCache() throws Exception {
        String url = download("/a.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, svc.getCacheItem(url).status);
        assertTrue(svc.isDownloaded(url));
        assertEquals(4, new File(svc.getCachedPath(url)).length());
        assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));

        // Asking again for the same URL is expected to answer from the cache, with the same path
        // as before.
        download("/a.mp3");
        assertEquals(svc.getCachedPath(url), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // An empty source URI is expected to start no helper service at all.
        svc.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", ""), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        // Neither answer leaves the service in the foreground.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteCacheRemovesFile() throws Exception {
        String url = download("/d.mp3");
        String path = svc.getCachedPath(url);
        assertTrue(svc.deleteCache(url));
        // Lets the delete task's completion run on the main looper; only after that does the test
        // expect the file to be gone and a DELETED broadcast to be recorded.
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(svc.isDownloaded(url));
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    /**
     * Counts captured broadcasts of any action whose FROM_URI equals the URL.
     */
    private long cancelled(String url) {
        return got.stream().filter(i -> url.equals(i.getStringExtra(P + "extra.FROM_URI"))).count();
    }

    @Test
    public void cancelDownloadOfRunningDownloadEndsCancelled() throws Exception {
        String url = url("/slow.mp3");
        assertTrue(svc.download(url));
        // startCommand hands the intent to the IntentService, whose worker runs the download away
        // from the test thread; that is why the test waits on latches here.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits up to 10 seconds until the request reaches the server, so the cancel that follows
        // hits a transfer that is in progress.
        assertTrue(arrived.await(10, SECONDS));
        svc.cancelDownload(url);
        // Delivers the cancel intent that cancelDownload started to the same downloader, with
        // start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Its stopSelf destroys the service on a device, which drops the cancel intent it queued.
        downloader.destroy();
        // Delivering the pending broadcasts is enough for the cache item to show CANCELLED, even
        // though the transfer is still blocked on release.
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, svc.getCacheItem(url).status);

        // The transfer then ends with the downloader's second CANCELLED.
        release.countDown();
        // Polls for at most 500 × 10 ms, which is 5 seconds, idling the looper each time so that
        // broadcasts from the worker thread reach got.
        for (int n = 0; n < 500 && cancelled(url) < 2; n++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(2, cancelled(url));
        assertEquals(CacheItem.Status.CANCELLED, svc.getCacheItem(url).status);
    }

    @Test
    public void savedCacheLoadsInNewService() throws Exception {
        // Collected before any cache file is chosen, so merged into the first one selected.
        svc.setItemStatus("early", CacheItem.Status.READY);
        // Items set after this point belong to the cache named trip, which SAVE_CACHE then writes
        // out.
        svc.selectCache("trip");
        svc.setItemSizeAndStatus("k", 42, CacheItem.Status.READY);
        svc.setItemFlag("k", true);
        svc.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        run();
        // The SAVED broadcast names the file that was written, here trip.
        assertEquals("trip", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // Destroying the first service and creating a new one makes sure the values below come
        // from the saved file and not from memory.
        controller.destroy();
        AudioCacheService.registerCache("trip", null);
        start();
        // The new service reads trip through a LOAD_CACHE command; the test then selects trip
        // before it checks size 42, the downloaded flag and the early item.
        svc.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "trip"), 0, 1);
        run();
        svc.selectCache("trip");
        assertEquals(42, svc.getCacheItem("k").size);
        assertTrue(svc.isDownloaded("k"));
        assertTrue(svc.isCached("early"));
    }

    @Test
    public void updaterSavesDownloadOfUnselectedCacheAndLoadCacheFileMergesIt() throws Exception {
        svc.selectCache("first");
        String url = url("/u.mp3");
        // The download begins while first is selected; second is selected before run() lets it
        // finish.
        assertTrue(svc.download(url));
        svc.selectCache("second");
        run();
        assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The finished download is not expected in the cache that is selected now.
        assertFalse(svc.isCached(url));

        // Loading first merges the recorded download into the current cache; afterwards the test
        // expects the file named first to be gone from the app's files directory.
        svc.loadCacheFile("first");
        run();
        assertTrue(svc.isDownloaded(url));
        assertTrue(new File(svc.getCachedPath(url)).exists());
        assertFalse(app.getFileStreamPath("first").exists());
    }

    @Test
    public void goingPastMaxSizeEvictsLeastRecentlyUsed() throws Exception {
        String url = download("/e.mp3");
        String path = svc.getCachedPath(url);
        svc.setItemStatus("older", CacheItem.Status.READY);
        svc.getCacheItem(url); // now "older" is the least recently used
        // Adds defaultCacheSize() − 1 keys. Together with the downloaded URL and older that makes
        // one item more than the default size, so exactly one item must go; older is the least
        // recently used. For example, with a size of N, 1 + 1 + (N − 1) = N + 1 items.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            svc.setItemStatus("k" + i, CacheItem.Status.READY);
        }
        assertFalse(svc.isCached("older"));
        assertTrue(new File(path).exists());

        // One more key pushes out the downloaded URL, now the least recently used item; idling
        // lets the delete task's callback finish, after which the file is gone and DELETED is
        // recorded.
        svc.setItemStatus("k0", CacheItem.Status.READY);
        shadowOf(getMainLooper()).idle();
        assertFalse(svc.isCached(url));
        assertFalse(new File(path).exists());
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }
}
