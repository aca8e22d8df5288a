/*
 * Runs the FileDownloader service under Robolectric against a local HTTP server and checks both
 * the broadcasts it sends and the files it writes. setUp starts the server on a free loopback port
 * with two endpoints: one answers at once, and a slow one is held open by two latches. It also has
 * ScreenTests.receive collect the downloader's broadcasts into received. Each test builds start
 * intents with download, starts the service one or more times, then waits in awaitBroadcasts,
 * which idles the main looper so queued broadcasts reach the list.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Shared start of the downloader's extra names and broadcast actions; actions() strips PREFIX
     * plus "FileDownloader.broadcast." so expectations use short names such as "DOWNLOADED".
     */
    private static final String PREFIX = "com.mivorio.dev798759.app1041014.";
    /**
     * Both endpoints serve this body, and the tests compare the written file and PROGRESS_BYTES
     * against it.
     */
    private static final byte[] BODY = "ID3 sample audio bytes".getBytes();

    private HttpServer server;
    /**
     * Counted down by the slow handler once its first four bytes are flushed, so the cancel test
     * knows that download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the slow handler after its first chunk; tearDown also counts it down so a handler
     * still waiting is let go.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Filled in delivery order with the downloader's broadcasts, and read only after the main
     * looper has been idled.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        // Announces the full Content-Length but sends only 4 bytes, then waits on slowRelease, so
        // the client sees a download that is still running.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, 4);
            out.flush();
            slowStarted.countDown();
            try {
                slowRelease.await();
                out.write(BODY, 4, BODY.length - 4);
            } catch (Exception ignored) {
            }
            // Closed on every path, including after an interrupted wait, so the exchange always
            // ends.
            out.close();
        });
        server.start();
        // Listens for the five broadcast actions, each being the shared broadcast prefix plus one
        // of these names.
        ScreenTests.receive(received, PREFIX + "FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED");
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Explicit intent to FileDownloader carrying the source URL and the absolute destination path
     * as extras.
     */
    private Intent download(String url, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        intent.putExtra(PREFIX + "extra.TO_PATH", to.getAbsolutePath());
        return intent;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring((PREFIX + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    /**
     * Polls for up to 10 seconds: each round idles the main looper so broadcasts posted from the
     * download thread are delivered, then sleeps 20 ms. The final 100 ms sleep and idle also pick
     * up broadcasts arriving just after count is reached, so the tests' exact-list assertions
     * notice extras. Running out of time does not fail here; the assertions that follow report the
     * shortfall.
     */
    private void awaitBroadcasts(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsTheFileAndReportsItsPath() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        // Creates the service and delivers a single start command with flags 0 and start id 1.
        Robolectric.buildService(FileDownloader.class, download(url("/song.mp3"), to)).create().startCommand(0, 1);
        awaitBroadcasts(3);

        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        // The -1 default shows up if PROGRESS carries no byte count; here it must equal the whole
        // body length, 22 bytes.
        assertEquals((long) BODY.length, received.get(1).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", -1));
        assertEquals(to.getAbsolutePath(), received.get(2).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void unreachableUrlAndRejectedTypeBroadcastError() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.mp3");
        Intent rejected = download(url("/song.mp3"), to);
        ArrayList<String> types = new ArrayList<>(List.of("audio/mpeg"));
        // The second request lists audio/mpeg as unacceptable, which is exactly the type /song.mp3
        // answers with.
        rejected.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", types);
        // No context is registered for /nothing.mp3, so the JDK server answers it with 404.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, download(url("/nothing.mp3"), to)).create();
        controller.startCommand(0, 1);
        // withIntent swaps the intent used by the next startCommand on the same service instance,
        // so both requests go to one downloader.
        controller.withIntent(rejected).startCommand(0, 2);
        awaitBroadcasts(4);

        // Each request gets its own DOWNLOADING before its ERROR, in start order, so the second
        // does not begin before the first ends.
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertTrue(received.get(3).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("audio/mpeg"));
    }

    @Test
    public void cancelOfTheRunningUrlBroadcastsCancelledOnceAndTheQueueGoesOn() throws Exception {
        File slow = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slow.mp3");
        File next = new File(RuntimeEnvironment.getApplication().getCacheDir(), "next.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, download(url("/slow.mp3"), slow)).create();
        controller.startCommand(0, 1);
        controller.withIntent(download(url("/song.mp3"), next)).startCommand(0, 2);
        // Blocks until the slow download has received its first bytes, so the cancel arrives while
        // that transfer is running.
        slowStarted.await();

        // The cancel names the running download by the same FROM_URI extra the start intent used.
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        cancel.putExtra(PREFIX + "extra.FROM_URI", url("/slow.mp3"));
        controller.withIntent(cancel).startCommand(0, 3);
        // Released only after the cancel has been delivered, so the slow handler can finish its
        // write instead of staying blocked.
        slowRelease.countDown();
        awaitBroadcasts(5);

        // The slow URL yields one CANCELLED and neither DOWNLOADED nor ERROR, while the queued
        // second download still runs to completion.
        assertEquals(List.of("DOWNLOADING", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertTrue(next.exists());
    }
}
