/*
 * Plays the tracks of a Playlist it shares with a screen and reports everything as local
 * broadcasts. onStartCommand sends each action to a handler. handlePlay either resumes the loaded
 * track, loads another track, or parks the request while a playlist manager loads the named
 * playlist; the manager then hands that playlist over through static hooks posted to the main
 * thread. playTrack picks a data source and prepares it asynchronously. onPrepared starts the
 * track, onCompletion moves to the next one, and onError skips a track that fails. setState copies
 * each state into the playlist, and stop tears everything down and ends the service.
 */
package com.mivorio.dev798759.app1041014;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player every playlist screen binds to (action audio.action.START) and drives with started
 * intents (PLAY, PAUSE, STOP, PREV, NEXT). It plays the items of the playlist it was handed, the
 * very object, with a MediaPlayer: an asset under the playlist's folder, a file, a remote file
 * from the audio cache when it is there, or else the URL itself. Its state goes out as local
 * broadcasts and is kept in the playlist's playerState.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    /**
     * Broadcast by name under EXTRA_STATE and copied into the playlist's playerState by setState.
     */
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The public getters below hand out these action strings, so screens can build started intents
     * without knowing the values.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev798759.app1041014.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev798759.app1041014.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev798759.app1041014.audio.action.STOP";
    private static final String ACTION_PREV = "com.mivorio.dev798759.app1041014.audio.action.PREV";
    private static final String ACTION_NEXT = "com.mivorio.dev798759.app1041014.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev798759.app1041014.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev798759.app1041014.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev798759.app1041014.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev798759.app1041014.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev798759.app1041014.broadcast.ERROR";

    /**
     * Extras read from incoming PLAY intents (track index, playlist id, manager prefix, load
     * intent, title) and written on outgoing broadcasts (state, seek position, text, error
     * message).
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev798759.app1041014.extra.TRACK_INDEX";
    private static final String EXTRA_STATE = "com.mivorio.dev798759.app1041014.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev798759.app1041014.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev798759.app1041014.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev798759.app1041014.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev798759.app1041014.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev798759.app1041014.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev798759.app1041014.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.mivorio.dev798759.app1041014.extra.TITLE";

    // The index file the screens select in the audio cache service
    static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Id of the channel that onCreate creates on Android O and later; every notification uses it.
     */
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, for the static hooks the playlist managers call from their worker
     * threads. Set in onCreate, cleared in onDestroy.
     */
    private static volatile AudioService runningService;

    /**
     * Tracks that failed to play in a row since a screen last acted. Each failure moves on to the
     * next track until every track of the playlist has failed; screens reset it to 0 whenever
     * they hand over a playlist or send a command.
     */
    public int startIndex;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    /**
     * Shared with the screen that set it: playTrack and the PREV/NEXT handling change its current
     * index in place.
     */
    private Playlist playlist;
    /**
     * The track loaded into the player, or null after stop. getCurrentItem falls back on the
     * playlist's current item while it is null.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set only by playTrack, for a remote item that has no cached copy. isStreaming also requires
     * a state other than Stopped.
     */
    private boolean streaming;
    private String nowPlayingText = "";

    // A PLAY sent after a download for a playlist this service does not hold: the track is played
    // once the playlist's manager hands the playlist over, unless a screen calls setAutoPlay(false).
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null. It is passed to playTrack unchanged,
     * even when it is -1.
     */
    private int pendingTrackIndex;
    /**
     * Registered by awaitPlaylist only when the intent carries a manager prefix. clearPendingPlay
     * unregisters it.
     */
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // handOver uses this main-looper handler to move playlists from the managers' worker
        // threads onto the thread where onStartCommand runs.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. On older versions the builder takes
        // the channel id without any channel behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Set last, after handler and broadcaster exist, so handOver, reading the volatile field,
        // never finds a service without a handler.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding (action START) only hands out the service; it starts no playback.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, or one without an action, falls through and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null)
        {
            if (ACTION_PLAY.equals(action))
            {
                handlePlay(intent);
            }
            else if (ACTION_PAUSE.equals(action))
            {
                pause();
            }
            else if (ACTION_STOP.equals(action))
            {
                stop();
            }
            else if (ACTION_PREV.equals(action))
            {
                if (playlist != null)
                {
                    // Whatever index previous() leaves is passed to playTrack, which drops an
                    // index the playlist reports as invalid.
                    playlist.previous();
                    playTrack(playlist.getCurrentIndex());
                }
            }
            else if (ACTION_NEXT.equals(action))
            {
                // NEXT plays only when a manual advance reports a next track. Otherwise the
                // current track keeps its state.
                if (playlist != null && playlist.advance(Playlist.TriggerType.MANUAL))
                {
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        // If the system kills the process, the service is not recreated to replay an intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The static field is cleared only if it still points at this instance, so a newer service
        // keeps its hook.
        if (runningService == this)
        {
            runningService = null;
        }
        // Ends any wait and unregisters its receiver, then frees the MediaPlayer.
        clearPendingPlay();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Keeps the very object, so index changes made here show in the screen that shares it.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        // Passing true does nothing; only false cancels a pending PLAY and its receiver.
        if (!autoPlay)
        {
            clearPendingPlay();
        }
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True once a track is loaded and ready: playing or paused.
     */
    public boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True while the loaded track is played from its URL rather than from a local copy.
     */
    public boolean isStreaming()
    {
        return streaming && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem()
    {
        if (currentItem != null)
        {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /**
     * The position in milliseconds, or -1 with no track ready.
     */
    public int getPosition()
    {
        // The isPrepared check guards the player call, because Playing and Paused are reached only
        // after playTrack has created the player.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the track in milliseconds, or -1 with no track ready.
     */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (isPrepared())
        {
            // When the seek finishes, onSeekComplete broadcasts the new position.
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            // Writes straight into the shared playlist, so the screen holding the same object sees
            // the new mode at once. With no playlist the call is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by a playlist manager on its worker thread when it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager on its worker thread when it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded)
    {
        // The volatile field is read once into a local, so the null check and the post use the
        // same instance. With no running service or a null playlist, the handover is dropped.
        final AudioService service = runningService;
        if (service != null && loaded != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.onPlaylistReady(loaded);
                }
            });
        }
    }

    // A playlist a manager handed over: it starts the pending PLAY when it is the awaited one.
    private void onPlaylistReady(Playlist loaded)
    {
        // A playlist that no PLAY is waiting for is ignored and does not replace the held one.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id))
        {
            int index = pendingTrackIndex;
            // The wait is cleared before playing, so a late failure broadcast from the manager
            // finds nothing pending. startIndex is then reset so failures count from this
            // playlist.
            clearPendingPlay();
            setPlaylist(loaded);
            startIndex = 0;
            playTrack(index);
        }
    }

    private void handlePlay(Intent intent)
    {
        // -1 means the intent named no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY sent after a download names its playlist; one this service does not hold is
        // loaded first by the manager, which hands it over through onPlaylistLoaded.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            awaitPlaylist(intent, playlistId, index);
            return;
        }
        // A PLAY for the held playlist cancels any earlier wait for another playlist.
        clearPendingPlay();
        if (playlist == null)
        {
            return;
        }
        if (index == -1)
        {
            // A list with no current track yet starts at the first track of its play order.
            if (playlist.getCurrentIndex() == -1)
            {
                // The return value of advance is ignored; whatever index it leaves goes on to
                // playTrack.
                playlist.advance(Playlist.TriggerType.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        // The track already loaded resumes where it paused, and keeps playing when it plays.
        if (isPrepared() && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index)))
        {
            if (state == PlaybackState.Paused)
            {
                player.start();
                setState(PlaybackState.Playing);
                // Refreshes the icon and puts the service back in the foreground.
                showNotification();
            }
            return;
        }
        playTrack(index);
    }

    private void awaitPlaylist(Intent intent, String playlistId, int index)
    {
        clearPendingPlay();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // With no load intent the manager can't be asked, so the PLAY fails at once with an error
        // broadcast.
        if (loadIntent == null)
        {
            broadcastError(getString(R.string.player_error_playlist_not_loaded));
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;

        // The manager reports a failed load under its own prefix; the pending PLAY then ends.
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null)
        {
            // The actions are the manager's prefix followed by broadcast.PLAYLIST_NOT_LOADED or
            // broadcast.ERROR. Either one ends the wait.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent result)
                {
                    // A broadcast already queued after the wait has ended, whether by handover or
                    // by cancel, is ignored.
                    if (pendingPlaylistId != null)
                    {
                        clearPendingPlay();
                        broadcastError(getString(R.string.player_error_playlist_not_loaded));
                    }
                }
            };
            broadcaster.registerReceiver(managerReceiver, filter);
        }

        // Until the track starts, the title the download was asked for stands as the text.
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
        {
            setNowPlayingText(title);
        }
        try
        {
            // Sent only after the receiver is registered, so a quick failure report from the
            // manager is not missed.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // A cancelled PendingIntent ends the wait the same way a failure from the manager
            // does.
            clearPendingPlay();
            broadcastError(getString(R.string.player_error_playlist_not_loaded));
        }
    }

    private void clearPendingPlay()
    {
        // pendingTrackIndex is left as it is, because it is read only while an id is pending.
        pendingPlaylistId = null;
        if (managerReceiver != null)
        {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    // Loads the playlist's track at index and starts it once prepared.
    private void playTrack(int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        // The index is set in the shared playlist before loading, so screens and TRACK_CHANGED
        // receivers see the new track even if loading then fails.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(describe(item));

        MediaPlayer mp = getPlayer();
        // reset puts the player back to idle, which setDataSource needs, whatever state it was in.
        mp.reset();
        streaming = false;
        try
        {
            if (item.isAsset())
            {
                String path = item.uri;
                // Asset paths are relative to the playlist folder: "audio" and "a.mp3" open
                // "audio/a.mp3".
                if (playlist.folder != null && !"".equals(playlist.folder))
                {
                    path = playlist.folder + "/" + path;
                }
                // openFd throws for an asset stored compressed in the package; that exception
                // lands in onTrackFailed.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try
                {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // The caller may close the descriptor as soon as setDataSource returns.
                    afd.close();
                }
            }
            else
            {
                // Only remote items look in the cache. A local FILE path, or a remote item with no
                // cached copy, goes to the player as its uri.
                String cachedPath = item.isRemote() ? getCachedPath(item.uri) : null;
                streaming = item.isRemote() && cachedPath == null;
                mp.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared or onError carries on from here.
            mp.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A missing asset (IOException) and a runtime failure such as an illegal player state
            // take the same skip path.
            onTrackFailed();
        }
    }

    // The local copy of a remote file in the audio cache, or null when it has none.
    static String getCachedPath(String url)
    {
        // Returns null when there is no map, no entry for the URL, or a recorded file that is gone
        // from disk. In each case the caller plays the URL instead.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(url))
        {
            String path = cache.getPath(url);
            if (new File(path).exists())
            {
                return path;
            }
        }
        return null;
    }

    private MediaPlayer getPlayer()
    {
        if (player == null)
        {
            player = new MediaPlayer();
            // The player is built once and reused for every track until onDestroy releases it, so
            // the stream type, wake mode and listeners are set only here. The partial wake lock
            // keeps the CPU running during playback.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        return player;
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A track that prepares resets the failure count, so later failures count from zero again.
        startIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // At the end of a track the playlist's repeat and shuffle rules pick the next one.
        if (playlist != null && playlist.advance(Playlist.TriggerType.AUTOMATIC))
        {
            playTrack(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        onTrackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Reports the player's position after the seek, not the position that was requested.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }

    // A track that can't be played is reported and skipped, until every track has failed in turn.
    private void onTrackFailed()
    {
        AudioItem failed = currentItem;
        // The message names the failed track through describe, or gets "" when no item is loaded.
        broadcastError(getString(R.string.player_error_unable_to_play, failed != null ? describe(failed) : ""));
        startIndex++;
        // For example, with 3 tracks that all fail after a PLAY set startIndex to 0: the first two
        // failures advance, the third raises startIndex to 3, which is not below size 3, so the
        // service stops.
        if (playlist != null && startIndex < playlist.size() && playlist.advance(Playlist.TriggerType.AUTOMATIC))
        {
            playTrack(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    private void pause()
    {
        // Pause acts only while playing; in Preparing or Stopped the command is dropped.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
            showNotification();
        }
    }

    private void stop()
    {
        clearPendingPlay();
        // The player is reset only when something is loaded; the object itself is kept for the
        // next track.
        if (player != null && state != PlaybackState.Stopped)
        {
            player.reset();
        }
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        // Removes the foreground notification, cancels the one posted while paused, and ends the
        // started service. Bound screens keep it alive until they unbind.
        stopForeground(true);
        notificationManager.cancel(R.id.audio_player_notification);
        stopSelf();
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // The copy lets a screen read the state from its playlist object without asking the
        // service.
        if (playlist != null)
        {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        // A null text is stored as "", so getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    // The text shown for a track: its title, or its uri when it has none.
    private static String describe(AudioItem item)
    {
        if (item.title != null && item.title.length() > 0)
        {
            return item.title;
        }
        // For example, title "" with uri "audio/a.mp3" gives "audio/a.mp3", and a null title with
        // a null uri gives "".
        return item.uri != null ? item.uri : "";
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every outgoing broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must
        // list that category or it won't match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The notification while a track is loaded: it names the track and reopens the playlist's
     * screen (the playlist id is the screen's class name) on the current track. The service is in
     * the foreground only while playing.
     */
    private void showNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state == PlaybackState.Playing);
        if (playlist != null && playlist.id != null)
        {
            Intent screen = new Intent();
            screen.setClassName(this, playlist.id);
            // SINGLE_TOP reuses the screen if it is already on top. The extras mark the launch as
            // coming from the notification and carry the current track index.
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            screen.putExtra("fromNotification", true);
            screen.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
            // FLAG_UPDATE_CURRENT with the fixed request code 0 refreshes the extras of the one
            // PendingIntent, so the index always names the current track.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Playing runs in the foreground with an ongoing notification. Paused leaves the
        // foreground but keeps the notification, now dismissable, under the same id.
        if (state == PlaybackState.Playing)
        {
            startForeground(R.id.audio_player_notification, builder.build());
        }
        else
        {
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, builder.build());
        }
    }
}
