/*
 * Runs one playlist screen for audio tracks. It shows the tracks in a RecyclerView, drives
 * playback through a bound AudioService, and mirrors download state through a bound
 * AudioCacheService. The list comes either straight from resource arrays or, when
 * Playlist.isExpandable says so, from Audio600119_PlaylistManager, which is started with LOAD,
 * EXPAND or SAVE intents and answers with local broadcasts that PlaylistManagerReceiver turns into
 * the playlist field. onStart binds both services and registers the three receivers, and onStop
 * undoes all of it, so service-driven updates arrive only between those two calls. Shuffle and
 * repeat choices live in shared preferences and are pushed into both this screen's Playlist and
 * the service's one. Menu handlers add ringtone, notification and alarm setting behind a
 * permission flow, plus sharing, downloads and a track-info dialog filled by background metadata
 * tasks.
 */
package com.mivorio.dev798759.app1041014;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio600119 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Created and registered in onStart only while null, and set back to null after unregistering
     * in onStop, so the null check is what prevents registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the playlist manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts;
     * its lifetime follows the same onStart/onStop pairing as the other receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate before any receiver is registered; all three receivers use it, so they
     * only hear broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by cacheConnection when the cache service connects; the download, rewind and
     * remove-download menu paths check it for null and, when absent, fall back to starting
     * AudioCacheService with an action intent instead.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheControl audioCacheControl;
    /**
     * Set from the bindService return value in onStart and again on connection, and cleared on
     * disconnection and in onStop, which uses it to decide whether to unbind cacheConnection.
     */
    private boolean cacheBound;

    /**
     * A fresh task is created on every cache-service connection and cancelled with interruption in
     * onStop, so at most one reference is kept here at a time.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    private View trackInfoView;
    /**
     * True while track-info dialog 2 is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState stores it so a recreated screen can restore the dialog
     * contents.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the dialog's ScrollView; captured from the live view in
     * onSaveInstanceState and reapplied by updateTrackInfoViews when the description section is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched for progress dialog 3; it is parcelled into the
     * saved state, and a non-null value on restore counts as restoring track info in onCreate.
     */
    AudioItem pendingItem;
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate replaces it once with the app's accent color, and the
     * share fallbacks pass it to AppUtils.getName.
     */
    int defaultColor = -1;
    /**
     * -1 means no permission request is in progress; otherwise it holds the menu request code 1, 2
     * or 3 that maps to ringtone, notification or alarm in setRingtoneWithPermission and
     * onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index passed as trackIndex while a permission request is open; every path
     * that ends the request resets both this and pendingRequestCode to -1.
     */
    private int pendingTrackType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle; several handlers compare it with the no_track string before overwriting
     * or clearing the title.
     */
    private String statusText;
    MetadataTask metadataTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Both colors start at the same value and are recomputed by applyThemeColors; the indicators
     * use activeColor for an enabled mode and inactiveColor for a disabled one.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called, so onStart does not issue a second bind while the first is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate which context-menu entries are added and which selections are acted on;
     * shareActionEnabled decides whether the share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private AudioService audioService;

    /**
     * Connects the screen to the playback service, then reconciles which Playlist instance both
     * sides use and runs any auto-play request that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance is taken from the binder's serviceReference, so audioService
            // may be null after this line; each following step checks it before use.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // The seek bar, times and title are brought in line with the service before the
            // paused-state blink starts, because updatePlaybackUi would otherwise stop the blink
            // it just began.
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist())
            {
                // A paused service that is playing this screen's list restarts the blinking of the
                // current-time label, matching what the Paused broadcast does.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkHelper != null)
                    {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this screen's list with start
                // index 0 and auto-play off, so later play, previous and next actions refer to
                // these tracks.
                if (activePlaylist == null || activePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds the same playlist, the screen adopts the
                    // service's instance instead of keeping its own copy, so the adapter shows the
                    // service's current index and playback state.
                    if (playlist.isSamePlaylist(activePlaylist))
                    {
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                // An explicit track from the AutoPlayTrack intent extra wins over autoPlayPending;
                // both are reset after use, so each request fires at most once per connection.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the saved preferences, not from the service, because
            // preferences are what the buttons and menus toggle.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value, so code that
            // checks it for null still sees the old service reference.
            serviceBound = false;
        }
    };

    /**
     * Runs one background pass over the playlist that reconciles the cache service's records with
     * the files on disk and with what the playback service is doing, and reports whether the list
     * needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it rather than through the outer instance.
         */
        Audio600119 activity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // Set whenever any record changes, so onPostExecute can skip notifyDataSetChanged when
            // the pass found nothing to update.
            boolean updateView = false;
            Playlist pl = activity.playlist;
            if (pl != null && activity.audioCacheService != null)
            {
                // Both ConnectivityUtils flags are read once per pass, so a change in storage or
                // download permission during the loop is picked up only by the next pass.
                boolean cachingAllowed = ConnectivityUtils.isStorageAvailable();
                boolean storingAllowed = ConnectivityUtils.isDownloadAllowed();
                // Stays as AudioItem.empty() unless the service is playing this same list, in
                // which case it becomes the service's current item and is used to find the current
                // track by matches().
                AudioItem current = AudioItem.empty();
                boolean isPlaylistActive = false;
                // With the playback service known, the pass also corrects play, pause and
                // streaming statuses; the else branch further down only checks cached files.
                if (activity.audioService != null)
                {
                    Playlist active = activity.audioService.getPlaylist();
                    isPlaylistActive = activity.playlist.isSamePlaylist(active);
                    if (isPlaylistActive)
                    {
                        current = activity.audioService.getCurrentItem();
                    }
                    int len = activity.playlist.size();
                    AudioItem item;
                    for (int i = 0; i < len; i++)
                    {
                        // Checked per item so that onStop's cancel(true) ends a long list early
                        // instead of letting the pass finish after the screen stopped.
                        if (isCancelled())
                            break;
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean currentTrack = item.matches(current);
                            if (activity.audioCacheService.isTracked(path))
                            {
                                CacheItem cached = activity.audioCacheService.getItem(path);
                                // A persistent record loses its persistent flag when storage is
                                // unavailable or its file is gone, so the list no longer shows it
                                // as kept offline.
                                if (cached.persistent)
                                {
                                    if (!cachingAllowed || !activity.isCachedFilePresent(cached.fileName))
                                    {
                                        activity.audioCacheService.setPersistent(path, false);
                                        updateView = true;
                                    }
                                }
                                else
                                {
                                    // A finished download is promoted to persistent when its file
                                    // exists, or reset to NONE when the file or storage is
                                    // missing; both outcomes change what the row shows, hence the
                                    // redraw.
                                    if (cached.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                    {
                                        if (!cachingAllowed || !activity.isCachedFilePresent(cached.fileName))
                                        {
                                            activity.audioCacheService.setStatus(path, CacheItem.CacheItemStatus.NONE);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setPersistent(path, true);
                                        }
                                        updateView = true;
                                    }
                                }
                                CacheItem.CacheItemStatus status = cached.status;
                                // Queued items resume downloading only while downloads are
                                // allowed, and only for downloadable items that are not live
                                // streams.
                                if (storingAllowed && (status == CacheItem.CacheItemStatus.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                {
                                    // A PLAYING or STREAMING status left on a track that the
                                    // service is not currently playing from this list is replaced
                                    // with STOPPED.
                                    if (!isPlaylistActive || !currentTrack)
                                    {
                                        // Stale state
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheItemStatus.STOPPED);
                                        updateView = true;
                                    }
                                }
                            }
                            // The current track's status is then set from the live service state,
                            // STREAMING or PLAYING while playing and PAUSED while paused; this
                            // runs even when the path was not tracked by the cache service.
                            if (isPlaylistActive && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    updateView = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheItemStatus.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the persistent and DOWNLOADED file checks
                    // run; playback statuses are left untouched because there is no state to
                    // compare them with.
                    int len = pl.size();
                    AudioItem item;
                    for (int i = 0; i < len; i++)
                    {
                        if (isCancelled())
                            break;
                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            if (activity.audioCacheService.isTracked(path))
                            {
                                CacheItem cached = activity.audioCacheService.getItem(path);
                                if (cached.persistent)
                                {
                                    if (!cachingAllowed || !activity.isCachedFilePresent(cached.fileName))
                                    {
                                        activity.audioCacheService.setPersistent(path, false);
                                        updateView = true;
                                    }
                                }
                                else if (cached.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    if (!cachingAllowed || !activity.isCachedFilePresent(cached.fileName))
                                    {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheItemStatus.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setPersistent(path, true);
                                    }
                                    updateView = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // doInBackground returns a Boolean on every path, which onPostExecute casts and
            // unboxes.
            return new Boolean(updateView);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object value)
        {
            Boolean data = (Boolean)value;
            // A cancelled task does not touch the views, and an unchanged pass does not redraw.
            if (!isCancelled() && data)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service stores its index in audio_cache.dat. This screen's own records are
            // then merged in from Audio600119_cache.dat.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            // The flag is set before the file steps so the screen counts as bound even if a later
            // call in this method fails.
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio600119_cache.dat");
            // A new task is created per connection because an AsyncTask can run only once; its
            // activity field must be set before execute, as doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio600119.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache service reference itself is kept, so the menu code that checks
            // audioCacheService can still call into the old instance after a disconnection.
            audioCacheControl = null;
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean titleBlinkVisible = false;

    /**
     * Each run flips titleBlinkVisible and shows or hides the current-time label: the first run
     * hides it because the flag starts false, the second shows it, and so on. stopTitleBlink stops
     * the helper and forces the label visible again.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    if (titleBlinkVisible == true)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });

    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it, such as the
     * track-info dialog work, run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none; it is consumed either in
     * refreshPlaylistView or in onServiceConnected, whichever finds both a playlist and a service
     * first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
     */
    private boolean retainingInstance;
    /**
     * Held only while the options menu keeps the refresh entry; startRefreshAnimation and
     * stopRefreshAnimation set its action view to a ProgressBar or clear it.
     */
    private MenuItem refreshItem;
    /**
     * True while a refresh spinner is requested but the menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner and clears it once the item is found.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * Whether the list is built by the playlist manager rather than directly from resources; it
     * decides the load path in onCreate and the reload and save steps in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Compared by isNewHtml with a live stream's URI; when they are equal the HTML metadata fetch
     * is skipped and the dialog shows empty Shoutcast data. volatile makes writes from other
     * threads visible here.
     */
    volatile String lastBadHtml;

    /**
     * Updates the seek bar and the current-time label from the service, then reposts itself after
     * 1000 ms while the service is playing; it stops on its own once playback stops or the seek
     * bar reference is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        // -1 means the service has no position; the label shows 0:00 in that case
                        // rather than a formatted negative time.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            Audio600119.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            Audio600119.this.setCurrentTime("0:00");
                        }
                    }
                    else
                    {
                        return;
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };

    /**
     * Text shown by track-info dialog 2. These fields are written by showTrackInfo and saved and
     * restored through the bundle, so the dialog can be refilled after the screen is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio600119_activity_title);
        // The player controls are inflated from music_controls into the stub's place; with the
        // inflated id set to -1 (View.NO_ID) the inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control may be absent from the layout, so each one is looked up and null-checked
        // before this screen registers as its click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip full relayouts
        // when the adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1)
        {
            defaultColor = AppUtils.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the dialog was showing or a metadata fetch was pending;
        // it is only used below to choose the playlist load age.
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // This key must match the one written in onSaveInstanceState, otherwise the saved
            // value is not restored.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // A restored status text is put back into the title view at once, before any service
            // connection can supply a newer one.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle the screen decides here how to get its list: expandable lists
        // are loaded from the saved JSON file through the manager, whose answer arrives later as a
        // broadcast; otherwise the list is built synchronously from resource arrays.
        if (!Audio600119_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio600119_track_types, R.array.Audio600119_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh launch passes a maximum age of 86400000 ms, one day; when track info was
                // showing or pending the age passed is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // The key, id and modes match those used by expandPlaylist, so lists built here
                // and lists built by the manager are created the same way.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio600119/playlist_1041014_798759_600119";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio600119_track_files, R.array.Audio600119_track_titles, R.array.Audio600119_track_descriptions, R.array.Audio600119_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, a fresh launch recomputes whether the list is expandable,
            // and a restored launch keeps the bundle values; a running expansion shows the refresh
            // spinner.
            if (bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio600119_track_types, R.array.Audio600119_track_files);
            }
            if (Audio600119_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to derive the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy()
    {
        // A pending metadata fetch is cancelled with interruption and cleared so nothing is left
        // waiting for the destroyed screen.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // The service reference is dropped here; the binding itself was already released in
        // onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play hands this screen's list to the service and starts the play action at the
            // list's current index, or at 0 when there is no list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int pos = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // With the service playing this list the previous action goes to the service;
                // otherwise only the screen's own list cursor moves and the rows are redrawn, with
                // no playback started.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        // Advance is marked MANUAL, as it comes from a button press rather than
                        // from the end of a track.
                        playlist.advance(Playlist.TriggerType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the saved preference, not the playlist field, so the button
                // always flips whatever mode the user last chose.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saving
                // the mode and showing a toast.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Stores the text in statusText first, so it is saved even when the title view has not been
     * inflated; the view is looked up lazily because onStop and playTrack clear the cached
     * reference.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies playback-service broadcasts to the controls, but only while the service is playing
     * this screen's list; broadcasts about another list, or arriving with no service, are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ((Audio600119.this.isPlayingPlaylist()) == false)
            {
                return;
            }
            if ("com.mivorio.dev798759.app1041014.broadcast.STATE_CHANGED".equals(action))
            {
                String name = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.STATE");
                intent.getIntExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlaybackState constant; valueOf
                // throws on null or on any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state)
                {
                    // Stopped resets the seek bar and time and stops the blink; the title is
                    // cleared unless it already shows no_track, which is left as is.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        Audio600119.this.setCurrentTime("0:00");
                        Audio600119.this.updatePlayPauseButtons(false);
                        Audio600119.this.stopTitleBlink();
                        if (statusText != null && statusText.equals(Audio600119.this.getString(R.string.no_track)) == false)
                        {
                            Audio600119.this.setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // any position is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            Audio600119.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio600119.this.updatePlayPauseButtons(true);
                        Audio600119.this.stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        Audio600119.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing reruns the full UI update, which also restarts the
                        // once-per-second progress updates.
                        Audio600119.this.updatePlaybackUi();
                        Audio600119.this.updatePlayPauseButtons(true);
                        Audio600119.this.stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current-time label.
                    case Paused:
                        Audio600119.this.updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;
                }
                // Every state change redraws the rows so the per-track playing, paused and stopped
                // marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev798759.app1041014.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar may still be null here, because it is looked up by updatePlaybackUi
                // or the Stopped case, so position updates before that are dropped.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev798759.app1041014.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio600119.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev798759.app1041014.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; a non-empty text while the service is
                // stopped clears the title instead, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = Audio600119.this.getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && statusText.equals(Audio600119.this.getString(R.string.no_track)) == false)
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                Audio600119.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev798759.app1041014.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev798759.app1041014.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    Audio600119.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service should take the loaded list is decided before playlist is
                // replaced, by comparing the service's list with the old one.
                boolean takePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded list is given the modes saved in preferences, so the user's current
                // shuffle and repeat choice overrides whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // getCurrentPlaylist hands the loaded list over. A null result means there is
                // nothing to apply, and the screen keeps its current list.
                Playlist pl = Audio600119_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points to the loaded list here, so syncServicePlaylist sees
                    // the same object as both the field and its argument.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded list is saved back through the manager; the expanded path below
                    // skips this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (takePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is rebuilt from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean takePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist pl = Audio600119_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (takePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra must be the name of a PlaylistStatus constant; valueOf
                    // throws on any other text.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error needs handling, which stops the spinner; saving and
                    // loading errors return without any change.
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                    }
                    return;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev798759.app1041014.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the position of the current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new list nothing happens; with a service that has no list, the new
        // list is handed over directly below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist list = audioService.getPlaylist();
            if (list != null)
            {
                // Playlist.validate() is called before isEqualTo() and isSamePlaylist() compare the
                // two lists.
                Playlist.validate();
                // Because callers set playlist to newPlaylist beforehand, this compares the
                // service's list with the new one; equal lists skip the position search and only
                // copy the state.
                if (!list.isEqualTo(playlist))
                {
                    // A different playlist is left with the service untouched, so loading this
                    // screen's list does not take over playback of another screen's list.
                    if (!list.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept when its item is the one playing; otherwise
                    // the playing item is searched in the new list, first as an item and then by
                    // URI. For example, if the playing track moved from index 4 to 2, indexOf
                    // finds 2 and the new list's cursor is set there.
                    int position = list.getCurrentIndex();
                    if (position == -1 || (AudioItem.areSame(list.getItem(position), audioService.getCurrentItem()) == false))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1)
                            {
                                position = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    // A track not found gives -1, which fails isValidIndex, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied so the new list reports the same state
                // when savePlaybackState stores it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isCachedFilePresent(String fileName)
    {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // service maps the file name to a path and the file's existence decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call because onStop clears the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The seek bar is only usable while the service is playing this screen's list; any
            // other case resets the controls to the idle look in the else branch.
            if (audioService != null && isPlayingPlaylist() == true)
            {
                seekBar.setEnabled(true);
                // Duration, position and times are read only after the service reports a prepared
                // track; before that the bar just sits at 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title is set or the
                    // title shows no_track, so an error or status message already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(Audio600119.this.getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        Audio600119.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        Audio600119.this.setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    this.setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    // The progress updater is started only while playing; it then keeps itself
                    // going every 1000 ms until playback stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call; only drags by the user seek
                // the service, and only while it plays this list, but the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                Audio600119.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: disabled bar at 0, play button, 0:00 times, no_track title, no
                // blink, and a redraw so rows drop any playing marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                Audio600119.this.setCurrentTime("0:00");
                Audio600119.this.setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                Audio600119.this.stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isNewHtml(String html)
    {
        // True only for a non-null value different from lastBadHtml; for example, with lastBadHtml
        // null any non-null URI counts as new.
        boolean isNew = html != null && html.equals(lastBadHtml) == false;
        return isNew;
    }

    private void applyThemeColors(int customColor)
    {
        // -1 means no color was supplied, so the icon color of the toolbar theme is used; if that
        // theme attribute cannot be resolved, activeColor keeps its previous value.
        if (customColor == -1)
        {
            int defaultThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultThemeResId != 0)
            {
                customColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, defaultThemeResId));
                activeColor = customColor;
            }
        }
        else
        {
            activeColor = customColor;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // inactive variant of the active color when the toolbar theme resolves.
        inactiveColor = activeColor;
        int defaultThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (defaultThemeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, defaultThemeResId), activeColor);
        }
        // Playback buttons, title and both time labels take the active color; the shuffle and
        // repeat indicators start with the inactive one and are recolored by their update methods
        // when a mode is on.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(activeColor);
        }
    }

    private boolean hasPhoneService()
    {
        // Reported as having a phone unless the TelephonyManager exists and reports
        // PHONE_TYPE_NONE, so a missing manager counts as a phone.
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    private void setAsSound(int trackIndex, int ringtoneType)
    {
        // Checks run in order: storage mounted, playlist present, valid track index, not a live
        // stream, and for ringtones a phone; the first failing check shows its own toast and
        // nothing is started.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        // getSoundTypeName names the sound type in the message and throws for any
                        // type other than ringtone, notification or alarm.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, Audio600119.this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService receives the item, the playlist folder and the type,
                        // and reports back through the RINGTONE_SET and ERROR broadcasts that
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, Audio600119.this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata meta)
    {
        // The fetch is finished, so the pending state is cleared at once; the dialog work is
        // posted to the handler so it runs on the handler's thread.
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The getting-info progress dialog 3 is removed before the info dialog is
                        // shown.
                        Audio600119.this.removeDialog(3);
                        String nl = System.getProperty("line.separator");
                        String shoutcast = "";
                        // With no Shoutcast data only the title is shown. The song title is appended
                        // on its own paragraph when it is not empty.
                        if (meta == null || meta == ShoutcastMetadata.empty())
                        {
                            trackInfoTitle = item.title;
                        }
                        else
                        {
                            if (meta.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = item.title + nl + nl + meta.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }
                            // Shoutcast details are built as five lines joined by the platform
                            // line separator: online or offline status, current and unique
                            // listeners, peak listeners, maximum listeners and bitrate.
                            shoutcast = Audio600119.this.getString(meta.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + nl
                                        + Audio600119.this.getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)
                                        + nl
                                        + Audio600119.this.getString(R.string.metadata_peak_listeners, meta.peakListeners)
                                        + nl
                                        + Audio600119.this.getString(R.string.metadata_max_listeners, meta.maxListeners)
                                        + nl
                                        + Audio600119.this.getString(R.string.metadata_bitrate, meta.bitrate);
                        }
                        trackInfoShoutcast = shoutcast;
                        // Artist, album and year are set empty so updateTrackInfoViews hides those
                        // sections for this dialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item
                                               .description;
                        // A new dialog opens at the top, and showingTrackInfo marks it for saving
                        // and for updateTrackInfoViews.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showDialog(2) makes onPrepareDialog call updateTrackInfoViews, which
                        // copies the fields just set into the dialog.
                        Audio600119.this.showDialog(2);
                        Audio600119.this.isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, which the adapter may report for a row no longer in the list, are
        // ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index)
    {
        // The list cursor moves first so the service, handed this list below, starts from the same
        // track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            // The item is taken from the adapter at the same index; without an adapter item
            // nothing is played.
            item = adapter.getItem(index);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", index);
                startService(intent);
                // The cached title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind, and
                // serviceBinding stops onStart from binding a second time; a bound service gets an
                // immediate UI refresh instead.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing is true and the service is playing this
        // screen's list; for example, playing true with another screen's list in the service still
        // shows the play button.
        boolean visible = playing;
        if (visible)
        {
            visible = isPlayingPlaylist();
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // The request is remembered so that onActivityResult can resume it after the system
        // settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackType = trackIndex;
        showMessageDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int option)
                {
                    // OK opens the system write-settings screen for this package with request code
                    // 50, which onActivityResult matches; cancel or any other button ends the
                    // request.
                    switch (option)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI must name this app for the settings screen to open
                            // on its entry.
                            Uri uri = Uri.parse("package:com.mivorio.dev798759.app1041014");
                            intent.setData(uri);
                            Audio600119.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackType = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackType = -1;
                }
            }
        );
    }

    private void showMessageDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both the OK and the cancel button and tells them apart by the
        // button code; dismissing the dialog otherwise goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created and reused, so rapid mode changes replace the text rather than
            // queueing several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode is applied to this screen's list first and the list is reshuffled when the mode
        // is SHUFFLE.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when its order differs from this screen's
            // list, or when this screen has no list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true))
            {
                activePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // commit writes synchronously; getSavedShuffleMode reads the same PLAYLIST_MODE
                // key with SEQUENTIAL as the default.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message)
    {
        // Repeat mode goes to the service through setRepeatMode and to the screen's list as a
        // field, then to the REPEAT_MODE preference.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackType = trackIndex;
        // Storage permission is checked after canWriteSettings already passed; when it is missing,
        // the rationale dialog or the system prompt is shown and onRequestPermissionsResult
        // continues the work.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showMessageDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int option)
                        {
                            switch (option)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code saved in pendingRequestCode is reused so
                                    // onRequestPermissionsResult picks the same sound type.
                                    ActivityCompat.requestPermissions(Audio600119.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackType = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackType = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // With permission already granted, request codes 1, 2 and 3 map to ringtone,
            // notification and alarm and the pending request is cleared at once.
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The track index comes from pendingTrackType, and only the first grant result decides;
        // for example, code 2 with a granted result sets that track as the notification sound.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every request code, including ones passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    // Group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
                    // share) and the item id carries the track position, which
                    // onContextItemSelected reads back.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled)
                {
                    // The ringtone entry is offered only on devices with phone service.
                    if (hasPhoneService())
                    {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean itemHandled = false;
        int itemId = menuItem.getItemId();
        // Item id -1 is not one of this screen's track entries and goes straight to the
        // superclass.
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);
        int controlId = menuItem.getGroupId();
        if (controlId == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                    // pendingItem is read by onPrepareDialog when showDialog(3) shows the progress
                    // dialog, and that is where the fetch starts.
                    item.source.isLive();
                    pendingItem = item;
                    Audio600119.this.showDialog(3);
                }
            }
        }
        else
            if (controlId == 1)
            {
                if (ringtoneMenuEnabled)
                {
                    // On API 23 and newer the app must first be allowed to write system settings;
                    // only then is storage permission checked.
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, itemId);
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
            }
            else
                if (controlId == 2)
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, itemId);
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                }
                else
                    if (controlId == 3)
                    {
                        if (alarmMenuEnabled)
                        {
                            if (canWriteSettings())
                                setRingtoneWithPermission(3, itemId);
                            else
                            {
                                requestWriteSettingsPermission(3, itemId);
                            }
                            return true;
                        }
                    }
                    else
                        if (controlId == 4)
                        {
                            if (shareMenuEnabled)
                            {
                                Intent sendIntent = null;
                                int errorMessageId = 0;
                                if (playlist != null)
                                {
                                    AudioItem item = playlist.getItem(itemId);
                                    if (item != null)
                                    {
                                        // buildNowPlayingText wraps its result in the listening_to
                                        // string; the app-name variant is used only when that
                                        // result is empty.
                                        String text = Audio600119.this.buildNowPlayingText(item);
                                        if (text.length() == 0)
                                        {
                                            text = Audio600119.this.getString(R.string.listening_to, AppUtils.getName(this, defaultColor));
                                        }
                                        sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setType("text/plain");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                    }
                                    else
                                    {
                                        errorMessageId = R.string.error_could_not_get_selected_item;
                                    }
                                }
                                else
                                {
                                    errorMessageId = R.string.error_no_playlist;
                                }
                                if (sendIntent != null)
                                {
                                    startActivity(sendIntent);
                                }
                                else
                                {
                                    if (errorMessageId != 0)
                                    {
                                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else
                            if (controlId == PlaylistAdapter.GROUP_RESUME || controlId == PlaylistAdapter.GROUP_PLAY)
                            {
                                playTrack(itemId);
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                if (controlId == PlaylistAdapter.GROUP_REWIND)
                                {
                                    if (audioService != null && playlist != null)
                                    {
                                        // If the track is the one the service is playing from this
                                        // list, the service seeks to 0 and its saved progress is
                                        // reset; for any other track only the cache service's
                                        // stored progress is reset.
                                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                        {
                                            audioService.startIndex = 0;
                                            audioService.setAutoPlay(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null)
                                            {
                                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                            }
                                            itemHandled = true;
                                        }
                                        else
                                        {
                                            if (audioCacheService != null)
                                            {
                                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                                itemHandled = true;
                                            }
                                        }
                                        if (itemHandled)
                                        {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null)
                                            {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                                else
                                    if (controlId == PlaylistAdapter.GROUP_STOP)
                                    {
                                        if (audioService != null && playlist != null)
                                        {
                                            // Stop and pause act only on the track the service is
                                            // currently playing from this list; other tracks are
                                            // left alone and fall through to the final return.
                                            itemHandled = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                                            if (itemHandled)
                                            {
                                                audioService.startIndex = 0;
                                                audioService.setAutoPlay(false);
                                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                            }
                                        }
                                    }
                                    else
                                        if (controlId == PlaylistAdapter.GROUP_PAUSE)
                                        {
                                            if (audioService != null && playlist != null)
                                            {
                                                itemHandled = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                                                if (itemHandled)
                                                {
                                                    audioService.startIndex = 0;
                                                    audioService.setAutoPlay(false);
                                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                                }
                                            }
                                        }
                                        else
                                            if (controlId == PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY)
                                            {
                                                if (playlist != null)
                                                {
                                                    AudioItem item = playlist.getItem(itemId);
                                                    if (item != null && item.isDownloadable() && !item.source.isLive())
                                                    {
                                                        // Separate request codes from IdGenerator keep the
                                                        // two PendingIntents distinct, since PendingIntents
                                                        // with the same request code and equal intents are
                                                        // reused by the platform.
                                                        int requestCode = IdGenerator.next();
                                                        Playlist pl = playlist;
                                                        String title = item.title;
                                                        // The play intent carries the track index, playlist
                                                        // id, manager prefix and title, so the service can
                                                        // start this track after the download finishes.
                                                        Intent serviceIntent = new Intent("com.mivorio.dev798759.app1041014.audio.action.PLAY", null, this, AudioService.class);
                                                        serviceIntent.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", itemId);
                                                        serviceIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
                                                        if (pl != null)
                                                        {
                                                            serviceIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_ID", pl.id);
                                                        }
                                                        serviceIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_MANAGER_PREFIX", Audio600119_PlaylistManager.getPrefix());
                                                        if (title != null && !title.isEmpty())
                                                        {
                                                            serviceIntent.putExtra("com.mivorio.dev798759.app1041014.extra.TITLE", title);
                                                        }
                                                        Intent intent = Audio600119_PlaylistManager.createLoadIntent(this, "Audio600119_playlist.json");
                                                        // A second PendingIntent lets the service reload
                                                        // this screen's saved playlist JSON through the
                                                        // manager.
                                                        serviceIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                                        if (pendingIntent != null)
                                                        {
                                                            // A bound cache service starts the download
                                                            // directly; otherwise a DOWNLOAD action intent with
                                                            // AUTOPLAY true and the play PendingIntent goes to
                                                            // AudioCacheService.
                                                            if (audioCacheService != null)
                                                            {
                                                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                                            }
                                                            else
                                                            {
                                                                intent = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                                intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", item.uri);
                                                                intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", true);
                                                                intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY_INTENT", pendingIntent);
                                                                startService(intent);
                                                            }
                                                            getAnalyticsEventName();
                                                            getActivityTitleForAnalytics();
                                                        }
                                                        else
                                                        {
                                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                                        }
                                                        return true;
                                                    }
                                                }
                                            }
                                            else
                                                if (controlId == PlaylistAdapter.GROUP_DOWNLOAD)
                                                {
                                                    if (playlist != null)
                                                    {
                                                        AudioItem item = playlist.getItem(itemId);
                                                        // A plain download skips live streams and
                                                        // non-downloadable items, and sends AUTOPLAY false
                                                        // when going through an intent.
                                                        if (item != null && item.isDownloadable() && !item.source.isLive())
                                                        {
                                                            if (audioCacheService != null)
                                                            {
                                                                audioCacheService.download(item.uri);
                                                            }
                                                            else
                                                            {
                                                                Intent intent = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                                intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", item.uri);
                                                                intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", false);
                                                                startService(intent);
                                                            }
                                                            return true;
                                                        }
                                                    }
                                                }
                                                else
                                                    if (controlId == PlaylistAdapter.GROUP_REMOVE_DOWNLOAD)
                                                    {
                                                        if (playlist != null)
                                                        {
                                                            AudioItem item = playlist.getItem(itemId);
                                                            if (item != null)
                                                            {
                                                                if (audioCacheService != null)
                                                                {
                                                                    // Removing a download works with or without the
                                                                    // bound cache service, using a DELETE action intent
                                                                    // as the fallback.
                                                                    audioCacheService.removeCachedFile(item.uri);
                                                                }
                                                                else
                                                                {
                                                                    Intent intent = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                                                    intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", item.uri);
                                                                    startService(intent);
                                                                }
                                                                return true;
                                                            }
                                                        }
                                                    }
                                                    else
                                                        if (controlId == PlaylistAdapter.GROUP_CANCEL_DOWNLOAD)
                                                        {
                                                            // Cancelling a download needs the bound cache
                                                            // service; there is no intent fallback for it.
                                                            if (playlist != null && audioCacheService != null)
                                                            {
                                                                AudioItem item = playlist.getItem(itemId);
                                                                if (item != null)
                                                                {
                                                                    audioCacheService.cancelDownload(item.uri);
                                                                    return true;
                                                                }
                                                            }
                                                        }
                                                        else
                                                        {
                                                            return super.onContextItemSelected(menuItem);
                                                        }
        // Every group id listed above that does not return earlier ends here and is reported as
        // handled.
        return true;
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once, with this screen as click and context-menu listener and its
        // own row layout; later calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600119));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // The saved first visible row from savePlaybackState is restored, or row 0 when
            // nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a list or a service, autoPlayTrack and autoPlayPending are kept so
        // onServiceConnected can apply them later.
        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or paused on some other list.
            // The requested index is dropped either way, so it is not retried later.
            if (autoPlayTrack >= 0)
            {
                boolean takePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && takePlaying == false))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean takePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && takePlaying == false))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylist()
    {
        // The manager gets the list through its static setter before the SAVE intent starts; the
        // intent itself carries only the file name.
        Intent intent = new Intent("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.SAVE", null, this, Audio600119_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", "Audio600119_playlist.json");
        Audio600119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // An empty playlist with the same key, id and saved modes is handed to the manager, which
        // fills it from the resource arrays named in the extras and saves it after expanding.
        Intent intent = new Intent("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600119_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio600119/playlist_1041014_798759_600119";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = this.getClass().getName();
        // This local playlist is separate from the field; the field changes only when
        // PLAYLIST_EXPANDED delivers the finished list.
        Playlist playlist = builder.build();
        Audio600119_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600119_track_files);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600119_track_titles);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600119_track_descriptions);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600119_track_types);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", "Audio600119_playlist.json");
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now, or on the next menu creation if the refresh item does not exist
        // yet.
        startRefreshAnimation();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int finalColor)
    {
        // -1 means no toolbar color was found, so the controls' background keeps its layout color.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null)
            {
                view.setBackgroundColor(this.toolbarColor);
            }
        }
        // finalColor goes to applyThemeColors, where -1 again means deriving colors from the
        // toolbar theme.
        applyThemeColors(finalColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private SharedPreferences getAudioPreferences()
    {
        // Shuffle and repeat are stored in this fixed-name preferences file, while scroll position
        // uses getPreferences, which Android keys by the activity class.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev798759.app1041014.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound with the START action unless a binding is already active
        // or in progress.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev798759.app1041014.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound takes the bindService result, so a failed bind leaves it false and onStop
            // does not try to unbind.
            cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev798759.app1041014.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev798759.app1041014.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev798759.app1041014.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev798759.app1041014.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev798759.app1041014.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // All three receivers listen only for the listed actions in the DEFAULT category
                // on the local broadcast manager.
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev798759.app1041014.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The controls are refreshed right away, even before the service connects, so they show
        // the idle state rather than stale values.
        updatePlaybackUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            // The share item is forced to show as an action; with sharing disabled it is removed
            // from the menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating == true)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the same inflater and menu and false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Starts the refresh progress, or remembers to start it once the menu item exists
    private void startRefreshAnimation()
    {
        refreshAnimating = true;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            // The flag is cleared once the spinner is applied, so it stays true only while a
            // spinner is waiting for the menu item.
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // The flag is cleared even without a menu item, so a spinner that was still waiting will
        // not start later.
        refreshAnimating = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that leave this false are also passed to the superclass; the shuffle items set no
        // flag, so both this method and the superclass see them.
        boolean fullProcessing = false;
        int itemId = item.getItemId();
        if (itemId == R.id.stop)
        {
            fullProcessing = true;
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else
            if (itemId == R.id.refresh)
            {
                fullProcessing = true;
                // The scroll position is saved before the list is rebuilt through the manager.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            else
                if (itemId == R.id.shuffle_mode_on)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    Audio600119.this.setShuffleMode(shuffleMode, null);
                }
                else
                    if (itemId == R.id.shuffle_mode_off)
                    {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        Audio600119.this.setShuffleMode(shuffleMode, null);
                    }
                    else
                        if (itemId == R.id.repeat_mode_off)
                        {
                            // Repeat items are handled only when a playlist exists; otherwise the
                            // superclass gets them.
                            fullProcessing = playlist != null;
                            if (fullProcessing)
                            {
                                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                                Audio600119.this.setRepeatMode(repeatMode, null);
                            }
                        }
                        else
                            if (itemId == R.id.repeat_mode_all)
                            {
                                fullProcessing = playlist != null;
                                if (fullProcessing)
                                {
                                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                    Audio600119.this.setRepeatMode(repeatMode, null);
                                }
                            }
                            else
                                if (itemId == R.id.repeat_mode_single)
                                {
                                    fullProcessing = playlist != null;
                                    if (fullProcessing)
                                    {
                                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                        Audio600119.this.setRepeatMode(repeatMode, null);
                                    }
                                }
                                else
                                    if (itemId == R.id.goto_current_track)
                                    {
                                        fullProcessing = true;
                                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                        if (itemId == R.id.share)
                                        {
                                            fullProcessing = true;
                                            String text = "";
                                            // A prepared service supplies the now-playing text
                                            // plus the URI of a remote item; without one, the
                                            // share text is built from the list's current track;
                                            // an empty result falls back to the app-name text.
                                            if (audioService != null && audioService.isPrepared())
                                            {
                                                String title = audioService.getNowPlayingText();
                                                if (title != null && title.length() > 0 && !title.equals(Audio600119.this.getString(R.string.no_track)))
                                                {
                                                    text = Audio600119.this.getString(R.string.listening_to, title);
                                                }
                                                AudioItem item2 = audioService.getCurrentItem();
                                                if (item2 != null)
                                                {
                                                    if (item2.isRemote())
                                                    {
                                                        if (text.length() > 0)
                                                        {
                                                            text += " ";
                                                        }
                                                        text += item2.uri;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                if (playlist != null)
                                                {
                                                    int position = playlist.getCurrentIndex();
                                                    if (position != -1)
                                                    {
                                                        AudioItem item2 = playlist.getCurrentItem();
                                                        text = Audio600119.this.buildNowPlayingText(item2);
                                                    }
                                                }
                                            }
                                            if (text.length() == 0)
                                            {
                                                text = Audio600119.this.getString(R.string.listening_to, AppUtils.getName(this, defaultColor));
                                            }
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                            startActivity(sendIntent);
                                        }
        if (!fullProcessing)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            // SHUFFLE only recolors the current icon; the other modes also reset the shuffle icon
            // and use the inactive color.
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            // ONE_TRACK switches to the repeat-one icon, and both repeat modes end with the active
            // tint.
            switch (mode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    image.setColorFilter(colorPrimary);
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // Each submenu's checked item follows the saved preference, with SEQUENTIAL mapped
                // to shuffle off and anything else to shuffle on.
                MenuItem item = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void stopTitleBlink()
    {
        if (blinkHelper == null)
            return;
        if (currentTimeView == null)
            return;
        // The label is made visible after stopping, so a blink halted mid-cycle does not leave the
        // time hidden; without a label the helper is left as it is.
        blinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void setCurrentTime(String text)
    {
        // The label is looked up lazily, and the blink runnable only acts once this has found it.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared NavigationHelper with the material argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;
        switch (id)
        {
            case 2:
                {
                    LayoutInflater layoutInflater = LayoutInflater.from(this);
                    // The inflated view is kept in trackInfoView so updateTrackInfoViews and
                    // onSaveInstanceState can reach its text views and scroll position.
                    trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                    Dialog trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int i)
                                {
                                    // Closing the dialog by OK or by cancel clears
                                    // showingTrackInfo, so the next save does not restore the
                                    // dialog.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialogInterface)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                    dlg = trackInfoDialog;
                }
                break;
            case 3:
                {
                    // An indeterminate progress dialog is shown while track details are being
                    // fetched.
                    ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                    gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                    gettingTrackInfoDialog.setIndeterminate(true);
                    gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // Cancelling is acted on only while a fetch exists; it cancels the
                                // task, drops the pending item and removes this dialog.
                                if (metadataTask != null)
                                {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    Audio600119.this.removeDialog(3);
                                }
                            }
                        });
                    dlg = gettingTrackInfoDialog;
                }
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dlg;
    }

    /**
     * Each new info dialog opens scrolled to the top.
     */
    void resetTrackInfoScrollers()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The fetch is over: nothing is pending any more.
     */
    void prepareTrackInfoDialog()
    {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Fills dialog 2's views from the trackInfo fields.
     */
    void updateTrackInfoViews()
    {
        final View dialogView = trackInfoView;
        // Nothing is filled unless the dialog is marked as showing and its view was inflated.
        if (showingTrackInfo == true && dialogView != null)
        {
            TextView titleTextView = (TextView)dialogView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
                // An empty or missing title shows the track_has_no_title string instead.
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = dialogView.findViewById(R.id.artist_heading);
            View artistLine = dialogView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)dialogView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text are shown together when its text is
            // non-empty and hidden together otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null)
                {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null)
                {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = dialogView.findViewById(R.id.album_heading);
            View albumLine = dialogView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)dialogView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null)
                {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null)
                {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = dialogView.findViewById(R.id.year_heading);
            View yearLine = dialogView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)dialogView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null)
                {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null)
                {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)dialogView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descHeading = dialogView.findViewById(R.id.description_heading);
            View descLine = dialogView.findViewById(R.id.description_line);
            TextView descTextView = (TextView)dialogView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descHeading != null)
                {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null)
                {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descTextView != null)
                {
                    descTextView.setText(trackInfoDescription);
                    descTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be limited by the old content height.
                        scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
            else
            {
                if (descHeading != null)
                {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null)
                {
                    descLine.setVisibility(View.GONE);
                }
                if (descTextView != null)
                {
                    descTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Dialog 2 is refilled from the trackInfo fields every time it is shown, including
                // after the screen is recreated.
                updateTrackInfoViews();
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams use an HTML metadata task unless their URI equals lastBadHtml,
                    // in which case the dialog opens right away with empty Shoutcast data.
                    final boolean isLiveStream = item.source.isLive();
                    if (isLiveStream)
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            HtmlMetadataTask.Listener listener = new Audio600119_TrackInfoMetadataCallback(this, item);
                            HtmlMetadataTask htmlTask = new HtmlMetadataTask(listener);
                            metadataTask = htmlTask;
                            htmlTask.execute(new String[] {item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        final AudioItem currentItem = item;
                        pendingItem = item;
                        TrackInfoListener listener = new Audio600119_TrackInfoLoadedCallback(this, item);
                        // Bundled assets are read through a file descriptor by AssetInfoTask,
                        // while other sources go to MetadataLoader with the URI.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // A non-empty folder is prefixed to the file name, so folder music
                                // with uri a.mp3 opens music/a.mp3.
                                if (folder != null && ("".equals(folder) == false))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[] {fd});
                            }
                            catch (IOException ioe)
                            {
                                // When the asset cannot be opened the fetch state is cleared and a
                                // fallback runnable is posted to show what is known about the
                                // item.
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio600119_TrackInfoFallback(this, currentItem));
                                }
                            }
                        }
                        else
                        {
                            MetadataLoader loader = new MetadataLoader(listener);
                            metadataTask = loader;
                            loader.execute(new String[] {item.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        // With no pending item, for example after an odd restore, an error
                        // runnable is posted instead of starting a fetch.
                        handler.post(new Audio600119_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playback state are saved on each pause, before the flag reset.
        savePlaybackState();
        retainingInstance = false;
    }

    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;
        // The first fully visible row is saved, with -1 (no fully visible row) stored as 0 so the
        // restore scrolls to the top.
        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == -1)
        {
            firstVisibleIndex = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleIndex);
                if (playlist != null)
                {
                    // playerState and currentTrack are stored only when a playlist exists.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On returning to an expandable list, an EXPANDED status rebuilds it and a SAVED status
        // reloads the file with a one-day maximum age; other statuses change nothing.
        if (playlistExpandable == true)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio600119_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        boolean isExpandable = playlistExpandable;
        if (isExpandable)
        {
            // The list is saved on stop only while the manager is neither saving nor expanding.
            isExpandable = !Audio600119_PlaylistManager.isSavingOrExpanding(this);
        }
        if (isExpandable)
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            // The cache sync pass is cancelled so it stops between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is included so a bind that has not connected yet is also released.
        if (serviceBound || serviceBinding)
        {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached view references are cleared so the next start looks them up again, and the
        // progress updater stops because it returns when the seek bar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is reloaded into the same layout that onCreate used.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void loadPlaylist(final long timeOffset)
    {
        Intent intent = new Intent("com.mivorio.dev798759.app1041014.Audio600119.PlaylistManager.action.LOAD", null, this, Audio600119_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", "Audio600119_playlist.json");
        // timeOffset is sent as the maximum age in milliseconds of a saved list; the result comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.MAX_AGE_MILLISECS", timeOffset);
        startService(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo == true && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys mirror the ones read in onCreate; renaming any of them on one side loses that
        // value on restore.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission; if
        // writing is now allowed the saved request resumes with its storage-permission step,
        // otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings() == true)
            {
                if (pendingRequestCode != -1 && pendingTrackType != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        boolean permitted = true;
        // Before API 23 no separate write-settings permission exists, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    /**
     * Builds the share text. With title "Song", artist "Band", album and year empty, and
     * isRemote() true for URL "http://h/s.mp3", the result is "Song (Band) http://h/s.mp3"
     * inside the listening_to string. When the title is empty the path is used alone. If both
     * are empty the string wraps "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String itemTitle = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses hold album, artist and year in that order, joined by commas; for
                // example album A and year 1999 with no artist give Song (A, 1999).
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                itemTitle = title;
            }
            else
            {
                // Without a title the path alone is used, with no parentheses and no separate URI
                // suffix.
                String path = item.uri;
                if (path != null && path.length() > 0)
                {
                    itemTitle = item.uri;
                }
            }
        }
        return Audio600119.this.getString(R.string.listening_to, itemTitle);
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            // An unset preference gives SEQUENTIAL; a stored name that is not a ShuffleMode
            // constant makes valueOf throw.
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        // The list, the service and then SEQUENTIAL are consulted only when the preferences object
        // is null.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            // An unset preference gives OFF; the fallback chain below follows the same order as
            // for shuffle.
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int soundTypeId = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names here; callers pass only these
                // three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return Audio600119.this.getString(soundTypeId);
    }

    private boolean isPlayingPlaylist()
    {
        boolean isPlaying = false;
        // Only a known service and a list together can give true, and then only when
        // isSamePlaylist matches the service's list.
        if (audioService != null && playlist != null)
        {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return Audio600119.this.getString(R.string.Audio600119_activity_title);
    }

    private static String getAnalyticsEventName()
    {
        // Builds audio_event by lowercasing the type and appending _event.
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
