/*
 * Drives the Audio600134 screen under Robolectric against a real AudioService and
 * AudioCacheService, both bound in setUp. Each test opens the screen itself through open(), so it
 * can first prepare the player's list, the cache records or the permissions the screen reads at
 * start. Robolectric keeps the intents the screen starts: runPlayerIntents feeds the player's
 * intents to onStartCommand and drops the rest, while next(...) takes one intent for a named
 * service. Assertions compare the screen's views, toolbar menu and dialogs with the player's state
 * and the cache records. A stub server, when a test starts one, is stopped in tearDown.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev798759.app1041014.ScreenTests.bind;
import static com.mivorio.dev798759.app1041014.ScreenTests.idle;
import static com.mivorio.dev798759.app1041014.ScreenTests.next;
import static com.mivorio.dev798759.app1041014.ScreenTests.rowMenu;
import static com.mivorio.dev798759.app1041014.ScreenTests.stubServer;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

/** The jobs of the Audio600134 screen, opened as the launcher opens it, with its services bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio600134Test
{
    /**
     * Assertions tie this URL to the third row, titled Sample One; fake tags, cache records and
     * shared text are keyed by it.
     */
    private static final String FILE_URL = "http://localhost:8765/files/sample1.mp3";
    /**
     * Prefix of the app's intent extra keys.
     */
    private static final String EXTRA = "com.mivorio.dev798759.app1041014.extra.";

    private Application app;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio600134> controller;
    private StubServer stub;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Every source reports 4000 ms, shown in the bar as 0:04.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // No activity is built here; each test calls open() after whatever setup the screen must
        // see when it starts.
        bind(player, cache);
    }

    @After
    public void tearDown() throws Exception
    {
        if (stub != null)
        {
            stub.stop();
        }
    }

    private Audio600134 open()
    {
        // setup takes the activity through create, start and resume to visible, and idle then runs
        // the work it posted.
        controller = Robolectric.buildActivity(Audio600134.class).setup();
        idle();
        return controller.get();
    }

    /** Hands the player the intents the screen started for it, and drops the others. */
    private void runPlayerIntents()
    {
        Intent intent;
        // Reads started intents until the queue is empty, so intents for other services are
        // discarded and later next(...) calls won't find them.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
            {
                // Every intent is delivered with flags 0 and start id 1.
                player.onStartCommand(intent, 0, 1);
                // Idling after each intent lets the player's posted work and the screen's reaction
                // finish before the next intent arrives.
                idle();
            }
        }
        idle();
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View rowView(Audio600134 screen, int position)
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Menu optionsMenu(Audio600134 screen)
    {
        // Rebuilds the menu so its checked states match the player as it is now.
        screen.supportInvalidateOptionsMenu();
        idle();
        // The menu belongs to the toolbar, so it is read from there.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void allowWriteSettings(int mode)
    {
        // Sets the write-settings op for this app's uid: MODE_ERRORED denies it and MODE_ALLOWED
        // grants it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** The player already holds this screen's playlist, here a live stream, as after a notification. */
    private void givePlayerLiveStream(String url)
    {
        // The id equals this class name, so the screen uses this one-track list as its own and row
        // 0 becomes the Radio stream.
        player.setPlaylist(new Playlist.Builder(Audio600134.class.getName(), "Live")
                .addTracks(new String[] {url}, new String[] {"Radio"}, new String[] {"On air"},
                        new String[] {"stream"}).build());
    }

    @Test
    public void opensWithTheResourcePlaylistInTheListAndTheService()
    {
        Audio600134 screen = open();

        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Morning Tone", text(rowView(screen, 0), R.id.row_title));
        assertEquals("Sample One", text(rowView(screen, 2), R.id.row_title));
        // Opening hands the same three tracks to the player, with this class name as the list's
        // id.
        assertEquals(Audio600134.class.getName(), player.getPlaylist().id);
        assertEquals(3, player.getPlaylist().size());
        assertEquals(app.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        // Not expandable: no refresh entry
        assertNull(optionsMenu(screen).findItem(R.id.refresh));
    }

    @Test
    public void rowTapAndControlsPlayPauseAndSkipWithTheControlsFollowing()
    {
        Audio600134 screen = open();
        View root = screen.getWindow().getDecorView();

        // The player changes only after runPlayerIntents delivers the intent the tap started.
        rowView(screen, 1).performClick();
        runPlayerIntents();
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(player.getNowPlayingText(), text(root, R.id.track_title));
        // The 4000 ms duration from setUp.
        assertEquals("0:04", text(root, R.id.time_total));
        assertEquals(View.VISIBLE, root.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.play).getVisibility());

        root.findViewById(R.id.pause).performClick();
        runPlayerIntents();
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
        View time = root.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        // Four samples taken 500 ms apart have to catch both the hidden and the shown phase of the
        // blink.
        for (int i = 0; i < 4; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertTrue("the time blinks while paused", seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));

        root.findViewById(R.id.play).performClick();
        runPlayerIntents();
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(View.VISIBLE, time.getVisibility());

        root.findViewById(R.id.next).performClick();
        runPlayerIntents();
        // Next moves from 1 to 2, and Prev moves back to 1.
        assertEquals(2, player.getPlaylist().getCurrentIndex());
        root.findViewById(R.id.prev).performClick();
        runPlayerIntents();
        assertEquals(1, player.getPlaylist().getCurrentIndex());

        // Calls the handler directly with a RoboMenuItem, without going through a real menu.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        runPlayerIntents();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void indicatorsAndMenuSwitchShuffleAndRepeatAndANewScreenKeepsThem()
    {
        Audio600134 screen = open();
        View root = screen.getWindow().getDecorView();

        // Repeat taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; shuffle taps flip between
        // SHUFFLE and SEQUENTIAL.
        root.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        root.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        root.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        root.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        root.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        // Destroys the screen and clears the player's list, so the new screen has to build the
        // list again.
        controller.pause().stop().destroy();
        player.setPlaylist(null);
        Audio600134 again = open();
        assertNotNull(player.getPlaylist());
        // Shuffle comes back on, so the mode survives the player's list being cleared.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        Menu menu = optionsMenu(again);
        // The submenu check marks show the same modes.
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndSurvivesARotation() throws Exception
    {
        // Fake tags are keyed by data source, so this URL must match what the screen reads.
        DataSource source = DataSource.toDataSource(FILE_URL);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio600134 screen = open();

        assertTrue(rowMenu(screen, 6, 2));
        // get blocks until the background read ends, and idle then shows the dialog.
        screen.metadataTask.get();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals("Sample One", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("Record", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // For a plain file the Shoutcast line is hidden with GONE.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Here recreate alone shows the dialog again, with its tags kept.
        controller.recreate();
        idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Band", text(restored.findViewById(R.id.scrollview), R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStatus() throws Exception
    {
        stub = stubServer(0);
        // Given to the player before open, so the screen's first row is this stream.
        givePlayerLiveStream("http://127.0.0.1:" + stub.getPort() + "/stream");
        Audio600134 screen = open();

        rowMenu(screen, 6, 0);
        screen.metadataTask.get();
        idle();

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.title_text).startsWith("Radio"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        // The formatted max-listeners line has to match the count the stub reports.
        assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners, 32)));
        // A stream has no tags, so the artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void setAsRingtoneGoesThroughWriteSettingsAndStoragePermission()
    {
        Audio600134 screen = open();
        // Storage is denied and write-settings is errored, so the request has to pass both steps.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);

        rowMenu(screen, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings intent names this app through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // After settings only the permission request has been made, and no service has started
        // yet.
        assertNull(next(SetRingtoneService.class));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {0});

        Intent set = next(SetRingtoneService.class);
        assertNotNull(set);
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                set.getIntExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_TYPE", -1));
        AudioItem item = set.getParcelableExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Morning Tone", item.title);
    }

    @Test
    public void aLiveStreamIsNotSetAsASound()
    {
        givePlayerLiveStream("http://127.0.0.1:1/stream");
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Every permission is granted, so the refusal can only come from the row being a stream.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio600134 screen = open();

        rowMenu(screen, 3, 0);

        assertNull(next(SetRingtoneService.class));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareARowAndWhatIsPlaying()
    {
        Audio600134 screen = open();

        rowMenu(screen, 4, 2);
        Intent row = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, row.getAction());
        // The row's title and URL are joined with a space.
        assertEquals(app.getString(R.string.listening_to, "Sample One " + FILE_URL),
                row.getStringExtra(Intent.EXTRA_TEXT));

        rowView(screen, 0).performClick();
        runPlayerIntents();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent playing = shadowOf(screen).getNextStartedActivity();
        // Sharing what is playing uses the player's now-playing text.
        assertEquals(app.getString(R.string.listening_to, player.getNowPlayingText()),
                playing.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuDownloadsCancelsAndRewindsThroughTheCacheService() throws Exception
    {
        Audio600134 screen = open();

        rowMenu(screen, 11, 2);
        Intent download = next(FileDownloader.class);
        assertEquals(FILE_URL, download.getStringExtra(EXTRA + "FROM_URI"));
        // The AUTOPLAY flag is set alongside the PendingIntent that starts playback.
        assertTrue(download.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplay = download.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(player.getPlayAction(), play.getAction());
        // Index 2 is the Sample One row, the file at FILE_URL.
        assertEquals(2, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertSame(CacheItem.CacheItemStatus.QUEUED, cache.getItem(FILE_URL).status);

        rowMenu(screen, 13, 2);
        Intent cancel = next(FileDownloader.class);
        assertEquals("com.mivorio.dev798759.app1041014.FileDownloader.action.CANCEL", cancel.getAction());

        cache.setProgress2(FILE_URL, 40);
        rowMenu(screen, 18, 2);
        // The rewind entry puts the progress back to 0 from the 40 set above.
        assertEquals(0, cache.getItem(FILE_URL).progress);
    }

    @Test
    public void openingSyncsTheCacheRecordsWithPlaybackAndTheFilesOnDisk()
    {
        // Runs AsyncTask work inline on the calling thread, so the sync has finished by the time
        // open returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache.selectFile("audio_cache.dat");
        cache.setStatus(FILE_URL, CacheItem.CacheItemStatus.PLAYING);
        cache.setStatus("sample_tone1.wav", CacheItem.CacheItemStatus.DOWNLOADED);
        cache.setPersistent("sample_tone2.wav", true);

        open();

        // PLAYING becomes STOPPED with nothing playing, DOWNLOADED becomes NONE, and the
        // persistent mark on sample_tone2.wav is cleared.
        assertSame(CacheItem.CacheItemStatus.STOPPED, cache.getItem(FILE_URL).status);
        assertSame(CacheItem.CacheItemStatus.NONE, cache.getItem("sample_tone1.wav").status);
        assertFalse(cache.getItem("sample_tone2.wav").persistent);
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        Audio600134 screen = open();

        // The Up item of the action bar.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // finish has been requested, but the activity is not destroyed until its lifecycle moves
        // on.
        assertFalse(screen.isDestroyed());
    }
}
