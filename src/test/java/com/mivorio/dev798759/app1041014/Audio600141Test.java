/*
 * Drives the Audio600141 screen under Robolectric against real AudioService and AudioCacheService
 * instances that setUp creates and binds before each test, so the screen's calls reach live
 * service state that the assertions read back. Intents the screen sends are taken from the
 * started-service queue with next and run by hand: runManager feeds playlist-manager requests one
 * at a time, and toPlayer hands player requests to the AudioService. idle is called between steps
 * so queued work reaches the views. open can write a four-track playlist file first, then builds
 * the activity and lets the manager load it. Tests that need the network start a stub server on
 * port 8765, or an HttpServer on a free port, and tearDown stops whichever one is still set.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev798759.app1041014.ScreenTests.bind;
import static com.mivorio.dev798759.app1041014.ScreenTests.dialogText;
import static com.mivorio.dev798759.app1041014.ScreenTests.idle;
import static com.mivorio.dev798759.app1041014.ScreenTests.next;
import static com.mivorio.dev798759.app1041014.ScreenTests.rowMenu;
import static com.mivorio.dev798759.app1041014.ScreenTests.stubServer;
import static com.mivorio.dev798759.app1041014.ScreenTests.toPlayer;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

import stubserver.StubServer;

/**
 * Audio600141 as the launcher opens it, with the player and cache services bound as it binds them;
 * the intents it sends to its playlist manager and the player are handed on to them. Its tracks
 * name the stub server on localhost:8765 (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio600141Test
{
    /**
     * Prefix the app's intent actions and extra keys are built from, as in P +
     * "extra.TRACK_INDEX".
     */
    private static final String P = "com.mivorio.dev798759.app1041014.";
    /**
     * These URLs name port 8765, so they reach a server only in tests that call serveOn8765;
     * loading the saved list needs no server.
     */
    private static final String FILE_URL = "http://localhost:8765/files/sample1.mp3";
    private static final String FILE2_URL = "http://localhost:8765/files/sample2.mp3";
    /**
     * Saved with the stream type, which the row-menu tests use to check that downloads and sounds
     * are refused for it.
     */
    private static final String STREAM_URL = "http://localhost:8765/stream";

    private Application app;
    /**
     * Created fresh for every test; assertions read the player's playlist and modes and the
     * cache's item status straight from these.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Reassigned after each recreate, because the controller then holds a new Audio600141
     * instance.
     */
    private ActivityController<Audio600141> controller;
    private Audio600141 activity;
    /**
     * Left null unless a test starts a server; tests that stop one early also null it, so tearDown
     * never stops it twice.
     */
    private StubServer stub;
    private HttpServer http;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Tasks run where they are started, so their results are there after the call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a 3000 ms duration, which is where the bar's 0:03 total and
        // the seekbar maximum of 3000 come from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both services exist before any test builds the activity, so the bindings the screen
        // makes during setup are routed to these instances.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(audio, cache);
    }

    @After
    public void tearDown() throws Exception
    {
        // Stopping the servers frees their ports for the next test; http.stop(0) closes without
        // waiting for open exchanges.
        if (stub != null)
        {
            stub.stop();
        }
        if (http != null)
        {
            http.stop(0);
        }
    }

    /** Opens the screen; with a saved playlist (asset, two files, stream) its manager loads that. */
    private void open(boolean saved) throws Exception
    {
        // The file must exist before the activity is built, because the manager's load request is
        // handled right after setup.
        if (saved)
        {
            // Parallel arrays read by index: each position gives one track's file, title,
            // description and type.
            Playlist p = new Playlist.Builder(Audio600141.class.getName(), "Saved").addTracks(
                    new String[] {"sample_tone2.wav", FILE_URL, FILE2_URL, STREAM_URL},
                    new String[] {"Evening Tone", "Sample One", "Sample Two", "Live Radio"}, new String[] {"", "", "", ""},
                    new String[] {"asset", "file", "file", "stream"}).build();
            new Playlist.PlaylistFileTask(p).save(app, "Audio600141_playlist.json");
        }
        // setup takes the activity through create, start and resume, and the load request it sends
        // is then run by runManager.
        controller = Robolectric.buildActivity(Audio600141.class).setup();
        activity = controller.get();
        idle();
        runManager();
    }

    private void serveOn8765() throws Exception
    {
        // The expansion and refresh tests need this up before the manager is asked to expand.
        stub = stubServer(8765);
    }

    /** Hands the screen's requests to its playlist manager, one at a time, as its worker would. */
    private void runManager()
    {
        Intent intent;
        // Loops until next returns null; each request gets a freshly created service, and idle
        // after it lets the screen react, so any request the screen sends in reply is handled
        // within the same call.
        while ((intent = next(Audio600141_PlaylistManager.class)) != null)
        {
            Robolectric.buildService(Audio600141_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            idle();
        }
    }

    private RecyclerView list()
    {
        return activity.findViewById(R.id.recycler);
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MenuItem refreshItem()
    {
        // The refresh item's action view is the spinner: non-null while an expansion runs, null
        // otherwise, which is what the tests assert.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void opensWithItsSavedPlaylist() throws Exception
    {
        open(true);
        // Four rows, one per saved track.
        assertEquals(4, list().getAdapter().getItemCount());
        View row = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Evening Tone", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live Radio", ((PlaylistAdapter) list().getAdapter()).getItem(3).title);
        // The unbusy player takes this screen's list; nothing plays yet.
        assertSame(((PlaylistAdapter) list().getAdapter()).getItem(0), audio.getPlaylist().getItem(0));
        // With nothing playing, the title shows the no-track string.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertNull(refreshItem().getActionView());
    }

    @Test
    public void withNothingSavedTheManagerExpandsItUnderTheSpinner() throws Exception
    {
        // The server starts before the screen, so the expansion that follows the empty load can
        // reach it.
        serveOn8765();
        controller = Robolectric.buildActivity(Audio600141.class).setup();
        activity = controller.get();
        idle();
        // The load finds no file: the screen asks for the expansion and spins.
        Intent load = next(Audio600141_PlaylistManager.class);
        Robolectric.buildService(Audio600141_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();
        assertNotNull(refreshItem().getActionView());
        // No adapter yet: the list is filled only once the expansion finishes.
        assertNull(list().getAdapter());

        // Picks up the expansion request the screen sent after the empty load.
        runManager();
        // The asset, the three tracks of the server's playlist, the stream.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Sample Two", ((PlaylistAdapter) list().getAdapter()).getItem(2).title);
        assertNull(refreshItem().getActionView());
        // readStatus reads the manager's stored status for this screen; SAVED shows the expanded
        // list was written back.
        assertEquals(PlaylistStatus.SAVED, Audio600141_PlaylistManager.readStatus(activity));
    }

    @Test
    public void refreshExpandsTheListAgainAndTheRowsFollow() throws Exception
    {
        open(true);
        serveOn8765();
        // The saved four rows become five: one asset, the server playlist's three tracks and one
        // stream.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem().getActionView());
        runManager();
        assertEquals(5, list().getAdapter().getItemCount());
        assertNull(refreshItem().getActionView());
        // A failed expansion stops the spinner too.
        stub.stop();
        stub = null;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        runManager();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio600141_PlaylistManager.readStatus(activity));
        assertNull(refreshItem().getActionView());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void controlsAndRowsDriveThePlayerAndTheBarFollowsIt() throws Exception
    {
        open(true);
        // A row click only sends a play request; toPlayer delivers it so the player's state and
        // the bar change.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        toPlayer(audio);
        assertTrue(audio.isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        // The provider's 3000 ms shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        toPlayer(audio);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Paused: the time blinks.
        View time = activity.findViewById(R.id.time_current);
        // Two waits of one interval each; the time's visibility after the first must differ from
        // that after the second, which shows it toggles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
        assertTrue(first != time.getVisibility());
        activity.findViewById(R.id.play).performClick();
        toPlayer(audio);
        assertTrue(audio.isPlaying());
        // Playing again leaves the time shown.
        assertEquals(View.VISIBLE, time.getVisibility());

        // next moves from index 0 to 1, which is Sample One, and prev returns to 0.
        activity.findViewById(R.id.next).performClick();
        toPlayer(audio);
        assertEquals("Sample One", text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        toPlayer(audio);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        // Clicking a row plays that row directly, here index 2.
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        toPlayer(audio);
        assertEquals(2, audio.getPlaylist().getCurrentIndex());

        shadowOf(activity).clickMenuItem(R.id.stop);
        toPlayer(audio);
        assertTrue(audio.isStopped());
        // Stopping resets the shown position to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void prevAndNextOnlyMoveTheCursorWhileThePlayerHasAnotherList() throws Exception
    {
        open(true);
        // The player now holds a list built from resources, so it no longer holds this screen's
        // list.
        audio.setPlaylist(new Playlist.Builder(app).fromResources(app, R.array.Audio600131_track_files,
                R.array.Audio600131_track_titles, R.array.Audio600131_track_descriptions,
                R.array.Audio600131_track_types).build());
        // The next taps move only the screen's cursor; no request reaches the player.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        assertNull(next(AudioService.class));
        activity.findViewById(R.id.play).performClick();
        // Play is the first request the player gets, and it carries the cursor's index in
        // TRACK_INDEX.
        assertEquals(1, next(AudioService.class).getIntExtra(P + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void shuffleAndRepeatSwitchAndAreKept() throws Exception
    {
        open(true);
        // Each tap on an indicator changes the mode and toasts the new one.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        // One tap takes repeat to ONE_TRACK; the menu entry sets ALL_TRACKS directly.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The new activity loads again through the manager, and the player's list carries the kept
        // ALL_TRACKS.
        controller.recreate();
        activity = controller.get();
        idle();
        runManager();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The saved modes come back: the next taps go on from them.
        activity.findViewById(R.id.indicator_repeat).performClick();
        // One tap past ALL_TRACKS turns repeat off.
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileAndSurvivesARotation() throws Exception
    {
        open(true);
        // Tags registered for the file's URL are what the retriever returns when the dialog reads
        // that source.
        DataSource source = DataSource.toDataSource(FILE_URL);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The last argument is the row: 1 is Sample One.
        rowMenu(activity, 6, 1);
        idle();
        assertEquals("Sample One", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("Record", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // A file gets no Shoutcast line.
        assertNull(dialogText(R.id.shoutcast_text));
        // The screen holds no pending item once the dialog is up.
        assertNull(activity.pendingItem);

        // Checks that the screen keeps, across a recreate, whether track info was showing.
        controller.recreate();
        activity = controller.get();
        idle();
        runManager();
        // Robolectric's activity keeps no managed dialogs over a recreate: dialog 2 is shown
        // again as the system restores it.
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Band", dialogText(R.id.artist_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitle() throws Exception
    {
        open(true);
        // Row 0 is the asset; only its title is checked, and no Shoutcast line appears.
        rowMenu(activity, 6, 0);
        idle();
        assertEquals("Evening Tone", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertNull(activity.pendingItem);
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfALiveStream() throws Exception
    {
        open(true);
        // Port 0 takes a free port, so this server can't clash with 8765.
        stub = stubServer(0);
        // Setting pendingItem directly picks the item for the dialog without going through the row
        // menu.
        activity.pendingItem = new AudioItem("http://127.0.0.1:" + stub.getPort() + "/stream", "Live Radio",
                "Live", AudioItem.SourceType.STREAM);
        activity.showDialog(3);
        idle();
        // startsWith allows for text that follows the title and the status.
        assertTrue(dialogText(R.id.title_text).startsWith("Live Radio"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        // A stream gets no file tags.
        assertNull(dialogText(R.id.artist_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception
    {
        open(true);
        // Every path answers 404 with no body (length -1), so the stream has no status page.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/stream";
        AudioItem live = new AudioItem(url, "Live Radio", "Live", AudioItem.SourceType.STREAM);
        activity.pendingItem = live;
        activity.showDialog(3);
        idle();
        // The screen records the URL whose status page failed in lastBadHtml.
        assertEquals(url, activity.lastBadHtml);
        assertEquals("Live Radio", dialogText(R.id.title_text));
        activity.removeDialog(2);

        // With the server gone, any new request would fail; because the URL is already in
        // lastBadHtml, the screen starts no task and still shows the title.
        http.stop(0);
        http = null;
        activity.pendingItem = live;
        activity.showDialog(3);
        idle();
        assertNull(activity.pendingTask);
        assertEquals("Live Radio", dialogText(R.id.title_text));
    }

    @Test
    public void setsASoundThroughThePermissionRequests() throws Exception
    {
        open(true);
        // The app may not write settings yet: the screen asks, and sends the user to the system page.
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the write-settings check fail, so the screen has to ask first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Row 0 is the asset Evening Tone; the dialog's positive button leads on to the system
        // settings page.
        rowMenu(activity, 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result comes back, so the screen goes on to the next step.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Back from it, the storage permission is requested next.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // No service starts until storage access is granted.
        assertNull(next(SetRingtoneService.class));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand with the same request code 2.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent intent = next(SetRingtoneService.class);
        // The request carries the sound type and the chosen row's item.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Evening Tone", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

        // A live stream can't be a sound: a toast says so and no service starts.
        rowMenu(activity, 3, 3);
        // The toast's wording is built from the name of the refused sound type.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(next(SetRingtoneService.class));
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception
    {
        open(true);
        rowMenu(activity, 4, 1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text for a row joins its title and URL with a space inside listening_to.
        assertEquals(activity.getString(R.string.listening_to, "Sample One " + FILE_URL), share.getStringExtra(Intent.EXTRA_TEXT));

        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        toPlayer(audio);
        // Sharing what is playing uses only the title.
        shadowOf(activity).clickMenuItem(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, "Evening Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRowMenuBeforeThePlaylistArrivesSaysSo()
    {
        // No open here: no file is saved and runManager is never called, so the screen has no
        // playlist yet.
        controller = Robolectric.buildActivity(Audio600141.class).setup();
        activity = controller.get();
        idle();
        rowMenu(activity, 4, 0);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Nothing is started either.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadsCancelsAndPlaysAfterADownload() throws Exception
    {
        open(true);
        assertTrue(rowMenu(activity, 12, 1));
        // The download request carries the source URL, and the cache marks the item QUEUED at
        // once, before the downloader runs.
        Intent download = next(FileDownloader.class);
        assertEquals(FILE_URL, download.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getItem(FILE_URL).status);

        rowMenu(activity, 13, 1);
        // Cancelling goes to the same downloader under its CANCEL action, with the same URL.
        Intent cancel = next(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(FILE_URL, cancel.getStringExtra(P + "extra.FROM_URI"));

        // Live streams are never downloaded.
        rowMenu(activity, 12, 3);
        assertNull(next(FileDownloader.class));

        assertTrue(rowMenu(activity, 11, 2));
        // The download-and-play request carries a PendingIntent whose saved intent is the play
        // request, with row 2's index and title and this screen's manager prefix.
        PendingIntent autoplay = next(FileDownloader.class).getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Sample Two", play.getStringExtra(P + "extra.TITLE"));
        assertEquals(P + "Audio600141.PlaylistManager.", play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
    }

    @Test
    public void removesTheCachedCopyAndResetsTheResumePosition() throws Exception
    {
        open(true);
        // Marks the file downloaded and creates an empty file at the path the cache derives, so
        // removing it has something to delete.
        cache.setStatus(FILE_URL, CacheItem.CacheItemStatus.DOWNLOADED);
        cache.getItem(FILE_URL).fileName = "sample1.mp3";
        File copy = new File(cache.getPath(FILE_URL));
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        rowMenu(activity, 19, 1);
        idle();
        assertFalse(copy.exists());
        // Removing the copy deletes the file and sets the status to READY.
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getItem(FILE_URL).status);

        // Resetting the resume position takes progress from 40 back to 0.
        cache.getItem(FILE_URL).progress = 40;
        rowMenu(activity, 18, 1);
        assertEquals(0, cache.getItem(FILE_URL).progress);
    }

    @Test
    public void theCacheIsCheckedAgainstTheListWhenItArrives() throws Exception
    {
        open(true);
        // Marked downloaded, but its file is gone.
        cache.setStatus(FILE_URL, CacheItem.CacheItemStatus.DOWNLOADED);
        // On reload the check finds no file at the cache path and resets the status to NONE.
        controller.recreate();
        activity = controller.get();
        idle();
        runManager();
        assertEquals(CacheItem.CacheItemStatus.NONE, cache.getItem(FILE_URL).status);
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception
    {
        open(true);
        // Up starts MainActivity and finishes this screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
