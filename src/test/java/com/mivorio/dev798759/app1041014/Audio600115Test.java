/*
 * Drives screen Audio600115 end to end under Robolectric. Most tests save a playlist file, open
 * the screen through the launcher, and then pump the intents the screen starts through runNext.
 * runNext runs playlist manager jobs, downloads and player commands on the test thread, one at a
 * time, and idles the main looper so their broadcasts reach the screen. The AudioService and
 * AudioCacheService made in setUp are the instances every assertion reads. Nothing the screen
 * starts runs by itself, so tests call runServices (or click, which calls it) after each screen
 * action; intents that no branch handles collect in started.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev798759.app1041014.ScreenTests.bind;
import static com.mivorio.dev798759.app1041014.ScreenTests.dialogText;
import static com.mivorio.dev798759.app1041014.ScreenTests.rowMenu;
import static com.mivorio.dev798759.app1041014.ScreenTests.stubServer;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of screen Audio600115, opened as the launcher opens it, with its player, cache and
 * playlist manager services run as the screen starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio600115Test
{
    /**
     * Prefix of the app's action and extra names; it ends in a dot, so a name is appended to it
     * directly.
     */
    private static final String PKG = "com.mivorio.dev798759.app1041014.";
    /**
     * The screen's playlist file: save writes it before the screen opens, and
     * refreshExpandsAndSavesTheList reads it back.
     */
    private static final String FILE = "Audio600115_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Kept so that a test can pause, stop, restart, recreate or destroy the same screen it opened.
     */
    private ActivityController<Audio600115> controller;
    private Audio600115 screen;
    /** Services the screen started that the test did not run. */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Every media source reports a duration of 60000 ms, which is why the total time shows
        // "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Turns a file-descriptor source into a string key made from its offset, so that asset
        // tracks opened by descriptor still get a data source the media player shadow can answer
        // for.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The services exist and are bound before any screen opens, so the screen's first start
        // already finds them.
        bind(player, cache);
    }

    /** A playlist of this screen (its id is the screen's class) saved as the screen's file. */
    private static Playlist save(String[] files, String[] types) throws Exception
    {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            titles[i] = "Track " + (i + 1);
        }
        Playlist p = new Playlist.Builder(Audio600115.class.getName(), "Saved").addTracks(files, titles, titles, types).build();
        // The file is written here on the test thread before open, so the screen's first LOAD
        // finds it.
        new Playlist.PlaylistFileTask(p).save(RuntimeEnvironment.getApplication(), FILE);
        return p;
    }

    /** Opens the screen from the launcher's first row; the services it starts wait to be run. */
    private Audio600115 open() throws Exception
    {
        MainActivity launcher = LauncherTest.startLauncher();
        ListView list = launcher.getListView();
        // Clicking the launcher's first row only records the intent it starts; that intent is then
        // built into the screen with setup, which runs the activity through to resumed.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio600115.class, intent).setup();
        screen = controller.get();
        return screen;
    }

    /** Runs the manager and player intents the screen started (in order) and delivers their broadcasts. */
    private void runServices()
    {
        // Each handled intent can start more; for example, LOAD leads to EXPAND. So the loop goes
        // on until runNext finds nothing left to run.
        while (runNext() != null)
        {
        }
    }

    /** Runs the next manager, downloader or player intent the screen started, and delivers what follows. */
    private Intent runNext()
    {
        // Idles first so that work the last action posted to the main looper has started its
        // services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Takes started intents in the order they were started. A handled one ends the loop; the
        // others are recorded or dropped, and the next is taken.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            // String.valueOf turns a null action into the text "null", which never ends in
            // ".START", so intents without an action count as non-bind ones.
            boolean bind = String.valueOf(intent.getAction()).endsWith(".START");
            if (name.equals(Audio600115_PlaylistManager.class.getName()))
            {
                // A fresh manager handles each job directly on the test thread. Breaking here lets
                // the broadcasts of this job be delivered before the next intent is taken.
                Robolectric.buildService(Audio600115_PlaylistManager.class).create().get().onHandleIntent(intent);
                break;
            }
            else if (name.equals(FileDownloader.class.getName()) && intent.hasExtra(PKG + "extra.TO_PATH"))
            {
                // Only a download carrying a destination path is run. Other downloader intents,
                // such as a cancel, fall through to the started list.
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
                break;
            }
            else if (name.equals(AudioService.class.getName()) && !bind)
            {
                // The start command goes to the shared player instance with start id 1, instead of
                // to a service Robolectric would create.
                player.onStartCommand(intent, 0, 1);
                break;
            }
            else if (!bind)
            {
                // Recorded so that tests can check what else the screen started; intents whose
                // action ends in ".START" are dropped without being recorded.
                started.add(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the intent just handled, or null once the queue is empty, which is what ends
        // runServices.
        return intent;
    }

    private MenuItem menuItem(int id)
    {
        // The menu is read from the screen's Toolbar, so tests can see action views such as the
        // refresh spinner and the checked states of menu items.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id)
    {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        // Runs the started services at once, so that assertions after a click see the player's new
        // state.
        runServices();
    }

    private String[] titles()
    {
        RecyclerView recycler = list();
        String[] titles = new String[recycler.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++)
        {
            titles[i] = rowTitle(i);
        }
        return titles;
    }

    /**
     * Forces a measure and a layout at 480 by 800 on every call, so that getChildAt returns bound
     * rows; calling it again after a scroll applies the new position.
     */
    private RecyclerView list()
    {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private String rowTitle(int row)
    {
        // Uses the child index as the row number, which matches the adapter position only while
        // the list is scrolled to its top.
        return ((TextView) list().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void openShowsTheSavedPlaylist() throws Exception
    {
        save(new String[] {"sample_tone1.wav", "sample_tone2.wav"}, new String[] {"asset", "asset"});
        open();
        runServices();
        assertArrayEquals(new String[] {"Track 1", "Track 2"}, titles());
    }

    @Test
    public void openWithoutASavedFileExpandsTheResourcesWithTheSpinner() throws Exception
    {
        StubServer server = stubServer(8765);
        try
        {
            open();
            // The first job taken is the manager's LOAD; runNext runs only this one, so the
            // spinner can be checked before EXPAND runs.
            assertEquals(PKG + "Audio600115.PlaylistManager.action.LOAD", runNext().getAction());
            // Nothing saved: the screen asks the manager to expand its arrays and spins meanwhile.
            assertTrue(menuItem(R.id.refresh).getActionView() instanceof ProgressBar);
            // The second job expands the resource arrays, and its broadcast is delivered before
            // the refresh item loses its spinner.
            assertEquals(PKG + "Audio600115.PlaylistManager.action.EXPAND", runNext().getAction());
            assertNull(menuItem(R.id.refresh).getActionView());
            assertArrayEquals(new String[] {"Morning Tone", "Sample One", "Sample Two", "Live Radio"}, titles());
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void refreshExpandsAndSavesTheList() throws Exception
    {
        save(new String[] {"sample_tone1.wav"}, new String[] {"asset"});
        StubServer server = stubServer(8765);
        try
        {
            open();
            runServices();
            assertArrayEquals(new String[] {"Track 1"}, titles());
            // Refresh replaces the saved one-track list, and the spinner shows until the services
            // have run.
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue(menuItem(R.id.refresh).getActionView() instanceof ProgressBar);
            runServices();
            assertNull(menuItem(R.id.refresh).getActionView());
            assertArrayEquals(new String[] {"Morning Tone", "Sample One", "Sample Two", "Live Radio"}, titles());
            // Reads the file back on its own, showing that the four expanded tracks were saved and
            // not only shown.
            Playlist.PlaylistFileTask file = new Playlist.PlaylistFileTask();
            file.load(app, FILE);
            assertEquals(4, file.getPlaylist(app).size());
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void rowTapAndControlsDriveThePlayerAndTheControlsFollowIt() throws Exception
    {
        save(new String[] {"sample_tone1.wav", "sample_tone2.wav"}, new String[] {"asset", "asset"});
        open();
        runServices();
        // Tapping the second row starts the player at index 1, once runServices has passed it the
        // start command.
        list().getChildAt(1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // Advancing the clock by 2100 ms shows "0:02", because 2100 / 1000 truncates to 2; the
        // seek bar is allowed within 100 of 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 100);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Paused: the time blinks every half second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // From index 1, prev goes to "Track 1", and next then returns the cursor to index 1.
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        click(R.id.next);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        // Half a second after play, the time is still visible, showing that the pause blinking has
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Stop resets the shown position to "0:00" and brings back the play button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    /** Lets the running track info task end and the screen show what it found. */
    private void finishTrackInfo() throws Exception
    {
        // Blocks the test thread until the task's work has ended; the idle then lets the screen
        // handle its result on the main thread.
        screen.infoTask.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shuffleAndRepeatSwitchFromIndicatorsAndMenuAndAreKept() throws Exception
    {
        save(new String[] {"sample_tone1.wav", "sample_tone2.wav"}, new String[] {"asset", "asset"});
        open();
        runServices();
        // Each tap of the repeat indicator moves the player on: OFF to ONE_TRACK, then to
        // ALL_TRACKS, then back to OFF. Each tap also shows a toast.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        // The menu sets single repeat directly, so the kept repeat mode is ONE_TRACK even though
        // the indicator taps ended at OFF.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);

        // Opened again, the screen shows and applies the modes it kept.
        controller.pause().stop().destroy();
        // Opening again goes through the launcher once more, replacing controller and screen; the
        // player is the same instance.
        open();
        runServices();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        // The indicator's image is checked by the drawable resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoShowsTagsOfAFileAndShoutcastStatusOfAStream() throws Exception
    {
        // The URLs below are built from getPort, so the test does not rely on a fixed port.
        StubServer server = stubServer(0);
        try
        {
            String file = "http://127.0.0.1:" + server.getPort() + "/files/sample2.mp3";
            // Tags are registered for the file's data source: artist and year but no album, which
            // is why the album text is null.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            // Three rows: a downloadable file, a live stream served by the stub server, and an
            // asset that the app does not have.
            save(new String[] {file, "http://127.0.0.1:" + server.getPort() + "/stream", "missing.wav"},
                    new String[] {"file", "stream", "asset"});
            open();
            runServices();

            // Menu choice 6 on the first row starts the task that finishTrackInfo waits on; the
            // dialog fields are read afterwards.
            rowMenu(screen, 6, 0);
            finishTrackInfo();
            assertEquals("Track 1", dialogText(R.id.title_text));
            assertEquals("Band", dialogText(R.id.artist_text));
            assertNull(dialogText(R.id.album_text));
            assertEquals("1999", dialogText(R.id.year_text));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Android prepares a managed dialog at each show, Robolectric only when it creates it.
            screen.removeDialog(2);

            rowMenu(screen, 6, 1);
            finishTrackInfo();
            assertEquals("Track 2\n\nSample One", dialogText(R.id.title_text));
            // The stream's status comes from the stub server, whose answer includes the listener
            // limit checked below.
            assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
            assertTrue(dialogText(R.id.shoutcast_text).contains("Maximum listeners: 32"));

            // An asset the app lacks still shows its title and description.
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            screen.removeDialog(2);
            rowMenu(screen, 6, 2);
            // Only an idle is needed here: no finishTrackInfo call precedes the dialog checks for
            // this row.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Track 3", dialogText(R.id.title_text));
            assertNull(dialogText(R.id.shoutcast_text));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void ringtoneIsSetThroughTheWriteSettingsAndStorageRequests() throws Exception
    {
        save(new String[] {"sample_tone1.wav", "http://127.0.0.1:1/stream"}, new String[] {"asset", "stream"});
        // Storage is mounted, and the write-settings operation is refused, so setting a ringtone
        // must first send the user to the system's write-settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        runServices();

        rowMenu(screen, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The operation is allowed before the result comes back, so the screen goes on to ask for
        // storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the grant is delivered to the screen
        // by hand.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        // The last recorded intent is the ringtone job. The list is cleared so that the loop below
        // sees only what the live stream attempt starts.
        Intent set = started.remove(started.size() - 1);
        started.clear();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("sample_tone1.wav", ((AudioItem) set.getParcelableExtra(PKG + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(PKG + "SetRingtoneService.RINGTONE_TYPE", -1));

        // A live stream cannot be a notification sound: a toast says so and nothing starts.
        rowMenu(screen, 2, 1);
        runServices();
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        for (Intent intent : started)
        {
            assertNotEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        }
    }

    private String sharedText()
    {
        // Fails unless the next activity the screen started is a send intent; returns the text
        // that would be shared.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsARowOrWhatIsPlaying() throws Exception
    {
        save(new String[] {"sample_tone1.wav", "http://127.0.0.1:1/stream"}, new String[] {"asset", "stream"});
        open();
        runServices();
        // Sharing a row from its menu sends its title.
        rowMenu(screen, 4, 0);
        assertEquals("Listening to Track 1", sharedText());
        // Nothing playing and no current track: the app is shared.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio", sharedText());
        list().getChildAt(1).performClick();
        runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        // While the stream plays, the share item sends the title followed by the stream's URI.
        assertEquals("Listening to Track 2 http://127.0.0.1:1/stream", sharedText());
    }

    @Test
    public void rowMenuDownloadsPlaysRewindsRemovesAndCancels() throws Exception
    {
        StubServer server = stubServer(0);
        try
        {
            String one = "http://127.0.0.1:" + server.getPort() + "/files/sample1.mp3";
            String two = "http://127.0.0.1:" + server.getPort() + "/files/sample2.mp3";
            save(new String[] {one, two}, new String[] {"file", "file"});
            open();
            runServices();

            // Menu choice 12 on the first row queues the file; runServices then runs the download
            // into the cache, and the copy's size must match the served file.
            rowMenu(screen, 12, 0);
            assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getItem(one).status);
            runServices();
            File copy = new File(cache.getPath(one));
            assertTrue(cache.isCached(one));
            assertEquals(new File("stubs/server/files/sample1.mp3").length(), copy.length());

            // With the resume position set to 40, choice 18 resets it to 0.
            cache.setProgress2(one, 40);
            rowMenu(screen, 18, 0);
            assertEquals(0, cache.getItem(one).progress);

            rowMenu(screen, 19, 0);
            // The copy is removed off the main thread, so the test polls for up to 100 × 50 ms = 5
            // s, idling each round so results are delivered.
            for (int i = 0; i < 100 && cache.isCached(one); i++)
            {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(copy.exists());
            assertFalse(cache.isCached(one));

            // Choice 11 downloads the file again and then plays it, so after runServices the file
            // is both cached and the player's current item.
            rowMenu(screen, 11, 0);
            runServices();
            assertTrue(cache.isCached(one));
            assertEquals(AudioService.PlaybackState.Playing, player.getState());
            assertEquals(one, player.getCurrentItem().uri);

            // No runServices call here, so the download and cancel intents stay queued and are
            // read in the order they were started.
            rowMenu(screen, 12, 1);
            rowMenu(screen, 13, 1);
            Intent download = shadowOf(app).getNextStartedService();
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(two, download.getStringExtra(PKG + "extra.FROM_URI"));
            assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals(two, cancel.getStringExtra(PKG + "extra.FROM_URI"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception
    {
        open();
        // The home item starts the launcher and finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void trackInfoAndListPositionSurviveARotation() throws Exception
    {
        // Thirty rows alternating the two tones, so that there is a position 20 to scroll to and
        // restore.
        String[] files = new String[30];
        String[] types = new String[30];
        for (int i = 0; i < files.length; i++)
        {
            files[i] = "sample_tone" + (i % 2 + 1) + ".wav";
            types[i] = "asset";
        }
        save(files, types);
        open();
        runServices();
        rowMenu(screen, 6, 3);
        finishTrackInfo();
        assertEquals("Track 4", dialogText(R.id.title_text));
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(20, 0);
        // Lays the list out again so the scroll is applied before the screen is recreated.
        list();

        // After recreate, the new screen must restore both the scroll position and the fact that
        // the track info dialog was showing.
        controller.recreate();
        screen = controller.get();
        runServices();
        assertEquals(20, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // Android shows the managed dialog again and prepares it; Robolectric does not manage dialogs.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        assertEquals("Track 4", dialogText(R.id.title_text));
    }

    @Test
    public void cacheIsReconciledWithFilesAndPlayerWhenTheScreenComesBack() throws Exception
    {
        StubServer server = stubServer(0);
        try
        {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            String one = "http://127.0.0.1:" + server.getPort() + "/files/sample1.mp3";
            String two = "http://127.0.0.1:" + server.getPort() + "/files/sample2.mp3";
            save(new String[] {one, two}, new String[] {"file", "file"});
            open();
            runServices();
            // Downloads the first track; with storage mounted, the cache marks that copy
            // persistent.
            rowMenu(screen, 12, 0);
            runServices();
            assertTrue(cache.getItem(one).persistent);
            // The second track is played without being downloaded, so the player streams it.
            list().getChildAt(1).performClick();
            runServices();
            controller.pause().stop();
            // Meanwhile the downloaded copy is gone, and the player streams the second track.
            assertTrue(new File(cache.getPath(one)).delete());

            // Restarting makes the screen reconcile the cache with the files and the player; the
            // test polls up to 5 s for the second track to leave NONE.
            controller.restart();
            for (int i = 0; i < 100 && cache.getItem(two).status == CacheItem.CacheItemStatus.NONE; i++)
            {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(CacheItem.CacheItemStatus.STREAMING, cache.getItem(two).status);
            // The first track's copy was deleted, so it is no longer persistent.
            assertFalse(cache.getItem(one).persistent);
        }
        finally
        {
            server.stop();
        }
    }
}
