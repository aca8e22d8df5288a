/*
 * Drives the Audio600131 screen under Robolectric against a real AudioService and
 * AudioCacheService. setUp creates both services, binds them with ScreenTests.bind, and only then
 * builds the activity. It lets the main looper settle and then clears Robolectric's record of
 * started services, so that next(...) in a test returns only the intents that test caused. Tests
 * click views, rows and menu entries, pass started intents on to the player with toPlayer where
 * playback must really change, and then assert both the service state and the views in the bar. A
 * stub server or JDK HttpServer, when a test starts one, is stopped in tearDown.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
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
import android.view.View;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;

import stubserver.StubServer;

/**
 * Audio600131 as the launcher opens it, with the player and cache services bound as it binds them;
 * the services it starts are handed on to them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio600131Test
{
    /**
     * Package prefix for the app's intent actions and extra keys; tests append names such as
     * extra.TRACK_INDEX or audio.action.PLAY to it.
     */
    private static final String P = "com.mivorio.dev798759.app1041014.";
    /**
     * The shared text and the track-info title tie this URL to the row titled Sample Two; fake
     * tags and cache records are keyed by it.
     */
    private static final String FILE_URL = "http://localhost:8765/files/sample2.mp3";

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio600131> controller;
    private Audio600131 activity;
    private StubServer stub;
    private HttpServer http;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Every prepared source reports a 3000 ms duration, which the bar formats as 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Reports external storage as mounted to any code under test that checks the storage
        // state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The services are created and bound before the activity is built, so the screen finds
        // them already running when it starts.
        bind(audio, cache);
        controller = Robolectric.buildActivity(Audio600131.class).setup();
        activity = controller.get();
        // Runs work the screen posted while starting, such as handing its list to the idle player,
        // before any test inspects it.
        idle();
        // Discards intents started during setup, so that next(...) only returns intents caused by
        // the test itself.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception
    {
        // Only tests that start a server set these fields; in every other test they stay null.
        if (stub != null)
        {
            stub.stop();
        }
        if (http != null)
        {
            // A delay of 0 stops the HttpServer at once, without waiting for open exchanges.
            http.stop(0);
        }
    }

    private String text(int id)
    {
        // Reads from the current activity field, so it follows the new instance after a test
        // reassigns the field on recreate.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void clickRow(int position)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // position must be a row the list has bound.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Runs the screen's metadata task to its end and delivers its result. */
    private void finishMetadataTask() throws Exception
    {
        // get blocks until the background read ends, and idle then delivers onPostExecute on the
        // main looper; pendingTask must be non-null at this point.
        activity.pendingTask.get();
        idle();
    }

    @Test
    public void opensWithThePlaylistOfItsResources()
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Three rows come from the resource arrays, and the third one, at position 2, is the live
        // stream.
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Live Radio", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        // The idle player takes this screen's list; nothing plays yet.
        assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(1), audio.getPlaylist().getItem(1));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        // A fixed list has nothing to refresh.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void controlsAndRowsDriveThePlayerAndTheBarFollowsIt()
    {
        // A row tap only starts an intent for the player; toPlayer has to deliver it before
        // isPlaying can turn true.
        clickRow(0);
        toPlayer(audio);
        assertTrue(audio.isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        // The 3000 ms duration from setUp, shown as minutes and seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        toPlayer(audio);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Paused: the time blinks.
        View time = activity.findViewById(R.id.time_current);
        // Two waits of one blink interval each: the visibility sampled after the first wait must
        // differ from the visibility after the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkHelper.INTERVAL_MS));
        assertTrue(first != time.getVisibility());
        activity.findViewById(R.id.play).performClick();
        toPlayer(audio);
        assertTrue(audio.isPlaying());
        // Resuming play leaves the time visible, whichever blink phase it was in.
        assertEquals(View.VISIBLE, time.getVisibility());

        activity.findViewById(R.id.next).performClick();
        toPlayer(audio);
        // Next moves from row 0 to row 1, Sample Two, and Prev then returns to index 0.
        assertEquals("Sample Two", text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        toPlayer(audio);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        // Stop also resets the bar's current time to 0:00.
        shadowOf(activity).clickMenuItem(R.id.stop);
        toPlayer(audio);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void prevAndNextOnlyMoveTheCursorWhileThePlayerHasAnotherList()
    {
        // Built from this screen's own arrays but given a different id, so the screen treats the
        // player's list as another one.
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Audio600131_track_files,
                R.array.Audio600131_track_titles, R.array.Audio600131_track_descriptions, R.array.Audio600131_track_types);
        builder.id = "another list";
        audio.setPlaylist(builder.build());
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        // While the player holds a list with a different id, Next moves only the screen's cursor
        // and starts no intent for the player.
        assertNull(next(AudioService.class));
        // Play takes this screen's list back to the player, at the cursor.
        activity.findViewById(R.id.play).performClick();
        // The index sent is the cursor as it stands after the two taps, and the player's list
        // takes this class name back as its id.
        assertEquals(1, next(AudioService.class).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audio600131.class.getName(), audio.getPlaylist().id);
    }

    @Test
    public void shuffleAndRepeatSwitchAndAreKept()
    {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // Each tap shows the new mode in a toast and sets it on the player's playlist.
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        // The first tap on the repeat indicator turns repeat from off to ONE_TRACK; the menu entry
        // then sets ALL_TRACKS directly.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // recreate builds a new activity instance, so the field has to be read again and the
        // looper idled before the new views are used.
        controller.recreate();
        activity = controller.get();
        idle();
        // The saved modes come back: the next taps go on from them.
        activity.findViewById(R.id.indicator_repeat).performClick();
        // From ALL_TRACKS the next tap turns repeat off, which shows that ALL_TRACKS was restored
        // rather than the default.
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // Shuffle was on before the recreation, so this tap turns it off.
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileAndSurvivesARotation() throws Exception
    {
        // Robolectric keys its fake tags by data source, so this URL must match the one the screen
        // hands to the retriever.
        DataSource source = DataSource.toDataSource(FILE_URL);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        rowMenu(activity, 6, 1);
        finishMetadataTask();
        assertEquals("Sample Two", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("Record", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // A plain file gets no Shoutcast status line.
        assertNull(dialogText(R.id.shoutcast_text));
        // Delivering the result clears the pending track.
        assertNull(activity.pendingTrack);

        // Rotated: the new screen keeps what the dialog shows and shows it again.
        controller.recreate();
        activity = controller.get();
        idle();
        // The flag carried over to the new instance marks the dialog as one that has to be shown
        // again.
        assertTrue(activity.showingTrackInfo);
        // Robolectric's activity does not restore its managed dialogs: shown again as Android does.
        activity.showDialog(2);
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Closing the dialog with the positive button clears the flag, so a later rotation would
        // not show it again.
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void trackInfoFallsBackWhenNothingCanBeRead()
    {
        // An asset that can't be opened: the dialog opens with the playlist's title and description.
        activity.pendingTrack = new AudioItem("missing.wav", "Gone", "Not shipped", AudioItem.SourceType.ASSET);
        activity.showDialog(3);
        idle();
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("Not shipped", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
        // Drops the managed dialog, so a later showDialog has to create it again.
        activity.removeDialog(2);

        // Nothing pending: a toast.
        activity.showDialog(3);
        idle();
        // The first showing consumed pendingTrack, so this time nothing is pending.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheShoutcastStatusOfALiveStream() throws Exception
    {
        // The stream URL is built from the port the stub server reports.
        stub = stubServer(0);
        activity.pendingTrack = new AudioItem("http://127.0.0.1:" + stub.getPort() + "/stream", "Live Radio",
                "Live", AudioItem.SourceType.STREAM);
        activity.showDialog(3);
        finishMetadataTask();
        // Only the start of each line is checked.
        assertTrue(dialogText(R.id.title_text).startsWith("Live Radio"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertNull(dialogText(R.id.artist_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back below; a backlog of 0 uses
        // the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // Every path answers 404 with no body (a length of -1), so no status page can be read
            // for the stream.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/stream";
        AudioItem live = new AudioItem(url, "Live Radio", "Live", AudioItem.SourceType.STREAM);
        activity.pendingTrack = live;
        activity.showDialog(3);
        finishMetadataTask();
        // The URL whose status page failed is remembered in lastBadHtml.
        assertEquals(url, activity.lastBadHtml);
        assertEquals("Live Radio", dialogText(R.id.title_text));
        activity.removeDialog(2);

        activity.pendingTrack = live;
        activity.showDialog(3);
        idle();
        // The remembered URL is not fetched again: no task starts, and the dialog opens at once
        // with the playlist title.
        assertNull(activity.pendingTask);
        assertEquals("Live Radio", dialogText(R.id.title_text));
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndPermissionRequests()
    {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the write-settings op, so setting a sound first asks the user to
        // open the system settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        rowMenu(activity, 1, 1);
        // No service starts until the user agrees in the dialog.
        assertNull(next(SetRingtoneService.class));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen is started for a result, so the flow can go on when the user
        // returns.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The user allows it in the system settings and comes back.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        // Back with the op allowed, the screen goes on to request storage permission with request
        // code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Called by hand because Robolectric never answers a permission request on its own.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent intent = next(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Sample Two", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

        // A live stream can't be a sound: a toast says so and no service starts.
        rowMenu(activity, 3, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(next(SetRingtoneService.class));
    }

    @Test
    public void sharesARowAndWhatIsPlaying()
    {
        rowMenu(activity, 4, 1);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For a row, the shared text joins the row title and its URL with a space.
        assertEquals(activity.getString(R.string.listening_to, "Sample Two " + FILE_URL), share.getStringExtra(Intent.EXTRA_TEXT));

        clickRow(0);
        toPlayer(audio);
        shadowOf(activity).clickMenuItem(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        // For what is playing, the shared text holds only the title, with no URL.
        assertEquals(activity.getString(R.string.listening_to, "Evening Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsCancelsRemovesAndResets()
    {
        assertTrue(rowMenu(activity, 12, 1));
        Intent download = next(FileDownloader.class);
        assertEquals(FILE_URL, download.getStringExtra(P + "extra.FROM_URI"));
        // Queuing the download marks the cache record QUEUED at once, before the downloader has
        // run.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getItem(FILE_URL).status);

        rowMenu(activity, 13, 1);
        Intent cancel = next(FileDownloader.class);
        // Cancelling goes to the same downloader as an action carrying the same URL extra.
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(FILE_URL, cancel.getStringExtra(P + "extra.FROM_URI"));

        // Live streams are never downloaded.
        rowMenu(activity, 12, 2);
        // The same entry on the stream row starts no downloader.
        assertNull(next(FileDownloader.class));

        // The resume position goes back to 0; a downloaded copy is removed.
        cache.setProgress2(FILE_URL, 40);
        assertTrue(rowMenu(activity, 18, 1));
        // The reset entry puts the progress back to 0 from the 40 set above.
        assertEquals(0, cache.getItem(FILE_URL).progress);
        cache.setStatus(FILE_URL, CacheItem.CacheItemStatus.DOWNLOADED);
        assertTrue(rowMenu(activity, 19, 1));
        // Removing a DOWNLOADED copy leaves the record in place with status READY.
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getItem(FILE_URL).status);
    }

    @Test
    public void downloadAndPlayHandsThePlayerItsTrack()
    {
        assertTrue(rowMenu(activity, 11, 1));
        // The downloader carries a PendingIntent for playback, and its saved intent is the play
        // request.
        PendingIntent autoplay = next(FileDownloader.class).getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        // Index 1 is the Sample Two row, the file being downloaded.
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Sample Two", play.getStringExtra(P + "extra.TITLE"));
        assertEquals(Audio600131.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(P + "Audio600131.PlaylistManager.", play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
    }

    @Test
    public void theCacheSyncStopsARowThatNoLongerPlays() throws Exception
    {
        // A record for the file exists and is forced to PLAYING while nothing plays.
        cache.startDownload(FILE_URL, false, false, null);
        cache.setStatus(FILE_URL, CacheItem.CacheItemStatus.PLAYING);
        // Stopping the screen and bringing it back to resumed runs the cache sync again.
        controller.pause().stop();
        controller.restart().start().resume();
        // The sync finishes off the main thread, so the loop polls up to 200 times at 10 ms, about
        // two seconds in all, idling each time so its result is delivered.
        for (int i = 0; i < 200 && cache.getItem(FILE_URL).status == CacheItem.CacheItemStatus.PLAYING; i++)
        {
            idle();
            Thread.sleep(10);
        }
        assertEquals(CacheItem.CacheItemStatus.STOPPED, cache.getItem(FILE_URL).status);
    }

    @Test
    public void upReturnsToTheLauncher()
    {
        // The Up item of the action bar.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
