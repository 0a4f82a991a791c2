/*
 * Tests the downloader service by calling onHandleIntent directly on the test thread against a
 * local HTTP server, and collects the broadcasts it sends. The server records the Accept header,
 * runs the onRequest hook and sends SIZE zero bytes; it sends text/html for paths ending in .html
 * and status 404 for paths ending in missing. handle() clears the collected broadcasts, runs one
 * intent, idles the main looper, checks that every broadcast carries cache file c1, and returns
 * the action suffixes in order.
 */
package com.lordalio.suarahantuseramoffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.example.suarahantuseramoffline.";
    /**
     * 3 << 20 is 3,145,728 bytes (3 MiB), large enough to produce more than one progress
     * broadcast.
     */
    private static final int SIZE = 3 << 20;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Intent> got = new ArrayList<>();
    /**
     * Written on the server thread and read by the test thread, hence volatile.
     */
    private volatile String accept;
    /**
     * Runs on the server thread while the request is handled, before any byte of the body is sent.
     */
    private volatile Runnable onRequest = () -> { };
    private HttpServer server;
    private FileDownloader service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            onRequest.run();
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 404 still declares and writes a full body, so the error has to come from the
            // status code and not from a short response.
            ex.sendResponseHeaders(path.endsWith("missing") ? 404 : 200, SIZE);
            ex.getResponseBody().write(new byte[SIZE]);
            ex.close();
        });
        server.start();
        // Only created: no command is started, and each test delivers its intents itself.
        service = Robolectric.buildService(FileDownloader.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A request as AudioCacheService sends it. */
    private Intent request(String path, String toPath) {
        return new Intent().putExtra(P + "extra.FROM_URI", url(path)).putExtra(P + "extra.TO_PATH", toPath)
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*").putExtra(P + "extra.AUDIO_CACHE_FILENAME", "c1")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private List<String> handle(Intent intent) {
        got.clear();
        service.onHandleIntent(intent);
        shadowOf(getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : got) {
            assertEquals("c1", i.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
            // Keeps only the part of the action after the broadcast prefix, for example PROGRESS.
            actions.add(i.getAction().substring((P + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    private String extra(int index, String name) {
        // String.valueOf lets long and string extras be compared as text; a missing extra becomes
        // "null".
        return String.valueOf(got.get(index).getExtras().get(P + "extra." + name));
    }

    @Test
    public void downloadWritesFileAndBroadcastsProgress() throws Exception {
        File to = new File(tmp.getRoot(), "a.mp3");
        // For 3 MiB the expected sequence is one start, two progress broadcasts and the finish.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), handle(request("/a.mp3", to.getPath())));
        assertEquals("audio/*", accept);
        assertEquals(SIZE, to.length());
        assertEquals(url("/a.mp3"), extra(3, "FROM_URI"));
        assertEquals(to.getAbsolutePath(), extra(3, "TO_PATH"));
        // The first progress broadcast reports at least 2 MiB (2,097,152 bytes); the second
        // reports SIZE out of a total of SIZE.
        assertTrue(Long.parseLong(extra(1, "PROGRESS_BYTES")) >= 2 << 20);
        assertEquals(String.valueOf(SIZE), extra(2, "PROGRESS_BYTES"));
        assertEquals(String.valueOf(SIZE), extra(2, "TOTAL_BYTES"));
    }

    @Test
    public void unacceptableTypeNotFoundAndMissingExtrasEndInError() {
        // An unacceptable text/html type and a 404 must both end in an error without creating the
        // target file.
        for (String path : new String[] {"/page.html", "/missing"}) {
            File to = new File(tmp.getRoot(), "x");
            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), handle(request(path, to.getPath())));
            assertTrue(extra(1, "ERROR_MESSAGE").startsWith("Download failed"));
            assertFalse(to.exists());
        }
        // A missing target path fails before any request is made, so ERROR is the only broadcast.
        assertEquals(Arrays.asList("ERROR"), handle(request("/a", null)));
        assertEquals(service.getString(R.string.error_invalid_parameters), extra(0, "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsRunningDownloadAndFolderGetsNameFromUrl() {
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url("/song.mp3"))
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "c1");
        // Sends the cancel from the server thread while it handles the download request, which
        // puts the cancel in the middle of the transfer.
        onRequest = () -> service.onStartCommand(cancel, 0, 2);
        // The target here is a directory, so the file name must be taken from the last segment of
        // the URL, song.mp3.
        List<String> actions = handle(request("/song.mp3", tmp.getRoot().getPath()));
        assertEquals("DOWNLOADING", actions.get(0));
        assertEquals(new File(tmp.getRoot(), "song.mp3").getAbsolutePath(), extra(0, "TO_PATH"));
        assertTrue(actions.contains("CANCELLED"));
        assertFalse(actions.contains("PROGRESS") || actions.contains("DOWNLOADED"));
        assertFalse(new File(tmp.getRoot(), "song.mp3").exists());
        // Queued behind the download, the cancel request itself sends nothing.
        assertTrue(handle(cancel).isEmpty());
    }
}
