/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can report progress without a
 * service instance. A loaded or expanded playlist is kept in a static field that later EXPAND and
 * SAVE requests read, so those requests need an earlier LOAD or a call to setCurrentPlaylist. A
 * CANCEL intent is caught in onStartCommand on the calling thread, which sets volatile flags that
 * the worker checks between steps.
 */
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

public class Audio600119_PlaylistManager extends IntentService
{

    public Audio600119_PlaylistManager()
    {
        // The name given to the superclass is the name IntentService gives its worker thread;
        // status starts as UNKNOWN until the first request calls setStatus.
        super("Audio600119_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for the given file. Because MAX_AGE_MILLISECS is set to 0,
     * loadPlaylist skips the staleness check and accepts a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.LOAD", null, context, Audio600119_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // A max age of zero or less skips the staleness check.
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Returns null on every path except a fresh, successful load, and the caller tells
        // cancellation, staleness and errors apart by reading the fields afterwards. The new task
        // is stored in the field so that onStartCommand and onDestroy can cancel it from another
        // thread.
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFileTask();
        if (fileTask == null)
            return playlist;
        PlaylistStatus failure;
        try
        {
            // The clock is read before the load, so the age measured against the file's timestamp
            // does not include the time spent loading.
            long age = System.currentTimeMillis();
            fileTask.load(this, filename);
            if (fileTask.isCancelled() || fileTask.hasFailed())
                return playlist;
            age -= fileTask.timestamp;
            // Worked example: now = 1000 and timestamp = 400 give age = 600, and with maxAge = 500
            // the file is stale. A negative age, meaning a timestamp later than the clock, also
            // counts as stale.
            if (maxAge > 0L && (age < 0L || age > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = fileTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told about the new playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException filenotfoundexception)
        {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
            // FileNotFoundException is a subclass of IOException, so this catch has to come first.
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
     * Reads the status that the last setStatus call wrote to shared preferences, so it can be
     * called from any component. If the key is absent it returns UNKNOWN, and a stored string that
     * names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences == null || !sharedpreferences.contains("STATUS"))
            return playliststatus;
        return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Returns the package-style prefix, ending in a dot, that the preferences file name and the
     * action names begin with.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE operate on without a prior LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips the save and goes straight
        // to ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFileTask(playlist);
            if (fileTask == null)
                return;
            try
            {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", filename);
                // PLAYLIST_SAVED is sent only after SAVED has been committed to preferences, so a
                // receiver that calls getStatus sees the finished state.
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                // An IOException falls out of the if block to the shared ERROR_SAVING path below.
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        // The field is what broadcastError and onDestroy read, and the preference copy is what the
        // static query helpers read.
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                // commit writes synchronously on the worker thread, so the new status is on disk
                // before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * The current status goes into the extras, which tells a receiver which phase failed or was
     * cancelled, so callers set the status before calling this. FILENAME and PLAYLIST_ID are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These predicates read the persisted status, so they reflect the last recorded step even
     * after the service instance is gone.
     */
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
        // Obtained in onCreate because every broadcast method depends on it and an instance has no
        // context before this point.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unfinished work is cancelled, unless a save is in progress
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
            fileTask.state = Playlist.PlaylistFileTask.PlaylistTaskState.CANCELLED;
        // The builder is cancelled whatever the status is, whereas the file task is spared while a
        // save is under way.
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
label0:
        {
            if (intent == null)
                break label0;
            String action = intent.getAction();
            if ("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME");
                // If the intent lacks the extra, the default of 86400000 ms, which is 24 hours,
                // applies as the maximum age.
                long maxAge = intent.getLongExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    break label0;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked in three places: the flag set by onStartCommand, the
                // file task's own state and the builder's state. Any one of them turns the result
                // into CANCELLED_LOADING, even if a playlist was loaded.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    break label0;
                }
                if (fileTask != null && fileTask.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    break label0;
                }
                if (builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    break label0;
                }
                // A null result here means the playlist was stale, missing or failed to load. The
                // status that loadPlaylist recorded is passed on so receivers can tell which.
                if (playlist == null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.STATUS", status.name());
                    intent1.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent1);
                    break label0;
                }
                if (playlist != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    // The static field is updated before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    intent1.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", filename);
                    intent1.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                    return;
                }
            } else
            if ("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion is taken from the static playlist, not from the intent, so it
                // requires one to have been loaded or set.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = originalPlaylist.id;
                // Each extra is a string-array resource id that defaults to 0 when absent. The
                // four arrays are passed together to addTracks.
                int filesResId = intent.getIntExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // Saving after expansion happens only when the flag is true and the filename is
                // not the empty string.
                if (!"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                else
                    saveAfterExpanding = false;
                Playlist expandedPlaylist;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else
                if (originalPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        builder = new Playlist.Builder(originalPlaylist.id, originalPlaylist.title);
                        if (builder != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // The shuffle mode, current index, repeat mode and playback position
                            // are copied over, so the expanded playlist resumes at the same place
                            // as the original.
                            builder.shuffleMode = originalPlaylist.shuffleMode;
                            builder.currentIndex = originalPlaylist.getCurrentIndex();
                            builder.repeatMode = originalPlaylist.repeatMode;
                            builder.currentPosition = originalPlaylist.currentPosition;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expandedPlaylist = null;
                        }
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
                // The builder is checked again after build because a cancel can arrive from
                // onStartCommand while the tracks are being added.
                if (builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told first, and then the static field is replaced and
                    // PLAYLIST_EXPANDED is broadcast with the id.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        intent1.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    // The save runs on the same worker call, so its SAVING, SAVED or ERROR_SAVING
                    // status and broadcast follow the EXPANDED broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, saveFilename);
                    return;
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else
            if ("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is in the static field, and savePlaylist reports an
                // error when that is null.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME"));
                return;
            } else
            {
                "com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.CANCEL".equals(action);
                // CANCEL has already been acted on in onStartCommand, so there is nothing left to
                // do when it reaches the worker.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the thread that delivered the intent while the worker may be busy, so the
        // flag and task states are set at once instead of waiting in the queue. The intent is
        // still passed to super and later reaches onHandleIntent.
        if (intent != null && "com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (fileTask != null)
                fileTask.state = Playlist.PlaylistFileTask.PlaylistTaskState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static so that it outlives each service instance, which IntentService stops once its queue
     * is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * read and cancel them on another thread.
     */
    private volatile Playlist.Builder builder;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistFileTask fileTask;
    /**
     * Holds the same value as the persisted status, but is read without touching preferences by
     * broadcastError and onDestroy.
     */
    private volatile PlaylistStatus status;

}
