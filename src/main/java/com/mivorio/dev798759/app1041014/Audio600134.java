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
import android.content.res.Resources;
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
     * Acts as the listener for the control buttons (onClick) and for the playlist adapter's item
     * clicks and context menus. Most state lives in instance fields shared by the lifecycle
     * callbacks, the two service connections and the receivers, all of which run on the main
     * thread. The exception is PlaylistCacheTask, which reads the fields from a background thread.
     */
    public class Audio600134 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        /**
         * Static, so one NavigationHelper serves every instance of this activity;
         * isParentReachable queries it with the key "material".
         */
        private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
        private static boolean enabled = true;

        /**
         * Reads the activity_000_classes string array resource afresh on each call, so it follows
         * the current configuration's resources.
         */
        public String[] getParentClassNamesArray() {
            Resources resources = getResources();
            return resources.getStringArray(R.array.activity_000_classes);
        }

        /**
         * The layout must supply the ids looked up later. R.id.recycler is dereferenced in
         * onCreate without a null check, while the buttons, seek bar, text views and the
         * music_controls stub are all null-checked.
         */
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        /**
         * Gives the localized activity title, the same string resource onCreate puts in the
         * toolbar.
         */
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio600134_activity_title);
        }

        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        /**
         * -1 means the accent colour has not been resolved yet. onCreate fills it from
         * AppUtils.getAccentColor only when it is still -1. The share actions pass it to
         * AppUtils.getName when building their fallback text.
         */
        int accentColor = -1;

        /**
         * Delegates to the shared static helper, passing this activity and the key "material".
         */
        protected boolean isParentReachable() {
            return helper.isReachable(this, "material");
        }

        protected boolean isDetailActivity() {
            return false;
        }

        protected boolean isToolbarEnabled() {
            return true;
        }

        /**
         * These three receivers are non-null only between registration in onStart and
         * unregistration in onStop. The null checks in onStart keep a receiver from being
         * registered twice.
         */
        private AudioServiceReceiver audioServiceReceiver;
        private SetRingtoneReceiver ringtoneReceiver;
        private PlaylistManagerReceiver playlistReceiver;

        /**
         * Ids for the managed dialogs shown with showDialog; onCreateDialog and onPrepareDialog
         * switch on them.
         */
        private static final int DIALOG_TRACK_INFO = 2;
        private static final int DIALOG_GETTING_TRACK_INFO = 3;

        /**
         * The job code (1 ringtone, 2 notification, 3 alarm) and the track index of a pending
         * sound request, or -1 when none is pending. They outlive the rationale dialog, the
         * runtime permission request and the write-settings screen. Every outcome resets both to
         * -1.
         */
        private int pendingPermissionRequest = -1;
        private int pendingPermissionAction = -1;

        /**
         * Root of the track info dialog's content. It is inflated once in onCreateDialog and read
         * by updateTrackInfoViews and onSaveInstanceState.
         */
        private View trackInfoView;
        /**
         * The playlist the list view shows. It is replaced when the playlist manager reports a
         * load or an expansion, and by the service's own instance when the service already holds
         * the same playlist.
         */
        private Playlist playlist;
        private PlayerType playerType = PlayerType.STREAM;
        /**
         * Set by playerConnection on connect and cleared only in onDestroy, so every use checks it
         * for null first.
         */
        private AudioService audioService;
        /**
         * Set when the cache service connects. While it is null, the download and delete actions
         * fall back to starting AudioCacheService with intents; cancel and rewind do nothing in
         * that case.
         */
        private AudioCacheService audioCacheService;
        /**
         * The reconciliation task started on each cache-service connection; onStop cancels it.
         */
        private Audio600134.PlaylistCacheTask cacheTask;
        /**
         * Assigned in onCreateOptionsMenu only when the refresh action is kept. While a playlist
         * expansion runs, its action view is a spinner.
         */
        private MenuItem refreshMenuItem;
        /**
         * True once bindService for the cache service has been issued or has connected. onStop
         * unbinds only while it is set.
         */
        private boolean cacheBound;
        /**
         * Records a request to show the refresh spinner that came before the options menu existed.
         * onCreateOptionsMenu replays it, and it is kept across recreation in the saved state.
         */
        private boolean startProgressWhenReady;
        /**
         * Whether the options menu keeps its refresh item. It is set when the playlist is
         * expandable.
         */
        private boolean needRefreshAction;
        /**
         * True from the moment the track info dialog is shown until OK or cancel. While set,
         * updateTrackInfoViews fills the dialog, onSaveInstanceState records its scroll, and
         * onCreate loads the playlist with a zero max age.
         */
        boolean showingTrackInfo;

        @Override
        protected void onUserLeaveHint() {

        }

        /**
         * Texts of the track info dialog. They are saved and restored in the instance state so the
         * dialog re-shows the same content after recreation.
         */
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Vertical scroll of the track info dialog's scroll view. It is captured in
         * onSaveInstanceState and applied after layout in updateTrackInfoViews.
         */
        int trackInfoScrollY;

        /**
         * The item whose details are being fetched. It is set before the progress dialog is shown,
         * read in onPrepareDialog, and cleared when the fetch ends, is cancelled or the activity
         * is destroyed. It is parcelled into the saved state so a fetch in progress is known after
         * recreation.
         */
        AudioItem pendingTrackItem;
        /**
         * The metadata fetch in progress. Cancelling the progress dialog or destroying the
         * activity cancels it and clears it.
         */
        MetadataTask metadataTask;
        /**
         * A uri compared by isNewBadHtml. While a live stream's uri equals it, the track info path
         * shows empty metadata instead of starting an HTML fetch. Marked volatile so a write from
         * any thread is visible when the main thread reads it.
         */
        volatile String lastBadHtml;
        /**
         * Last text given to setTrackTitle, kept even when the view is missing. It is restored in
         * onCreate and compared with the no_track string to decide whether a title may be
         * overwritten.
         */
        private String statusText;
        private boolean retainingInstance;
        /**
         * Whether the playlist comes from the playlist manager (load, expand, save) instead of
         * being built directly from resources. It gates the save in onStop and the reload in
         * onRestart.
         */
        private boolean playlistExpandable;
        private AudioCacheControl playbackSession;
        /**
         * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed
         * once, by the service connection or by refreshPlaylistView, and then reset to -1.
         */
        private int autoPlayTrack = -1;
        private boolean needsAutoPlay;
        /**
         * Cached views are looked up lazily. onStop clears titleView and seekBar, and playTrack
         * clears titleView, so the next use finds them again.
         */
        private SeekBar seekBar;
        private TextView currentTimeView;
        private TextView totalTimeView;
        private TextView titleView;
        private ImageButton playButton;
        private ImageButton pauseButton;
        private int toolbarColor;
        /**
         * One Toast reused for every showToast call, so a new message replaces the one on screen
         * instead of queueing behind it.
         */
        private Toast toast = null;

        /**
         * Both tints start at the same fixed value until applyThemeColors resolves them.
         * defaultTint colours the transport controls and the mode indicators when a mode is on;
         * activeTint gets the theme's inactive icon colour and marks a mode that is off.
         */
        private int defaultTint = -536870913;
        private int activeTint = -536870913;

        /**
         * Together these guard binding to AudioService. bindRequested is set before bindService so
         * onStart and playTrack do not bind twice while the connection is pending. onStop unbinds
         * when either flag is set.
         */
        private boolean serviceConnected = false;
        private boolean bindRequested = false;
        /**
         * Feature switches: the first four gate the context menu entries and their actions, and
         * shareMenuEnabled gates the share item of the options menu.
         */
        private boolean ringtoneEnabled = true;
        private boolean notificationSoundEnabled = true;
        private boolean alarmSoundEnabled = true;
        private boolean shareEnabled = true;
        private boolean shareMenuEnabled = true;
        /**
         * Alternates on each blinkTimer tick to blink the current-time text while playback is
         * paused.
         */
        private boolean blinkVisible = false;
        /**
         * Created with the activity, so it posts to the thread that built the activity; the track
         * info code uses it to defer dialog work.
         */
        private final Handler handler = new Handler();

        /**
         * In-process broadcasts only; the three receivers are registered on it in onStart.
         */
        private LocalBroadcastManager broadcastManager;
        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;
        private int rotation = -1;

        /**
         * Null or empty text is ignored. The Toast is created once with empty text, and each call
         * sets the new text and shows it again.
         */
        private void showToast(String line) {
            if (line != null && line.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(line);
                    toast.show();
                }
            }
        }

        /**
         * Always yields "audio_event".
         */
        private static String getEventName() {
            return "Audio".toLowerCase() + "_event";
        }

        /**
         * True when the service is bound and holds the same playlist as this screen, by
         * isSamePlaylist. Playback state is not checked, so it is also true while paused or
         * stopped.
         */
        private boolean isCurrentPlaylistPlaying() {
            return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        }

        /**
         * A private file named after the activity that holds PLAYLIST_MODE and REPEAT_MODE. The
         * list position and player state go to the separate getPreferences file instead.
         */
        private SharedPreferences getPrefs() {
            return getSharedPreferences(
                "com.mivorio.dev798759.app1041014.AudioActivity", Context.MODE_PRIVATE);
        }

        /**
         * A missing key yields SEQUENTIAL. valueOf either returns a constant or throws
         * IllegalArgumentException on an unknown stored name, so the fallback chain below runs
         * only when getPrefs returns null.
         */
        private Playlist.ShuffleMode getShuffleModeSetting() {
            final SharedPreferences settings = getPrefs();
            Playlist.ShuffleMode mode = null;
            if (settings != null) {
                mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
            if (mode == null) {
                if (playlist != null) {
                    mode = playlist.shuffleMode;
                } else if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
            return mode;
        }

        /**
         * Applies the mode to the shown playlist, then to the service's playlist, then updates the
         * icon, persists the choice and shows an optional toast. commit writes synchronously, so
         * the next getShuffleModeSetting call sees the new value.
         */
        private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                // Switching to SHUFFLE reorders at once; switching back to SEQUENTIAL only changes
                // the flag here.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }
            Playlist currentPlaylist = null;
            if (audioService != null) {
                currentPlaylist = audioService.getPlaylist();
            }
            if (currentPlaylist != null) {
                currentPlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is reshuffled only when its order differs from the local
                    // one, or when there is no local list. When playerConnection has made both
                    // fields the same object, the order already matches and it is not shuffled a
                    // second time.
                    boolean haveNewPlaylist = playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true;
                    if (haveNewPlaylist) {
                        currentPlaylist.shuffle();
                    }
                }
            }
            updateShuffleIcon(shuffleMode);
            final SharedPreferences settings = getPrefs();
            if (settings != null) {
                final SharedPreferences.Editor edit = settings.edit();
                if (edit != null) {
                    edit.putString("PLAYLIST_MODE", shuffleMode.name());
                    edit.commit();
                }
            }
            if (message != null && message.length() > 0) {
                showToast(message);
            }
        }

        /**
         * Same lookup as getShuffleModeSetting with key REPEAT_MODE and default OFF; an unknown
         * stored name throws from valueOf.
         */
        private Playlist.RepeatMode getRepeatModeSetting() {
            final SharedPreferences settings = getPrefs();
            Playlist.RepeatMode mode = null;
            if (settings != null) {
                mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
            }
            if (mode == null) {
                if (playlist != null) {
                    mode = playlist.repeatMode;
                } else if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
            return mode;
        }

        /**
         * Unlike shuffle, nothing is reordered. The mode goes to the service, then to the local
         * list, then to the icon and the preferences.
         */
        private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
            if (audioService != null) {
                audioService.setRepeatMode(repeatMode);
            }
            if (playlist != null) {
                playlist.repeatMode = repeatMode;
            }
            updateRepeatIcon(repeatMode);
            final SharedPreferences settings = getPrefs();
            if (settings != null) {
                final SharedPreferences.Editor edit = settings.edit();
                if (edit != null) {
                    edit.putString("REPEAT_MODE", repeatMode.name());
                    edit.commit();
                }
            }
            if (message != null && message.length() > 0) {
                showToast(message);
            }
        }

        /**
         * Stores the job and track, then checks WRITE_EXTERNAL_STORAGE. If the permission is
         * missing, it asks with or without a rationale dialog and returns; the job doubles as the
         * request code, and onRequestPermissionsResult finishes the work. If granted, the sound is
         * set at once. Example: job 2, track 5 with permission granted calls setAsSound(5,
         * TYPE_NOTIFICATION) and clears both fields.
         */
        private void requestSoundPermission(int job, int track) {
            pendingPermissionRequest = job;
            pendingPermissionAction = track;

            int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, not the parameter, as the request code;
                                // onRequestPermissionsResult switches on the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio600134.this,
                                    new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending job so a later
                                // result cannot act on it.
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing with back or outside the dialog clears the pending job
                            // the same way as the cancel button.
                            pendingPermissionRequest = -1;
                            pendingPermissionAction = -1;
                        }
                    });
                } else {
                    ActivityCompat.requestPermissions(Audio600134.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                }
                return;
            }

            // Permission already granted: run the job now. A job other than 1 to 3 does nothing
            // but is still cleared below.
            switch (pendingPermissionRequest) {
            case 1:
                setAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }

        /**
         * Before API 23 the settings write permission is granted at install, so the method returns
         * true; from API 23 on, Settings.System.canWrite reports whether the user granted the
         * special access.
         */
        private boolean canWriteSettings() {
            boolean canWrite = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canWrite = Settings.System.canWrite(this);
            }
            return canWrite;
        }

        /**
         * A missing TelephonyManager counts as having telephony. Only a phone type of
         * PHONE_TYPE_NONE gives false, which hides the ringtone item and refuses ringtone jobs.
         */
        private boolean hasTelephony() {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            return hasTelephony;
        }

        /**
         * A null url is never new. Example: with lastBadHtml "a", the url "a" gives false and "b"
         * gives true; with lastBadHtml null, any non-null url gives true.
         */
        private boolean isNewBadHtml(String url) {
            return url != null && !url.equals(lastBadHtml);
        }

        /**
         * First stage of the sound flow when the app cannot write system settings. On OK it opens
         * the system write-settings screen for this package with request code 50. onActivityResult
         * then continues into requestSoundPermission with the stored job and track.
         */
        private void requestWriteSettingsPermission(int job, int track) {
            pendingPermissionRequest = job;
            pendingPermissionAction = track;
            showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        settings.setData(Uri.parse("package:com.mivorio.dev798759.app1041014"));
                        startActivityForResult(settings, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionAction = -1;
                }
            });
        }

        /**
         * Both buttons share one click listener, which tells them apart by the which argument. The
         * cancel listener covers dismissals that press no button.
         */
        private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create().show();
        }

        // Binds the given playlist to the audio service, keeping the current track position
        private void attachPlaylistToService(Playlist newPlaylist) {
            // Nothing happens without both a service and a playlist. If the service holds no
            // playlist, the new one is attached as is.
            if (audioService != null && newPlaylist != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null) {
                    Playlist.validate();
                    // Both callers pass the field itself, so this compares the service's list with
                    // the new one. Equal lists skip the index search.
                    if (!playingPlaylist.isEqualTo(playlist)) {
                        // The service is busy with an unrelated playlist: it keeps its own, and
                        // the new one is not attached.
                        if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        int playingIndex = playingPlaylist.getCurrentIndex();
                        // The service's index is unset (-1) or points to a different item than the
                        // one it reports playing, so the playing item is searched for in the new
                        // list instead.
                        if (playingIndex == -1 ||
                            !AudioItem.areSame(playingPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                // Looks up the item object first and then its uri string. A track
                                // missing from the new list ends as -1.
                                playingIndex = newPlaylist.indexOf(playingItem);
                                if (playingIndex == -1) {
                                    playingIndex = newPlaylist.indexOf(playingItem.uri);
                                }
                            } else {
                                playingIndex = -1;
                            }
                        }
                        // An invalid index, such as -1 for a track that is not in the new list,
                        // leaves the new list's own current index untouched.
                        if (newPlaylist.isValidIndex(playingIndex)) {
                            newPlaylist.setCurrentIndex(playingIndex);
                        }
                    }
                    // Carries the service's playback state into the new list; savePlaybackPosition
                    // later stores it by name.
                    newPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                // startIndex is reset to 0 on every playlist handoff to the service in this class.
                audioService.startIndex = 0;
            }
        }

        @Override
        public final void onItemClick(int position) {
            // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
            if (position < 0) {
                return;
            }
            playTrack(position);
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }

        /**
         * The group id of a context item selects the action and the item id carries the track
         * index, as assigned in onCreateContextMenu. An item id of -1 goes to the superclass.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            final int id = item.getItemId();
            if (id == -1) {
                return super.onContextItemSelected(item);
            }

            // Groups 1 to 3 are the sound jobs. When the app cannot write settings, the
            // write-settings screen comes first; otherwise the storage permission is checked. The
            // result is true even when the feature is switched off, so the selection counts as
            // handled.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    return true;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    return true;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    return true;
                // Shares the describeTrack text for the chosen row. A missing playlist or row
                // shows an error toast instead. Every path out of this group, including a
                // switched-off feature, ends at the final return true.
                case 4:
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                String lineText = describeTrack(item2);
                                if (lineText.length() == 0) {
                                    lineText = getString(R.string.listening_to,
                                        AppUtils.getName(this, accentColor));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, lineText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;
            // Stores the row and shows the progress dialog; onPrepareDialog starts the metadata
            // fetch for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        boolean isLiveStream = item2.source.isLive();
                        pendingTrackItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // Download, then play. A PLAY intent for AudioService is wrapped in a PendingIntent
            // and handed to the cache service, which fires it after the download. Live streams and
            // non-downloadable rows fall through to return true without action.
            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item2 =
                        playlist.getItem(id);
                    if (item2 != null && item2.isDownloadable()) {
                        if (!item2.source.isLive()) {
                            // Separate IdGenerator request codes for the play and load
                            // PendingIntents keep them from matching and reusing each other, since
                            // PendingIntents with equal intents and equal request codes are
                            // treated as the same.
                            int requestCode = IdGenerator.next();
                            String title = item2.title;
                            Intent playIntent = new Intent("com.mivorio.dev798759.app1041014.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_ID",
                                    playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio600134_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.TITLE", title);
                            }
                            // A nested PendingIntent lets whoever fires the play intent also have
                            // the playlist manager reload this activity's saved playlist file.
                            Intent loadIntent = Audio600134_PlaylistManager.createLoadIntent(this,
                                "Audio600134_playlist.json");
                            playIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a PendingIntent there is nothing to fire after the download,
                            // so nothing is downloaded and an error toast is shown.
                            if (pendingPlay == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }

                            Intent intent = null;
                            // A bound cache service is called directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // uri, the autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, true, pendingPlay);
                            } else {
                                intent = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                return true;
            // Plain download without autoplay, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false. Live or non-downloadable rows are skipped.
            case PlaylistAdapter.GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isDownloadable()) {
                        if (!item2.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; there is no intent fallback, so nothing
            // happens while it is unbound.
            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 =
                        playlist.getItem(id);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                return true;
            case PlaylistAdapter.GROUP_RESUME:
            case PlaylistAdapter.GROUP_PLAY:
                playTrack(id);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                return true;
            // Pauses only when the service holds this playlist and the row is its current track;
            // on any other row the action does nothing but still returns true.
            case PlaylistAdapter.GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                return true;
            // Same guard as pause: only the current track of this playlist can be stopped from its
            // row.
            case PlaylistAdapter.GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                return true;
            // For the playing row, seeks the service to 0 and zeroes the cached progress. For any
            // other row, it only zeroes the cached progress, which needs the cache service. Either
            // change refreshes the list so the row shows the reset.
            case PlaylistAdapter.GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    boolean progressChanged = false;
                    if (playing) {
                        progressChanged = true;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                        }
                    } else if (audioCacheService != null) {
                        progressChanged = true;
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE intent while
            // it is unbound.
            case PlaylistAdapter.GROUP_REMOVE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item2 =
                        playlist.getItem(id);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.removeCachedFile(item2.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }

        /**
         * Guards run in order: external storage mounted, a playlist, a valid row, not a live
         * stream, and telephony for ringtones. Each failure shows its own toast. The work itself
         * goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager
         * type.
         */
        private void setAsSound(int trackIndex, final int type) {
            final String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                if (playlist != null) {
                    AudioItem item2 = null;
                    if (playlist.isValidIndex(trackIndex)) {
                        item2 = playlist.getItem(trackIndex);
                    }
                    if (item2 != null) {
                        if (item2.source.isLive()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Only ringtones need telephony. A device with PHONE_TYPE_NONE can still
                        // set notification and alarm sounds.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent srService = new Intent(this, SetRingtoneService.class);
                        srService.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_ITEM", item2);
                        srService.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        srService.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(srService);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Maps the three RingtoneManager types to their localized names and throws for any other
         * value. Every caller passes one of the three.
         */
        private String getSoundTypeName(int type) {
            int stringResId;
            switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            return getString(stringResId);
        }

        /**
         * Builds "title (album, artist, year)", leaving out missing parts; remote items get their
         * uri appended, and an item without a title uses its uri. The result is formatted with
         * listening_to. Examples: title "Song" with artist "Band" and year "1999" gives "Song
         * (Band, 1999)". Year alone gives "Song (1999)". No title with uri "x.mp3" gives "x.mp3".
         * A null item formats an empty string.
         */
        private String describeTrack(AudioItem item) {
            String itemTitle = "";
            if (item == null) {
                return getString(R.string.listening_to, itemTitle);
            }
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                itemTitle = title;
                // The parentheses appear only when at least one detail exists; the nesting picks
                // the first present part so no leading comma appears.
                if (haveAlbum || haveArtist || haveYear) {
                    itemTitle += " (";
                    if (haveAlbum) {
                        itemTitle += album;
                        if (haveArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (haveArtist){
                        itemTitle += artist;
                        if (haveYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (haveYear){
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                String desc = item.uri;
                if (desc != null && desc.length() > 0) {
                    itemTitle = item.uri;
                }
            }
            return getString(R.string.listening_to, itemTitle);
        }

        /**
         * A -1 argument derives defaultTint from the toolbar theme's icon colour; any other value
         * uses that accent directly. If the theme attribute does not resolve, defaultTint keeps
         * its previous value. activeTint then becomes the theme's inactive icon colour based on
         * defaultTint.
         */
        private void applyThemeColors(int accentColor) {
            if (accentColor == -1) {
                int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                if (theme != 0) {
                    defaultTint = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, theme));
                }
            } else {
                defaultTint = accentColor;
            }
            activeTint = defaultTint;
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    defaultTint);
            }

            // Transport controls and time texts take defaultTint. The shuffle and repeat
            // indicators take activeTint here, and updateShuffleIcon and updateRepeatIcon repaint
            // them later by mode.
            ImageView playButton = (ImageView) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
            }

            ImageView pauseButton = (ImageView) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
            }

            TextView titleView = (TextView) findViewById(R.id.track_title);
            if (titleView != null) {
                titleView.setTextColor(defaultTint);
            }

            TextView currentTimeView = (TextView) findViewById(R.id.time_current);
            if (currentTimeView != null) {
                currentTimeView.setTextColor(defaultTint);
            }

            ImageView prevButton = (ImageView) findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
            }

            ImageView nextButton = (ImageView) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
            }

            ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }

            ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }

            TextView totalTimeView = (TextView) findViewById(R.id.time_total);
            if (totalTimeView != null) {
                totalTimeView.setTextColor(defaultTint);
            }
        }

        /**
         * A status bar colour of -1 leaves the controls' background as it is; the accent is always
         * passed on to applyThemeColors.
         */
        protected void onToolbarSwatchReady(int statusBarColor, int accentColor) {
            if (statusBarColor != -1) {
                toolbarColor = statusBarColor;
                LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
                if (musicControls != null) {
                    musicControls.setBackgroundColor(toolbarColor);
                }
            }
            applyThemeColors(accentColor);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Becomes true when the saved state held a track info fetch in progress; together with
            // showingTrackInfo it selects the max age for the playlist load.
            boolean hasLeftInfo = false;
            broadcastManager = LocalBroadcastManager.getInstance(this);
            setToolbarTitle(R.string.Audio600134_activity_title);

            // Inflates the player controls into the stub. With the inflated id set to -1
            // (View.NO_ID), the inflated root keeps the id from its own layout.
            ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
            if (controlsStub != null) {
                controlsStub.setLayoutResource(R.layout.music_controls);
                controlsStub.setInflatedId(-1);
                if (controlsStub.inflate() == null) {
                    controlsStub.setVisibility(View.GONE);
                }
            }

            // Each control registers this activity as its click handler. The lookups are
            // null-checked so a layout without a control still works.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

            ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }

            ImageButton nextButton = (ImageButton) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }

            ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                shuffleButton.setOnClickListener(this);
            }

            ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                repeatButton.setOnClickListener(this);
            }

            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            // The row size does not depend on the adapter's content, which lets RecyclerView skip
            // relayout when items change.
            recyclerView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            if (accentColor == -1) {
                accentColor = AppUtils.getAccentColor(this);
            }

            // Mirrors onSaveInstanceState key for key, including the literal "LastBad7Html". A
            // restored status text is put back on the title view at once.
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingTrackItem != null) {
                    hasLeftInfo = true;
                }
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
                startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
            Intent intent = getIntent();
            if (intent != null) {
                // -1 when the extra is absent. A value of 0 or more is played once the service and
                // playlist are ready.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
            needsAutoPlay = false;
            // If the manager is idle, an expandable playlist is loaded from its saved file, and a
            // plain one is built straight from four resource arrays with the saved modes. If a
            // load is already running, no second one is started; only the flags are set on a fresh
            // start, and the spinner is shown while it expands.
            if (!Audio600134_PlaylistManager.isLoading(this)) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio600134_track_types, R.array.Audio600134_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                    // A fresh launch gives 86400000, which is 24 hours in milliseconds. A
                    // recreation with the track info dialog open or its fetch pending gives 0.
                    long timeoutMilliseconds = !showingTrackInfo && !hasLeftInfo ? 86400000 : 0;
                    loadPlaylist(timeoutMilliseconds);
                } else {
                    Playlist.Builder builder = new Playlist.Builder(this);
                    builder.key = "Audio600134/playlist_1041014_798759_600134";
                    Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio600134_track_files,
                        R.array.Audio600134_track_titles, R.array.Audio600134_track_descriptions,
                        R.array.Audio600134_track_types);
                    resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                    resourceBuilder.shuffleMode = getShuffleModeSetting();
                    resourceBuilder.repeatMode = getRepeatModeSetting();
                    // Uses the activity's class name as the playlist id, the same id
                    // expandPlaylistFromResources gives.
                    resourceBuilder.id = getClass().getName();
                    playlist = resourceBuilder.build();
                    refreshPlaylistView();
                }
            } else {
                if (savedInstanceState == null) {
                    playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio600134_track_types, R.array.Audio600134_track_files);
                    needRefreshAction = playlistExpandable;
                }
                if (Audio600134_PlaylistManager.isExpanding(this)) {
                    showRefreshProgress();
                }
            }

            // While this activity has focus, the volume keys adjust the music stream instead of
            // the ringer.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                rotation = display.getRotation();
            }
            // Applies theme-derived tints before any toolbar swatch arrives; onToolbarSwatchReady
            // may recolour later.
            applyThemeColors(-1);
        }

        /**
         * Asks the playlist manager to read the saved file. The answer arrives as PLAYLIST_LOADED
         * or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand from resources.
         */
        private void loadPlaylist(long timeoutMilliseconds) {
            final Intent load = new Intent("com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.action.LOAD",
                null, this, Audio600134_PlaylistManager.class);
            load.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME",
                "Audio600134_playlist.json");
            load.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.MAX_AGE_MILLISECS",
                timeoutMilliseconds);
            startService(load);
        }

        /**
         * Builds an empty playlist with the key, modes and id, and hands it to the manager through
         * its static setter. It then sends EXPAND with the four resource array ids and asks for a
         * save afterwards. The local playlist shadows the field, which stays unchanged until
         * PLAYLIST_EXPANDED arrives.
         */
        private void expandPlaylistFromResources() {
            final Intent expand = new Intent(
                "com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio600134_PlaylistManager.class);
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.key = "Audio600134/playlist_1041014_798759_600134";
            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
            builder.shuffleMode = getShuffleModeSetting();
            builder.repeatMode = getRepeatModeSetting();
            builder.id = getClass().getName();
            Playlist playlist = builder.build();
            Audio600134_PlaylistManager.setCurrentPlaylist(playlist);
            expand.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio600134_track_files);
            expand.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio600134_track_titles);
            expand.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio600134_track_descriptions);
            expand.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio600134_track_types);
            expand.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME",
                "Audio600134_playlist.json");

            expand.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expand);
            // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            showRefreshProgress();
        }

        /**
         * Creates the adapter on first use and afterwards only swaps its playlist. It restores the
         * scroll position saved by savePlaybackPosition, then starts a pending auto-play.
         */
        private void refreshPlaylistView() {
            if (recyclerView == null) {
                return;
            }
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio600134));
            } else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                // Reads from the getPreferences file written by savePlaybackPosition; 0 when
                // nothing was saved yet.
                int index = pref.getInt("listIndex", 0);
                LinearLayoutManager manager = layoutManager;
                if (manager != null) {
                    manager.scrollToPosition(index);
                }
            }
            if (playlist == null || audioService == null) {
                return;
            }
            // Auto-play never interrupts a track. It starts only when the service is stopped, or
            // paused on another playlist. Example: with autoPlayTrack 3 and the service paused on
            // this playlist, nothing plays, but the request is still dropped.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no pending auto-play the method leaves here, before needsAutoPlay is reset.
                return;
            }
            needsAutoPlay = false;
        }

        /**
         * Moves the list cursor first, so without a service only the index changes. With a service
         * and a valid row, it hands over the playlist, starts the play action for that index, and
         * either binds or refreshes the controls. recyclerView must not be null.
         */
        private void playTrack(int track) {
            if (playlist != null) {
                playlist.setCurrentIndex(track);
            }
            PlaylistAdapter adapter2 = (PlaylistAdapter) recyclerView.getAdapter();
            AudioItem item = null;
            if (adapter2 != null) {
                item = adapter2.getItem(track);
            }
            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", track);
                startService(audioIntent);
                // Dropping the cached title view makes refreshPlayerUi treat the title as unset
                // and show the service's now-playing text.
                titleView = null;
                if (!serviceConnected) {
                    bindRequested = true;
                    // Binding with the play intent keeps the service alive for this activity;
                    // playerConnection refreshes the controls once connected.
                    bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }

        /**
         * statusText is updated even when the view cannot be found, so the text still reaches the
         * saved state.
         */
        private void setTrackTitle(String title) {
            statusText = title;
            if (titleView == null) {
                titleView = (TextView) findViewById(R.id.track_title);
            }
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        private void setCurrentTimeText(String time) {
            if (currentTimeView == null) {
                currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
                currentTimeView.setText(time);
            }
        }

        private void setTotalTimeText(String time) {
            if (totalTimeView == null) {
                totalTimeView = (TextView) findViewById(R.id.time_total);
            }
            if (totalTimeView != null) {
                totalTimeView.setText(time);
            }
        }

        /**
         * With the refresh item present, its action view becomes a spinner. Otherwise the request
         * is remembered for onCreateOptionsMenu. Example: an expansion started in onCreate sets
         * the flag; the menu then calls back here, shows the spinner and clears the flag.
         */
        private void showRefreshProgress() {
            boolean showProgress = true;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
                showProgress = false;
            }
            startProgressWhenReady = showProgress;
        }

        private void hideRefreshProgress() {
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
            }
            startProgressWhenReady = false;
        }

        /**
         * Looks up the seek bar on every call. When the service is missing or holds another
         * playlist, the controls reset to zero and no_track. Otherwise they show the service's
         * duration, position and title, and start the one-second progress loop while playing.
         */
        private void refreshPlayerUi() {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
                if (audioService == null || !isCurrentPlaylistPlaying()) {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    stopBlinking();
                    final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    seekBar.setEnabled(true);
                    if (audioService.isPrepared()) {
                        seekBar.setMax(audioService.getDuration());
                        // The title is replaced only when no title view is cached or it still
                        // shows no_track, so a message such as an error text survives a refresh.
                        if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        final int pos = audioService.getPosition();
                        // -1 from the service means the position is unknown, and the controls show
                        // 0:00.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        final int total = audioService.getDuration();
                        setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                        if (audioService.isPlaying()) {
                            // progressRunnable reposts itself every second while the service keeps
                            // playing.
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only when the service holds this playlist;
                            // the time text follows the thumb in either case.
                            if (fromUser && audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    updatePlayPauseButtons(audioService.isPlaying());
                }
            }
        }

        private void updatePlayPauseButtons(boolean playing) {
            // Play shows unless the service is playing and holds this playlist. Example: the
            // service is playing another playlist, so play is visible here even with playing true.
            boolean showPlay = !playing || !isCurrentPlaylistPlaying();
            if (showPlay) {
                if (playButton == null) {
                    playButton = (ImageButton) findViewById(R.id.play);
                }
                if (playButton != null) {
                    playButton.setVisibility(View.VISIBLE);
                }
                if (pauseButton == null) {
                    pauseButton = (ImageButton) findViewById(R.id.pause);
                }
                if (pauseButton != null) {
                    pauseButton.setVisibility(View.GONE);
                }
            } else {
                if (playButton == null) {
                    playButton = (ImageButton) findViewById(R.id.play);
                }
                if (playButton != null) {
                    playButton.setVisibility(View.GONE);
                }
                if (pauseButton == null) {
                    pauseButton = (ImageButton) findViewById(R.id.pause);
                }
                if (pauseButton != null) {
                    pauseButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 50 is the request code from requestWriteSettingsPermission. If access was granted,
            // the pending job goes on to the storage check; if not, it is dropped. super always
            // gets the result.
            if (requestCode == 50) {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
                        requestSoundPermission(pendingPermissionRequest, pendingPermissionAction);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionAction = -1;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            final int id = v.getId();
            // Hands the playlist to the service and plays its current index, or 0 without a
            // playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    audioIntent.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, it moves to the previous track itself.
                // Otherwise only the local cursor moves and the list redraws.
                if (isCurrentPlaylistPlaying()) {
                    final Intent audioIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter == null) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: service-side next, or a local advance marked MANUAL with
                // a redraw.
                if (isCurrentPlaylistPlaying()) {
                    final Intent audioIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.TriggerType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter == null) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

        public class AudioCacheServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }

        /**
         * Every broadcast is ignored while the service is unbound or holds another playlist, which
         * keeps other playlists' events off these controls. valueOf on the state extra throws if
         * the extra is missing or unknown.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (!isCurrentPlaylistPlaying()) {
                    return;
                }
                if ("com.mivorio.dev798759.app1041014.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the position and buttons and ends blinking. The title is
                    // blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        // refreshPlayerUi updates the buttons only when a seek bar exists, so the
                        // pause button is also set here directly.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused blinks the current-time text until the next state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing shows the pause button and zeroes the position while the track
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws the rows so their play, pause and download
                    // indicators follow the service.
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev798759.app1041014.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only while a seek bar is cached; after onStop
                    // it is null and they are dropped.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev798759.app1041014.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev798759.app1041014.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A stopped service with a real title blanks it
                    // instead, matching the Stopped state handling.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev798759.app1041014.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev798759.app1041014.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                        intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

        public class SetRingtoneReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (!"com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    "com.mivorio.dev798759.app1041014.SetRingtoneService.ERROR".equals(action);
                }
            }
        }

        /**
         * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
         * playlist with the saved modes. NOT_LOADED starts an expansion. ERROR statuses hide the
         * spinner after a failed expansion.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                    // Computed before the field is replaced, so it compares the service with the
                    // list shown until now. It is also true when the service has no playlist at
                    // all.
                    boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                    Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                    Playlist localPlaylist = Audio600134_PlaylistManager.getCurrentPlaylist();
                    if (localPlaylist != null) {
                        playlist = localPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        attachPlaylistToService(playlist);
                        refreshPlaylistView();
                        updateShuffleIcon(getShuffleModeSetting());
                        updateRepeatIcon(getRepeatModeSetting());
                        // Writes the list, now carrying the saved modes, back through the
                        // manager's SAVE action.
                        savePlaylistToService();
                        if (isCurrentPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                        refreshPlayerUi();
                        // Restarts the paused blink, since refreshPlayerUi ends blinking when it
                        // resets the controls.
                        if (audioService != null && isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                } else if ("com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                    // No saved file could be used, so the playlist is rebuilt from resources;
                    // PLAYLIST_EXPANDED follows.
                    expandPlaylistFromResources();
                } else if ("com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                    boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                    Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                    Playlist localPlaylist = Audio600134_PlaylistManager.getCurrentPlaylist();
                    if (localPlaylist != null) {
                        playlist = localPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        attachPlaylistToService(playlist);
                        refreshPlaylistView();
                        updateShuffleIcon(getShuffleModeSetting());
                        updateRepeatIcon(getRepeatModeSetting());
                        // Unlike LOADED, no save is issued here; the EXPAND request already asked
                        // the manager to save afterwards.
                        if (isCurrentPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    hideRefreshProgress();
                } else if (!"com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status =
                        intent.getStringExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws on an unknown status name. Only ERROR_EXPANDING changes
                        // the screen, by hiding the spinner.
                        switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                        }
                    }
                }

            }
        }

        /**
         * Called by the adapter with the row index. Each entry uses its action as the group id and
         * the row as the item id, the pairing onContextItemSelected decodes. No playlist or an
         * invalid row gives an empty menu.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, int id) {
            if (playlist != null && playlist.isValidIndex(id)) {
                AudioItem item = playlist.getItem(id);
                if (item != null) {
                    final String title = item.title;
                    menu.setHeaderTitle(title);
                    // The track info entry appears only when the row has an item; the sound and
                    // share entries depend only on the feature switches.
                    menu.add(6, id, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, id, 0, R.string.audio_context_menu_share);
                }
            }
        }

        /**
         * Managed dialogs are built once per id and reused until removeDialog, while
         * onPrepareDialog runs on every showDialog.
         */
        @Override
        protected Dialog onCreateDialog(int id) {
            Dialog dialog = null;
            switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio600134.this).
                    inflate(R.layout.audio_track_info, null);
                final DialogInterface.OnClickListener noClick =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not restore a closed dialog.
                            showingTrackInfo = false;
                        }
                    };
                final DialogInterface.OnCancelListener onCancel =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, noClick)
                        .setOnCancelListener(onCancel)
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and the item and removes the dialog, so the
                        // next showDialog builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
            }
            return dialog;
        }

        /**
         * Runs on every showDialog. The info dialog is refilled from the trackInfo fields, and the
         * progress dialog starts the fetch.
         */
        @Override
        protected void onPrepareDialog(int id, Dialog dialog) {
            super.onPrepareDialog(id, dialog);
            switch (id) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoViews();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the metadata fetch for pendingTrackItem. Every result path removes this
                // progress dialog, in showTrackInfoDialog or in the listener classes.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    final boolean isLiveStream = item.source.isLive();
                    // A live stream gets an HTML fetch only when its uri is not lastBadHtml;
                    // otherwise the dialog opens at once with empty metadata.
                    if (isLiveStream) {
                        final boolean isNewBadHtml = isNewBadHtml(item.uri);
                        if (isNewBadHtml) {
                            pendingTrackItem = item;
                            HtmlMetadataTask.Listener listener = new Audio600134_TrackInfoMetadataCallback(this, item);
                            metadataTask = new HtmlMetadataTask(listener);
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener listener2 = new Audio600134_TrackInfoLoadedCallback(this, item);
                        MetadataTask task = null;
                        // Asset tracks are opened from the app's assets and read by AssetInfoTask;
                        // other tracks go to MetadataLoader by uri.
                        if (item.isAsset()) {
                            task = new AssetInfoTask(listener2);
                            metadataTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    // Example: folder "audio" with uri "a.mp3" opens
                                    // "audio/a.mp3"; a null or empty folder opens "a.mp3".
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                // On an open failure the fetch state is cleared, and the fallback
                                // runs as a posted message after this method returns.
                                if (handler != null) {
                                    handler.post(new Audio600134_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            task = new MetadataLoader(listener2);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example when the dialog is re-shown after its item
                    // was cleared, an error runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio600134_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }

        /**
         * Fills the dialog only while it is marked as showing. Each of the five sections has a
         * heading, a separator line and a text, shown together when its value is non-empty and
         * hidden together otherwise. showTrackInfoDialog sets artist, album and year to empty, so
         * those sections hide on that path.
         */
        void updateTrackInfoViews() {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = null;
                    // An empty or missing title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied only when a description is present. It is
                        // posted so it runs after layout, when the scroll view has content to
                        // scroll over.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Starts the scroll of dialog 2 at its top, as a fresh track info does.
         */
        void resetTrackInfoScrollers() {
            trackInfoScrollY = 0;
        }

        /**
         * The fetch is over: forgets the task and the pending item, as showTrackInfoDialog does.
         */
        void prepareTrackInfoDialog() {
            metadataTask = null;
            pendingTrackItem = null;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                final MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.audio_list_options_menu, menu);
                // The share item is removed when sharing is off; otherwise it always shows in the
                // toolbar with the share icon.
                boolean hideShareMenuItem = !shareMenuEnabled;
                if (hideShareMenuItem) {
                    menu.removeItem(R.id.share);
                } else {
                    MenuItem item = menu.findItem(R.id.share);
                    if (item != null) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                    if (item != null) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
                // The refresh item exists only for expandable playlists; a spinner requested
                // before the menu existed is shown now.
                if (needRefreshAction) {
                    refreshMenuItem = menu.findItem(R.id.refresh);
                    if (startProgressWhenReady) {
                        showRefreshProgress();
                    }
                } else {
                    refreshMenuItem = null;
                    menu.removeItem(R.id.refresh);
                }
            return super.onCreateOptionsMenu(inflater, menu, false);
        }

        @Override
        public void onDelayedAdLoad() {
            // Reloads the banner into the same container onCreate used.
            super.onDelayedAdLoad();
            AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

        @Override
        protected void onDestroy() {
            // Cancels a fetch in progress and drops the service reference, so later callbacks see
            // no service.
            if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask = null;
            }
            pendingTrackItem = null;
            audioService = null;
            super.onDestroy();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only while a playlist exists; otherwise the item goes to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            // Stores the list position and player state, then rebuilds the playlist from resources
            // through the manager.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylistFromResources();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
                }
            case R.id.share:
                String text = "";
                // A prepared service supplies the now-playing text plus a remote item's uri. That
                // holds even when the service is playing another playlist. Without one, the local
                // current track is described.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text += describeTrack(item2);
                    }
                }
                // With nothing to describe, the text names the app through AppUtils.getName.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getName(this, accentColor));
                }

                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                handled = true;
                break;
            }
            if (!handled) {
                boolean superHandled = super.onOptionsItemSelected(item);
                if (superHandled) {
                    handled = true;
                }
            }
            return handled;
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            // Checks the radio entry that matches the saved shuffle and repeat modes each time the
            // menu opens.
            MenuItem subMenuEntry = menu.findItem(R.id.shuffle_mode);
            if (subMenuEntry != null) {
                SubMenu subMenu = subMenuEntry.getSubMenu();
                if (subMenu != null) {
                    final int id = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    MenuItem entry = subMenu.findItem(id);
                    if (entry != null) {
                        entry.setChecked(true);
                    }
                }
            }
            subMenuEntry = menu.findItem(R.id.repeat_mode);
            if (subMenuEntry != null) {
                SubMenu subMenu = subMenuEntry.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode mode = getRepeatModeSetting();
                    int id = R.id.repeat_mode_off;
                    switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                    }
                    MenuItem entry = subMenu.findItem(id);
                    if (entry != null) {
                        entry.setChecked(true);
                    }
                }
            }
            boolean result = super.onPrepareOptionsMenu(menu);
            return result;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The request code is the job code from requestSoundPermission. A grant runs the
            // stored track. A denial, or the empty result arrays of an interrupted request, does
            // nothing, and the pending job is cleared either way.
            switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }

        protected void onPause() {
            super.onPause();
            // Saves the list position and player state each time the activity leaves the
            // foreground.
            savePlaybackPosition();
            retainingInstance = false;
        }

        @Override
        protected void onRestart() {
            super.onRestart();
            // Only expandable playlists are refreshed on return. EXPANDED status re-expands from
            // resources, SAVED reloads with a 24 hour max age, and any other status leaves the
            // list alone.
            if (playlistExpandable) {
                AdHelper.resume();
                PlaylistStatus status = Audio600134_PlaylistManager.getStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylistFromResources();
                    return;
                }
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }

        protected void onRestoreInstanceState(Bundle state) {
            super.onRestoreInstanceState(state);
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            // Flags that the activity is being kept across a configuration change; onPause resets
            // the flag.
            retainingInstance = true;
            return super.onRetainCustomNonConfigurationInstance();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The keys must match those read in onCreate. The scroll is read from the live dialog
            // only while it is showing; otherwise no scroll value is written and onCreate's
            // default of 0 applies.
            if (pendingTrackItem != null) {
                outState.putParcelable("GettingTrackInfo", pendingTrackItem);
            }
            outState.putString("LastBad7Html", lastBadHtml);
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
            if (showingTrackInfo && trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
            outState.putString("TrackInfoTitle", trackInfoTitle);
            outState.putString("TrackInfoAlbum", trackInfoAlbum);
            outState.putString("TrackInfoArtist", trackInfoArtist);
            outState.putString("TrackInfoYear", trackInfoYear);
            outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
            outState.putString("TrackInfoDescription", trackInfoDescription);
            outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
            outState.putBoolean("NeedRefreshAction", needRefreshAction);
            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
            outState.putString("StatusText", statusText);
        }

        protected void onStart() {
            super.onStart();
            // Reads the player type preference on each start.
            playerType = PodcastPreferences.getPlayerType(this);

            // Binds with the START action unless a bind is already connected or pending; onStop
            // releases it under the same flags.
            if (!serviceConnected && !bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("com.mivorio.dev798759.app1041014.audio.action.START", null,
                    this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            if (!cacheBound) {
                // bindService returns whether the bind was started, so a failed bind leaves
                // cacheBound false and onStop skips the unbind.
                cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
            IntentFilter filter = null;
            // The receivers are created and registered here and removed in onStop, so they only
            // listen while the activity is started.
            if (audioServiceReceiver == null) {
                filter = new IntentFilter("com.mivorio.dev798759.app1041014.broadcast.STATE_CHANGED");
                filter.addAction("com.mivorio.dev798759.app1041014.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.mivorio.dev798759.app1041014.broadcast.POSITION_CHANGED");
                filter.addAction("com.mivorio.dev798759.app1041014.broadcast.TRACK_CHANGED");
                filter.addAction("com.mivorio.dev798759.app1041014.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
                }
            }
            if (ringtoneReceiver == null) {
                filter = new IntentFilter("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.mivorio.dev798759.app1041014.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) {
                    broadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
                }
            }
            if (playlistReceiver == null) {
                filter = new IntentFilter(
                    "com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction(
                    "com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(
                    "com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction(
                    "com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    broadcastManager.registerReceiver(
                        playlistReceiver, filter);
                }
            }
            // Runs before the service connection completes, so the first start shows reset
            // controls until onServiceConnected refreshes them.
            refreshPlayerUi();
        }

        /**
         * Clears the fetch state at once, then does the dialog work in a posted message. It
         * removes the progress dialog, composes the texts and shows the info dialog.
         */
        void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metadata) {
            metadataTask = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        String shoutcast = "";
                        // Null metadata, or metadata identical by reference to what
                        // ShoutcastMetadata.empty() returns, gives the plain title and no stream
                        // section.
                        if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                            trackInfoTitle = item.title;
                        } else {
                            String ls = System.getProperty("line.separator");
                            if (metadata.getSongTitle().length() > 0) {
                                // Example: title "Radio" with song title "Tune" gives "Radio", a
                                // blank line, then "Tune", using the platform line separator.
                                trackInfoTitle = item.title + ls + ls + metadata.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // An online value of 0 shows as offline; any other value shows as
                            // online.
                            String status = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                            // One line each for status, current and unique listeners, peak,
                            // maximum and bitrate.
                            shoutcast =
                                status + ls +
                                    getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + ls +
                                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + ls +
                                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + ls +
                                    getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                        trackInfoShoutcast = shoutcast;
                        // Empty values hide the artist, album and year sections in
                        // updateTrackInfoViews.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // A new info dialog starts at the top rather than at a restored scroll.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewBadHtml(item.uri);
                    }
                });
            }
        }

        /**
         * Stores the first fully visible row, or 0 when no row is fully visible (-1), in the
         * getPreferences file that refreshPlaylistView reads. With a playlist it also stores the
         * state name and current index. playerState must not be null there.
         */
        private void savePlaybackPosition() {
            if (layoutManager != null) {
                int index = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (index == -1) {
                    index = 0;
                }
                SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
                if (pref != null) {
                    SharedPreferences.Editor edit = pref.edit();
                    if (edit != null) {
                        edit.putInt("listIndex", index);
                        if (playlist != null) {
                            edit.putString("playerState", playlist.playerState.name());
                            edit.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                        edit.commit();
                    }
                }
            }
        }

        protected void onResume() {
            super.onResume();
        }

        protected void onStop() {
            super.onStop();
            // Saves the list unless the manager is already saving. The player bind is released
            // under either flag, since a pending bind must be undone too. Cached views are dropped
            // so they are looked up again after the next start.
            if (playlistExpandable && !Audio600134_PlaylistManager.isSaving(this)) {
                savePlaylistToService();
            }
            // Cancelling makes the cache loop stop at its next isCancelled check and skips its
            // list redraw.
            if (cacheTask != null) {
                cacheTask.cancel(true);
                cacheTask = null;
            }
            if (serviceConnected || bindRequested) {
                unbindService(playerConnection);
                serviceConnected = false;
                bindRequested = false;
            }
            if (cacheBound) {
                unbindService(cacheConnection);
                cacheBound = false;
            }
            if (audioServiceReceiver != null) {
                broadcastManager.unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }
            if (ringtoneReceiver != null) {
                broadcastManager.unregisterReceiver(ringtoneReceiver);
                ringtoneReceiver = null;
            }
            if (playlistReceiver != null) {
                broadcastManager.unregisterReceiver(playlistReceiver);
                playlistReceiver = null;
            }
            titleView = null;
            seekBar = null;
            hideRefreshProgress();
        }

        /**
         * Passes the playlist to the manager through its static setter, since the SAVE intent
         * carries only the file name.
         */
        private void savePlaylistToService() {
            final Intent save = new Intent("com.mivorio.dev798759.app1041014.Audio600134.PlaylistManager.action.SAVE",
                null, this, Audio600134_PlaylistManager.class);
            save.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME",
                "Audio600134_playlist.json");
            Audio600134_PlaylistManager.setCurrentPlaylist(playlist);
            startService(save);
        }

        /**
         * SEQUENTIAL resets the shuffle drawable and paints it in activeTint. SHUFFLE keeps the
         * drawable and paints it in defaultTint. A null mode throws from the switch.
         */
        private void updateShuffleIcon(Playlist.ShuffleMode mode) {
            ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleMode != null) {
                int tint;
                switch (mode) {
                case SEQUENTIAL:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;
                case SHUFFLE:
                    tint = defaultTint;
                    break;
                default:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                shuffleMode.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * OFF shows the repeat icon in activeTint. ONE_TRACK shows the repeat-one icon, and
         * ALL_TRACKS the repeat icon; both repeating modes end up tinted with defaultTint by the
         * final filter call.
         */
        private void updateRepeatIcon(Playlist.RepeatMode mode) {
            ImageView shuffleMode = (ImageView) findViewById(R.id.indicator_repeat);
            if (shuffleMode != null) {
                int tint;
                switch (mode) {
                case OFF:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = activeTint;
                    break;
                case ONE_TRACK:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = defaultTint;
                    break;
                case ALL_TRACKS:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    shuffleMode.setColorFilter(color);
                    tint = defaultTint;
                    break;
                default:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    shuffleMode.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                shuffleMode.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * Stops the blink and makes the time visible again, so a stopped blink never leaves it
         * hidden. Without a cached time view the blink is left running.
         */
        private void stopBlinking() {
            if (blinkTimer != null) {
                if (currentTimeView != null) {
                    blinkTimer.stop();
                    currentTimeView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * BlinkHelper runs this runnable while paused; each run flips the current-time text
         * between visible and invisible.
         */
        private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        /**
         * On connect: takes the service from the binder's reference, refreshes the controls and
         * resumes blinking if paused on this playlist. It then reconciles playlists and consumes
         * any pending auto-play.
         */
        private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                serviceConnected = true;
                refreshPlayerUi();
                if (audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // A service with no tracks takes this playlist. With the same playlist it
                    // lends its own instance, which this screen adopts so both share one index,
                    // order and state. A different non-empty playlist is left as it is.
                    if (oldPlaylist == null || oldPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(oldPlaylist)) {
                            // The adapter must be pointed at the adopted instance, or the rows
                            // would show the discarded copy.
                            playlist = oldPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter listAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    // A pending auto-play starts as soon as the service is available, then both
                    // requests are cleared.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsAutoPlay = false;
                    } else if (needsAutoPlay) {
                        playTrack(0);
                        needsAutoPlay = false;
                    }
                }
                updateShuffleIcon(getShuffleModeSetting());
                updateRepeatIcon(getRepeatModeSetting());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared; the audioService reference stays until onDestroy.
                serviceConnected = false;
            }
        };

        private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;
                // Selects the cache file by name and merges this activity's own cache file into it
                // before the reconciliation task reads any cache items.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Audio600134_cache.dat");
                cacheTask = new PlaylistCacheTask();
                // The task reads the activity's fields through this back reference from its
                // background thread.
                cacheTask.activity = Audio600134.this;
                cacheTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flags are reset; audioCacheService keeps its reference.
                cacheBound = false;
                playbackSession = null;
            }
        };

        /**
         * Runs in the background and brings cache records in line with the files on disk and the
         * service's playback. It returns whether any record changed, and onPostExecute then
         * redraws the list. With a service it also starts queued downloads and sets the playing
         * row's status. Without one it only checks files.
         */
        final class PlaylistCacheTask extends AsyncTask {
            Audio600134 activity;

            @Override
            protected Object doInBackground(Object[] params) {
                boolean cacheChanged = false;
                if (activity.playlist != null && activity.audioCacheService != null) {
                    boolean cacheFiles = ConnectivityUtils.isStorageAvailable();
                    boolean autoDownload = ConnectivityUtils.isDownloadAllowed();
                    if (activity.audioService != null) {
                        boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // Matching only applies when the service holds this playlist; otherwise
                        // AudioItem.empty() is the value rows are matched against.
                        AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int count = activity.playlist.size();
                        // Stops early once cancelled, as onStop does.
                        for (int position = 0; position < count && !isCancelled(); position++) {
                            AudioItem item = activity.playlist.getItem(position);
                            if (item != null) {
                                String url = item.uri;
                                boolean isPlayingItem = item.matches(currentItem);
                                if (activity.audioCacheService.isTracked(url)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                    // Example: a non-persistent DOWNLOADED record whose file still
                                    // exists becomes persistent; if the file is gone, its status
                                    // goes back to NONE. Either way it counts as a change.
                                    if (!cacheItem.persistent) {
                                        if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                            boolean downloaded = false;
                                            // Without available storage the file counts as
                                            // missing, so such records are reset or lose
                                            // persistence.
                                            if (cacheFiles) {
                                                if (activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                                    downloaded = file.exists();
                                                }
                                            }
                                            if (downloaded) {
                                                activity.audioCacheService.setPersistent(url, true);
                                            } else {
                                                activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                            }
                                            cacheChanged = true;
                                        }
                                    } else {
                                        // A persistent record whose file is gone, or whose file
                                        // name is empty, loses persistence.
                                        boolean downloaded = false;
                                        if (cacheFiles) {
                                            if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                                downloaded = file.exists();
                                            }
                                        }
                                        if (!downloaded) {
                                            activity.audioCacheService.setPersistent(url, false);
                                            cacheChanged = true;
                                        }
                                    }
                                    CacheItem.CacheItemStatus status = cacheItem.status;
                                    // Queued rows start downloading only when downloads are
                                    // allowed and the row is a downloadable non-live track.
                                    if (autoDownload &&
                                        status == CacheItem.CacheItemStatus.QUEUED) {
                                        if (item.isDownloadable()) {
                                            if (!item.source.isLive()) {
                                                activity.audioCacheService.download(item.uri);
                                            }
                                        }
                                    } else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                        status == CacheItem.CacheItemStatus.STREAMING) {
                                        // A PLAYING or STREAMING record that is not the service's
                                        // current item of this playlist is marked STOPPED.
                                        if (!isCurrentPlaylist || !isPlayingItem) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                                // The service's current item gets STREAMING or PLAYING while
                                // playing, or PAUSED while paused; a stopped service leaves it
                                // untouched.
                                if (isCurrentPlaylist) {
                                    if (isPlayingItem) {
                                        if (activity.audioService.isPlaying()) {
                                            if (activity.audioService.isStreaming()) {
                                                activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                            } else {
                                                activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                            }
                                            cacheChanged = true;
                                        } else if (activity.audioService.isPaused()) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else { // Update status when service not available
                        int count = activity.playlist.size();
                        for (int position = 0; position < count && !isCancelled(); position++) {
                            AudioItem item = activity.playlist.getItem(position);
                            if (item != null) {
                                String url = item.uri;
                                if (activity.audioCacheService.isTracked(url)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                    if (!cacheItem.persistent) {
                                        if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                            boolean downloaded = false;
                                            if (cacheFiles) {
                                                if (activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                                    downloaded = file.exists();
                                                }
                                            }
                                            if (downloaded) {
                                                activity.audioCacheService.setPersistent(url, true);
                                            } else {
                                                activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                            }
                                            cacheChanged = true;
                                        }
                                    } else {
                                        boolean downloaded = false;
                                        if (cacheFiles) {
                                            if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
                                                downloaded = file.exists();
                                            }
                                        }
                                        if (!downloaded) {
                                            activity.audioCacheService.setPersistent(url, false);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return new Boolean(cacheChanged);
            }

            @Override
            protected void onPostExecute(Object object) {
                Boolean cacheChanged = (Boolean) object;
                // A cancelled task, or an activity without a list view, does not redraw.
                if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            protected void onCancelled() {
            }
        }

        /**
         * Updates the seek bar and time once a second and reposts itself only while the service is
         * playing. A null service or seek bar ends the loop, which onStop causes by clearing
         * seekBar. A position of -1 is clamped to 0 by the seek bar and shows 0:00.
         */
        private Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar == null) {
                    return;
                }
                final int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        };
    }
