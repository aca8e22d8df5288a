/*
 * Exercises AudioService playback through its start commands and public methods. ShadowMediaPlayer
 * gives every source a one-second duration with immediate preparation, and asset file descriptors
 * are told apart by their offset. A local receiver turns each status broadcast into an "ACTION" or
 * "ACTION:value" string in events, and takeEvents drains them, so each step asserts exactly the
 * broadcasts it caused. send hands an action to onStartCommand, with or without TRACK_INDEX, then
 * idles the main looper. player reads the private MediaPlayer field by reflection, so its shadow's
 * data source can be compared with assetSource.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix of every action, broadcast and extra name used here.
     */
    private static final String PKG = "com.mivorio.dev798759.app1041014.";
    private static final String[] ASSETS = {"sample_tone1.wav", "sample_tone2.wav"};
    /**
     * Milliseconds; idling for DURATION + 10 carries the looper past a track's end.
     */
    private static final int DURATION = 1000;

    private Application context;
    private AudioService service;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        // Every source plays for one second and is prepared at once. A file descriptor source is
        // named by its offset, which tells the assets of the apk apart.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(PKG + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                // Strips the prefix, so the broadcast ending in STATE_CHANGED is recorded as
                // "STATE_CHANGED".
                String action = intent.getAction().substring((PKG + "broadcast.").length());
                // The value is taken from STATE, then NOW_PLAYING_TEXT, then ERROR_MESSAGE;
                // SEEK_POSITION overrides all of them, so a seek to 400 is recorded as
                // "POSITION_CHANGED:400". The -1 default is never used, because hasExtra is
                // checked first.
                String value = intent.getStringExtra(PKG + "extra.STATE");
                if (value == null) value = intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT");
                if (value == null) value = intent.getStringExtra(PKG + "extra.ERROR_MESSAGE");
                if (intent.hasExtra(PKG + "extra.SEEK_POSITION")) value = "" + intent.getIntExtra(PKG + "extra.SEEK_POSITION", -1);
                events.add(value != null ? action + ":" + value : action);
            }
        }, filter);

        // Bound as the screens bind it; binding alone plays nothing.
        Intent bind = new Intent(PKG + "audio.action.START", null, context, AudioService.class);
        // Builds and creates the service without a start command, so nothing plays yet.
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service.onBind(bind);
        // From here on the tests use the instance the binder hands out, as a bound screen would.
        service = binder.serviceReference.get();
    }

    @After
    public void tearDown()
    {
        service.onDestroy();
    }

    /**
     * Each file becomes a track titled "Track n", counting from 1, of type "asset"; the titles
     * array fills both text columns, so two files give "Track 1" and "Track 2".
     */
    private static Playlist playlist(String id, String... files)
    {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            titles[i] = "Track " + (i + 1);
            types[i] = "asset";
        }
        return new Playlist.Builder(id, "List").addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int track)
    {
        Intent intent = new Intent(PKG + "audio.action." + action, null, context, AudioService.class);
        // -2 leaves TRACK_INDEX out entirely; -1 is sent as a real value, which the tests use for
        // the current track.
        if (track != -2)
        {
            intent.putExtra(PKG + "extra.TRACK_INDEX", track);
        }
        // Start id is always 1; the ids are not checked in these tests.
        service.onStartCommand(intent, 0, 1);
        // Idles the looper so preparation, completion and broadcasts posted by the command run
        // before events are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeEvents()
    {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    private MediaPlayer player() throws Exception
    {
        // Reads the private field named "player"; renaming that field breaks every data-source
        // assertion.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }

    private DataSource assetSource(String name) throws Exception
    {
        try (AssetFileDescriptor afd = context.getAssets().openFd(name))
        {
            // Source built from the asset's descriptor, offset and length; the transform in setUp
            // turns it into its offset, so it equals the player's source only when the same asset
            // was opened.
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    @Test
    public void playPauseResumeSeekNextStop() throws Exception
    {
        Playlist list = playlist(PKG + "Audio600141", ASSETS);
        service.setPlaylist(list);
        assertTrue(service.getPlaylist() == list);
        // Setting a playlist alone broadcasts nothing.
        assertEquals(Arrays.asList(), takeEvents());

        // The Play button sends -1 (the current track): a new list starts at its first track.
        send("PLAY", -1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Track 1", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), takeEvents());
        assertEquals(assetSource(ASSETS[0]), shadowOf(player()).getDataSource());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertFalse(service.isStreaming());

        // The notification reopens the playlist's screen on the current track.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent is unwrapped to check which screen it opens and with
        // which extras.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PKG + "Audio600141", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        assertEquals(0, screen.getIntExtra("AutoPlayTrack", -1));

        send("PAUSE", -2);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), takeEvents());
        assertTrue(service.isPaused());
        // Pausing also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // PLAY of the paused track (-1 = current) resumes it without preparing again.
        send("PLAY", -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), takeEvents());

        // seekTo is not a start command, so the looper is idled here explicitly.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("POSITION_CHANGED:400"), takeEvents());

        send("NEXT", -2);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Track 2", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), takeEvents());
        assertEquals(assetSource(ASSETS[1]), shadowOf(player()).getDataSource());

        send("STOP", -2);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), takeEvents());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping clears every notification, resets the position to -1 and leaves the player
        // unprepared.
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(-1, service.getPosition());
        assertFalse(service.isPrepared());
    }

    @Test
    public void endOfLastTrackStopsOrWrapsByRepeatMode() throws Exception
    {
        Playlist list = playlist(PKG + "Audio600115", ASSETS);
        service.setPlaylist(list);
        // Plays the last track, index 1, with the default repeat mode.
        send("PLAY", 1);
        takeEvents();
        // 1010 ms of looper time runs the one-second track to completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        // At the end of the list playback stops and the index stays on the last track.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), takeEvents());
        assertEquals(1, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // setRepeatMode writes through to the current playlist.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        send("PLAY", 1);
        takeEvents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
        // With ALL_TRACKS the end of track 2 starts track 1 again, with the same broadcasts as a
        // manual change.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Track 1", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), takeEvents());
        assertEquals(0, list.getCurrentIndex());
        assertEquals(assetSource(ASSETS[0]), shadowOf(player()).getDataSource());
    }

    @Test
    public void remoteFilePlaysFromTheCacheWhenThereElseStreams() throws Exception
    {
        String cached = "http://127.0.0.1:8765/files/sample1.mp3";
        String streamed = "http://127.0.0.1:8765/files/sample2.mp3";
        AudioCacheMap cache = new AudioCacheMap(null);
        // The cached url gets a generated path, DOWNLOADED status and an empty file at that path;
        // the streamed url gets no entry at all.
        String path = cache.generatePath(cached);
        cache.setPath(cached, path);
        cache.setStatus(cached, CacheItem.CacheItemStatus.DOWNLOADED);
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        // Registered as audio_cache.dat so the service finds it; the finally block clears it so
        // later tests do not.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try
        {
            service.setPlaylist(new Playlist.Builder(PKG + "Audio600134", "List").addTracks(new String[] {cached, streamed},
                    new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"file", "file"}).build());
            send("PLAY", 0);
            // The cached track is handed to the player as its local path and does not count as
            // streaming.
            assertEquals(DataSource.toDataSource(path), shadowOf(player()).getDataSource());
            assertFalse(service.isStreaming());
            send("PLAY", 1);
            // The uncached url goes to the player as given, and it counts as streaming.
            assertEquals(DataSource.toDataSource(streamed), shadowOf(player()).getDataSource());
            assertTrue(service.isPlaying() && service.isStreaming());
        }
        finally
        {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void unplayableTracksAreReportedAndSkippedUntilAllFailed()
    {
        Playlist list = playlist(PKG + "Audio600119", "missing.mp3", ASSETS[1]);
        service.setPlaylist(list);
        // Track 1 cannot be opened: an ERROR is broadcast, track 2 is played, and Playing is the
        // last event.
        send("PLAY", 0);
        List<String> got = takeEvents();
        assertTrue(got.toString(), got.contains("ERROR:Unable to play Track 1"));
        assertEquals("STATE_CHANGED:Playing", got.get(got.size() - 1));
        assertEquals(1, list.getCurrentIndex());

        // Both tracks fail, and even with ALL_TRACKS wrapping the service must end with Stopped
        // instead of looping over the failures.
        Playlist broken = playlist(PKG + "Audio600119", "missing.mp3", "gone.mp3");
        broken.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(broken);
        service.startIndex = 0;
        send("PLAY", 0);
        got = takeEvents();
        assertTrue(got.toString(), got.contains("ERROR:Unable to play Track 2"));
        assertEquals("STATE_CHANGED:Stopped", got.get(got.size() - 1));
        assertFalse(got.contains("STATE_CHANGED:Playing"));
    }

    @Test
    public void playAfterDownloadLoadsItsPlaylistAndPlaysWhenHandedOver() throws Exception
    {
        String id = PKG + "Audio600131";
        String prefix = PKG + "Audio600131.PlaylistManager.";
        Intent load = new Intent(prefix + "action.LOAD");
        load.setClassName(context, PKG + "Audio600131_PlaylistManager");
        Intent play = new Intent(PKG + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(PKG + "extra.TRACK_INDEX", 1);
        play.putExtra(PKG + "extra.PLAYLIST_ID", id);
        play.putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", prefix);
        play.putExtra(PKG + "extra.TITLE", "Downloaded");
        // The PLAY carries a playlist id, a manager prefix, a title and a PendingIntent for the
        // manager's LOAD; the service sends that intent and broadcasts only the title as
        // now-playing text until the list arrives.
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prefix + "action.LOAD", shadowOf(context).getNextStartedService().getAction());
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED:Downloaded"), takeEvents());

        // Another list, then the awaited one, handed over from the manager's worker thread.
        Thread manager = new Thread(() ->
        {
            AudioService.onPlaylistLoaded(playlist(PKG + "Audio600134", ASSETS));
            AudioService.onPlaylistLoaded(playlist(id, ASSETS));
        });
        manager.start();
        manager.join();
        // Idling after the join lets the main looper run the handover before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(assetSource(ASSETS[1]), shadowOf(player()).getDataSource());
        send("STOP", -2);

        // A screen's command cancels the pending play; a failed load ends it with an error.
        play.putExtra(PKG + "extra.PLAYLIST_ID", PKG + "Audio600115");
        service.onStartCommand(play, 0, 2);
        // Turning autoplay off after the PLAY cancels it, so a matching expanded list that arrives
        // later plays nothing.
        service.setAutoPlay(false);
        AudioService.onPlaylistExpanded(playlist(PKG + "Audio600115", ASSETS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());

        service.onStartCommand(play, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        takeEvents();
        // PLAYLIST_NOT_LOADED ends the pending play with an error, and a matching list that
        // arrives afterwards does not start it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED"));
        AudioService.onPlaylistLoaded(playlist(PKG + "Audio600115", ASSETS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR:The playlist could not be loaded"), takeEvents());
        assertFalse(service.isPlaying());
    }
}
