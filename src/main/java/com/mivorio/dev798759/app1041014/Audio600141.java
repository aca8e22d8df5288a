/*
 * Shows a fixed audio playlist in a RecyclerView with player controls that drive AudioService, and
 * keeps each row's download state in step with AudioCacheService. onCreate either builds the
 * playlist directly from string-array resources or asks Audio600141_PlaylistManager to load or
 * expand it. Results come back as local broadcasts to PlaylistManagerReceiver, which swaps in the
 * new playlist, syncs it into the service and refreshes the adapter. onStart binds both services
 * and registers three receivers, and onStop undoes each of these and cancels the running
 * CacheSyncTask. Shuffle and repeat modes are persisted in a private SharedPreferences file and
 * mirrored to the local playlist, the service's playlist and the indicator icons.
 */
package com.mivorio.dev798759.app1041014;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio600141 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Accent colour, with -1 meaning not resolved yet; onCreate fills it from
	 * AppUtils.getAccentColor only while it is still -1, and the share fallback text passes it to
	 * AppUtils.getName.
	 */
	int accentColor = -1;
	
    /**
     * Static, so one NavigationHelper is shared by every instance of this activity; only
     * isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    private LocalBroadcastManager localBroadcastManager;
    // Semi-transparent dark default until the toolbar theme is known
    private int				toolbarIconColor = -536870913;
    private int				toolbarColor;
    private static boolean	initialFlag = true;
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog,
     * the runtime permission prompt or the write-settings screen is open; -1 means nothing is
     * pending, and each dialog choice, permission result and settings return sets it back to -1.
     */
    private int				pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting to become a ringtone, paired with pendingRequestCode
     * and cleared at the same points; onActivityResult resumes only when both fields differ from
     * -1.
     */
    private int				pendingTrackIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it stays null
     * until the asynchronous bind completes; nearly every method null-checks it for that reason.
     */
    private AudioService	audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null check in onStart is what stops a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; onStart binds
     * again only while this is false.
     */
    private boolean			serviceBound = false;
    /**
     * Only the most recent sync task is held here; onStop cancels it because its background loop
     * reads this activity's fields directly.
     */
    private CacheSyncTask	cacheTask;
    
	private AudioCacheService audioCacheService;
    
    // Dialog support
    private View			trackInfoView;
    /**
     * Scroll offset of the track-info dialog, captured from the live ScrollView in
     * onSaveInstanceState and re-applied by updateTrackInfoViews after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2: setTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and updateTrackInfoViews
     * hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null from the context-menu choice until
     * showTrackInfo, prepareTrackInfoDialog, a failed asset open or cancelling the progress
     * dialog. It is saved as a Parcelable so a recreated activity knows a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; onDestroy and cancelling dialog 3 call cancel(true) on it.
     */
    MetadataTask pendingTask;
    /**
     * URL whose stream html page is recorded as failed; isNewBadHtml compares against it. Declared
     * volatile, so a write from any thread is seen by reads on the main thread.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the resource arrays describe a playlist that has to go through
     * Audio600141_PlaylistManager; it decides load versus a direct build in onCreate, the save in
     * onStop and the reload in onRestart.
     */
    private boolean			playlistExpandable;
    /**
     * Last text given to setTrackTitle, saved across recreation; comparing it with
     * R.string.no_track decides whether a later update may overwrite the title.
     */
    private String statusText;
    /**
     * When true, track 0 is played once both the service and the playlist exist;
     * onServiceConnected and refreshAdapter clear it after use.
     */
    private boolean			autoPlayPending;
    private boolean			retainingInstance;
    /**
     * Re-read from PodcastPreferences on every onStart because the setting can change while the
     * activity is stopped.
     */
    private PlayerType audioStreamType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null until onCreateOptionsMenu finds it or when the refresh action is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * the animation when this is set, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    
    /**
     * True while dialog 2 is meant to be visible; the OK button and cancel clear it and
     * showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    
    /**
     * One reused Toast, so repeated shuffle or repeat taps replace the text of the showing toast
     * instead of queuing a new one each time.
     */
    private Toast toast = null;

    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton	pauseButton;
    private ImageButton	playButton;
    /**
     * Inactive tint used for the shuffle and repeat indicators when their mode is off;
     * applyToolbarTheme derives it from toolbarIconColor.
     */
    private int	iconTint = -536870913;
    /**
     * Set before bindService is called so that onStart does not bind a second time while a
     * connection is still pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Flipped on every blink tick, so successive runs alternate the current time label between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * The allow flags gate both the context-menu entries added in onCreateContextMenu and their
     * handlers in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * The activity's playlist; null until built from resources or loaded by the manager, and it
     * may be replaced by the service's copy in onServiceConnected or by a reloaded playlist in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private AudioCacheControl fetchHelper;
    private boolean cacheBound = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it touch views on that thread.
     */
    private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none;
	 * onServiceConnected or refreshAdapter consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
    
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // The binder is a ServiceBinder whose serviceReference yields the AudioService instance;
        // the UI is refreshed first, and if the service is paused on this playlist the time label
        // starts blinking.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Update the player UI
            updatePlayerUi();
            
            if(audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
            	startBlinking();
            }
            
            // Reconciles playlists: a service holding the same non-empty playlist wins and its
            // copy is adopted so the current index and state agree, an empty or missing one is
            // replaced by ours, and a different non-empty one is left playing untouched.
            if(playlist != null && audioService != null)
            {
            	Playlist newPlaylist = audioService.getPlaylist();
            	if(newPlaylist != null && newPlaylist.size() != 0)
            	{
            		if(playlist.isSamePlaylist(newPlaylist))
            		{
            			// Use the service's copy of this playlist
            			playlist = newPlaylist;
            			
            			// Each playlist handoff resets startIndex to 0 and turns the service's
            			// auto-play off, matching the other places that call setPlaylist.
            			audioService.startIndex = 0;
            			audioService.setAutoPlay(false);

            			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            			if(adapter != null)
            			{
            				adapter.setPlaylist(newPlaylist);
            			}
            		}
            	}
            	else
            	{
            		// Replace the service's playlist if it contains no tracks
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
            		audioService.setAutoPlay(false);
            	}
	        	 
            	// An explicit track from the intent beats the pending auto-play of track 0; both
            	// are cleared so a later reconnect, such as onStart after onStop, does not start
            	// playback again.
            	if(autoPlayTrack >= 0)
            	{
            		playTrack(autoPlayTrack);
            		// Don't replay
            		autoPlayTrack = -1;
            		autoPlayPending = false;
            	}
            	else if(autoPlayPending)
            	{
            		playTrack(0);
            		autoPlayPending = false;
            	}
            }
            
            // Runs after the service exists because getSavedShuffleMode and getSavedRepeatMode can
            // fall back to the service's modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy,
            // which is why playTrack rebinds when it finds serviceBound false.
            serviceBound = false;
        }
    };
    
    /** Defines callbacks for cache service binding */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
        	audioCacheService.mergeCacheFile("Audio600141_cache.dat");

            // Checks the cache against the playlist (onStop cancels the task)
            cacheTask = new CacheSyncTask();
            // The task reads this activity's playlist and both services straight from its worker
            // thread, so it is given the activity reference before execute.
            cacheTask.activity = Audio600141.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            fetchHelper = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
	{
		// Each run flips currentTimeView's visibility; stopBlinking always leaves the label
		// visible afterwards.
		@Override
		public void run()
		{
			if(currentTimeView != null)
	    	{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
	    	}
		}
	});
    
    /**
     * Posted on the seekbar, it copies the service position into the seekbar and label, then
     * re-posts itself after 1000 ms only while isPlaying is true, so the chain ends by itself on
     * pause or stop. A position of -1 means none and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
		@Override
		public void run()
		{
	        if(audioService != null)
	        {
	        	if(progressBar != null)
	        	{
	            	int pos = audioService.getPosition();
	            	if(pos != -1)
	            	{
	        			// Update the seekbar and current time label
	            		progressBar.setProgress(pos);
	            		setCurrentTimeText(TimeFormatter.format(pos));
	            	}
	        		else
	        		{
	        			progressBar.setProgress(pos);
	        			setCurrentTimeText("0:00");
	        		}
	            	
	            	if(audioService.isPlaying())
	            	{
	            		progressBar.postDelayed(progressUpdater, 1000);
	            	}
	        	}
	        }
		}
	};
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	
        	if(scrollView != null)
        	{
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio600141_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running metadata task and drops the pending item and the service reference
        // as the activity ends.
        if(pendingTask != null)
        {
        	pendingTask.cancel(true);
        	pendingTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles option menu item selection
     * @param item the selected item
     * @return true if the item was handled, otherwise returns super.onOptionsItemSelected(item)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
    	Playlist.ShuffleMode shuffleMode;
    	Playlist.RepeatMode repeatMode;
    	// Returns true for the items handled here and otherwise defers to super; the repeat items
    	// count as handled only when a playlist exists.
    	switch(item.getItemId())
        {
	        case R.id.goto_current_track:
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
	            	.show();
	            handled = true;
	            break;

	        // Saves the list position first, then restarts the expansion from resources, which
	        // also starts the refresh animation in the action bar.
	        case R.id.refresh:
	            savePlaybackState();
	        	expandPlaylist();
	        	sendAnalyticsEvent();
	            getActivityTitleForAnalytics();
	            handled = true;
	        	break;
	        	
	        case R.id.repeat_mode_off:
	        case R.id.repeat_mode_single:
	        case R.id.repeat_mode_all:
	        	if(playlist != null)
	    		{
	    			switch(item.getItemId())
	    			{
	    				case R.id.repeat_mode_all:
	    					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
	    					break;
	    					
	    				case R.id.repeat_mode_single:
	    					repeatMode = Playlist.RepeatMode.ONE_TRACK;
	    					break;

	    				case R.id.repeat_mode_off:
	    				default:
	    					repeatMode = Playlist.RepeatMode.OFF;
	    					break;
	    			}
	    			
	    			setRepeatMode(repeatMode, null);
	    			handled = true;
	    		}
	        	break;
	        	
	        case R.id.shuffle_mode_on:
	        case R.id.shuffle_mode_off:
	        	shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
	    		setShuffleMode(shuffleMode, null);
	        	break;
	        	
	        // The message is built from the service's now-playing text when it is prepared and the
	        // text is neither empty nor the no-track string, with a remote item's URI appended
	        // after a space. Otherwise it comes from the playlist's current item, and if still
	        // empty it becomes a "listening to" line naming the app.
	        case R.id.share:
	        	String message = "";
				String title = "";
				AudioItem ai = null;
	        	
	        	if(audioService != null && audioService.isPrepared())
	        	{
					title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					
					ai = audioService.getCurrentItem();
					if(ai != null && ai.isRemote())
					{
						if(message.length() > 0)
						{
							message += " ";
						}
						
						message += ai.uri;
					}
	        	}
	        	else
	        	{
	        		// Try to get now playing information from playlist
	            	if(playlist != null && playlist.getCurrentIndex() != -1)
	            	{
	            		ai = playlist.getCurrentItem();
	            		
	            		message = buildTrackDescription(ai);
	            	}
	        	}
        	
            	if(message.length() == 0)
            	{
            		message = getString(R.string.listening_to, AppUtils.getName(this, accentColor));
            	}
	        	
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
				
	        // Stop is delivered as a startService intent carrying the service's own stop action,
	        // the same path used by the stop button.
	        case R.id.stop:
            	if(audioService != null)
            	{
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
	        	handled = true;
	        	break;
        }
    	
    	if(handled)
    	{
	        return true;
    	}
    	
    	return super.onOptionsItemSelected(item) ? true : false;
    }
    
    /**
     * Updates the local playlist first and then the service's copy; the service copy is shuffled
     * again only when there is no local playlist or pl.hasSameOrder(playlist) is false, for
     * example when the service holds the very object just shuffled above it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
    	if(playlist != null)
    	{
    		playlist.shuffleMode = mode;
    		if(mode == Playlist.ShuffleMode.SHUFFLE)
    		{
    			playlist.shuffle();
    		}
    	}

		Playlist pl = null;
    	if(audioService != null)
    	{
    		pl = audioService.getPlaylist();
    	}
    	
    	if(pl != null)
    	{
    		pl.shuffleMode = mode;
    		
    		if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !pl.hasSameOrder(playlist)))
    		{
    			pl.shuffle();
    		}
    	}
    	
		updateShuffleIndicator(mode);

    	// commit writes synchronously, so the next getSavedShuffleMode call sees the new mode name
    	// under "PLAYLIST_MODE".
    	SharedPreferences prefs = getPrefs();
    	if(prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null)
    		{
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
    	}

		if(message != null && message.length() > 0)
    	{
			showToast(message);
    	}
    }
    
    /**
     * The service is told first, then the local playlist and the indicator, and the mode name is
     * committed under "REPEAT_MODE" for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
    	if(audioService != null)
    	{
    		audioService.setRepeatMode(mode);
    	}
    	
    	if(playlist != null)
    	{
    		playlist.repeatMode = mode;
    	}
    	
		updateRepeatIndicator(mode);

    	SharedPreferences prefs = getPrefs();
    	if(prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null)
    		{
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
    	
    	if(message != null && message.length() > 0)
    	{
			showToast(message);
    	}
    }
    
    /**
     * A fixed-name file shared by the shuffle and repeat settings, separate from the
     * activity-scoped getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
    	return getSharedPreferences("com.mivorio.dev798759.app1041014.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * The stored name, defaulting to OFF, decides the mode; the playlist and service fallbacks run
     * only if prefs is null. valueOf throws IllegalArgumentException for a stored name that is not
     * a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
    	SharedPreferences prefs = getPrefs();
    	Playlist.RepeatMode mode;
    	if(prefs != null)
    	{
    		mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	}
    	else
    	{
    		mode = null;
    	}
    	
    	if(mode == null)
    	{
    		if(playlist != null)
    		{
    			return playlist.repeatMode;
    		}
    		
    		if(audioService != null)
    		{
    			return audioService.getRepeatMode();
    		}
    		
    		mode = Playlist.RepeatMode.OFF;
    	}
    	
    	return mode;
    }
    
    /**
     * Same lookup as getSavedRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the
     * same valueOf behaviour on an unknown name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
    	SharedPreferences prefs = getPrefs();
    	Playlist.ShuffleMode mode;
    	if(prefs != null)
    	{
    		mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}
    	else
    	{
    		mode = null;
    	}
    	
    	if(mode == null)
    	{
    		if(playlist != null)
    		{
    			return playlist.shuffleMode;
    		}
    		
    		if(audioService != null)
    		{
    			return audioService.getShuffleMode();
    		}
    		
    		mode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	
    	return mode;
    }
    
    private void savePlaybackState()
    {
        // Get the position
        if (layoutManager != null)
        {
            // First fully visible row, saved under "listIndex"; refreshAdapter scrolls back to it.
            // INVALID_POSITION is -1, which is stored as 0, and nothing is saved before onCreate
            // creates the layout manager.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            // If the layout is empty (e.g. we are still loading the playlist), save the position as zero
            if(firstVisibleItem == ListView.INVALID_POSITION)
            {
                firstVisibleItem = 0;
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if(playlist != null)
                    {
                        // The player state name and current track index are stored only when a
                        // playlist exists.
                        editor.putString("playerState", playlist.playerState.name());

                        // Save the playlist position
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Re-reads both saved modes and redraws the two indicators from them.
     */
    private void updateModeIndicators()
    {
    	updateShuffleIndicator(getSavedShuffleMode());
    	updateRepeatIndicator(getSavedRepeatMode());
    }
    
    /**
     * Repeat-all and repeat-one use the active toolbarIconColor and differ only in drawable; OFF
     * and any other value use the repeat icon with the inactive iconTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
		ImageView iv;
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if(iv != null)
    	{
    		int color;
    		switch(mode)
    		{
    			case ALL_TRACKS:
            		iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        			iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
    				color = toolbarIconColor;
    				break;
    				
    			case ONE_TRACK:
            		iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    				color = toolbarIconColor;
    				break;
    				
    			case OFF:
            		iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				color = iconTint;
    				break;
    				
    			default:
            		iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				color = iconTint;
    				break;
    		}
			
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }

    /**
     * Sequential uses the inactive iconTint; shuffle keeps the current drawable and only switches
     * to the active toolbarIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null)
    	{
    		int color;
    		switch(mode)
    		{
    			case SEQUENTIAL:
    				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				color = iconTint;
    				break;
    				
    			case SHUFFLE:
    				color = toolbarIconColor;
    				break;
    				
    			default:
    				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				color = iconTint;
    				break;
    		}
    		
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    /**
     * Called from onCreate with -1 and from onToolbarSwatchReady with the swatch text colour; the
     * result recolours the play controls, labels and indicators.
     */
    private void applyToolbarTheme(int color)
    {
    	int themeId;
    	
    	// -1 means derive the colour from the theme referenced by R.attr.toolbar_theme; if that
    	// attribute resolves to 0 the previous toolbarIconColor is kept.
    	if(color == -1)
    	{
    		// Figure out what our background is
        	themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        	if(themeId != 0)
        	{
        		toolbarIconColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, themeId));
        	}
    	}
    	else
    	{
    		toolbarIconColor = color;
    	}
    		
    	// iconTint starts equal to the active colour and becomes ThemeUtils' inactive variant only
    	// when a toolbar theme exists.
    	iconTint = toolbarIconColor;
    	themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	if(themeId != 0)
    	{
    		iconTint = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, themeId), toolbarIconColor);
    	}
    	
    	ImageView iv = (ImageView)findViewById(R.id.play);
    	if(iv != null)
    	{
    		iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	iv = (ImageView)findViewById(R.id.pause);
    	if(iv != null)
    	{
    		iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	TextView tv = (TextView)findViewById(R.id.track_title);
    	if(tv != null)
    	{
    		tv.setTextColor(toolbarIconColor);
    	}
    	
    	tv = (TextView)findViewById(R.id.time_current);
    	if(tv != null)
    	{
    		tv.setTextColor(toolbarIconColor);
    	}

    	iv = (ImageView)findViewById(R.id.prev);
    	if(iv != null)
    	{
    		iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	iv = (ImageView)findViewById(R.id.next);
    	if(iv != null)
    	{
    		iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    	}

    	// Both indicators are tinted inactive here; updateRepeatIndicator and
    	// updateShuffleIndicator choose the colour per mode when they next run.
    	iv = (ImageView)findViewById(R.id.indicator_shuffle);
    	if(iv != null)
    	{
    		iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    	}

    	iv = (ImageView)findViewById(R.id.indicator_repeat);
    	if(iv != null)
    	{
    		iv.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    	}

    	tv = (TextView)findViewById(R.id.time_total);
    	if(tv != null)
    	{
    		tv.setTextColor(toolbarIconColor);
    	}
    }

	/**
	 * Handles the results of runtime permissions calls
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 are the ones passed to requestPermissions by setRingtoneWithPermission;
        // an empty grantResults array grants nothing, and the pending fields are cleared after any
        // code, including those handed to super.
        switch(requestCode)
        {
            case 1:
            	if(grantResults.length > 0)
            	{
            		if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            		{
            			setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            		}
            	}
                break;
                
            case 2:
            	if(grantResults.length > 0)
            	{
            		if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            		{
            			setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            		}
            	}
                break;
                
            case 3:
            	if(grantResults.length > 0)
            	{
            		if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            		{
            			setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            		}
            	}
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
    	// The request is stored first so the rationale dialog and the permission callback can
    	// finish it later; with storage permission already granted it runs at once.
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
    	
		// Without permission, a rationale dialog is shown when the platform asks for one and its
		// OK button requests the permission with the stored code; otherwise the request goes out
		// directly and the answer reaches onRequestPermissionsResult.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
				            case DialogInterface.BUTTON_POSITIVE:
				            	// Request the permission.
					        	ActivityCompat.requestPermissions(Audio600141.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				                        pendingRequestCode);
				                break;

				            case DialogInterface.BUTTON_NEGATIVE:
					        default:
					        	pendingRequestCode = -1;
					        	pendingTrackIndex = -1;
					        	break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
			        	pendingRequestCode = -1;
			        	pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
	        	ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
	                        requestCode);
			}
		}
		else
		{
			// Permission is already granted, so the request code maps straight to a
			// RingtoneManager type; codes other than 1 to 3 do nothing.
			switch(requestCode)
			{
				case 1:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
					
			}
			
        	pendingRequestCode = -1;
        	pendingTrackIndex = -1;
		}
    }
    
    /**
     * Stores the request and opens the system ACTION_MANAGE_WRITE_SETTINGS screen for this package
     * with request code 50; onActivityResult checks the permission again on return.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
    	
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
			            case DialogInterface.BUTTON_POSITIVE:
			            	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			            	intent.setData(Uri.parse("package:com.mivorio.dev798759.app1041014"));
			            	startActivityForResult(intent, 50);
			                break;

			            case DialogInterface.BUTTON_NEGATIVE:
				        default:
				        	pendingRequestCode = -1;
				        	pendingTrackIndex = -1;
				        	break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				
				@Override
				public void onCancel(DialogInterface dialog)
				{
		        	pendingRequestCode = -1;
		        	pendingTrackIndex = -1;
				}
			});
    }
    
    /**
     * The same listener serves both buttons and tells them apart by the which value; back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			// The settings screen's result code is not used; canWriteSettings is checked again
			// instead. Example: a notification sound for track 4 goes 50, then
			// setRingtoneWithPermission(2, 4), which may then request storage with code 2.
			case 50: // Write settings permission screen
				if(canWriteSettings())
				{
	        		if(pendingRequestCode != -1 && pendingTrackIndex != -1)
	        		{
	        			// Apply the pending operation
	        			setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
	        		}
				}
				else
				{
		        	pendingRequestCode = -1;
		        	pendingTrackIndex = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * Returns "audio_event"; it has no other effect.
     */
    private static String sendAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Settings.System.canWrite exists from API 23; on older releases the write-settings permission
     * needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
    	boolean canWrite = true;
    	
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    	{
    		canWrite = Settings.System.canWrite(this);
    	}
    	
    	return canWrite;
    }

    private void updatePlayerUi()
    {
        // Looked up again on every call because onStop nulls progressBar.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if(progressBar != null)
        {
        	// Controls are live only when the service is playing this playlist; otherwise the
        	// seekbar is disabled, the labels show 0:00 and the title shows the no-track text.
        	if(audioService != null && isServiceOnThisPlaylist())
        	{
                progressBar.setEnabled(true);
	        	if(audioService.isPrepared())
	        	{
	                // The seekbar's max is the track duration, so progress and position values
	                // share the same units.
	                progressBar.setMax(audioService.getDuration());
	                
	                // It is possible to have the activity started from the menu so we can get here in Stopped state
	        		if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
	        		{
	    	    		setTrackTitle(audioService.getNowPlayingText());
	        		}
            		// Example: getPosition returns -1 while nothing is positioned, so the seekbar
            		// goes to 0 and the label to 0:00; a duration of -1 likewise shows 0:00.
            		int pos = audioService.getPosition();
	        		
	    	        String position;
	    	        if(pos != -1)
	    	        {
		        		progressBar.setProgress(pos);
	        			position = TimeFormatter.format(pos);
	    	        }
	    	        else
	    	        {
	            		progressBar.setProgress(0);
	        			position = "0:00";
	    	        }
	        			
	        		setCurrentTimeText(position);

	        		String duration = "0:00";
	            	int totalDuration = audioService.getDuration();
	            	if(totalDuration != -1)
	            	{
	            		duration = TimeFormatter.format(totalDuration);
	            	}
	            	
	            	setTotalTimeText(duration);
	            	
	            	// Starts the once-a-second progress chain; progressUpdater re-posts itself
	            	// only while playback continues.
	            	if(audioService.isPlaying())
	            	{
	            		// Update progress
	            		progressBar.postDelayed(progressUpdater, 1000);
	            	}
	        	}
	        	else
	        	{
	        		progressBar.setProgress(0);
	        	}

	        	// Only changes made by the user seek the service, so setProgress calls from the
	        	// updater and broadcasts do not seek; the label follows the drag even when the
	        	// service is on another playlist.
	        	progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	        	{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isServiceOnThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
	        	
	        	updatePlayPauseButtons(audioService.isPlaying());
        	}
        	else
        	{
                progressBar.setEnabled(false);
        		progressBar.setProgress(0);
        		updatePlayPauseButtons(false);
	            setCurrentTimeText("0:00");
	            setTotalTimeText("0:00");
	            setTrackTitle(getString(R.string.no_track));
	            stopBlinking();
	    		RecyclerView.Adapter adapter;
	            adapter = recyclerView.getAdapter();
	            if(adapter != null)
	            {
	            	adapter.notifyDataSetChanged();
	            }
        	}
        }
    }
    
    /**
     * Exactly one of play and pause is visible; pause shows only when playing on this playlist.
     * Example: the service plays a different playlist, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
    	boolean showPause = playing && isServiceOnThisPlaylist();
    	
    	if(playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if(playButton != null)
    	{
    		playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    	}
    	
    	if(pauseButton == null)
    	{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	
    	if(pauseButton != null)
    	{
    		pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    	}
    }
    
    private void setTrackTitle(String title)
    {
    	// statusText is recorded even if the view is not found yet, so saved state and later
    	// checks still see the title.
    	statusText = title;
    	if(titleView == null)
    	{
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
    	
    	if(titleView != null)
    	{
    		titleView.setText(title);
    	}
    }
    
    private void setCurrentTimeText(String time)
    {
    	if(currentTimeView == null)
    	{
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	
    	if(currentTimeView != null)
    	{
    		currentTimeView.setText(time);
    	}
    }
    
    /**
     * Returns the seekbar and current time label to the start.
     */
    private void resetProgress()
    {
    	if(progressBar == null)
    	{
    		progressBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	
    	if(progressBar != null)
    	{
    		progressBar.setProgress(0);
    	}
    	
    	setCurrentTimeText("0:00");
    }
    
    private void startBlinking()
    {
    	if(blinker != null)
    	{
    		blinker.start();
    	}
    }
    
    /**
     * Does nothing until currentTimeView has been looked up; after stopping the blinker it forces
     * the label visible, since the last tick may have left it hidden.
     */
    private void stopBlinking()
    {
    	if(blinker != null)
    	{
    		if(currentTimeView != null)
    		{
    			blinker.stop();
    			currentTimeView.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    /**
     * The gate for driving the service from this screen: both sides must exist and isSamePlaylist
     * must hold.
     */
    private boolean isServiceOnThisPlaylist()
    {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private void setTotalTimeText(String time)
    {
    	if(totalTimeView == null)
    	{
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	
    	if(totalTimeView != null)
    	{
    		totalTimeView.setText(time);
    	}
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // This might change so get the latest setting
        audioStreamType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and a player-type extra of 0; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if(!serviceBound)
        {
            if(!bindRequested)
            {
                bindRequested = true;

                Intent intent = new Intent("com.mivorio.dev798759.app1041014.audio.action.START", null, this, AudioService.class);
                
                intent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
            	
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        if(!cacheBound)
        {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them.
        if(audioServiceReceiver == null)
        {
        	// Register to receive state changes from the service
        	IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1041014.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev798759.app1041014.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev798759.app1041014.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev798759.app1041014.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev798759.app1041014.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT)
        	;
        	audioServiceReceiver = new AudioServiceReceiver();
        	if(audioServiceReceiver != null)
        	{
        		localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        	}
        }
        
        if(setRingtoneReceiver == null)
        {
        	// Register to receive results from the ringtone service
        	IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.mivorio.dev798759.app1041014.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT)
        	;
        	setRingtoneReceiver = new SetRingtoneReceiver();
        	if(setRingtoneReceiver != null)
        	{
        		localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        	}
        }
        
        if(playlistReceiver == null)
        {
        	// Register to receive results from the playlist manager
        	IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT)
        	;
        	playlistReceiver = new PlaylistManagerReceiver();
        	if(playlistReceiver != null)
        	{
        		localBroadcastManager.registerReceiver(playlistReceiver, filter);
        	}
        }

        // Shows the disabled, stopped state until onServiceConnected calls updatePlayerUi again
        // with a service.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable playlist on the way out unless the manager is already saving or
        // expanding.
        if(playlistExpandable && !Audio600141_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        // Cancelled before the services are unbound because the task reads audioService and
        // audioCacheService from its worker thread.
        if(cacheTask != null)
        {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
        
        // Unbinding also covers a bind that was requested but has not connected yet, so a pending
        // connection is dropped as well.
        if(serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
		// Detach listeners
        if(audioServiceReceiver != null)
        {
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
        }
        
        if(setRingtoneReceiver != null)
        {
	        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
        }
        
        if(playlistReceiver != null)
        {
	        localBroadcastManager.unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
        }
        
        // Nulled so the next updatePlayerUi and setTrackTitle look the views up again.
        titleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Saves the list position and player state each time the activity leaves the foreground.
    	savePlaybackState();
    	retainingInstance = false;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If this playlist needs to be loaded/saved
        if(playlistExpandable)
        {
            // Only for expandable playlists: an EXPANDED status expands again from resources, a
            // SAVED status reloads with a one-day max age, and any other status leaves the
            // playlist as it is.
            AdHelper.resume();
        	
    		PlaylistStatus s = Audio600141_PlaylistManager.readStatus(this);
    		if(s == PlaylistStatus.EXPANDED)
    		{
    			expandPlaylist();
    		}
    		else if(s == PlaylistStatus.SAVED)
    		{
    			loadPlaylist(DateUtils.DAY_IN_MILLIS);
    		}
        }
    }
    
	/**
	 * The manager gets the playlist file name and the maximum age as extras; if it cannot load, it
	 * broadcasts PLAYLIST_NOT_LOADED and the receiver expands from resources.
	 */
	private void loadPlaylist(long reloadIntervalMillisecs)
	{
		Intent intent = new Intent("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.action.LOAD",
				null, this, Audio600141_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", "Audio600141_playlist.json");
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.MAX_AGE_MILLISECS", reloadIntervalMillisecs);
		startService(intent);
	}
	
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio600141_PlaylistManager.class);
		// The empty playlist shell carries the key, modes and id and is stored as the manager's
		// current playlist before the service is started.
		Playlist.Builder plb = new Playlist.Builder(this);
		plb.key = "Audio600141/playlist_1041014_798759_600141";
		plb.loadMode = Playlist.LoadMode.AUTOMATIC;
		
		plb.shuffleMode = getSavedShuffleMode();
		plb.repeatMode = getSavedRepeatMode();
		plb.id = this.getClass().getName();
		Audio600141_PlaylistManager.setCurrentPlaylist(plb.build());
		
		// The four resource array ids are passed so the manager can build the tracks, and
		// SAVE_AFTER_EXPANDING makes it write the file afterwards.
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600141_track_files);
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600141_track_titles);
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600141_track_descriptions);
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600141_track_types);
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", "Audio600141_playlist.json");
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.action.SAVE",
				null, this, Audio600141_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.FILENAME", "Audio600141_playlist.json");
		// Only the file name travels in the intent; the playlist itself is handed over through the
		// manager's static current-playlist slot.
		Audio600141_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
    	// A bgColor of -1 means no swatch colour, so the controls background is left alone; the
    	// text colour, -1 included, goes to applyToolbarTheme.
    	if(bgColor != -1)
    	{
    		toolbarColor = bgColor;

        	LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
        	if(controlsLayout != null)
        	{
	        	controlsLayout.setBackgroundColor(toolbarColor);
        	}
    	}
    	
    	applyToolbarTheme(textColor);
    }
    
    /**
     * Maps a RingtoneManager type to its display name; alarm is checked first, and any type other
     * than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
    	int resId;
    	if(type != RingtoneManager.TYPE_ALARM)
    	{
    		switch(type)
    		{
    			case RingtoneManager.TYPE_RINGTONE:
    				resId = R.string.ringtone;
    				break;
    				
    			case RingtoneManager.TYPE_NOTIFICATION:
    				resId = R.string.notification_sound;
    				break;
    				
    			default:
    				throw new IllegalArgumentException("Invalid type: " + type);
    		}
    	}
    	else
    	{
    		resId = R.string.alarm_sound;
    	}
    	
    	return getString(resId);
    }
    
    private void setRingtoneFromItem(int itemIndex, int type)
    {
    	// Save to the SD card
		String state = Environment.getExternalStorageState();
    	// Nothing is saved without mounted external storage; each failure path shows a toast
    	// naming the ringtone type or the missing item or playlist.
    	if(!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
		}
    	else
		{
	    	if(playlist != null)
	    	{
	    		AudioItem ai = null;
	        	if (playlist.isValidIndex(itemIndex))
	        	{
	        		ai = playlist.getItem(itemIndex);
	        	}
	        	
	        	if(ai != null)
	        	{
	        		// Live streams have no file to save, so they are refused before any service
	        		// call.
	        		if(ai.source.isLive())
	        		{
	        			// Live streams can't be saved
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
						toast.show();
	        		}
	        		else
	        		{
	        			boolean showError;
	        			
	        			// Ringtones can't be set on devices without telephony
	        			if(!hasPhoneTelephony() && type == RingtoneManager.TYPE_RINGTONE)
	        			{
	        				showError = true;
	        			}
	        			else
	        			{
	                    	// SetRingtoneService gets the item, the playlist folder and the type;
	                    	// its outcome comes back as RINGTONE_SET or ERROR broadcasts to
	                    	// SetRingtoneReceiver.
	                    	Intent intent = new Intent(this, SetRingtoneService.class);
	                    	
	                    	intent.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_ITEM", ai);
	                    	intent.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                    	intent.putExtra("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_TYPE", type);
	                    	
	                    	startService(intent);
		        			showError = false;
	        			}
	        			
	        			if(showError)
						{
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
	        		}
	        	}
	        	else
	        	{
		        	Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
		        	toast.show();
	        	}
	    	}
	    	else
	    	{
	        	Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
	        	toast.show();
	    	}
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio600141_activity_title);

        // The controls layout is inflated before the buttons are looked up, since they live inside
        // it; setInflatedId(-1) leaves the inflated view with its own id from the layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId((int)-1);
            
            View view = stub.inflate();
    		if(view == null)
    		{
    		    stub.setVisibility(View.GONE);
    		}
        }
        
        if(playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        
        if(pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        {
        	prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
        {
        	nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
        	shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
        	repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is assumed to exist in audio_main; later code uses it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1)
        {
        	accentColor = AppUtils.getAccentColor(this);
        }

        // continuing is true when restoring an open track-info dialog or an interrupted info
        // fetch, and it makes the playlist load use a max age of 0.
        boolean continuing = false;
    	if(savedInstanceState != null)
    	{
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		continuing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
            	continuing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
        		setTrackTitle(statusText);
            }
            
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

        // Process the autoplay option
        Intent intent = getIntent();
        if(intent != null)
        {
        	// -1 when the launching intent has no "AutoPlayTrack" extra.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        
        // When the manager is idle, an expandable playlist is loaded in the background and any
        // other one is built from resources and shown at once.
        if(!Audio600141_PlaylistManager.isLoadingOrExpanding(this))
        {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio600141_track_types, R.array.Audio600141_track_files);
        	if(playlistExpandable)
    		{
        		needRefreshAction = true;
            	// Example: a fresh launch passes DAY_IN_MILLIS; a recreation with the track-info
            	// dialog open or a fetch pending passes 0.
            	loadPlaylist(!showingTrackInfo && !continuing ? DateUtils.DAY_IN_MILLIS : 0);
    		}
        	else
        	{
        		Playlist.Builder plb = new Playlist.Builder(this);
        		plb.key = "Audio600141/playlist_1041014_798759_600141";
        		Playlist.Builder resourceBuilder = plb.fromResources(this, R.array.Audio600141_track_files,
        			R.array.Audio600141_track_titles, R.array.Audio600141_track_descriptions,
        			R.array.Audio600141_track_types);
        		resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        		// Saved modes are applied to the resource-built playlist so shuffle and repeat
        		// survive restarts.
        		resourceBuilder.shuffleMode = getSavedShuffleMode();
        		resourceBuilder.repeatMode = getSavedRepeatMode();
        		resourceBuilder.id = this.getClass().getName();
        		playlist = resourceBuilder.build();
        		
        		refreshAdapter();
        	}
        }
        else
        {
        	// The manager is busy. On a fresh start expandability is recomputed so the refresh
        	// action appears; on recreation the saved flags stay.
        	if(savedInstanceState == null)
        	{
        		// The load is unfinished so the refresh action is needed
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio600141_track_types, R.array.Audio600141_track_files);
        	}
            
        	// With no menu yet, startRefreshAnimation only records the request, and
        	// onCreateOptionsMenu starts the spinner later.
        	if(Audio600141_PlaylistManager.isExpanding(this))
        	{
        		startRefreshAnimation();
        	}
        }
        
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Set up the ad banners
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, ll);
        
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if(display != null)
    	{
    		displayRotation = display.getRotation();
    	}
    	
    	// Gives the controls theme-derived colours until onToolbarSwatchReady supplies a swatch
    	// colour.
    	applyToolbarTheme(-1);
    }
	
	/**
	 * Assumes a phone when the TelephonyManager is unavailable; false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneTelephony()
	{
		boolean hasPhone = true;
		
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
		{
			// This returns PHONE_TYPE_NONE if there is no phone radio
			int phoneType = manager.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhone = false;
			}
		}

		return hasPhone;
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Set up the ad banners
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, ll);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	
    	// Managed dialogs: onCreateDialog builds each id once until removeDialog, and
    	// onPrepareDialog runs before every showDialog.
    	switch(id)
    	{
    		// Dialog 2 wraps the inflated audio_track_info view; OK and cancel both clear
    		// showingTrackInfo so it is not restored after recreation.
    		case 2: // Track info
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            		{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							showingTrackInfo = false;
						}
					})
					.create();
    			break;
    			
    		case 3: // Getting track info
    			ProgressDialog progressDialog = new ProgressDialog(this);
            	progressDialog.setMessage(getString(R.string.getting_track_info));
            	progressDialog.setIndeterminate(true);
            	// Cancelling the progress dialog cancels the fetch and removes dialog 3, so the
            	// next showDialog(3) builds it afresh.
            	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            	{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
	                        pendingItem = null;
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
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	switch(id)
    	{
	        // Dialog 2 is refilled from the trackInfo fields each time it is shown.
	        case 2: // Track info
	            updateTrackInfoViews();
	    		break;
	            
	        // Dialog 3 starts the fetch for pendingItem: an html page task for live streams, an
	        // asset-file task for packaged assets, and a URI metadata loader otherwise.
	        case 3: // Getting track info
	            if(pendingItem != null)
	            {
	            	final AudioItem audioItem = pendingItem;
	                // Example: when lastBadHtml equals the stream's URI, no request is made and
	                // the dialog shows only the item's title and description.
	                if(audioItem.source.isLive())
	                {
	                	// Shoutcast metadata from the stream's 7.html page, unless that page failed last time
	                	if(!isNewBadHtml(audioItem.uri))
	                	{
	                		showTrackInfo(audioItem, ShoutcastMetadata.empty());
	                	}
	                	else
	                	{
		                	pendingItem = audioItem;
		                	HtmlMetadataTask.Listener listener = new TrackInfoMetadataCallback(this, audioItem);
		                	// Start a task to load the metadata
		                	HtmlMetadataTask task = new HtmlMetadataTask(listener);
		                	pendingTask = task;
		                	task.execute(new String[] { audioItem.uri });
	                	}
	                }
	                else
	                {
	                	// Tag metadata
	                	pendingItem = audioItem;
	                	TrackInfoListener listener = new TrackInfoLoadedCallback(this, audioItem);
	                	
	                	if(audioItem.isAsset())
	                	{
	                		// Start a task to load the metadata
	                		AssetInfoTask task = new AssetInfoTask(listener);
	                		pendingTask = task;

	                		try
	                		{
	                			// Build the asset path from the playlist folder
	                			String filename = audioItem.uri;
	                			// The asset path is the playlist folder joined with the item URI
	                			// by a slash, or the URI alone when the folder is null or empty.
	                			String path = playlist.folder;
	                			String fullPath = path != null && !"".equals(path) ? path + "/" + filename : filename;
	        	                task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
	                		}
	                		catch (IOException e)
	                		{
	                			// If the asset cannot be opened, the fetch state is cleared and
	                			// TrackInfoFallback is posted to the handler.
	                			e.printStackTrace();
	                            pendingTask = null;
	                            pendingItem = null;
	                            if(handler != null)
	                            {
		                            handler.post(new TrackInfoFallback(this, audioItem));
	                            }
	                		}
	                	}
	                	else
	                	{
	                		// Start a task to load the metadata
	                		MetadataLoader task = new MetadataLoader(listener);
	                		pendingTask = task;
	                		
	                		task.execute(new String[] { audioItem.uri });
	                	}
	                }
	            }
	            else
	            {
                    // With nothing pending, the progress dialog is removed and an error
                    // toast is shown.
                    if(handler != null)
                    {
				        handler.post(new TrackInfoErrorRunnable(this));
                    }
	            }
	            break;
	            
    	}
    }
	
	/**
	 * Fills dialog 2's views from the trackInfo fields.
	 */
	void updateTrackInfoViews()
	{
	            // Does nothing unless the dialog is meant to be showing and its view exists; the
	            // title falls back to the no-title string.
	            if(showingTrackInfo && trackInfoView != null)
	            {
	        		TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
	        		if(tv != null)
	        		{
	        			if(trackInfoTitle != null && trackInfoTitle.length() > 0)
	        			{
	        				tv.setText(trackInfoTitle);
	        			}
	        			else
	        			{
	        				tv.setText(getString(R.string.track_has_no_title));
	        			}
	        		}
	        		
            		// Artist, album, year, stream status and description are each a heading, a
            		// divider line and a text view, shown together when the string is non-empty
            		// and all hidden when it is null or empty.
            		View lineV = null;
            		View headingV = trackInfoView.findViewById(R.id.artist_heading);
            		tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            		if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            		{
	            		if(headingV != null)
	            		{
	            			headingV.setVisibility(View.VISIBLE);
	            		}
	            		lineV = trackInfoView.findViewById(R.id.artist_line);
	                	if(lineV != null)
	                	{
	                		lineV.setVisibility(View.VISIBLE);
	                	}
	            		if(tv != null)
	            		{
            				tv.setText(trackInfoArtist);
            				tv.setVisibility(View.VISIBLE);
	            		}
            		}
            		else
            		{
	            		if(headingV != null)
	            		{
	            			headingV.setVisibility(View.GONE);
	            		}
	            		lineV = trackInfoView.findViewById(R.id.artist_line);
	                	if(lineV != null)
	                	{
	                		lineV.setVisibility(View.GONE);
	                	}
	            		if(tv != null)
	            		{
            				tv.setVisibility(View.GONE);
	            		}
            		}
            		
            		// Album
            		headingV = trackInfoView.findViewById(R.id.album_heading);
            		tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            		if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            		{
	            		if(headingV != null)
	            		{
	            			headingV.setVisibility(View.VISIBLE);
	            		}
	            		lineV = trackInfoView.findViewById(R.id.album_line);
	                	if(lineV != null)
	                	{
	                		lineV.setVisibility(View.VISIBLE);
	                	}
	            		if(tv != null)
	            		{
            				tv.setText(trackInfoAlbum);
            				tv.setVisibility(View.VISIBLE);
	            		}
            		}
            		else
            		{
	            		if(headingV != null)
	            		{
	            			headingV.setVisibility(View.GONE);
	            		}
	            		lineV = trackInfoView.findViewById(R.id.album_line);
	                	if(lineV != null)
	                	{
	                		lineV.setVisibility(View.GONE);
	                	}
	            		if(tv != null)
	            		{
            				tv.setVisibility(View.GONE);
	            		}
            		}
            		
            		// Year
            		headingV = trackInfoView.findViewById(R.id.year_heading);
            		tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            		if(trackInfoYear != null && trackInfoYear.length() > 0)
            		{
	            		if(headingV != null)
	            		{
	            			headingV.setVisibility(View.VISIBLE);
	            		}
	            		lineV = trackInfoView.findViewById(R.id.year_line);
	                	if(lineV != null)
	                	{
	                		lineV.setVisibility(View.VISIBLE);
	                	}
	            		if(tv != null)
	            		{
            				tv.setText(trackInfoYear);
            				tv.setVisibility(View.VISIBLE);
	            		}
            		}
            		else
            		{
	            		if(headingV != null)
	            		{
	            			headingV.setVisibility(View.GONE);
	            		}
	            		lineV = trackInfoView.findViewById(R.id.year_line);
	                	if(lineV != null)
	                	{
	                		lineV.setVisibility(View.GONE);
	                	}
	            		if(tv != null)
	            		{
            				tv.setVisibility(View.GONE);
	            		}
            		}
            		
            		// Shoutcast
            		headingV = trackInfoView.findViewById(R.id.shoutcast_heading);
            		tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            		if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            		{
	            		if(headingV != null)
	            		{
	            			headingV.setVisibility(View.VISIBLE);
	            		}
	            		lineV = trackInfoView.findViewById(R.id.shoutcast_line);
	                	if(lineV != null)
	                	{
	                		lineV.setVisibility(View.VISIBLE);
	                	}
	            		if(tv != null)
	            		{
            				tv.setText(trackInfoShoutcast);
            				tv.setVisibility(View.VISIBLE);
	            		}
            		}
            		else
            		{
	            		if(headingV != null)
	            		{
	            			headingV.setVisibility(View.GONE);
	            		}
	            		lineV = trackInfoView.findViewById(R.id.shoutcast_line);
	                	if(lineV != null)
	                	{
	                		lineV.setVisibility(View.GONE);
	                	}
	            		if(tv != null)
	            		{
            				tv.setVisibility(View.GONE);
	            		}
            		}
	        		
            		headingV = trackInfoView.findViewById(R.id.description_heading);
            		tv = (TextView) trackInfoView.findViewById(R.id.description_text);
	        		if(trackInfoDescription != null && trackInfoDescription.length() > 0)
	        		{
	            		if(headingV != null)
	            		{
	            			headingV.setVisibility(View.VISIBLE);
	            		}
	            		lineV = trackInfoView.findViewById(R.id.description_line);
	                	if(lineV != null)
	                	{
	                		lineV.setVisibility(View.VISIBLE);
	                	}
	        			if(tv != null)
	        			{
	        				tv.setText(trackInfoDescription);
	        				tv.setVisibility(View.VISIBLE);
	        				// The scroll is posted so it runs after the dialog lays out, since
	        				// scrolling an unmeasured view has no effect; it is only restored when
	        				// a description is shown.
	        				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	        		        if(scrollView != null)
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
	            		if(headingV != null)
	            		{
	            			headingV.setVisibility(View.GONE);
	            		}
	            		lineV = trackInfoView.findViewById(R.id.description_line);
	                	if(lineV != null)
	                	{
	                		lineV.setVisibility(View.GONE);
	                	}
	        			if(tv != null)
	        			{
	        				tv.setVisibility(View.GONE);
	        			}
	        		}
	            }
	}
	
	/**
	 * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}
	
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata)
	{
        String description;
        // ShoutcastMetadata.empty() is compared by identity, so only that exact object means no
        // metadata.
        if(metadata != null && metadata != ShoutcastMetadata.empty())
        {
            // Example: item title "Radio X" and song title "Tune" give a title of "Radio X", two
            // line separators, then "Tune".
            String eol = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Any non-zero online value counts as online.
            description = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            description += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
            description += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
            description += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
            description += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            description = "";
        }
        
        // The stream status lines are online or offline, current and unique listeners, peak, max
        // and bitrate; artist, album and year are blanked because stream metadata carries none.
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}
	
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
        // The fetch state is cleared on the calling thread; removing the progress dialog and
        // showing dialog 2 are posted to the handler, so they run on the main thread.
        pendingTask = null;
        pendingItem = null;
        if(handler != null)
        {
	        handler.post(new Runnable()
	        {
				@Override
				public void run()
				{
			        removeDialog(3);
			        setTrackInfo(item, metadata);
	                trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(2);
	                isNewBadHtml(item.uri);
				}
			});
        }
	}
	
	void resetTrackInfoScrollers()
	{
		trackInfoScrollY = 0;
	}
	
	/**
	 * The fetch is over: forgets the task and the pending item, as showTrackInfo does.
	 */
	void prepareTrackInfoDialog()
	{
		pendingTask = null;
		pendingItem = null;
	}
	
	/**
	 * Resolves the name through the cache service and checks the file on disk; CacheSyncTask calls
	 * it from its worker thread.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	// Called after the playlist is available
    private void refreshAdapter()
    {
    	// Does nothing without a RecyclerView; the adapter is created once with this activity as
    	// context and as its item-click and context-menu listener, and later calls only swap its
    	// playlist.
    	if(recyclerView == null)
		{
			return;
		}
    	
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
                    R.layout.audio_list_row_audio600141));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

        // Scrolls back to the row saved under "listIndex" by savePlaybackState, or row 0 when none
        // was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // The playlist is here: check the cache against it (onStop cancels the task)
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
        
        // Auto-play needs both the playlist and the service; if the service is not connected yet,
        // onServiceConnected handles it instead.
        if(playlist != null && audioService != null)
        {
        	if(autoPlayTrack >= 0)
            {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                
                // Start playing the desired track if the player is stopped or paused on another playlist
            	if(audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
            	{
            		playTrack(autoPlayTrack);
            	}
                
            	// Cleared whether or not the track played, so the intent's track is tried at most
            	// once. Example: track 2 is requested while the service is paused on this same
            	// playlist, so nothing plays and the request is dropped.
            	autoPlayTrack = -1;
            }
            else
            {
            	// Returns early with no pending auto-play, which skips the reset below.
            	if(!autoPlayPending)
            	{
            		return;
            	}
            	
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                
                // Start playing the first track if the player is stopped or paused on another playlist
            	if(audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
            	{
            		playTrack(0);
            	}
            }
        	
        	autoPlayPending = false;
        }
    }
    
    // Points the service at the reloaded playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
    	// Carries the service's current track over to the reloaded playlist: if the service's
    	// playlist is a different playlist, the method returns and the service keeps its own.
    	if(audioService != null && newPlaylist != null)
    	{
    		Playlist oldPlaylist = audioService.getPlaylist();
    		if(oldPlaylist != null)
    		{
    			Playlist.validate();
    			
    			// Only when the service's playlist is not equal to the activity's is the current
    			// track searched for in the new one.
    			if(!oldPlaylist.isEqualTo(playlist))
    			{
    				if(!oldPlaylist.isSamePlaylist(newPlaylist))
    				{
    					return;
    				}
    				
    				int trackIndex = oldPlaylist.getCurrentIndex();
    				// The old current index is kept when its item is the one the service is
    				// playing; otherwise the playing item is found in the new playlist by item,
    				// then by URI, and -1 when neither matches. Example: old index 3, but the
    				// playing item now sits at 5, so the current index becomes 5.
    				if(trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
    				{
    					AudioItem playingAudioItem = audioService.getCurrentItem();
    					if(playingAudioItem != null)
    					{
    						trackIndex = newPlaylist.indexOf(playingAudioItem);
    						if(trackIndex == -1)
    						{
    							trackIndex = newPlaylist.indexOf(playingAudioItem.uri);
    						}
    					}
    					else
    					{
    						trackIndex = -1;
    					}
    				}
    				
    				if(newPlaylist.isValidIndex(trackIndex))
    				{
    					newPlaylist.setCurrentIndex(trackIndex);
    				}
    			}
    			
    			// Set the playlist's state to the service's state
    			newPlaylist.playerState = audioService.getState();
    		}
    		
    		// Reached when the service had no playlist, had this same playlist, or had one that
    		// matches the reload. The failure count (startIndex) is reset with every swap.
    		audioService.setPlaylist(newPlaylist);
    		audioService.startIndex = 0;
    	}
    }
    
    @Override
    public void onItemClick(int position)
    {
    	// Negative positions are ignored.
    	if(position < 0)
    	{
    		return;
    	}
    	
    	playTrack(position);
    	sendAnalyticsEvent();
    	getActivityTitleForAnalytics();
    }
    
    @Override
    public void onClick(View view)
    {
    	if(view != null)
    	{
    		int id = view.getId();
    		// Play always hands this playlist to the service and plays its current index, or 0
    		// when there is no playlist, even if the service was playing another playlist.
    		if(id == R.id.play)
    		{
    			if(audioService != null)
    			{
    				audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
            		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            		intent.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                	intent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
            		startService(intent);
                	sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
    			}
    		}
    		else if(id == R.id.pause)
    		{
    			if(audioService != null)
    			{
    	    		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    			}
    		}
    		else if(id == R.id.stop)
    		{
    			if(audioService != null)
    			{
    	    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
    		}
    		else if(id == R.id.indicator_shuffle)
    		{
    			// Shuffle toggles between its two modes using the saved value, not the playlist's
    			// field.
    			if(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
    			{
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			}
    			else
    			{
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		}
    		else if(id == R.id.indicator_repeat)
    		{
    			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing
    			// a toast.
    			Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
	        	switch(currentRepeatMode)
	        	{
	    			case ALL_TRACKS:
    					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	    				break;
	    	
	    			case ONE_TRACK:
	    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    				break;
	    	
	    			case OFF:
	    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    				break;
	        	}
    		}
    		else if(id == R.id.prev)
    		{
    			// When the service is on this playlist it moves tracks itself; otherwise only the
    			// local current index moves and the list redraws, with no playback.
    			if(isServiceOnThisPlaylist())
    			{
	    			startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
    			}
    			else if(playlist != null)
    			{
    				playlist.previous();
    				
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if(adapter != null)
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
    		else if(id == R.id.next)
    		{
    			if(isServiceOnThisPlaylist())
    			{
	    			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
    			}
    			else if(playlist != null)
    			{
    				playlist.advance(Playlist.TriggerType.MANUAL);
    				
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if(adapter != null)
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
    	}
    }

    /**
     * Set up the menu items in the actionbar
     * @param menu The menu
     * @return the result of super.onCreateOptionsMenu()
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is promoted to the action bar when showShareAction is set, otherwise removed;
        // refresh is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction)
        {
        	// Move the share option to the action bar
    		MenuItem item = menu.findItem(R.id.share);
    		if(item != null)
    		{
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if(item != null)
    			{
	        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				item.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
        }
        else
        {
        	// Remove the menu item
        	menu.removeItem(R.id.share);
        }
        
        if(needRefreshAction)
        {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	// Starts a spinner that was requested before the menu existed.
        	if(refreshAnimating)
        	{
    			startRefreshAnimation();
        	}
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the current shuffle and repeat modes in the menu
     * @param menu the menu to modify
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	
    	// Checks the radio entries that match the saved shuffle and repeat modes each time the
    	// menu opens.
    	MenuItem modMenuItem = menu.findItem(R.id.shuffle_mode);
    	if(modMenuItem != null)
        {
    		SubMenu subMenu = modMenuItem.getSubMenu();
    		if(subMenu != null)
	    	{
    			Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
    			modMenuItem = subMenu.findItem(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if(modMenuItem != null)
    			{
    				modMenuItem.setChecked(true);
    			}
	    	}
        }

    	modMenuItem = menu.findItem(R.id.repeat_mode);
    	if(modMenuItem != null)
        {
    		SubMenu subMenu = modMenuItem.getSubMenu();
    		if(subMenu != null)
	    	{
    			int item;
    			Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
				switch(currentRepeatMode)
				{
					case ALL_TRACKS:
						item = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						item = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						item = R.id.repeat_mode_off;
						break;
				}
				
    			modMenuItem = subMenu.findItem(item);
    			if(modMenuItem != null)
    			{
    				modMenuItem.setChecked(true);
    			}
	    	}
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// Get the position from the ID that we set up
    	int pos = item.getItemId();
        
    	// onCreateContextMenu puts the track position in the item id and the action in the group
    	// id; an id of -1 is not one of these entries and goes to super.
    	if(pos == -1)
        {
        	return super.onContextItemSelected(item);
        }

    	boolean trackAction = false;
        switch(item.getGroupId())
        {
            // Ringtone actions first need the write-settings permission, then external storage;
            // the same codes 1, 2 and 3 run through both steps.
            case 1: // Ringtone
            	if(allowRingtone)
            	{
            		if(canWriteSettings())
            		{
            			setRingtoneWithPermission(1, pos);
            		}
            		else
            		{
            			requestWriteSettingsPermission(1, pos);
            		}
            	}
                break;
                
            case 2: // Notification sound
            	if(allowNotificationSound)
            	{
            		if(canWriteSettings())
            		{
            			setRingtoneWithPermission(2, pos);
            		}
            		else
            		{
            			requestWriteSettingsPermission(2, pos);
            		}
            	}
                break;
                
            case 3: // Alarm sound
            	if(allowAlarmSound)
            	{
            		if(canWriteSettings())
            		{
            			setRingtoneWithPermission(3, pos);
            		}
            		else
            		{
            			requestWriteSettingsPermission(3, pos);
            		}
            	}
            	break;

            // Shares the chosen track's description as plain text, with a toast when the item or
            // playlist is missing.
            case 4: // Share
            	if(allowShare)
            	{
	            	String message = null;
	        		AudioItem ai;
	    			if(playlist != null)
	    			{
	    				ai = playlist.getItem(pos);
	    				if(ai != null)
	    				{
	    					message = buildTrackDescription(ai);
	    					if(message.length() == 0)
	    					{
	    		            		message = getString(R.string.listening_to, AppUtils.getName(this, accentColor));
	    					}
	    				}
	    				else
	    				{
		                	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
		                		.show();
	    				}
	    			}
	    			else
	    			{
	                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
	                		.show();
	    			}
	                
	            	if(message != null)
	            	{
			        	Intent intent = new Intent(Intent.ACTION_SEND);
			        	intent.setType("text/plain");
			        	intent.putExtra(Intent.EXTRA_TEXT, message);
			        	startActivity(intent);
	            	}
            	}
            	break;
            	
			// Only records the item and shows dialog 3; onPrepareDialog starts the actual metadata
			// fetch.
			case 6: // Track info
	            if(playlist != null)
	            {
	                AudioItem audioItem = playlist.getItem(pos);
	                if(audioItem != null)
	                {
	                	audioItem.source.isLive();
	                    pendingItem = audioItem;
	                    showDialog(3);
	                }
	            }
				break;
				
			case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY: // Play after download
				if(playlist != null)
				{
					AudioItem ai = playlist.getItem(pos);
					if(ai != null && ai.isDownloadable() && !ai.source.isLive())
					{
						// The play and reload PendingIntents use two separate codes from
						// IdGenerator.next. A request code is part of a PendingIntent's identity,
						// so with one shared code the second would replace the first.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						
						String trackTitle = ai.title;
						
						// Build the intent with required information
						Intent intent = new Intent("com.mivorio.dev798759.app1041014.audio.action.PLAY",
								null, this, AudioService.class);
						
						// The PLAY intent is wrapped in a PendingIntent so the cache service can
						// start playback once the download finishes; the playlist id, manager
						// prefix and reload intent travel with it.
						intent.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", pos);
						intent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
						
						// Pass the playlist ID so the service can restore the current playlist
						if(playlist != null)
						{
							intent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_ID", playlist.id);
						}
						
						intent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_MANAGER_PREFIX", Audio600141_PlaylistManager.getPrefix());
						
						if(trackTitle != null && !trackTitle.isEmpty())
						{
							intent.putExtra("com.mivorio.dev798759.app1041014.extra.TITLE", trackTitle);
						}

						// Set up the intent for reloading the current playlist
						Intent loadIntent = Audio600141_PlaylistManager.createLoadIntent(this, "Audio600141_playlist.json");
						// The reload PendingIntent uses its own IdGenerator code, separate from
						// the play intent's requestCode taken above.
						intent.putExtra("com.mivorio.dev798759.app1041014.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if(pendingIntent == null)
						{
							// Unable to get a pending intent so we can't start the service
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
							break;
						}
						
						// A bound cache service starts the download directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY and the PendingIntent starts the service.
						if(audioCacheService != null)
						{
							audioCacheService.startDownload(ai.uri, false, true, pendingIntent);
						}
						else
						{
		                	Intent downloadIntent = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                	
		                	downloadIntent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", ai.uri);
		                	downloadIntent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", true);
		                	downloadIntent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY_INTENT", pendingIntent);
		                	
		                	startService(downloadIntent);
						}
						
						trackAction = true;
					}
				}
				break;
				
			// Downloads without playing; downloadable non-live items only, through the bound
			// service or a DOWNLOAD intent with AUTOPLAY false.
			case PlaylistAdapter.GROUP_DOWNLOAD: // Download
				if(playlist != null)
				{
					AudioItem ai = playlist.getItem(pos);
					if(ai != null && ai.isDownloadable() && !ai.source.isLive())
					{
						if(audioCacheService != null)
						{
							audioCacheService.download(ai.uri);
						}
						else
						{
				        	Intent intent = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        	
				        	intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", ai.uri);
				        	intent.putExtra("com.mivorio.dev798759.app1041014.extra.AUTOPLAY", false);
				        	
				        	startService(intent);
						}
					}
				}
				break;
				
			// Cancelling needs a bound cache service; without one the choice does nothing.
			case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD: // Cancel download
				if(playlist != null && audioCacheService != null)
				{
					AudioItem ai = playlist.getItem(pos);
					if(ai != null)
					{
						audioCacheService.cancelDownload(ai.uri);
					}
				}
				break;
				
			case PlaylistAdapter.GROUP_PLAY: // Play track
			case PlaylistAdapter.GROUP_RESUME:
				playTrack(pos);
				trackAction = true;
				break;
				
			// Pause and stop act only when the position is the service's current track on this
			// playlist; startIndex and auto-play are reset before the action is sent.
			case PlaylistAdapter.GROUP_PAUSE: // Pause track
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
				{
	                audioService.startIndex = 0;
	                audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case PlaylistAdapter.GROUP_STOP: // Stop track
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
				{
            		audioService.startIndex = 0;
            		audioService.setAutoPlay(false);
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			// Example: the current track is sought to 0 and its stored progress reset, while any
			// other track only has its stored progress reset, which needs a bound cache service.
			case PlaylistAdapter.GROUP_REWIND: // Rewind track
	        	if(audioService != null && playlist != null)
	        	{
	        		boolean changed = false;
	        		if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
	        		{
	        			audioService.startIndex = 0;
	        			audioService.setAutoPlay(false);
	        			audioService.seekTo(0);
	        			if(audioCacheService != null)
	        			{
	        				audioCacheService.setProgress2(playlist.getUri(pos), 0);
	        			}
	        			changed = true;
	        		}
	        		else if(audioCacheService != null)
	        		{
	        			audioCacheService.setProgress2(playlist.getUri(pos), 0);
	        			changed = true;
	        		}
	        		
	        		if(changed)
	        		{
	        			// Refresh the view
	        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        			if(adapter != null)
	        			{
	        				adapter.notifyDataSetChanged();
	        			}
	        		}
	        	}
				break;
				
			// Deletes the cached file through the bound service, or with a DELETE intent when the
			// service is not bound.
			case PlaylistAdapter.GROUP_REMOVE_DOWNLOAD: // Remove cached file
				if(playlist != null)
				{
					AudioItem ai = playlist.getItem(pos);
					if(ai != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.removeCachedFile(ai.uri);
						}
						else
						{
				        	Intent intent = new Intent("com.mivorio.dev798759.app1041014.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				        	
				        	intent.putExtra("com.mivorio.dev798759.app1041014.extra.FROM_URI", ai.uri);
				        	
				        	startService(intent);
						}
					}
				}
				break;
				
    		default:
    			return super.onContextItemSelected(item);
        }

    	// Track playback actions
    	if(trackAction)
    	{
    		sendAnalyticsEvent();
    		getActivityTitleForAnalytics();
    	}
    	
    	// Every action case reaching here counts as handled, even when its checks stopped it from
    	// doing anything.
    	return true;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
    	// Entries are added only for valid positions; each carries the action as its group and the
    	// position as its id, which onContextItemSelected decodes.
    	if(playlist != null && playlist.isValidIndex(position))
    	{
    		// Set the menu title
    		AudioItem ai = playlist.getItem(position);
    		if(ai != null)
    		{
    			menu.setHeaderTitle(ai.title);
                // Track info is offered only when the item exists; ringtone only on devices with
                // telephony, while notification, alarm and share depend only on their allow flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    		}
    		else
    		{
    	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    	
	    	if(allowRingtone)
	    	{
	    		if(hasPhoneTelephony())
	    		{
		        	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    		}
	    	}
	
	    	if(allowNotificationSound)
	    	{
	        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    	}
	
	    	if(allowAlarmSound)
	    	{
	        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    	}
	
	    	if(allowShare)
	    	{
	        	menu.add(4, position, 0, R.string.audio_context_menu_share);
	    	}
    	}
    }
    
	/**
	 * With a menu item, its action view becomes a spinning ProgressBar; without one,
	 * refreshAnimating records the request for onCreateOptionsMenu. Example: expandPlaylist called
	 * from onCreate before the menu exists.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
		}
		
		refreshAnimating = refreshMenuItem == null;
	}
	
	/**
	 * Clearing the action view restores the normal refresh icon.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		
		refreshAnimating = false;
	}
	
	/**
	 * The local current index moves first; the adapter supplies the item, and without an adapter
	 * or a service nothing is sent.
	 */
	private void playTrack(int pos)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(pos);
		}
		AudioItem ai = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null)
        {
        	ai = adapter.getItem(pos);
        }
        
        // The service takes this playlist and plays the position through a PLAY intent; titleView
        // is nulled so updatePlayerUi finds the view again.
        if(ai != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
        	
        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        	
        	intent.putExtra("com.mivorio.dev798759.app1041014.extra.TRACK_INDEX", pos);
        	
        	startService(intent);
        	
        	titleView = null;
            // After a disconnect audioService is still set but serviceBound is false, so the same
            // PLAY intent is used to bind again.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
            	updatePlayerUi();
            }
        }
	}
	
	/**
	 * Builds a description string for a track
	 * @param track the track whose description is required
	 * @return the "listening to" text for the track
	 */
	private String buildTrackDescription(AudioItem track)
	{
		// Example: title "Song", album "A", artist "B" and no year give "Song (A, B)"; a remote
		// track adds a space and its URI. With no title, the URI alone is used, and the result is
		// always wrapped in the listening_to string.
		String description = "";
		if(track != null)
		{
	    	String title = track.title;
			if(title != null && title.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if(hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					
					if(hasAlbum)
					{
						title += album;
						if(hasArtist)
						{
							title += ", " + artist;
						}
						
						if(hasYear)
						{
							title += ", " + year;
						}
					}
					else if(hasArtist)
					{
						title += artist;
						if(hasYear)
						{
							title += ", " + year;
						}
					}
					else if(hasYear)
					{
						title += year;
					}
					
		    		title += ")";
				}
				
				if(track.isRemote())
				{
					if(title.length() > 0)
					{
						title = title + " ";
					}
					
					title += track.uri;
				}
				
				description = title;
			}
			else
			{
				String filename = track.uri;
				if(filename != null && filename.length() > 0)
				{
					description = track.uri;
				}
			}
        }
        
        return getString(R.string.listening_to, description);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if("com.mivorio.dev798759.app1041014.SetRingtoneService.RINGTONE_SET".equals(action))
        	{
        	}
        	else if("com.mivorio.dev798759.app1041014.SetRingtoneService.ERROR".equals(action))
        	{
        	}
        }
    }

	// Receives load, expand and save results from the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		/**
		 * Handles results from the playlist manager for load, not-loaded, expand, save and error
		 * broadcasts.
		 */
		@Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	
			if("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist counts as matching.
                boolean servicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
				// Use the current repeat/shuffle settings in case they changed while the PlaylistManager was running
				Playlist.RepeatMode saveRepeat = getSavedRepeatMode();
				Playlist.ShuffleMode saveShuffle = getSavedShuffleMode();

				// Modes saved while the manager ran are re-applied to the new playlist before it
				// is synced, shown and saved back.
				Playlist newPlaylist = Audio600141_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = saveRepeat;
					playlist.shuffleMode = saveShuffle;
					
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					
					savePlaylist();
					
					// Example: the service had no playlist, so it now receives the loaded one and
					// its startIndex is reset.
					if(servicePlaylistMatches)
					{
						// If the service was using this playlist then update it with the new content
						audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
					}
	                
	                updatePlayerUi();
	                
	                if(audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
	                {
	                	startBlinking();
	                }
				}
			}
			else if("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to building the playlist again from resources.
				expandPlaylist();
			}
			else if("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                // Same as a load, except that the manager already saved because of
                // SAVE_AFTER_EXPANDING; the spinner stops even if no playlist came back.
                boolean servicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
				Playlist.RepeatMode saveRepeat = getSavedRepeatMode();
				Playlist.ShuffleMode saveShuffle = getSavedShuffleMode();

				Playlist newPlaylist = Audio600141_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = saveRepeat;
					playlist.shuffleMode = saveShuffle;
					
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					
					if(servicePlaylistMatches)
					{
						audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
					}
				}
				
				stopRefreshAnimation();
			}
			else if("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev798759.app1041014.Audio600141.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev798759.app1041014.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// valueOf throws for a status name that isn't a PlaylistStatus constant. Only
					// ERROR_EXPANDING stops the animation; load and save errors are ignored.
					PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
					switch(loadStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
							
						case ERROR_SAVING:
						case ERROR_LOADING:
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
        public void onReceive(Context context, Intent intent)
        {
        }
	}
	
	// Updates the player controls from the audio service's broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver
    {
		/**
		 * Keeps the controls in step with the service's broadcasts for this playlist.
		 */
		@Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
        	
            // Ignore broadcasts unless the service is playing this playlist
            if(!isServiceOnThisPlaylist())
            {
        		return;
            }
            
            if("com.mivorio.dev798759.app1041014.broadcast.STATE_CHANGED".equals(action))
            {
            	String stateName = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.STATE");
            	intent.getIntExtra("com.mivorio.dev798759.app1041014.extra.PLAYER_TYPE", 0);
            	
            	// valueOf throws for a missing or unknown state name.
            	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            	switch(state)
            	{
            		case Preparing:
	                    if(audioService != null)
	                    {
	                    	setTrackTitle(audioService.getNowPlayingText());
	                    }
	                    updatePlayPauseButtons(true);
		            	stopBlinking();
		        		if(progressBar != null)
		        		{
		        			progressBar.setProgress(0);
		        		}
		        		setCurrentTimeText("0:00");
	        			break;
	        			
            		// Stopped resets progress and clears a real title to blank, leaving the
            		// no-track text as it is.
            		case Stopped:
            			resetProgress();
		                updatePlayPauseButtons(false);
		            	stopBlinking();
		
		                if(statusText != null && !statusText.equals(getString(R.string.no_track)))
		                {
		                	setTrackTitle("");
		                }
	        			break;
	        			
	        		// Playing does a full refresh, which also restarts the once-a-second progress
	        		// chain.
	        		case Playing:
	                    updatePlayerUi();
	                    updatePlayPauseButtons(true);
		            	stopBlinking();
	        			break;
	        			
            		case Paused:
	        			updatePlayPauseButtons(false);
	        			startBlinking();
	        			break;
	        			
	        		default:
	        			break;
            	}

        		// Every state change redraws the list so row status icons follow the player.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if(adapter != null)
        		{
	            	adapter.notifyDataSetChanged();
        		}
        		
            	return;
	        }
            else if("com.mivorio.dev798759.app1041014.broadcast.POSITION_CHANGED".equals(action))
	        {
        		// The position extra defaults to 0 when absent.
        		if(progressBar != null)
        		{
        			int pos = intent.getIntExtra("com.mivorio.dev798759.app1041014.extra.SEEK_POSITION", 0);
        			
        			// Update the seekbar and current time label
            		progressBar.setProgress(pos);
        			setCurrentTimeText(TimeFormatter.format(pos));
        		}
            	
            	return;
            }
            else if("com.mivorio.dev798759.app1041014.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleText = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; while stopped with a real title already
                // shown, the title is blanked instead. Example: stopped showing "Tune", new text
                // "Next", so the title becomes blank.
                if(titleText == null || titleText.length() == 0)
                {
                	titleText = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
	            	if(statusText != null && !statusText.equals(getString(R.string.no_track)))
	            	{
	            		titleText = "";
	            	}
                }
                
                setTrackTitle(titleText);
	        }
            else if("com.mivorio.dev798759.app1041014.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev798759.app1041014.broadcast.ERROR".equals(action))
            {
                // Service errors are shown in the title slot, replacing the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev798759.app1041014.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                	setTrackTitle(errorMessage);
                }
	        }
        }
    }
    
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
        if(message != null && message.length() > 0)
        {
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
        }
	}
	
	/**
	 * Checks the cache against the playlist, fixes stale statuses and restarts queued downloads
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * Set before execute; doInBackground reads the activity's playlist and services directly
		 * from its worker thread.
		 */
		Audio600141				activity;
		
		@Override
		protected Object doInBackground(Object... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			
			if(currentPlaylist != null && activity.audioCacheService != null)
			{
				// Storage and download availability are read once, before the loop, and used for
				// every item.
				boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
				boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
				
				// With the service bound, stale statuses are also repaired and the current track
				// mirrors the player; without it, only the pinned and downloaded rules are
				// applied.
				if(activity.audioService != null)
				{
					boolean isServicesPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, isServicesPlaylistCurrent alone
					// makes every PLAYING or STREAMING entry reset to STOPPED and skips the
					// mirroring step.
					AudioItem ai = isServicesPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String imageKey = item.uri;
							boolean isServicesPlaylistCurrentTrack = item.matches(ai);
						
							if(activity.audioCacheService.isTracked(imageKey))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(imageKey);
								
								// Pinned entries whose file is missing, or whose storage is
								// unavailable, are unpinned; unpinned DOWNLOADED entries are
								// pinned when the file exists and reset to NONE when it does not.
								if(cacheItem.persistent)
								{
									if(!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										// Item is pinned but not on disk so unpin it
										activity.audioCacheService.setPersistent(imageKey, false);
										modified = true;
									}
								}
								else if(cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
								{
									if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setPersistent(imageKey, true);
									}
									else
									{
										// Reset the status to NONE
										activity.audioCacheService.setStatus(imageKey, CacheItem.CacheItemStatus.NONE);
									}

									modified = true;
								}
								
								// A QUEUED entry restarts its download only when downloads are
								// allowed and the item is downloadable and not live.
								CacheItem.CacheItemStatus status = cacheItem.status;
							
								// Restart a queued download if needed
								if(downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED)
								{
									if(item.isDownloadable() && !item.source.isLive())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								// Reset if marked playing or streaming but not the current track
								else if((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
										&& (!isServicesPlaylistCurrent || !isServicesPlaylistCurrentTrack))
								{
									activity.audioCacheService.setStatus(imageKey, CacheItem.CacheItemStatus.STOPPED);
									modified = true;
								}
							}
							
							// Mirror the player state for the current track
							if(isServicesPlaylistCurrent && isServicesPlaylistCurrentTrack)
							{
								AudioCacheService cacheService;
								CacheItem.CacheItemStatus newStatus;
								
								// The current track's status becomes STREAMING or PLAYING while
								// playing and PAUSED while paused; for a stopped player, continue
								// leaves it untouched.
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										cacheService = activity.audioCacheService;
										newStatus = CacheItem.CacheItemStatus.STREAMING;
									}
									else
									{
										cacheService = activity.audioCacheService;
										newStatus = CacheItem.CacheItemStatus.PLAYING;
									}
								}
								else
								{
									if(!activity.audioService.isPaused())
									{
										continue;
									}
									
									cacheService = activity.audioCacheService;
									newStatus = CacheItem.CacheItemStatus.PAUSED;
								}
								
								cacheService.setStatus(imageKey, newStatus);
								modified = true;
							}
						}
					}
				}
				else
				{
					// Without the service, continue skips unchanged items, so only real pin or
					// status changes set modified.
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String fileId = item.uri;
							if(activity.audioCacheService.isTracked(fileId))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fileId);
								
								if(cacheItem.persistent)
								{
									if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									
									// Item is pinned but not on disk so unpin it
									activity.audioCacheService.setPersistent(fileId, false);
								}
								else
								{
									if(cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
									{
										continue;
									}
									
									if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setPersistent(fileId, true);
									}
									else
									{
										// Reset the status to NONE
										activity.audioCacheService.setStatus(fileId, CacheItem.CacheItemStatus.NONE);
									}
								}
								
								modified = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
        		AudioCacheService cacheService = activity.audioCacheService;
			}
			
			// Returns whether any cache entry was changed, which onPostExecute uses to decide on a
			// redraw.
			return new Boolean(modified);
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean modified = (Boolean) result;
			
			// Redraws the list only when something changed and the task was not cancelled.
			if(!isCancelled() && modified && activity.recyclerView != null)
			{
	    		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	    		if(adapter != null)
	    		{
	            	adapter.notifyDataSetChanged();
	    		}
			}
		}
	}
}
