/*
 * Runs one playlist screen: it shows a track list, drives a bound audio service through
 * start-service intents, and mirrors that service's state in a control bar with a seek bar,
 * play/pause, previous/next, shuffle and repeat. The playlist is either built at once from
 * resource arrays or, when expandable, loaded and expanded by a playlist manager service that
 * answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and
 * cache services and registers three receivers, and onStop undoes all of it, so service calls are
 * guarded by null or bound checks. Shuffle and repeat choices persist in shared preferences and
 * are pushed to both the local playlist and the service's copy. A per-row context menu sets a
 * track as ringtone, notification or alarm sound after permission steps, shares it, manages cache
 * downloads, or opens a track-info dialog that background metadata tasks fill.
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

/**
 * Acts as its own click listener for the control bar and as the row-click and context-menu
 * listener that refreshList passes to PlaylistAdapter. Most state lives in fields shared by the
 * lifecycle callbacks, the three broadcast receivers, the two service connections and the
 * background tasks declared further down, all of which run or deliver results on the main thread
 * except CacheSyncTask's background pass.
 */
public class Audio600131 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One helper shared by every instance of this activity through the static field;
     * isParentReachable asks it whether the parent screen tagged "material" can be reached.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    private static boolean enabled = true;

    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler; many
     * handlers below call playlistView.getAdapter() directly on the strength of that.
     */
    protected RecyclerView playlistView;
    /**
     * Created in onCreate; savePlaylistState reads the first fully visible row from it and
     * refreshList scrolls back to that row through the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of the track-info dialog (dialog 2), inflated in onCreateDialog;
     * updateTrackInfoViews fills it and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track-info scroll view. It is saved under "TrackInfoScrollY" only
     * while the dialog is showing, reapplied after the description text is set, and reset to 0 by
     * showTrackInfo for every new track.
     */
    int trackInfoScrollY;
    /**
     * The five texts shown by dialog 2, written by fillShoutcastInfo and carried through
     * recreation in the instance-state bundle; a null or empty value hides that row in
     * updateTrackInfoViews, except the title, which falls back to a no-title text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel; onCreate
     * uses the restored value to request the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * Remembers a refresh spinner requested before the options menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found, and stopRefreshAnimation clears it. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * The refresh action item; set only when refreshNeeded is true at menu creation and null
     * otherwise, in which case the spinner methods fall back to the refreshAnimating flag.
     */
    private MenuItem refreshItem;

    /**
     * True when the track resources describe a playlist that the playlist manager must expand; it
     * decides whether onCreate loads asynchronously and whether onRestart and onStop talk to the
     * manager at all.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set together with playlistExpandable and
     * preserved across recreation as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Request to start track 0 once the service and the playlist are both ready; onCreate sets it
     * false, and each consumer clears it after one use.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; consumed once by
     * onServiceConnected or refreshList, whichever first sees both the service and a playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configurationChanging;

    /**
     * The playlist this screen shows; null until built from resources or delivered by the playlist
     * manager, and replaced by the service's own instance when onServiceConnected finds the two
     * are the same playlist.
     */
    private Playlist playlist;

    /**
     * Service object taken from the binder in onServiceConnected and cleared only in onDestroy, so
     * after onStop it may still refer to the service while serviceBound is false; uses check it
     * for null rather than relying on the bound flag.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, even after the connection has arrived; onStart checks it
     * together with serviceBound so a second bind is not issued while one is pending.
     */
    private boolean serviceBinding = false;
    /**
     * The three receivers are registered with the local broadcast manager in onStart and
     * unregistered and nulled in onStop; that null is what lets onStart register them again after
     * a restart.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Views found lazily by the setters below and cached; onStop nulls titleView and seekBar so
     * they are looked up again after a restart, and playTrack nulls titleView to force a title
     * refresh.
     */
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, recorded even when the view is missing; saved as
     * "StatusText" and compared with the no-track placeholder to decide whether a newer service
     * title may replace it.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager broadcastManager;

    /**
     * Status bar colour from the toolbar swatch, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from the app's accent colour, and it is passed
     * to AppUtils.getName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Starting values only; applyColorTheme in onCreate replaces both. iconColor marks active
     * controls, tintColor inactive ones such as shuffle off or repeat off.
     */
    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;


    /**
     * The sound request waiting on a permission: type 1 is ringtone, 2 notification sound, 3 alarm
     * sound, and pendingTrackIndex is the playlist row; -1 in both means nothing pending. The type
     * doubles as the runtime permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Player type read from podcast preferences in every onStart.
     */
    private PlayerType preferenceMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheControl pendingCache;
    /**
     * Cache service set in cacheConnection; the download and remove context actions fall back to
     * start-service intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value, so it is true from a successful bind request, before the
     * connection arrives, until onStop unbinds; onServiceDisconnected also clears it.
     */
    private boolean cacheBound;
    /**
     * The running cache reconciliation task, started on cache connection and cancelled and dropped
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for the row context menu and the share action; each context entry is both added and
     * handled only while its switch is on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Current phase of the elapsed-time blink shown while paused; the blinker runnable flips it on
     * each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it touch dialogs and views there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    // dialog support
    AudioItem pendingTrack;
    /**
     * Background task fetching metadata for dialog 3; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Address that hasNewBadHtml compares with; when a live item's address equals it,
     * onPrepareDialog skips the page metadata task. Declared volatile, so a write from any thread
     * is seen by the next read.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean isParentReachable( )
    {
        return helper.isReachable( this, "material" );
    }

    @Override
    protected boolean isDetailActivity( )
    {
        return false;
    }

    /**
     * Builds share text for one item. Non-empty album, artist and year follow the title in
     * parentheses, comma separated in that order; remote items append their address after a space;
     * with no title the address alone is used. Example: title "Song", album "Live", no artist,
     * year "1999" gives "Song (Live, 1999)". The text is always wrapped in the listening_to format
     * string, even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title stays bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    // The album leads when present, otherwise the artist; the year always comes
                    // last, after a comma when something precedes it.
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
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // For remote items the address follows the title text, e.g. "Song (Live, 1999)"
                // plus a space and the item's uri.
                if (audioItem.isRemote())
                {
                    String url = audioItem.uri;
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += url;
                }
            }
            else
            {
                // No title: the address alone, or an empty text when the address is missing too.
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    text = audioItem.uri;
                }
            }
        }
        // A null item also reaches here, with an empty text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as a system sound once external-storage write permission is held. The request
     * goes into the pending fields first so onRequestPermissionsResult can finish it after the
     * system prompt. With the permission already granted the matching RingtoneManager type is
     * applied at once and the pending fields are cleared; otherwise a rationale dialog or a direct
     * permission request follows, with type as the request code.
     */
    private void setSoundWithPermission(final int type, final int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED)
        {
            // Type values match the context-menu group ids: 1 ringtone, 2 notification, 3 alarm.
            // Any other value applies nothing but still clears the pending request.
            switch (type)
            {
                case 1:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system says a rationale should be shown, the user confirms first, and the
            // OK button then issues the same permission request.
            if (shouldShowRequestPermissionRationale)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the field at click time as request code, which still
                                    // equals type unless another sound request replaced it while
                                    // this dialog was open.
                                    ActivityCompat.requestPermissions(Audio600131.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;

                                // Cancel or any other button drops the pending request, so a later
                                // permission result has nothing to apply.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult under request code type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics( )
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics( )
    {
        return getString( R.string.Audio600131_activity_title );
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing
     * maxAgeMillis with the file name. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter makes PlaylistManagerReceiver start an expansion.
     * onCreate passes 0 or one day, onRestart one day.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent( "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.action.LOAD", null, this,
                Audio600131_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", "Audio600131_playlist.json");
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Connection for the audio service. On connect it redraws the control bar, reconciles the
     * service's playlist with this screen's, then carries out a pending auto-play request; on
     * disconnect only serviceBound changes.
     */
    private ServiceConnection audioConnection = new ServiceConnection( )
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            // The binder exposes a reference to the service object; audioService must be set
            // before refreshPlaybackUi and isPlayingThisPlaylist, which read it.
            audioService = ( AudioService )( ( ServiceBinder )binder ).serviceReference.get( );
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist starts the elapsed-time blink at once,
            // just as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            // Without a local playlist yet, reconciliation and auto-play wait:
            // PlaylistManagerReceiver later calls refreshList, which consumes the same auto-play
            // fields.
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0)
                {
                    // the service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // A service holding some other playlist keeps it; this screen then counts as
                    // not playing, and its controls show the idle state.
                    boolean sameAs = playlist.isSamePlaylist(p);
                    if (sameAs)
                    {
                        // adopt the service's instance of this playlist
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the same instance, so the list draws from the
                        // object the service uses.
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // Pending auto-play is consumed here without checking whether the service is busy,
                // unlike refreshList; the track index wins over the play-first request and both
                // are cleared afterwards.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            // audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service. It calls selectFile with the shared cache name
     * and then mergeCacheFile with this screen's file, in that order, before starting
     * CacheSyncTask; the task reads cacheService, so it is started only after that field is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection( )
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            cacheService = ( AudioCacheService )( ( ServiceBinder )binder ).serviceReference.get( );
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio600131_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio600131.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            // pendingCache is dropped together with the connection.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Asks the playlist manager to build the playlist from the four track resource arrays. A fresh
     * playlist carrying the key, the saved shuffle and repeat modes and this class name as id is
     * handed over through the manager's static current playlist before the service starts. The
     * result arrives as PLAYLIST_EXPANDED and is also saved to the same JSON file, as
     * SAVE_AFTER_EXPANDING is true; the spinner runs until that broadcast or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist( )
    {
        Intent intent = new Intent("com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio600131_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this );
        // Same key and id as onCreate's non-expandable path, so both ways of building give the
        // playlist the same identity fields.
        builder.key = "Audio600131/playlist_1041014_798759_600131";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio600131_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource ids travel in the intent, not the strings themselves.
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600131_track_files);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600131_track_titles);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600131_track_descriptions);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600131_track_types);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", "Audio600131_playlist.json");
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts playlist into the list, creating the adapter on the first call and swapping its
     * playlist on later ones, restores the saved scroll position, then consumes a pending
     * auto-play request when the service is connected. Returns at once before onCreate has found
     * playlistView.
     */
    private void refreshList( )
    {
        if (playlistView == null)
        {
            return;
        }
        if (playlistView.getAdapter() == null)
        {
            // The adapter receives this activity as context, click listener and context-menu
            // listener, plus the row layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600131);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Position saved by savePlaylistState; 0 on a first run.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            // Example for the rule below: the service is playing another screen's playlist, so
            // isStopped and isPaused are both false, nothing plays, and the request is still
            // cleared.
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAs = playlist.isSamePlaylist(servicePlaylist);
                // Auto-play only replaces what the service is doing when it is stopped, or
                // paused on a different playlist. The flags are cleared in every case, so a busy
                // service is never interrupted later by a stale request.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAs))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                // Same rule for the play-first request, using track 0.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAs = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameAs))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The time and title setters look their view up on first use and do nothing while it is
     * missing, so they may run before the controls stub is inflated or after onStop.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no view exists, so the text still reaches the instance
     * state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * Shows the pause button only when playing is true and the service holds this playlist; every
     * other combination shows the play button. Example: the service plays another screen's
     * playlist and playing is true, yet play stays visible because this bar does not drive that
     * playback.
     */
    private void updatePlayButtons( boolean playing )
    {
        boolean showPauseButton = playing;
        if (showPauseButton && isPlayingThisPlaylist())
        {
            showPauseButton = true;
        }
        else if (showPauseButton)
        {
            showPauseButton = false;
        }

        // Buttons are cached on first lookup like the text views; a missing button is skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            } else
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
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed( )
    {
        super.onBackPressed( );
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and asks it to play the
     * playlist's current index; pause and stop forward the action; previous and next drive the
     * service or, when it holds another playlist, move only the local cursor; shuffle and repeat
     * cycle the saved modes.
     */
    @Override
    public void onClick( View view )
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId( );
        if (id == R.id.play)
        {
            // Play, pause and stop do nothing until the service is connected.
            if (audioService != null)
            {
                // Handing the playlist over here replaces whatever the service was playing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the index falls back to 0.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", index);
                i.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
                startService(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev)
        {
            // isPlayingThisPlaylist is true only with a non-null audioService, so the service
            // calls in this branch cannot meet a null.
            if (isPlayingThisPlaylist())
            {
                Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                // Without this screen's playback the cursor moves locally and the list is redrawn
                // to show the new current row.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // Reached only when there is no playlist at all.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.TriggerType.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the saved mode, not playlist.shuffleMode, so it agrees with the
            // icon drawn by updateModeIcons.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast( String message )
    {
        if (message != null && message.length() > 0)
        {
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

    /**
     * Shuffle on is drawn in the active iconColor, sequential and any other mode in the inactive
     * tintColor; the SHUFFLE case keeps the current drawable and changes only its tint.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode mode )
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
     * icon and the "PLAYLIST_MODE" preference, then toasts message when given. Switching to
     * SHUFFLE reshuffles the local list each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // The service's copy is reached only while connected; otherwise it keeps its old mode
        // until a later handover.
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null)
        {
            p.shuffleMode = mode;
            // The service's playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports an order different from the local one; otherwise it keeps the
            // order just produced locally.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist)))
            {
                p.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes to disk before returning, so the next getSavedShuffleMode sees the
                // new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; both repeating modes end in the active iconColor,
     * OFF and unknown modes in the inactive tintColor.
     */
    private void updateRepeatIcon( Playlist.RepeatMode mode )
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (mode)
            {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, the icon and the
     * "REPEAT_MODE" preference; message is toasted only when non-empty, so the options menu passes
     * null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode( mode );
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Draws both indicators from the saved preferences, not from the playlist, so they match what
     * the toggles in onClick will read.
     */
    private void updateModeIcons( )
    {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Named preferences file holding shuffle and repeat, separate from the activity's own
     * getPreferences file that holds list position and player state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return this.getSharedPreferences( "com.mivorio.dev798759.app1041014.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when nothing is stored. Enum.valueOf never
     * returns null, so the playlist and service fallbacks are reached only if getSharedPreferences
     * returns null; a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme for the shuffle mode, stored under "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list position and, with a playlist, its player-state name and current index into
     * the activity's private preferences; runs in onPause and before a manual refresh. Nothing is
     * written before onCreate has created layoutManager.
     */
    private void savePlaylistState( )
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example an empty list or one row taller
            // than the list, so position 0 is stored.
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint( )
    {
    }

    /**
     * True when the service's current playlist is the same playlist as this screen's according to
     * isSamePlaylist; false whenever either side is missing.
     */
    private boolean isPlayingThisPlaylist( )
    {
        boolean playing = false;
        if (audioService != null && playlist != null)
        {
            Playlist p = audioService.getPlaylist( );
            playing = playlist.isSamePlaylist(p);
        }
        return playing;
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName( )
    {
        return "Audio".toLowerCase( ) + "_event";
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, index names an item,
     * the item is not a live stream, and ringtones are set only on a device with telephony; each
     * failure shows its own toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type, and reports back through a RINGTONE_SET or ERROR broadcast.
     */
    private void setSystemSound(int index, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type )), Toast.LENGTH_LONG)
                    .show();
        }
        else if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
        else
        {
            // An out-of-range index yields null and the could-not-get-item toast rather than an
            // exception.
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null)
            {

                if (audioItem.source.isLive())
                {
                    Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type )), Toast.LENGTH_LONG )
                        .show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
                {
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG )
                        .show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getSoundTypeName( int type)
    {
        int id;
        switch( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( id );
    }

    /**
     * Below VERSION_CODES.M there is no separate write-settings grant to check, so the answer
     * there is always true.
     */
    private boolean canWriteSettings( )
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony( )
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the request, then asks the user to grant write-settings permission. OK opens the
     * system screen for this package with request code 50, and onActivityResult retries from the
     * pending fields; cancel, dismissal or any other button clears them.
     */
    private void requestWriteSettings( final int type, final int index )
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev798759.app1041014"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Return from the write-settings screen: with the grant now present and a request pending,
     * setSoundWithPermission runs it, which may still ask for storage permission; without the
     * grant the request is dropped. Every result, this one included, is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the screen: inflates the music controls into their stub, wires the buttons, sets up
     * the list, restores saved state, reads any auto-play request from the intent, then obtains
     * the playlist either at once from resources or asynchronously from the playlist manager.
     * Binding to the services waits for onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Becomes true when the saved state shows a track-info fetch was in progress.
        boolean showing = false;
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance(this );
        setToolbarTitle( R.string.Audio600131_activity_title );

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View internal = stub.inflate();
            if (internal == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayButtons; the other controls are only
        // wired to onClick.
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
            pauseButton= (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when row contents change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (accentColor == -1)
        {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Restores the state written by onSaveInstanceState; the keys here must match the ones
        // written there, including "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                showing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restoring the title also caches titleView.
                setTrackTitle(statusText);
            }

            // A spinner that was running is replayed by onCreateOptionsMenu through
            // refreshAnimating.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launch intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is not already loading, a fresh request is made; otherwise this
        // instance waits for the running load's broadcast instead of starting a second one.
        if (!Audio600131_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio600131_track_types,
                    R.array.Audio600131_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 0 while a track-info dialog was showing or being fetched, else one day: 24 × 60
                // × 60 × 1000 = 86400000 ms.
                long maxAgeMillis = ( !showingTrackInfo && !showing ) ? 86400000L : 0;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Non-expandable lists are built in place from the four resource arrays and shown
                // at once; no manager broadcast follows.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio600131/playlist_1041014_798759_600131";
                builder = builder.fromResources(this, R.array.Audio600131_track_files,
                                     R.array.Audio600131_track_titles,
                                     R.array.Audio600131_track_descriptions,
                                     R.array.Audio600131_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList( );
            }
        }
        else
        {
            // A recreated instance keeps the restored flags; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio600131_track_types,
                                                            R.array.Audio600131_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Resumes the spinner for an expansion that is still running.
            if (Audio600131_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay( );
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 selects theme-derived colours; onToolbarSwatchReady may apply a swatch colour later.
        applyColorTheme(-1);
    }

    @Override
    public void onDelayedAdLoad( )
    {
        super.onDelayedAdLoad( );

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled( )
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A statusBarColor of -1 means no swatch, leaving the controls background unchanged;
     * backgroundColor is passed through, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int backgroundColor)
    {
        if (statusBarColor != -1)
        {
            this.toolbarColor = statusBarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(backgroundColor);
    }

    /**
     * Sets iconColor from the toolbar theme when backgroundColor is -1, or to backgroundColor
     * otherwise, derives tintColor as the theme's inactive variant of it, then tints the controls:
     * transport buttons and time and title texts with iconColor, shuffle and repeat with
     * tintColor. A later updateModeIcons recolours an active shuffle or repeat indicator.
     */
    private void applyColorTheme(int backgroundColor)
    {
        if (backgroundColor == -1)
        {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme attribute that resolves to 0 leaves iconColor at its previous value.
            if (attr != 0)
            {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, attr));
            }
        }
        else
        {
            iconColor = backgroundColor;
        }
        // tintColor stays equal to iconColor unless the theme attribute resolves.
        tintColor = iconColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            tintColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, attr), iconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
    }

    @Override
    protected void setContentView( )
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Finishes the request stored by setSoundWithPermission: request codes 1, 2 and 3 are the
     * sound types, and a grant applies that type to pendingTrackIndex. A denial or empty result
     * does nothing. The pending fields are cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance( )
    {
        // Marks a configuration change and returns whatever the base class retains.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance( );
    }

    /**
     * Saves dialog and playlist flags plus the title; the track-info scroll offset is read from
     * the live view only while the dialog is showing, otherwise no offset is written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );

        // pendingTrack is written only while a fetch is running, so its absence on restore means
        // none was.
        if (pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already done,
     * then redraws the controls. Until onServiceConnected runs, audioService may still hold the
     * reference kept from before the last onStop, so this first redraw can read from it.
     */
    @Override
    protected void onStart( )
    {
        super.onStart( );
        preferenceMode = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0; binding alone does not
        // deliver it to the service's onStartCommand.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev798759.app1041014.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
            bindService( i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound takes bindService's result, so a failed bind leaves it false and onStop
            // will not unbind.
            cacheBound = bindService( new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if( audioReceiver == null )
        {
            // Playback broadcasts; AudioServiceReceiver drops them unless the service holds this
            // playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev798759.app1041014.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev798759.app1041014.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction("com.mivorio.dev798759.app1041014.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev798759.app1041014.broadcast.TRACK_CHANGED");
            intentFilter.addAction( "com.mivorio.dev798759.app1041014.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if( ringtoneReceiver == null )
        {
            // Outcomes of SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction("com.mivorio.dev798759.app1041014.SetRingtoneService.ERROR" );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if( playlistReceiver == null )
        {
            // Results of the playlist manager's load, save and expand actions for this screen.
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Redraws the control bar. When the service holds this playlist: enable the seek bar and, once
     * the player is prepared, set its range to the duration, show position and duration (0:00 for
     * -1), restore the title if nothing meaningful shows, and start the one-second updater while
     * playing; then install the seek listener and set the buttons. Otherwise everything returns to
     * idle with the no-track title.
     */
    private void refreshPlaybackUi( )
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist() )
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when there is none or it is
                    // the no-track placeholder, so an error message set by a broadcast stays
                    // visible.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        time = TimeFormatter.format(duration);
                    }
                    else
                    {
                        time = "0:00";
                    }
                    setTotalTime(time);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        // progressUpdater reposts itself every 1000 ms while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }
                // A fresh listener is installed on every redraw, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // Only user drags seek, and only on this screen's own playback;
                                // the time label follows the drag either way.
                                if( fromUser && audioService != null )
                                {
                                    if( isPlayingThisPlaylist() )
                                        audioService.seekTo( progress );
                                    setCurrentTime( formatTime( progress ));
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
                        }
                );
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress( 0 );
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so its rows match the idle state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears position and elapsed time, as on a Stopped broadcast, and leaves the total time as it
     * is.
     */
    private void resetSeekBar( )
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Ticks the seek bar and elapsed time from the service position once per second. It stops
     * rescheduling once the service reports not playing, and returns without rescheduling after
     * onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run( )
        {
            if( audioService == null )
                return;
            if( seekBar == null )
                return;
            int position = audioService.getPosition( );
            if( position != -1 )
            {
                seekBar.setProgress( position );
                setCurrentTime( formatTime( position ));
            }
            else
            {
                // -1 goes to setProgress, which ProgressBar clamps to its minimum, while the label
                // shows 0:00.
                seekBar.setProgress( position );
                setCurrentTime( "0:00" );
            }
            if( audioService.isPlaying() )
                seekBar.postDelayed( progressUpdater, 1000 );
        }
    };

    @Override
    protected void onResume( )
    {
        super.onResume( );
    }

    /**
     * Saves the list position whenever the screen leaves the foreground, and clears the
     * configuration-change flag.
     */
    @Override
    protected void onPause( )
    {
        super.onPause( );
        savePlaylistState( );
        configurationChanging = false;
    }

    /**
     * For expandable playlists, returning to the screen re-expands or reloads based on the
     * manager's last status: EXPANDED expands again, SAVED loads with a one-day max age; other
     * statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart( )
    {
        super.onRestart( );
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio600131_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reverses onStart, after handing an expandable playlist to the manager for saving and
     * cancelling the cache task. audioService itself is not cleared here.
     */
    @Override
    protected void onStop( )
    {
        super.onStop( );
        // Skipped while the manager is already saving, so two saves of the same file are not
        // started.
        if (playlistExpandable && !Audio600131_PlaylistManager.isSaving(this ))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even before the connection has arrived, because serviceBinding stays true from
        // the bind request onwards.
        if (serviceBound || serviceBinding)
        {
            unbindService( audioConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }
        if( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        // Cached views are dropped so a restarted screen looks them up again; the progress updater
        // stops at its next tick when seekBar is null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    // shows the progress indicator now, or once the refresh item exists
    private void startRefreshAnimation( )
    {
        // A ProgressBar replaces the item's action view; refreshAnimating is cleared because
        // nothing remains to replay.
        if( refreshItem != null )
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Restores the normal refresh item and drops any pending replay request.
     */
    private void stopRefreshAnimation( )
    {
        if( refreshItem != null )
            MenuItemCompat.setActionView(refreshItem, null);
        refreshAnimating = false;
    }

    private void startBlinking( )
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Restores the elapsed-time label, which the blinker may have left invisible; does nothing
     * when the label has not been looked up yet.
     */
    private void stopBlinking( )
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels a running metadata fetch and drops the pending track and the service reference
     * before the base class tears down.
     */
    @Override
    protected void onDestroy( )
    {
        if (pendingTask != null)
        {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy( );
    }

    @Override
    public String[] getParentClassNamesArray( )
    {
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    /**
     * Inflates the options menu. The share item is pinned to the action bar with its icon while
     * sharing is on, else removed; the refresh item is kept only when refreshNeeded, and a spinner
     * requested before the menu existed starts now. The base class gets the inflater through its
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        final MenuInflater inflater = getMenuInflater( );
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        if (shareButtonEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( item != null )
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens, so changes made from the control bar show there too.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        int id;

        MenuItem basePlaylistItem = menu.findItem(R.id.shuffle_mode);
        if (basePlaylistItem != null)
        {
            SubMenu playlistMenu = basePlaylistItem.getSubMenu();
            if (playlistMenu != null)
            {
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = playlistMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        basePlaylistItem = menu.findItem(R.id.repeat_mode);
        if (basePlaylistItem != null)
        {
            SubMenu playlistMenu = basePlaylistItem.getSubMenu();
            if (playlistMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Any other mode falls back to the off entry.
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = playlistMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options actions; items marked handled return true and the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;
        int id = item.getItemId();
        // Repeat entries act only when a playlist exists; without one they fall through to the
        // base class.
        if (id == R.id.repeat_mode_off )
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_off )
        {
            // The shuffle entries leave handled false, so after the mode is applied the item is
            // also passed to the base class.
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on )
        {
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.goto_current_track)
        {
            // Going to the current track only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // The list position is saved before the manual refresh rebuilds the playlist.
            savePlaylistState( );
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
        }
        else if (id == R.id.share)
        {
            // Share text comes from the service when it has a prepared track, whatever playlist it
            // plays; else from this playlist's current item; else from a fallback naming the app.
            // Example: service text "Song" for a remote item gives listening_to filled with
            // "Song", then a space and the item's address.
            String text = "";
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote())
                {
                    String url = audioItem.uri;
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += url;
                }
            }
            else if (playlist != null)
            {
                int index = playlist.getCurrentIndex();
                if (index != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
            }
            // Neither source produced text, so the app name is used.
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppUtils.getName(this, accentColor));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
       }
        if( !handled )
        {
            if( super.onOptionsItemSelected( item ) )
                return true;
            return false;
        }
        return true;
    }

    /**
     * Hands the current playlist to the manager through its static holder before starting the SAVE
     * action; the manager writes the same JSON file that loadPlaylist reads and answers with
     * PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.action.SAVE", null, this,
                Audio600131_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", "Audio600131_playlist.json");
        Audio600131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Aligns the given playlist with the one the service is playing and hands it to the service
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                // Compares against the field playlist, not newPlaylist. When the service holds
                // another playlist than the new one (isSamePlaylist), this returns early and the
                // service keeps playing it undisturbed. When the service holds null, the new
                // playlist is handed over without any index alignment.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist( newPlaylist ))
                    {
                        return;
                    }
                    // Alignment: if the service playlist's current index points at the item the
                    // service is actually playing, that index is reused; otherwise the playing
                    // item is searched in newPlaylist, first as an item and then by its address.
                    // Example: the service plays X, which sits at 4 in the new playlist, but its
                    // own index is stale, so indexOf returns 4 and newPlaylist moves to 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf( audioItem.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end of newPlaylist leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the list shows the same
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // The handover also happens when the service had no playlist.
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * True when the cache service maps path to a file that exists on disk; false for a null or
     * empty path or without the cache service. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFile( String path )
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Turns playback broadcasts into control-bar updates, but only while the service holds this
     * screen's playlist; broadcasts about any other playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if( "com.mivorio.dev798759.app1041014.broadcast.STATE_CHANGED".equals( action ))
            {
                String name = intent.getStringExtra( "com.mivorio.dev798759.app1041014.extra.STATE");
                intent.getIntExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
                // STATE carries a PlaybackState constant name; valueOf throws for any other
                // string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( name );
                switch( state )
                {
                    // Preparing already shows the pause button and the new title, with the
                    // position reset.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;

                    // Stopped empties the title unless the placeholder is showing.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full redraw, which also starts the progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused blinks the elapsed time instead of moving the seek bar.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.mivorio.dev798759.app1041014.broadcast.POSITION_CHANGED".equals( action ))
            {
                if (seekBar != null)
                {
                    // Seeks reported by the service move both bar and label; a missing extra reads
                    // as 0.
                    int position = intent.getIntExtra("com.mivorio.dev798759.app1041014.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            }
            else if( "com.mivorio.dev798759.app1041014.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
            {
                // Empty text shows the placeholder; non-empty text is blanked when the service is
                // stopped and a real title already shows, so a stopped service does not bring back
                // an old title.
                String title = intent.getStringExtra( "com.mivorio.dev798759.app1041014.extra.NOW_PLAYING_TEXT" );
                if (title == null || title.length() == 0)
                {
                    title = getString( R.string.no_track );
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if( "com.mivorio.dev798759.app1041014.broadcast.TRACK_CHANGED".equals( action ))
            {
            }
            else if( "com.mivorio.dev798759.app1041014.broadcast.ERROR".equals( action ))
            {
                // An error message replaces the title until the next title update.
                String message = intent.getStringExtra( "com.mivorio.dev798759.app1041014.extra.ERROR_MESSAGE" );
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if( "com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_SET".equals( action ))
            {
            }
            else if( "com.mivorio.dev798759.app1041014.SetRingtoneService.ERROR".equals( action ))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces this screen's
     * playlist, takes the saved shuffle and repeat modes, is aligned with and handed to the
     * service, and redrawn; a failed load turns into an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            boolean playing;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if( "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ))
            {
                // Decided before playlist is replaced: true when the service holds no playlist or
                // the previous local one, which the new one then replaces in the service.
                playing = (audioService != null &&
                        ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ));
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                Playlist p = Audio600131_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // The saved modes override whatever the loaded file carried.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList( );
                    updateModeIcons();

                    // The loaded playlist, with the saved modes applied, is written straight back
                    // to the same file.
                    savePlaylist();
                    if( playing )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // A service paused on this playlist resumes the blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if( "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
            {
                // An expansion follows; its result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if( "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
            {
                // Same handling as a load, without an extra save, since expandPlaylist already
                // asked the manager to save after expanding.
                playing = (audioService != null &&
                        ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ));
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                Playlist p = Audio600131_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList( );
                    updateModeIcons();

                    if( playing )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist arrived.
                stopRefreshAnimation();
            }
            else if( "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
            {
            }
            else if( "com.mivorio.dev798759.app1041014.Audio600131.PlaylistManager.broadcast.ERROR".equals( action ))
            {
                // STATUS holds a PlaylistStatus constant name; only an expansion error changes the
                // screen, by stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with
     * current playback, item by item, then redraws the list if anything changed. It reads the
     * activity's fields from its worker thread, checks isCancelled on each item, and onStop
     * cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio600131 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            int i, count;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // cacheWifiOnly gates every file-existence check below, and cacheMobileOnly gates
                // starting queued downloads.
                boolean cacheWifiOnly = ConnectivityUtils.isStorageAvailable();
                boolean cacheMobileOnly = ConnectivityUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // With the service connected, items also take their status from playback;
                    // currentItem matters only together with samePlaylist.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);

                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A persistent record loses persistence when its file is missing
                                // or cacheWifiOnly is false.
                                if (cacheItem.persistent)
                                {
                                    boolean isCached = cacheWifiOnly && activity.isCachedFile(cacheItem.fileName);
                                    if (!isCached)
                                    {
                                        activity.cacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    // A finished, non-persistent download becomes persistent when
                                    // its file exists, otherwise its status returns to NONE;
                                    // either way it counts as a change.
                                    boolean isCached = cacheWifiOnly && activity.isCachedFile(cacheItem.fileName);
                                    if (isCached)
                                    {
                                        activity.cacheService.setPersistent(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // Status of the record fetched above.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued items that are downloadable and not live start
                                // downloading while cacheMobileOnly is true.
                                if (cacheMobileOnly && status == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                    {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    // A record still marked playing or streaming for anything
                                    // other than the service's current item of this playlist is
                                    // set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item follows the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; other states leave it as set above.
                            if (samePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the persistence rules run; playback statuses are
                    // left alone.
                    for (i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.persistent)
                                {
                                    boolean isCached = cacheWifiOnly && activity.isCachedFile(cacheItem.fileName);
                                    if (!isCached)
                                    {
                                        activity.cacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    boolean isCached = cacheWifiOnly && activity.isCachedFile(cacheItem.fileName);
                                    if (isCached)
                                    {
                                        activity.cacheService.setPersistent(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.cacheService;

            }
            // Boxed for the untyped AsyncTask result.
            return new Boolean( changed );
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object object)
        {
            Boolean changedBoolean = (Boolean)object;
            if (!isCancelled() && changedBoolean)
            {
                if (activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Blink step for the paused state: each run flips the elapsed-time label between visible and
     * invisible, and does nothing until the label is cached.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A row tap plays that row; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays row index: moves the local cursor, confirms the row through the adapter, hands the
     * playlist to the service and sends the play action with the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        // Nothing is sent while the service is not connected or the adapter has no item at index;
        // the local cursor has still moved.
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", index);
            startService(i);
            // Nulling titleView makes refreshPlaybackUi take the service's now-playing text,
            // because its check treats a missing view as no title.
            titleView = null;
            // When not bound, it binds with the play intent and the redraw happens later in
            // onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(i, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    // ContextMenuListener implementation
    @Override
    public void onCreateContextMenu( ContextMenu menu, int index)
    {
        // Builds a row's context menu. The group id names the action and the item id carries the
        // row index, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2
        // notification sound, 3 alarm sound, 4 share. Track info needs an item; the sound and
        // share entries are added even for a row without one.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
             else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // Ringtone is offered only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context action by group id, with the row index read from the item id. Groups
     * 1-3 pass a write-settings check before the storage-permission step, group 6 opens the
     * progress dialog that starts the info fetch, and the PlaylistAdapter group constants cover
     * downloads, playback control, rewind and removal.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int index = item.getItemId();
        // An item id of -1 carries no row and goes straight to the base class.
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        // Without the grant the system settings screen comes first, and
                        // onActivityResult resumes the same request.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                        handled = true;
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                        handled = true;
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, index);
                        } else
                        {
                            requestWriteSettings(3, index);
                        }
                        handled = true;
                    }
                    break;

                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // Built like the options-menu share text, but from the selected
                                // row rather than the current track.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppUtils.getName(this, accentColor));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                            handled = true;
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.source.isLive();
                            // pendingTrack must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose the fetch.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            // Separate request codes keep each PendingIntent distinct;
                            // PendingIntents whose intents differ only in extras would otherwise
                            // match one another.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev798759.app1041014.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio600131_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio600131_PlaylistManager.createLoadIntent(this, "Audio600131_playlist.json");
                            // The play intent also carries a PendingIntent for the manager's load
                            // action on this screen's playlist file.
                            playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // With flags 0, an existing PendingIntent with an equal intent and the
                            // same request code is returned as is.
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service receives the play PendingIntent directly;
                            // otherwise the same request goes as a DOWNLOAD intent with AUTOPLAY
                            // true and the PendingIntent attached.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, service);
                            }
                            else
                            {
                                Intent i = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY_INTENT", service);
                                startService(i);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            handled = true;
                        }
                    }
                    break;

                case PlaylistAdapter.GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                // Download only: no play intent, and AUTOPLAY false on the intent
                                // path.
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {

                                Intent i = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", false);
                                startService(i);
                            }
                            handled = true;
                        }
                    }
                    break;

                case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                            handled = true;
                        }
                    }
                    break;

                case PlaylistAdapter.GROUP_PLAY:
                // Play and resume both go through playTrack.
                case PlaylistAdapter.GROUP_RESUME:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case PlaylistAdapter.GROUP_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only on the row the service is playing from this
                        // playlist.
                        if (isSamePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                            handled = true;
                        }
                    }
                    break;

                case PlaylistAdapter.GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                            handled = true;
                        }
                    }
                    break;

                case PlaylistAdapter.GROUP_REWIND:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Rewinding the current row seeks to 0 and also zeroes its saved
                            // progress; any other row only has its saved progress zeroed, which
                            // needs the cache service.
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            handled = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress2( playlist.getUri(index ), 0);
                            handled = true;
                        }
                        // The list is redrawn only when something was reset.
                        if (handled)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case PlaylistAdapter.GROUP_REMOVE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.removeCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent i = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                            handled = true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group returns true here, even when handled stayed false.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 is refilled from the fields each time it is shown. Dialog 3 starts the metadata
     * fetch for pendingTrack: live items use a page-metadata task unless their address equals
     * lastBadHtml, in which case the info shows with empty stream details; asset items are read
     * from their asset file; all other items go to MetadataLoader. Results come back through the
     * callback objects built here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                updateTrackInfoViews();
                break;

            case 3:
                if (pendingTrack != null)
                {
                    final AudioItem playlistItem = pendingTrack;
                    boolean isRemote = playlistItem.source.isLive();
                    if (isRemote)
                    {
                        // True unless the address equals lastBadHtml.
                        boolean hasNewHtml = hasNewBadHtml(playlistItem.uri);
                        if (hasNewHtml)
                        {
                            pendingTrack = playlistItem;
                            HtmlMetadataTask task = new HtmlMetadataTask( new Audio600131_TrackInfoMetadataCallback( this, playlistItem ) );
                            pendingTask = task;
                            task.execute( new String[]{ playlistItem.uri } );
                        }
                        else
                        {
                            showTrackInfo( playlistItem, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = playlistItem;
                        TrackInfoListener callback = new Audio600131_TrackInfoLoadedCallback( this, playlistItem );
                        if (playlistItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask( callback );
                            pendingTask = task;
                            try
                            {
                                String uri = playlistItem.uri;
                                String folder = playlist.folder;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String path = ( folder != null && !"".equals( folder ) ) ? folder + "/" + uri : uri;
                                AssetFileDescriptor afd = getAssets( ).openFd( path );
                                task.execute( new AssetFileDescriptor[]{ afd } );
                            }
                            catch( IOException exc)
                            {
                                // Clears the pending fetch on failure. The fallback dialog is
                                // posted so it opens after the dialog preparation returns.
                                exc.printStackTrace( );

                                pendingTask = null;
                                pendingTrack = null;

                                if( handler != null )
                                {
                                    handler.post( new Audio600131_TrackInfoFallback( this, playlistItem ) );
                                }
                            }
                        }
                        else
                        {
                            MetadataLoader task = new MetadataLoader( callback );
                            pendingTask = task;
                            task.execute( new String[]{ playlistItem.uri } );
                        }
                    }
                }
                else
                {
                    // With no track to fetch, an error runnable is posted, so it runs after
                    // preparation returns.
                    if (handler != null)
                    {
                        handler.post(new Audio600131_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Fills dialog 2's views from the trackInfo fields. A row whose field is empty is hidden with
     * its heading and divider line.
     */
    void updateTrackInfoViews()
    {
        // Nothing happens unless the dialog is flagged as showing and its view has been inflated.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing title shows the no-title text; the title row itself is never
                    // hidden.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString( R.string.track_has_no_title);
                    textView.setText(text);
                }
                View item = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (item != null)
                    {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (item != null)
                    {
                        item.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                item = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (item != null)
                    {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (item != null)
                    {
                        item.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                item = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (item != null)
                    {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (item != null)
                    {
                        item.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                item = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (item != null)
                    {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (item != null)
                    {
                        item.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                item = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (item != null)
                    {
                        item.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a post, after the new description text is
                        // laid out, so a recreated dialog returns to where it was scrolled.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
                    if (item != null)
                    {
                        item.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    void resetTrackInfoScrollers()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The fetch is over: the task and the pending track are cleared, as showTrackInfo does.
     */
    void prepareTrackInfoDialog()
    {
        pendingTask = null;
        pendingTrack = null;
    }

    /**
     * Creates the managed dialogs once; later showDialog calls reuse them and onPrepareDialog
     * refreshes them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the dialog attaches it; kept in trackInfoView
                // for updateTrackInfoViews and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder( this )
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling during a fetch cancels the task, forgets the track and
                        // removes the dialog so the next request creates it anew; with no pending
                        // task the cancel only dismisses.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True for a non-null address that differs from lastBadHtml; false for null or a match. With
     * lastBadHtml holding address A, A gives false and B true.
     */
    private boolean hasNewBadHtml(String htmlUri)
    {
        if (htmlUri != null)
        {
            if (!htmlUri.equals(lastBadHtml))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the dialog fields for a live item. With real metadata the song title, when present, is
     * appended after two line separators, and the stream text lists status, listeners, peak,
     * maximum and bitrate on five lines; otherwise only the item title shows. Artist, album and
     * year are set empty so their rows hide, and the description always comes from the item.
     */
    private void fillShoutcastInfo(AudioItem audioItem, ShoutcastMetadata result)
    {
        String text;
        // Identity comparison with the shared "empty" result, which means no stream details.
        if (result != null && result != ShoutcastMetadata.empty())
        {
            String newLine = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Track" give "Radio", a blank line and "Track".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? audioItem.title + newLine + newLine + result.getSongTitle()
                    : audioItem.title;
            // Any non-zero online value reads as online.
            text = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows the info dialog for audioItem. The pending fields are cleared at once; the dialog work
     * is posted to the main-thread handler, where the progress dialog is removed, the fields
     * filled, the scroll offset reset and the info dialog shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata result)
    {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog also discards dialog 3, so the next request creates a new
                    // progress dialog.
                    removeDialog(3);
                    fillShoutcastInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }
}
