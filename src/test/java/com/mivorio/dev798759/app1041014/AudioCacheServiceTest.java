/*
 * Drives AudioCacheService through its start intents and public methods, against a loopback
 * HttpServer. The server sends a complete file from /track.mp3, a file that stalls after 100 bytes
 * until the latch is released from /slow.mp3, and a 404 from /missing.mp3. Services started by the
 * code under test wait on Robolectric's started-service queue, and run takes them off it and
 * starts each one with a fresh start id. idle treats the work as done when each service's last
 * stopSelf id equals the last id it was given. Broadcasts collect in received, in order, and last
 * looks them up by action suffix. tearDown releases the stall, destroys every controller and
 * clears the static cache registration, so tests share no state.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screens use it, with the services it drives run as Android would run
 * them, against an HTTP server on the loopback interface.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name built in this class.
     */
    private static final String P = "com.mivorio.dev798759.app1041014.";
    /**
     * Payload served by the endpoints; setUp fills it and it is the expected content of every
     * finished download.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so a second start of the same class reaches the
     * existing instance, as Android does, instead of building another.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start id most recently delivered to each service that run started, compared with
     * getStopSelfId in idle.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Every controller built, in creation order, so tearDown can destroy them all.
     */
    private final List<ServiceController<? extends Service>> created = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    private BroadcastReceiver receiver;
    /**
     * Holds the /slow.mp3 handler after its first 100 bytes; tests count it down to let that
     * download finish, and tearDown does too, so a stalled handler thread ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    /**
     * Shared counter so every start, whether from bindAsScreen, run or a direct onStartCommand,
     * gets a distinct and increasing id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // i*31 cut to a byte gives different values at neighbouring offsets (index 9 gives 279,
        // stored as 23), so a truncated or shifted copy fails assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 31);
        // Port 0 lets the system choose a free port; base is built from the real port afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length is declared up front, so on /slow.mp3 the client waits for all 20000
            // bytes and the download stays in progress during the stall.
            x.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = x.getResponseBody()) { out.write(AUDIO); }
        });
        server.createContext("/slow.mp3", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(AUDIO, 0, 100);
                out.flush();
                // The wait is bounded at 10 seconds, the same limit run uses, so the handler ends
                // even if a test never releases it.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 100, AUDIO.length - 100);
            } catch (InterruptedException e) { /* the test ended */ }
        });
        // A length of -1 sends the 404 with no body.
        server.createContext("/missing.mp3", x -> { x.sendResponseHeaders(404, -1); x.close(); });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        receiver = ScreenTests.receive(received, P, "FileDownloader.broadcast.CANCELLED", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.ALREADY_IN_CACHE");
        // Binding runs the cache load, and the clear below drops whatever that load broadcast, so
        // tests see only their own events.
        service = bindAsScreen();
        received.clear();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test: its receivers go with the services
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every service built, including the workers that run created on demand.
        for (ServiceController<? extends Service> c : created) c.destroy();
        // The registration is static and outlives the test; null makes the next bind read the
        // cache file instead of an in-memory map.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Starts and binds the service as the screens' cacheConnection does, and lets its load end */
    private AudioCacheService bindAsScreen() {
        // Starts with the START action and a fresh id, as the screens do, before the instance is
        // used as bound.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(P + "AudioCache.action.START")).create().startCommand(0, ++startId);
        // Registered under its class name, so later starts of AudioCacheService from the code
        // under test reach this same instance.
        running.put(AudioCacheService.class.getName(), controller);
        created.add(controller);
        AudioCacheService bound = controller.get();
        bound.selectFile("audio_cache.dat");
        // Waits until the load started by selectFile, and any services it starts, have finished.
        run(this::idle);
        return bound;
    }

    /** Runs the services started so far (and those they start) until done holds */
    private void run(BooleanSupplier done) {
        // Ten-second deadline for the whole loop; fail ends the test when it passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles the main looper first, so work it posts can queue further service starts
            // before the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                String name = next.getComponent().getClassName();
                ServiceController<? extends Service> c = running.get(name);
                try {
                    if (c == null) {
                        c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                        running.put(name, c);
                        created.add(c);
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Delivers the intent as a start command and records its id; continue drains the
                // whole queue before done is checked.
                c.withIntent(next).startCommand(0, ++startId);
                lastStartIds.put(name, startId);
                continue;
            }
            if (done.getAsBoolean()) {
                // One more idle after done, so callbacks posted by the finishing work run before
                // the assertions.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end) fail("timed out");
            // Short sleep lets the server and worker threads make progress between polls.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** True when no service is waiting to start and each IntentService has handled all it was given */
    private boolean idle() {
        if (shadowOf(app).peekNextStartedService() != null) return false;
        for (Map.Entry<String, Integer> e : lastStartIds.entrySet()) {
            // A service that has stopped itself with the last id it received has handled every
            // intent it was given; any mismatch means work is still queued or running.
            if (shadowOf(running.get(e.getKey()).get()).getStopSelfId() != e.getValue()) return false;
        }
        return true;
    }

    /**
     * Returns the latest broadcast with that suffix, since later matches overwrite earlier ones,
     * or null when none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : received) if ((P + "AudioCache.broadcast." + action).equals(i.getAction())) found = i;
        return found;
    }

    private void download(String url) {
        // The same DOWNLOAD intent the screens send, given straight to the bound instance with a
        // new id.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, ++startId);
    }

    @Test
    public void downloadCachesTheFileAndTheEntrySurvivesSaveAndLoad() throws Exception {
        String url = base + "/track.mp3";
        download(url);
        run(() -> last("DOWNLOADED") != null);

        assertEquals(url, last("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        // DOWNLOADING must arrive before DOWNLOADED.
        assertTrue(received.indexOf(last("DOWNLOADING")) < received.indexOf(last("DOWNLOADED")));
        File file = new File(service.getPath(url));
        assertEquals(file.getAbsolutePath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(url));
        assertTrue(service.getItem(url).persistent);
        // The last download's end saves the cache; a new service loads it back from the file
        run(() -> app.getFileStreamPath("audio_cache.dat").exists());
        // Clearing the registration makes the new instance read audio_cache.dat rather than share
        // the old map.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService reloaded = bindAsScreen();
        run(() -> reloaded.isTracked(url));
        assertTrue(reloaded.isCached(url));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, reloaded.getItem(url).status);
        assertTrue(new File(reloaded.getPath(reloaded.getItem(url).fileName)).exists());
    }

    @Test
    public void mergeCacheFileTakesInTheScreensOldCacheFileOnce() {
        String url = base + "/old.mp3";
        // Builds a cache map and has AudioCacheSaver write it under the old file name, so the
        // merge below has a real file on disk to read.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
        AudioCacheService.registerCache("Audio600141_cache.dat", old);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "Audio600141_cache.dat"));
        run(this::idle);
        // Cleared so the merge must read the file, not the registered map.
        AudioCacheService.registerCache("Audio600141_cache.dat", null);
        File oldFile = app.getFileStreamPath("Audio600141_cache.dat");
        assertTrue(oldFile.exists());

        service.mergeCacheFile("Audio600141_cache.dat");
        // The merge counts as finished once the services are idle and the old file has been
        // deleted.
        run(() -> idle() && !oldFile.exists());
        assertTrue(service.isCached(url));
        // With the old file gone, a second merge must start no service at all.
        service.mergeCacheFile("Audio600141_cache.dat");
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchOfCacheFileIsRecordedInItsOwnFile() {
        String url = base + "/slow.mp3";
        assertTrue(service.download(url));
        run(() -> last("DOWNLOADING") != null);
        // The cache file is switched while the download is still stalled after 100 bytes.
        service.selectFile("other_cache.dat");
        release.countDown();
        run(() -> last("DOWNLOADED") != null && idle());

        // The finished download must not appear in other_cache.dat; reloading audio_cache.dat must
        // show it cached with its file present.
        assertFalse(service.isTracked(url));
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService reloaded = bindAsScreen();
        run(() -> reloaded.isCached(url));
        assertTrue(new File(reloaded.getPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = base + "/track.mp3";
        download(url);
        run(() -> last("DOWNLOADED") != null);
        File file = new File(service.getPath(url));

        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, ++startId);
        run(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(url, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(service.isCached(url));
    }

    @Test
    public void cancelDownloadEndsASlowDownloadWithCancelledAndTheQueuedOneStillRuns() {
        String slow = base + "/slow.mp3";
        String queued = base + "/track.mp3";
        assertTrue(service.download(slow));
        assertTrue(service.download(queued));
        run(() -> last("DOWNLOADING") != null);

        // The cancel and the draining of its starts happen before the release, so the cancel
        // reaches the downloader while it is still stalled.
        service.cancelDownload(slow);
        run(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        run(() -> last("DOWNLOADED") != null && idle());
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem(slow).status);
        int cancels = 0;
        for (Intent i : received) if ((P + "FileDownloader.broadcast.CANCELLED").equals(i.getAction())) cancels++;
        // Exactly one CANCELLED broadcast and no ERROR: a cancelled download must not also be
        // reported as failed.
        assertEquals(1, cancels);
        assertEquals(null, last("ERROR"));
        // The only DOWNLOADED broadcast is for the queued file, which still runs after the cancel.
        assertEquals(queued, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(service.isCached(queued));
    }

    @Test
    public void failingUrlMarksTheItemErrorAndNamesItInTheErrorBroadcast() {
        String url = base + "/missing.mp3";
        download(url);
        // Waits for both the ERROR status and the ERROR broadcast before checking their contents.
        run(() -> service.getItem(url).status == CacheItem.CacheItemStatus.ERROR && last("ERROR") != null);
        assertEquals(url, last("ERROR").getStringExtra(P + "extra.FILE"));
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
        assertFalse(service.isCached(url));
    }

    @Test
    public void downloadOfACachedFileLeavesTheForeground() {
        String url = base + "/track.mp3";
        download(url);
        run(() -> last("DOWNLOADED") != null);
        assertTrue(service.download(url));
        run(() -> last("ALREADY_IN_CACHE") != null);
        // A download request for a file already cached ends with ALREADY_IN_CACHE and takes the
        // service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadWhileOfflineStartsNothing() {
        String url = base + "/track.mp3";
        // A null active network stands for having no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url));
        assertEquals(null, shadowOf(app).peekNextStartedService());
        // Offline, no foreground notification is shown and the url is not tracked.
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
        assertFalse(service.isTracked(url));
    }

    @Test
    public void autoplayDownloadSendsItsPendingIntent() {
        String url = base + "/track.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, ++startId);
        run(() -> last("DOWNLOADED") != null);
        boolean sent = false;
        // The autoplay PendingIntent counts as sent when its action appears among the
        // application's broadcasts.
        for (Intent i : shadowOf(app).getBroadcastIntents()) sent |= "test.AUTOPLAY".equals(i.getAction());
        assertTrue(sent);
    }
}
