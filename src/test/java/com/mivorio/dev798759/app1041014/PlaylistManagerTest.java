/*
 * Runs the same jobs through each of the five per-screen playlist manager services. Each class is
 * loaded by name, and its static current-playlist accessors and its protected onHandleIntent are
 * called by reflection. use() makes a fresh manager, collects its broadcasts into received and
 * resets the current playlist to null. handle() runs one request on the test thread and then idles
 * the main looper so its broadcasts are delivered, and last() picks the newest broadcast of a
 * kind. The tests cover EXPAND with saving and a waiting player, LOAD of fresh, missing and stale
 * files, CANCEL during a blocked remote fetch, and SAVE with nothing to save.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Each job of the five playlist managers, run through every manager with the intents the screens
 * send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra names carry no screen number and are the same for every manager, unlike the action and
     * broadcast prefix built in use().
     */
    private static final String EXTRA = "com.mivorio.dev798759.app1041014.PlaylistManager.extra.";
    /**
     * Two-digit suffixes appended to "Audio6001" to form each screen's class and action names,
     * such as Audio600134.
     */
    private static final String[] SCREENS = {"15", "19", "31", "34", "41"};
    /**
     * One file name in app-private storage shared by all screens; each pass deletes or rewrites it
     * before use so an earlier screen's file does not leak in.
     */
    private static final String FILENAME = "Audio600199_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private String prefix;
    private Class<? extends IntentService> managerClass;
    /**
     * Created fresh in use(); handle() and the cancel test both call into this instance.
     */
    private IntentService manager;

    /** A fresh manager of screen nn, with a receiver for its broadcasts and no playlist. */
    private void use(String nn) throws Exception
    {
        // asSubclass throws ClassCastException if the named class is not an IntentService.
        managerClass = Class.forName("com.mivorio.dev798759.app1041014.Audio6001" + nn + "_PlaylistManager").asSubclass(IntentService.class);
        prefix = "com.mivorio.dev798759.app1041014.Audio6001" + nn + ".PlaylistManager.";
        manager = Robolectric.buildService(managerClass).create().get();
        // Cleared before the receiver is added so last() only sees this screen's broadcasts.
        received.clear();
        ScreenTests.receive(received, prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR");
        // The current playlist is static, so it outlives a manager instance and must be reset for
        // each screen.
        setCurrent(null);
    }

    private void setCurrent(Playlist p) throws Exception
    {
        // invoke with a null receiver works only because setCurrentPlaylist is static.
        managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, p);
    }

    private Playlist current() throws Exception
    {
        return (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private Intent intent(String action)
    {
        return new Intent(prefix + "action." + action, null, context, managerClass);
    }

    /** Runs one request as the manager's worker thread does, then delivers its broadcasts. */
    private void handle(Intent intent) throws Exception
    {
        // onHandleIntent is protected, hence setAccessible; calling it directly makes the request
        // finish before handle() continues.
        Method m = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager, intent);
        // Delivers the broadcasts the request queued on the main looper, so received is complete
        // when handle() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String broadcast)
    {
        // Keeps overwriting with each match, so the newest one wins; null means none arrived,
        // which the tests use to assert that a broadcast was absent.
        Intent result = null;
        for (Intent i : received)
        {
            if (i.getAction().equals(prefix + "broadcast." + broadcast))
            {
                result = i;
            }
        }
        return result;
    }

    /** The playlist a screen hands over before EXPAND: modes and identity, no tracks. */
    private Playlist screenPlaylist()
    {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.key = "Audio600199/playlist";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.id = "Audio600199";
        return builder.build();
    }

    private Intent expandIntent()
    {
        Intent intent = intent("EXPAND");
        // Every screen is given the Audio600134 arrays, so the expected tracks are the same for
        // all five managers.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio600134_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio600134_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio600134_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio600134_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // Asks the manager to save after expanding, which is what makes PLAYLIST_SAVED appear.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(Long maxAge)
    {
        Intent intent = intent("LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // A null maxAge leaves the extra out, so the manager's default age limit applies.
        if (maxAge != null)
        {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        return intent;
    }

    @Test
    public void expandBuildsFromTheArraysSavesAndLoadGetsTheSameTracks() throws Exception
    {
        String[] files = context.getResources().getStringArray(R.array.Audio600134_track_files);
        // Every media source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Lets the shadow player build a data source from a file descriptor, keyed here by its
        // offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        for (String nn : SCREENS)
        {
            use(nn);
            // Removes any leftover file so the LOAD later in this pass reads only what this EXPAND
            // saved.
            context.deleteFile(FILENAME);
            // A current playlist with id Audio600199 and no tracks, like the one a screen hands
            // over before EXPAND.
            setCurrent(screenPlaylist());
            // a player awaiting this playlist plays from the expanded one
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            Intent play = new Intent("com.mivorio.dev798759.app1041014.audio.action.PLAY", null, context, AudioService.class);
            play.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", 1);
            play.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_ID", "Audio600199");
            // PLAY is sent before EXPAND with playlist id Audio600199, track index 1 and a pending
            // LOAD intent. The player therefore has no tracks when it starts and must pick up the
            // expanded playlist.
            play.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(context, 1, loadIntent(null), PendingIntent.FLAG_IMMUTABLE));
            player.get().onStartCommand(play, 0, 1);
            handle(expandIntent());
            assertEquals(nn, files.length, player.get().getPlaylist().size());
            // The player is on track 1 of the expanded playlist, the index the PLAY intent asked
            // for.
            assertEquals(nn, files[1], player.get().getPlaylist().getCurrentItem().uri);
            // Destroyed so this screen's player does not stay alive during the next screen's pass.
            player.destroy();
            Intent expanded = last("PLAYLIST_EXPANDED");
            assertEquals(nn, "Audio600199", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(nn, FILENAME, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            // After EXPAND the static current playlist is the built one, with every file of the
            // arrays.
            Playlist built = current();
            assertEquals(nn, files.length, built.size());
            assertEquals(nn, files[2], built.getUri(2));

            // With no current playlist, the LOAD must read the saved file; a one-day limit
            // (86,400,000 ms) accepts the file just written.
            setCurrent(null);
            handle(loadIntent(86400000L));
            assertEquals(nn, "Audio600199", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = current();
            // isEqualTo compares the tracks, while isSamePlaylist compares the playlist id.
            assertTrue(nn, loaded.isEqualTo(built));
            assertTrue(nn, loaded.isSamePlaylist(built));
        }
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception
    {
        for (String nn : SCREENS)
        {
            use(nn);
            context.deleteFile(FILENAME);
            // A missing file reports NOT_FOUND even with 0, the limit that accepts any age, so
            // this status stays distinct from STALE.
            handle(loadIntent(0L));
            assertNull(nn, last("PLAYLIST_LOADED"));
            assertEquals(nn, "NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void aFileOlderThanADayIsStaleUnlessAnyAgeIsAccepted() throws Exception
    {
        Playlist.Builder builder = new Playlist.Builder("Audio600199", "Old");
        Playlist old = builder.addTracks(new String[] {"sample_tone1.wav"}, new String[] {"Tone"},
                new String[] {""}, new String[] {"asset"}).build();
        // Writes the saved-file layout by hand: a timestamp two days back (2 × 86,400,000 ms) and
        // the playlist's JSON.
        JSONObject json = new JSONObject();
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        json.put("playlist", old.toJson());
        for (String nn : SCREENS)
        {
            use(nn);
            // Rewritten on every pass, because use() leaves the file alone; MODE_PRIVATE replaces
            // earlier contents.
            try (OutputStream out = context.openFileOutput(FILENAME, Context.MODE_PRIVATE))
            {
                out.write(json.toString().getBytes("UTF-8"));
            }
            // no max age extra: the one-day default
            handle(loadIntent(null));
            assertEquals(nn, "STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // A stale file is not loaded, so the current playlist stays null.
            assertNull(nn, current());
            // 0 accepts a file of any age
            handle(loadIntent(0L));
            assertEquals(nn, "Audio600199", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
    }

    @Test
    public void cancelDuringExpandEndsItWithCancelledExpanding() throws Exception
    {
        // Audio600141's arrays list a remote playlist on localhost:8765: it answers when the test lets it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        // fetching is released when the manager's request reaches the server; answer holds the
        // reply until the cancel has been sent. Each screen's pass releases and acquires each one
        // once, so the counts balance.
        final Semaphore fetching = new Semaphore(0);
        final Semaphore answer = new Semaphore(0);
        server.createContext("/files/playlist1.m3u", exchange -> {
            fetching.release();
            answer.acquireUninterruptibly();
            byte[] body = "http://127.0.0.1/a.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            for (String nn : SCREENS)
            {
                use(nn);
                Playlist before = screenPlaylist();
                setCurrent(before);
                // The expand runs on its own thread because onHandleIntent blocks until the server
                // answers.
                final Method worker = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
                worker.setAccessible(true);
                final Intent expand = expandIntent();
                // Only the files and track types are swapped for Audio600141's, which makes the
                // expansion fetch the remote playlist; titles and descriptions stay those of
                // Audio600134.
                expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio600141_track_files);
                expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio600141_track_types);
                Thread thread = new Thread(() -> {
                    try
                    {
                        worker.invoke(manager, expand);
                    }
                    catch (Exception e)
                    {
                        // An exception ends only this worker thread, so a failed request shows up
                        // through the assertions below.
                        throw new RuntimeException(e);
                    }
                });
                thread.start();
                // Waits up to 10 seconds for the request to reach the server; timing out fails the
                // test for this screen.
                assertTrue(nn, fetching.tryAcquire(10, TimeUnit.SECONDS));
                // the cancel is acted on at once on the main thread while the worker fetches
                manager.onStartCommand(intent("CANCEL"), 0, 1);
                // Let go only after the cancel, so the worker finishes its fetch and then finds
                // the cancel waiting.
                answer.release();
                // Bounded wait, so a worker that never returns cannot hang the test.
                thread.join(10000);
                shadowOf(Looper.getMainLooper()).idle();
                assertNull(nn, last("PLAYLIST_EXPANDED"));
                assertEquals(nn, "CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
                // After the cancel, the current playlist is still the one set before the expand.
                assertEquals(nn, before, current());
            }
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void saveWithNoPlaylistIsAnError() throws Exception
    {
        for (String nn : SCREENS)
        {
            use(nn);
            // Sent while the current playlist is null, as use() left it.
            Intent save = intent("SAVE");
            save.putExtra(EXTRA + "FILENAME", FILENAME);
            handle(save);
            assertNull(nn, last("PLAYLIST_SAVED"));
            assertEquals(nn, "ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }
}
