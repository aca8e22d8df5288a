package com.mivorio.dev798759.app1041014;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist, one intent at a time on a
 * worker thread. Progress is persisted as a STATUS string in shared preferences so other
 * components can query it, and results go out as local broadcasts.
 */
public class Audio600119_PlaylistManager extends IntentService
{

    public Audio600119_PlaylistManager()
    {
        super("Audio600119_PlaylistManager");
        // Starts as UNKNOWN so status is never null; broadcastError and PLAYLIST_NOT_LOADED read
        // its name.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Max age 0 turns off the staleness check, so any saved copy is accepted; without the extra,
     * onHandleIntent would use one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.LOAD", null, context, Audio600119_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // A max age of zero or less skips the staleness check.
    private Playlist loadPlaylist(String s, long l)
    {
        // Returns null on cancel, failure, staleness or exception. Status is set in each case
        // except when the task reports cancelled or failed.
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFileTask();
        if (fileTask == null)
            return playlist;
        PlaylistStatus failure;
        try
        {
            // The clock is read before loading, so the age counts from the start of the load.
            long l1 = System.currentTimeMillis();
            fileTask.load(this, s);
            if (fileTask.isCancelled() || fileTask.hasFailed())
                return playlist;
            // Age of the saved copy, e.g. now 1,000,000 with timestamp 400,000 gives 600,000 ms.
            l1 -= fileTask.timestamp;
            // A negative age (timestamp ahead of the clock) counts as stale, as does anything
            // older than the limit.
            if (l > 0L && (l1 < 0L || l1 > l))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = fileTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException filenotfoundexception)
        {
            failure = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            failure = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(failure);
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance. Returns
     * UNKNOWN when nothing is stored; a stored name not in PlaylistStatus makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager", 0);
        if (sharedpreferences == null || !sharedpreferences.contains("STATUS"))
            return playliststatus;
        return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Matches the start of the action and broadcast names, not the extra keys.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a playlist and a non-empty file name; otherwise, or on IOException, status becomes
     * ERROR_SAVING and an error is broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFileTask(playlist);
            if (fileTask == null)
                return;
            try
            {
                fileTask.save(this, s);
                // SAVED is stored before PLAYLIST_SAVED goes out, so a receiver calling getStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Keeps the field and the preference in step; commit writes synchronously so the next
     * getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name; file name and playlist id are added only when non-null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unfinished work is cancelled, unless a save is in progress
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
            fileTask.state = Playlist.PlaylistFileTask.PlaylistTaskState.CANCELLED;
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    /**
     * LOAD, EXPAND and SAVE run here on the worker thread. CANCEL does nothing here because
     * onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
label0:
        {
            if (intent == null)
                break label0;
            String s = intent.getAction();
            if ("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.LOAD".equals(s))
            {
                // Stored first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String s1 = intent.getStringExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME");
                long l = intent.getLongExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (s1 == null || "".equals(s1))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                    break label0;
                }
                Playlist playlist = loadPlaylist(s1, l);
                // Cancellation by flag, file task or builder wins over a loaded playlist and
                // reports CANCELLED_LOADING.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s1, null);
                    break label0;
                }
                if (fileTask != null && fileTask.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s1, null);
                    break label0;
                }
                if (builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s1, null);
                    break label0;
                }
                // Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
                if (playlist == null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.STATUS", status.name());
                    intent1.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", s1);
                    broadcastManager.sendBroadcast(intent1);
                    break label0;
                }
                if (playlist != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // Becomes current before the broadcast, so receivers can fetch it with
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    intent1.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", s1);
                    intent1.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                    return;
                }
            } else
            if ("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.EXPAND".equals(s))
            {
                // Works on currentPlaylist, so a LOAD must have succeeded first; without one the
                // status is ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist1 = currentPlaylist;
                if (playlist1 == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String s3 = playlist1.id;
                // Resource ids of four string arrays; a missing extra gives 0, which
                // getStringArray rejects with Resources.NotFoundException.
                int i = intent.getIntExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILES_RES_ID", 0);
                int j = intent.getIntExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TITLES_RES_ID", 0);
                int k = intent.getIntExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int i1 = intent.getIntExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String s2 = intent.getStringExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME");
                boolean flag;
                // Needs the flag and a non-empty name; a null name passes this check and ends in
                // ERROR_SAVING inside savePlaylist.
                if (!"".equals(s2) && intent.getBooleanExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    flag = true;
                else
                    flag = false;
                Playlist playlist2;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist1.id);
                    playlist2 = null;
                    return;
                } else
                if (playlist1 != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Keeps the original id and name and copies shuffle, repeat, current index
                        // and position, so playback state carries over to the expanded playlist.
                        builder = new Playlist.Builder(playlist1.id, playlist1.title);
                        if (builder != null)
                        {
                            String as[] = resources.getStringArray(i);
                            String as1[] = resources.getStringArray(j);
                            String as2[] = resources.getStringArray(k);
                            String as3[] = resources.getStringArray(i1);
                            Playlist.Builder builder1 = builder;
                            builder1.shuffleMode = playlist1.shuffleMode;
                            builder1.currentIndex = playlist1.getCurrentIndex();
                            builder1.repeatMode = playlist1.repeatMode;
                            builder1.currentPosition = playlist1.currentPosition;
                            playlist2 = builder1.addTracks(as, as1, as2, as3).build();
                        } else
                        {
                            playlist2 = null;
                        }
                    } else
                    {
                        playlist2 = null;
                    }
                } else
                {
                    playlist2 = null;
                }
                // A cancel during building wins over any result.
                if (builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, s3);
                    return;
                }
                if (playlist2 != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist2);
                    if (playlist2 != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist2;
                        intent1.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    // Runs after the expanded broadcast, on the same worker thread.
                    if (flag)
                        savePlaylist(playlist2, s2);
                    return;
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, s3);
                    return;
                }
            } else
            if ("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.SAVE".equals(s))
            {
                // A null currentPlaylist or file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME"));
                return;
            } else
            {
                "com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.CANCEL".equals(s);
                return;
            }
        }
    }

    /**
     * CANCEL is handled here on the main thread instead of waiting in the queue behind the running
     * job. It sets the flag, marks the running tasks cancelled and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent != null && "com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (fileTask != null)
                fileTask.state = Playlist.PlaylistFileTask.PlaylistTaskState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }

    /**
     * Static, so the loaded playlist outlives each instance of the service.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because these are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.Builder builder;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistFileTask fileTask;
    private volatile PlaylistStatus status;

}
