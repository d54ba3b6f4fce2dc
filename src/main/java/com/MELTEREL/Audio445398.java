/*
 * Runs a music-player screen that lists a playlist of tracks in a RecyclerView, controls playback
 * through a bound AudioService, and tracks downloads through a bound AudioCacheService. onCreate
 * either builds the playlist straight from resource arrays or, when those arrays are expandable,
 * asks Audio445398_PlaylistManager to load or expand it; the manager's broadcasts later swap the
 * new playlist in and pass it to the service. onStart binds both services and registers three
 * local broadcast receivers, and onStop unbinds, unregisters, saves and stops the blinker in
 * return. Playback changes come back from the service as local broadcasts, which drive the seek
 * bar, title text, play/pause buttons and a blinking time label. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local and the service playlist, while track
 * context menus lead to sound setting behind permission checks, sharing, cache actions and a
 * track-info dialog filled by background tasks.
 */
package com.MELTEREL;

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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio445398
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * The activity's own copy of the playlist. Most decisions compare it with the service's
	 * playlist through isSameAs rather than by reference, and it is replaced wholesale when the
	 * playlist manager reports a load or an expansion.
	 */
	private Playlist playlist;
	/**
	 * Together with pendingTrackIndex, this remembers which sound type (1 ringtone, 2
	 * notification, 3 alarm) and which track a permission round trip is for. -1 means nothing is
	 * pending, and every path that finishes or dismisses the request resets both fields to -1.
	 */
	private int pendingRequestCode  = -1;
	private int pendingTrackIndex   = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart, so a preference change takes effect the
	 * next time the screen becomes visible.
	 */
	private PlayerType playerType   = PlayerType.STREAM;
	private Toast   toast           = null;
	/**
	 * True when the options menu should keep the refresh item. It is saved in the instance bundle
	 * and is set whenever the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * Set when showRefreshAction runs before the menu item exists. onCreateOptionsMenu then
	 * expands the refresh action once the menu is built, and the flag survives recreation through
	 * the bundle.
	 */
	private boolean progressWhenReady;
	/**
	 * True while the track-info dialog is meant to be on screen. Both dialog buttons clear it, and
	 * onSaveInstanceState uses it to decide whether to record the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * Records whether the resource arrays describe an expandable playlist. onStop and onRestart
	 * only save, load or expand through the playlist manager when this is true.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Asks for track 0 to start once both the playlist and the service are available. onCreate
	 * clears it, and it is consumed in onServiceConnected or refreshAdapter, whichever first has
	 * both.
	 */
	private boolean autoPlayPending;

	private TextView  trackTitleView;
	private TextView  currentTimeView;
	/**
	 * accentColor tints the transport buttons, title and time labels, and iconColor tints the
	 * shuffle and repeat indicators while they are in their inactive state. applyThemeColors
	 * recomputes both.
	 */
	private int       accentColor   = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int       iconColor     = -536870913;
	private View      trackInfoView;
	private TextView  totalTimeView;
	/**
	 * -1 means the theme color has not been resolved yet. onCreate resolves it once, and the share
	 * paths pass it to ActivityUtils.getAppName.
	 */
	int       themeColor    = -1;
	private int       toolbarColor;

	/**
	 * The running cache-sync pass, if any. startCacheSync cancels the previous task before
	 * starting a new one, and onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver    audioServiceReceiver;
	private SetRingtoneReceiver     ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * serviceBound turns true only in onServiceConnected, whereas serviceBinding is raised as soon
	 * as bindService is called. Checking both in onStart stops a second bind while a connection is
	 * still on its way, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * A track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
	 * It is reset to -1 once consumed, and the track only starts when the service is stopped, or
	 * paused on a different playlist, so a playing track is never cut off.
	 */
	private int autoPlayTrack     = -1;

	private LocalBroadcastManager broadcastManager;

	private boolean ringtoneEnabled        = true;
	private boolean notificationEnabled    = true;
	private boolean alarmEnabled           = true;
	private boolean shareEnabled           = true;
	private boolean shareActionEnabled     = true;

	/**
	 * The last text passed to setTrackTitleText. It is kept even when the title view cannot be
	 * found so that it can be saved and restored, and several checks compare it with the no_track
	 * string.
	 */
	private String statusText;
	/**
	 * The visibility the next blinker tick applies to the current-time label. Because it starts
	 * false, the first tick hides the label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity. Task callbacks post dialog changes through
	 * it so that they run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * cacheBound follows the cache connection. cacheObserver is cleared when that connection
	 * drops.
	 */
	private boolean cacheBound;
	private AdHelper cacheObserver;
	private AudioService      audioService;
	private AudioCacheService audioCacheService;
	private SeekBar           seekBar;
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	private static boolean initialized = true;
	/**
	 * The display rotation recorded in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * Vertical scroll offset of the track-info dialog's scroll view. It is captured on save while
	 * the dialog shows, reset to 0 for each new info, and reapplied after the description is laid
	 * out.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown in the track-info dialog. onPrepareDialog shows each optional section only when
	 * its string is non-empty, and all six survive recreation through the bundle.
	 */
	String    trackInfoTitle;
	String    trackInfoAlbum;
	String    trackInfoArtist;
	String    trackInfoYear;
	String    trackInfoShoutcast;
	String    trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to start the fetch, and cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Asynchronous task for fetching track info for user selection
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live stream's uri by hasChangedHtml. When the two are equal, no remote fetch
	 * starts and the dialog is shown with empty stream info. It is marked volatile because the
	 * error callback of the remote task also writes it.
	 */
	volatile String lastBadHtml;

	/**
	 * Both are set in onCreate and shared with the adapter code, the scroll-position helpers and
	 * every place that asks the adapter to redraw.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Runs when the audio service binds. The activity caches the service, refreshes the playback
	 * UI and then reconciles playlists: it adopts the service's instance when both describe the
	 * same playlist, or gives the service its own when the service has none. Any pending autoplay
	 * is consumed last.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Because we have bound to an explicit service that is running in this app's process, we can cast its
			// binder to its internal class and access methods directly
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// After a rebind, a paused track on this playlist resumes the blinking time label that
			// onStop had stopped.
			if(audioService != null && isCurrentTrackPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
				{startBlinking();}

			if(playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();

				if(newPlaylist != null && newPlaylist.size() != 0)
				{
					// Taking over the service's instance keeps the current index and player state
					// the service already holds, rather than this screen's separate copy.
					if(playlist.isSameAs(newPlaylist))
					{
						playlist = newPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				else
				{
					// The service had no playlist, or an empty one, so this screen's playlist
					// becomes the service's. A zero start position and no auto start mean the
					// service waits for an explicit play.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				if(autoPlayTrack >= 0)
				{
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

					// Example: if the service is playing another screen's playlist, nothing
					// starts; if it is paused on another playlist, autoPlayTrack starts; if it is
					// paused on this same playlist, the track is left alone.
					if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					{
						playTrackAt(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn now because, without saved preferences, the mode getters
			// fall back to the playlist or service, which may only just have become available.
			updateShuffleIndicator(getShuffleModeOrDefault());
			updateRepeatIndicator(getRepeatModeOrDefault());
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps its old reference until onDestroy, so
			// code that checks audioService for null can still reach it.
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service binds. It makes audio_cache.dat the active cache, folds this
	 * screen's own cache file into it, and only then starts a sync pass so that the pass sees the
	 * merged entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Because we have bound to an explicit service that is running in this app's process, we can cast its
			// binder to its internal class and access methods directly
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio445398_cache.dat");
			startCacheSync();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Losing the connection also drops the observer. audioCacheService itself is kept, so
			// the null checks elsewhere do not notice the drop.
			cacheObserver = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, giving a blink while
	 * playback is paused. Blinker decides the timing, and the tick does nothing before the label
	 * has been looked up.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable()
	{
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

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    // Builds the UI, restores saved state, and then either builds the playlist at once or
	    // hands it to the playlist manager. Nothing here touches the services, since binding
	    // happens in onStart.
	    super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445398_activity_title);

	    // The ViewStub is inflated with NO_ID so the inflated root keeps the id from its own
	    // layout. If inflation returns nothing, the stub is hidden so it takes no space.
	    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
	    if(musicControls != null)
	    {
		    musicControls.setLayoutResource(R.layout.music_controls);
		    musicControls.setInflatedId(View.NO_ID);
			View visibleLayout = musicControls.inflate();
		    if(visibleLayout == null)
		    {
			    musicControls.setVisibility(View.GONE);
		    }
	    }

		// The play and pause buttons are cached in fields that updatePlayPauseButtons shares. The
		// other controls are only needed long enough to attach this activity as their click
		// listener.
		if(playButton == null)
			{playButton = (ImageButton)findViewById(R.id.play);}
		if(playButton != null)
			{playButton.setOnClickListener(this);}
		if(pauseButton == null)
			{pauseButton = (ImageButton)findViewById(R.id.pause);}
		if(pauseButton != null)
			{pauseButton.setOnClickListener(this);}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if(prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if(next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

		if(repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change,
		// which happens on every redraw.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeColor == -1)
			{themeColor = ActivityUtils.getThemeColor(this);}

		// Restores what onSaveInstanceState stored, using the same key strings. A rename on either
		// side silently loses that value.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml      = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText  = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				// Restoring the title text early means the title shows before the service has
				// reconnected.
				setTrackTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh       = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

	    Intent intent = getIntent();
	    if(intent != null)
	    {
			// The intent can ask for a track to start as soon as the playlist and the service are
			// both ready. The notification flag is read but does not change anything here.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
	    }

		autoPlayPending = false;

		// When the manager is idle, the arrays decide the path: expandable ones request a load of
		// the saved JSON, and fixed ones are built into a playlist right away and shown.
		if(!Audio445398_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445398_track_types, R.array.Audio445398_track_files);
			if(playlistExpandable)
			{
				needRefresh = true;

				boolean alwaysRefresh = (showingTrackInfo || pendingItem != null);
				// The maximum age is 0 while track info is showing or pending, and one day
				// (24*60*60*1000 = 86,400,000 ms) otherwise.
				long updateInterval = alwaysRefresh ? 0L : 86400000L;
				loadPlaylistIfStale(updateInterval);
			}
			else
			{
				// The key and the owner class name must stay equal to those used in
				// expandPlaylist, because isSameAs between this playlist and the service's depends
				// on them.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio445398/playlist_16";

				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
				           R.array.Audio445398_track_files,
				           R.array.Audio445398_track_titles,
				           R.array.Audio445398_track_descriptions,
				           R.array.Audio445398_track_types);

				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleModeOrDefault();
				trackExpander.repeatMode = getRepeatModeOrDefault();

				// The class name is the playlist's owner; isSameAs comparisons with the service's
				// playlist depend on the key above matching across rebuilds.
				trackExpander.ownerClassName = getClass().getName();

				playlist = trackExpander.build();

				refreshAdapter();
			}
		}
		else
		{
			// The manager is already busy, so no new request is sent. The expandable flag is
			// recomputed only on a fresh start, since on recreation the restored value is kept.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio445398_track_types, R.array.Audio445398_track_files);
				needRefresh = playlistExpandable;
			}

			// An expansion is already running, so the refresh spinner is shown. If the menu is not
			// built yet, showRefreshAction defers it through progressWhenReady.
			if(Audio445398_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if(display != null)
	    {
		    displayRotation = display.getRotation();
	    }

		// -1 tells applyThemeColors to derive the accent from the toolbar theme rather than from a
		// palette swatch.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Raised when the system retains a non-configuration instance, and lowered again in
		// onPause.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read fresh on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Now bind to local service
		Intent serviceIntent;
		// Both services are bound inside the same guard, so the cache service is only bound when
		// the audio service is. The audio intent asks for player type 0.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			serviceIntent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register a BroadcastReceiver to listen for status changes
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MELTEREL.Audio445398.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MELTEREL.Audio445398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MELTEREL.Audio445398.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MELTEREL.Audio445398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MELTEREL.Audio445398.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// This refresh runs before the services connect, so at first it shows the no-track state.
		// onServiceConnected refreshes again once the service is known.
		refreshPlaybackUi();
	}

	@Override
	public void onResume()
	{
	    super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
    }

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the first fully visible row, the player state and the current track index to this
		// activity's preferences. refreshAdapter restores the row later.
		saveListScrollPosition();

		retainingInstance = false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved only when the manager is not already saving or
		// expanding, so this save does not overlap its own work.
		if(playlistExpandable && !Audio445398_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			// The sync task reads the cache service, and that service is unbound a few lines
			// later.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blinker is stopped and the label forced visible so that the time is not left hidden
		// while the screen is away.
		progressBlinker.stop();
		if(currentTimeView != null)
			{currentTimeView.setVisibility(View.VISIBLE);}

		// The title view and seek bar are dropped so they are looked up again after restart. A
		// null trackTitleView also makes refreshPlaybackUi re-fetch the now-playing text.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any track-info fetch so that its callbacks do not show dialogs on a destroyed
		// activity.
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if(pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only read while the info dialog shows. Otherwise the last stored
		// trackInfoScrollY stays in memory but is not written to the bundle.
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
    public void onBackPressed()
    {
	    super.onBackPressed();
    }

	private void applyThemeColors(int id)
	{
		// With -1, the accent is the primary color of the toolbar theme; when no toolbar theme
		// resolves, accentColor keeps its previous value. Any other id is used directly as the
		// accent.
		if(id == -1)
		{
			int toolbarThemeId        = ThemeUtils.resolveResourceId(this,  R.attr.toolbar_theme);

			if(toolbarThemeId != 0)
			{
				id = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
				accentColor = id;
			}
		}
		else
		{
			accentColor = id;
		}

		// iconColor starts as the accent and is replaced by the toolbar theme's secondary color,
		// for which the accent is passed as the fallback argument.
		iconColor = accentColor;

		int toolbarThemeId        = ThemeUtils.resolveResourceId(this,  R.attr.toolbar_theme);

		if(toolbarThemeId != 0)
		{
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId), accentColor);
		}

		// Views are looked up by id here rather than through the cached fields, so tinting works
		// even before those fields are filled.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null)
			{playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
			{pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			{titleView.setTextColor(accentColor);}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			{currentTimeView.setTextColor(accentColor);}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if(prevButton != null)
			{prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if(nextButton != null)
			{nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
			{shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
			{repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			{totalTimeView.setTextColor(accentColor);}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int accentColor)
	{
		// A swatch of -1 leaves the control bar's background unchanged, but the accent color is
		// still applied.
		if(swatch != -1)
		{
			toolbarColor = swatch;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
    protected boolean isParentReachable()
    {
		return navigationHelper.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray()
	{
	    return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored so that playTrackAt never receives them.
		if(position < 0) {return;}

		playTrackAt(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The menu encodes the action in the group id and the track position in the item id.
		// onContextItemSelected decodes both, so these group numbers must match its cases.
		if(playlist == null) {return;}
		// If position is not valid, return now
		if(!playlist.isValidIndex(position)) {return;}

		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with a phone radio, which matches the check
		// setAsSound repeats before acting.
		if(ringtoneEnabled && hasPhoneService())
			{menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);}
		if(notificationEnabled)
			{menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);}
		if(alarmEnabled)
			{menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);}
		if(shareEnabled)
			{menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

    	inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share item is pinned as an action with its icon; otherwise
		// it is removed from the menu.
		if(shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is only kept while a refresh is possible. showRefreshAction and
		// hideRefreshAction do nothing to the menu while it is null.
		if(needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(progressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry for the current shuffle mode. Any mode other than SEQUENTIAL
		// checks shuffle_mode_on.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				// Repeat OFF, and any mode without its own case, checks repeat_mode_off.
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				int checkedId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ONE_TRACK:
					{
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled;

	    // Handle item selection
    	switch(item.getItemId())
    	{
	        case R.id.refresh:
	        {
		        saveListScrollPosition();
		        expandPlaylist();
		        buildEventName();
		        getActivityTitleForAnalytics();
		        handled = true;
		        break;
	        }
	        case R.id.share:
	        {
		        // The share text prefers the service's now-playing text, with the stream URL added
		        // for remote items. Without a service track, it uses the local current item, and
		        // it falls back to the app name when both yield nothing.
		        String nowPlaying = "";

			    if(audioService != null && audioService.hasTrack())
			    {
				    String title = audioService.getNowPlayingText();
				    // The no_track placeholder is not shared, because it names no real track.
				    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				    {
					    nowPlaying = getString(R.string.listening_to, title);
				    }

				    AudioItem audioItem = audioService.getCurrentItem();
				    if(audioItem != null)
				    {
					    if(audioItem.isRemote())
					    {
						    if(nowPlaying.length() > 0) {nowPlaying += " ";}
						    nowPlaying += audioItem.uri;
					    }
				    }
			    }
			    else if(playlist != null)
			    {
				    if(playlist.getCurrentIndex() != -1)
				    {
					    String audioTitle = buildNowPlayingText(playlist.getCurrentItem());
					    nowPlaying = audioTitle;
				    }
			    }

			    if(nowPlaying.length() == 0)
			    {
				    nowPlaying = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
			    }

			    Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			    startActivity(intent);

			    handled = true;
			    break;
	        }
		    // Only a toast is shown for this item.
		    case R.id.goto_current_track:
		    {
			    Toast.makeText(this,
			                   R.string.no_current_track,
			                   Toast.LENGTH_LONG).show();
			    handled = true;
			    break;
		    }
		    case R.id.shuffle_mode_off:
		    {
			    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			    setShuffleMode(shuffleMode, null);
			    // The shuffle items return false so that the superclass also sees the selection.
			    handled = false; // Let the superclass handle it as well
			    break;
		    }
		    case R.id.shuffle_mode_on:
		    {
			    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			    setShuffleMode(shuffleMode, null);
			    handled = false; // Let the superclass handle it as well
			    break;
		    }
		    case R.id.repeat_mode_off:
		    {
			    // The repeat items are handled only when a playlist exists; otherwise the
			    // selection is passed to the superclass.
			    if(playlist != null)
			    {
				    repeatMode = Playlist.RepeatMode.OFF;
				    setRepeatMode(repeatMode, null);
				    handled = true;
			    }
			    else
			    {
				    handled = false;
			    }
			    break;
		    }
		    case R.id.repeat_mode_single:
		    {
			    if(playlist != null)
			    {
				    repeatMode = Playlist.RepeatMode.ONE_TRACK;
				    setRepeatMode(repeatMode, null);
				    handled = true;
			    }
			    else
			    {
				    handled = false;
			    }
			    break;
		    }
		    case R.id.repeat_mode_all:
		    {
			    if(playlist != null)
			    {
				    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				    setRepeatMode(repeatMode, null);
				    handled = true;
			    }
			    else
			    {
				    handled = false;
			    }
			    break;
		    }
		    case R.id.stop:
		    {
			    if(audioService != null)
			    {
				    // Stopping goes through the service's own action with startService, not a
				    // direct method call.
				    Intent intent = new Intent(audioService.getStopAction(),
				                               null,
				                               this,
				                               audioService.getClass());

					startService(intent);
			    }
			    handled = true;
			    break;
		    }
		    default:
		    {
			    handled = false;
			    break;
		    }
    	}

		// If the action was not handled here, invoke the superclass to handle it
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();

			if(id == R.id.play) // Play current song
			{
				if(audioService != null)
				{
					// Play always gives the service this screen's playlist and starts at its
					// current index, or at 0 without a playlist. Playback may therefore switch
					// away from another screen's playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
					                           null,
					                           this,
					                           audioService.getClass());

					int currentindex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", currentindex);
					intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)   // Pause
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
					                           null,
					                           this,
					                           audioService.getClass());

					startService(intent);
				}
			}
			else if(id == R.id.stop)   // Stop
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
					                           null,
					                           this,
					                           audioService.getClass());

					startService(intent);
				}
			}
			else if(id == R.id.prev)   // Previous track (or restart)
			{
				// When the service is playing this playlist, previous goes to the service.
				// Otherwise only the local cursor moves and the list is redrawn, and nothing
				// starts playing.
				if(isCurrentTrackPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
					                           null,
					                           this,
					                           audioService.getClass());

					startService(intent);
				}
				else
				{
					if(playlist != null)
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
						Toast.makeText(this,
						               R.string.error_no_playlist,
						               Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)   // Next track
			{
				// Mirrors previous: the service advances when it owns this playlist, otherwise the
				// local cursor moves with a MANUAL advance reason.
				if(isCurrentTrackPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(),
					                           null,
					                           this,
					                           audioService.getClass());

					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
						               R.string.error_no_playlist,
						               Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle) // Shuffle indicator
			{
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				// Toggles between the two shuffle modes, and the toast reports the new state.
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));}
				else
					{setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));}
			}
			else if(id == R.id.indicator_repeat) // Repeat indicator
			{
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				// Tapping cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF.
				switch(repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String buildEventName()
	{
		String name = "Audio";

		String prefix = name;
		prefix = prefix.toLowerCase();

		return prefix + "_event";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the list position. -1 marks an item that did not come from the track
		// menu, so it goes to the superclass.
		int position = item.getItemId();
		if(position == -1)
		{
			return super.onContextItemSelected(item);
		}

		boolean trackEvent = false;

		int groupId = item.getGroupId();
		switch(groupId)
		{
			case 1:
			case 2:
			case 3:
			{
				// Groups 1–3 keep the same numbers as the pending sound type.
				// checkPermissionThenSet later turns 3 into 4, which is the alarm code that
				// setAsSound and getSoundTypeName expect.
				int type = -1;

				if(groupId == 1 && !ringtoneEnabled)      {break;}
				if(groupId == 2 && !notificationEnabled) {break;}
				if(groupId == 3 && !alarmEnabled)        {break;}

				switch(groupId)
				{
					case 1:
					{
						type = 1;
						break;
					}
					case 2:
					{
						type = 2;
						break;
					}
					case 3:
					{
						type = 3;
						break;
					}
				}

				// Write-settings access is checked before storage permission. When it is missing,
				// the settings round trip ends in onActivityResult, which then enters
				// checkPermissionThenSet.
				if(canWriteSettings())
				{
					checkPermissionThenSet(type, position);
				}
				else
				{
					requestWriteSettingsPermission(type, position);
				}
				break;
			}
			case 4:
			{
				if(shareEnabled)
				{
					// The share intent is only built for a valid item. Otherwise a toast explains
					// why and no activity is started.
					Intent intent = null;

					if(playlist != null)
					{
						AudioItem item_ = playlist.getItem(position);
						if(item_ != null)
						{
							String nowPlaying = buildNowPlayingText(item_);
							if(nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			case 6:
			{
				if(playlist != null)
				{
					AudioItem item_ = playlist.getItem(position);
					if(item_ != null)
					{
						// Setting pendingItem before showDialog matters, because onPrepareDialog
						// for the progress dialog reads it to start the fetch.
						pendingItem = item_;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}

				break;
			}
			case 11:
			{
				// Downloads a remote, non-live track and plays it afterwards. The play request is
				// wrapped in a PendingIntent that the cache service fires after the download,
				// along with a second PendingIntent that reloads the saved playlist JSON.
				if(this.playlist != null)
				{
					AudioItem item_ = this.playlist.getItem(position);
					if(item_ != null && item_.isRemote() && !item_.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// play and load intents are not merged with each other or with earlier
						// ones.
						int requestCode = IdGenerator.next();

						Playlist currentPlaylist = this.playlist;
						String title = item_.title;

						Intent startPlayIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
						startPlayIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
						startPlayIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null)
							{startPlayIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);}
						startPlayIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445398_PlaylistManager.getPrefsPrefix());
						if(title != null && !title.isEmpty())
							{startPlayIntent.putExtra("com.MELTEREL.extra.TITLE", title);}

						Intent playlistLoadIntent = Audio445398_PlaylistManager.createLoadIntent(this, "Audio445398_playlist.json");

						PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);

						startPlayIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

						PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, startPlayIntent, 0);

						if(autoPlayPendingIntent != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(item_.uri, false, true, autoPlayPendingIntent);
							}
							else
							{
								// Without a bound cache service, the same download is requested by
								// starting the service with the DOWNLOAD action and the autoplay
								// extras.
								Intent startCacheIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startCacheIntent.putExtra("com.MELTEREL.extra.FROM_URI", item_.uri);
								startCacheIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
								startCacheIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(startCacheIntent);
							}

							trackEvent = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}
			case 12:
			{
				if(this.playlist != null)
				{
					AudioItem item_ = this.playlist.getItem(position);
					if(item_ != null && item_.isRemote() && !item_.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							// Queues a download without autoplay, for remote, non-live tracks
							// only.
							audioCacheService.queueDownload(item_.uri);
						}
						else
						{
							Intent startCacheIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startCacheIntent.putExtra("com.MELTEREL.extra.FROM_URI", item_.uri);
							startCacheIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
							startService(startCacheIntent);
						}
					}
				}

				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service, so it does nothing while unbound.
				if(this.playlist != null && audioCacheService != null)
				{
					AudioItem item_ = this.playlist.getItem(position);
					if(item_ != null)
					{
						audioCacheService.cancelDownload(item_.uri);
					}
				}

				break;
			}
			case 14:
			case 15:
			{
				// Groups 14 and 15 both simply play the chosen track.
				playTrackAt(position);

				trackEvent = true;

				break;
			}
			case 16:
			{
				if(audioService != null && this.playlist != null)
				{
					boolean currentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop act only when the service is playing this playlist and the
					// chosen row is its current track. A press on any other row is ignored.
					if(currentPlaylist && this.playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;
			}
			case 17:
			{
				if(audioService != null && this.playlist != null)
				{
					boolean currentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
					if(currentPlaylist && this.playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;
			}
			case 18:
			{
				boolean update = false;

				if(this.playlist != null)
				{
					if(audioService != null)
					{
						boolean currentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
						// Restarting the current track seeks the player to 0 and clears its saved
						// progress. For other tracks only the saved progress is reset, which needs
						// the cache service. The list is redrawn only when something changed.
						if(currentPlaylist && this.playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							audioService.seekTo(0);
							if(audioCacheService != null)
							{
								audioCacheService.setProgress2(this.playlist.getUri(position), 0);
							}

							update = true;
						}
						else
						{
							if(audioCacheService != null)
							{
								audioCacheService.setProgress2(this.playlist.getUri(position), 0);
								update = true;
							}
						}
					}
				}

				if(update)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				break;
			}
			case 19:
			{
				if(this.playlist != null)
				{
					AudioItem item_ = this.playlist.getItem(position);
					if(item_ != null)
					{
						// Deletion goes through a DELETE intent when the cache service is not
						// bound, and through a direct call when it is.
						if(audioCacheService == null)
						{
							Intent intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.MELTEREL.extra.FROM_URI", item_.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCachedFile(item_.uri);
						}
					}
				}

				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Only the play and download-then-play actions reach this analytics step.
		if(trackEvent)
		{
			buildEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio445398_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Make the given track the given type of audio: ringtone, notification sound or alarm
	 */
	private void setAsSound(int position, int type)
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a phone radio for ringtones. Only then are the item, the folder and the type handed
		// to SetRingtoneService. The type must be 1, 2 or 4, because getSoundTypeName throws for
		// any other value on the toast paths.
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
												getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								       Toast.LENGTH_LONG).show();

						return;
					}

					if(!hasPhoneService() && type == 1)
					{
						Toast.makeText(this,
												R.string.unable_to_set_ringtone_on_wifi,
								       Toast.LENGTH_LONG).show();

						return;
					}

					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", type);

					startService(setRingtoneIntent);
				}
				else
				{
					Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
							       Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
									R.string.error_no_playlist,
						       Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
								getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					       Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the seek bar total time text to the given string
	 */
	private void setTotalTimeText(String string)
	{
		// The view is looked up lazily, and when it is missing the call does nothing.
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null)
			{totalTimeView.setText(string);}
	}

	/**
	 * Play the song at the given track index
	 */
	private void playTrackAt(int trackIndex)
	{
		// The local index moves first, but the item comes from the adapter. Without an adapter
		// item or a service, nothing is sent to the service.
		if(playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if(item != null)
		{
			if(audioService != null)
			{
				// Hands this playlist to the service and asks it to play the given index.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", trackIndex);

				startService(intent);

				// Clearing the cached title view makes refreshPlaybackUi fetch the now-playing
				// text again for the new track.
				trackTitleView = null;

				// When the service is not bound yet, the same play intent is reused to bind it,
				// and onServiceConnected then refreshes the UI.
				if(!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	private String getSoundTypeName(int type)
	{
		int resId;

		// Sound type codes are 1 ringtone, 2 notification sound and 4 alarm. Any other value,
		// including 3, throws IllegalArgumentException.
		switch(type)
		{
			case 1:
			{
				resId = R.string.ringtone;
				break;
			}
			case 2:
			{
				resId = R.string.notification_sound;
				break;
			}
			case 4:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}

		return getString(resId);
	}

	/**
	 * Set the seek bar current time text to the given string
	 */
	private void setCurrentTimeText(String string)
	{
		if(currentTimeView == null)
			{currentTimeView = (TextView)findViewById(R.id.time_current);}

		if(currentTimeView != null)
			{currentTimeView.setText(string);}
	}

	/**
	 * Set the track title text to the given string
	 */
	private void setTrackTitleText(String text)
	{
		// statusText is updated even when no title view exists, so the text can still be saved and
		// compared later.
		statusText = text;

		if(trackTitleView == null)
			{trackTitleView = (TextView)findViewById(R.id.track_title);}

		if(trackTitleView != null)
			{trackTitleView.setText(text);}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.MELTEREL.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies playlist-manager results. A load or expansion replaces the playlist, a missing saved
	 * file starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.MELTEREL.Audio445398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before it is swapped. It is true when the
				// service has no playlist or was using this screen's, and in that case the service
				// gets the new playlist too.
				boolean currentPlaylist = false;

				if(audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if(audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist))
					{
						currentPlaylist = true;
					}
				}

				// The modes are read before the swap, so the new playlist keeps the user's shuffle
				// and repeat choice rather than whatever the manager stored.
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				Playlist managerPlaylist = Audio445398_PlaylistManager.getCurrentPlaylist();
				if(managerPlaylist != null)
				{
					playlist = managerPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track and state into the new playlist before
					// the adapter shows it.
					replacePlaylistPosition(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());

					// Only a load saves straight away. An expansion is saved by the manager,
					// because expandPlaylist sets SAVE_AFTER_EXPANDING.
					savePlaylist();

					if(currentPlaylist)
					{
						// audioService is non-null here, since currentPlaylist is only true when
						// the service existed.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if(audioService != null && isCurrentTrackPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
						{startBlinking();}
				}
			}
			else if("com.MELTEREL.Audio445398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist was found, so the playlist is expanded from the
				// resource arrays.
				expandPlaylist();
			}
			else if("com.MELTEREL.Audio445398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean currentPlaylist = false;

				if(audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if(audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist))
					{
						currentPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				Playlist managerPlaylist = Audio445398_PlaylistManager.getCurrentPlaylist();
				if(managerPlaylist != null)
				{
					playlist = managerPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					replacePlaylistPosition(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());

					if(currentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if("com.MELTEREL.Audio445398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("com.MELTEREL.Audio445398.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String plstatusName = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
				if(plstatusName != null)
				{
					// valueOf throws if the extra is not a PlaylistStatus name. A missing extra is
					// skipped by the null check.
					PlaylistStatus plstatus = PlaylistStatus.valueOf(plstatusName);

					switch(plstatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Applies playback broadcasts from the service. Every broadcast, errors included, is dropped
	 * while the service is not playing this screen's playlist.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isCurrentTrackPlaying()) {return;}

			if("com.MELTEREL.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
				intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch(playbackState)
				{
					case Preparing:
					{
						// Preparing shows the new title, switches to the pause button and resets
						// the time to 0:00 before playback starts.
						if(audioService != null)
							{setTrackTitleText(audioService.getNowPlayingText());}
						updatePlayPauseButtons(true);

						stopBlinking();

						if(seekBar != null)
							{seekBar.setProgress(0);}
						setCurrentTimeText("0:00");

						break;
					}
			        case Stopped:
			        {
				        // Stopped looks up the seek bar if needed, resets it, and blanks the title
				        // unless it already shows no_track.
				        if(seekBar == null)
					        {seekBar = (SeekBar)findViewById(R.id.seekbar);}
				        if(seekBar != null)
					        {seekBar.setProgress(0);}
				        setCurrentTimeText("0:00");

		                updatePlayPauseButtons(false);

		                stopBlinking();

		                if(statusText != null && !statusText.equals(getString(R.string.no_track)))
		                	{setTrackTitleText("");}
				        break;
			        }
					case Paused:
					{
			            updatePlayPauseButtons(false);

						// Paused shows the play button and blinks the time label until playback
						// resumes or stops.
						startBlinking();
						break;
					}
					case Playing:
					{
						// Playing does a full refresh, which also sets the duration and schedules
						// progressUpdater.
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					}
					default:
					{
						break;
					}
				}

				// Every state change redraws the list so that rows can show the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action))
			{
                // Position updates need a seek bar cached by an earlier refresh; otherwise they
                // are ignored.
                if(seekBar != null)
				{
					int pos = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					String posString = TimeFormatter.format(pos);
					seekBar.setProgress(pos);

					setCurrentTimeText(posString);
				}
			}
			else if("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. A real text is blanked while the service is
				// stopped, unless the title already shows no_track.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null)
					{
						AudioService.PlaybackState playbackState = audioService.getState();

						if(playbackState == AudioService.PlaybackState.Stopped)
						{
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
				}

				setTrackTitleText(text);
			}
			else if("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.MELTEREL.broadcast.ERROR".equals(action))
			{
				// Service errors replace the title text, and only when a message is present.
				String errorText = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if(errorText != null)
				{
					setTrackTitleText(errorText);
				}
			}
		}
	}

	/**
	 * Expand any files in the playlist
	 */
	private void expandPlaylist()
	{
		// Seeds the manager with an empty playlist that has the same key and owner as the one
		// onCreate builds, so isSameAs still matches afterwards. The resource array ids are then
		// sent for expansion, with a save afterwards.
		Intent intent = new Intent("com.MELTEREL.Audio445398.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445398_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio445398/playlist_16";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModeOrDefault();
		expander.repeatMode = getRepeatModeOrDefault();
		expander.ownerClassName = getClass().getName();

		Audio445398_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio445398_track_files);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio445398_track_titles);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445398_track_descriptions);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio445398_track_types);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME",            "Audio445398_playlist.json");

			intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshAction();
	}

	/**
	 * Start a pass that brings the cache states in line with the playlist, in place of one still
	 * running
	 */
	private void startCacheSync()
	{
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// Cancelling only asks the old task to stop. Its loop checks isCancelled on each item, and
		// onPostExecute skips the redraw for a cancelled task.
		cacheSyncTask.execute();
	}

	private void refreshAdapter()
	{
		// Nothing can be shown before onCreate sets the RecyclerView.
		if(recyclerView == null) {return;}

		// The adapter is created once, with this activity as its click and context-menu listener,
		// and later calls only swap its playlist.
		if(recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445398);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// After the data changes, the saved scroll row is restored and cache states are resynced.
		restoreListScrollPosition();
		startCacheSync();

		if(playlist != null && audioService != null)
		{
			// Consumes pending autoplay only when both the playlist and the service exist. The
			// same rule as onServiceConnected stops a playing track from being cut off.
			if(autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if(autoPlayPending)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// With nothing pending, the method returns early so that the reset below is
				// skipped.
				return;
			}

			autoPlayPending = false;
		}
	}

	private void checkPermissionThenSet(int type, int position)
	{
		// The request is stored before anything else, so the dialog listener and
		// onRequestPermissionsResult can find it later.
		pendingRequestCode = type;
		pendingTrackIndex = position;

		// First, check basic file write permission
		boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if(!hasPermission)
		{
			// If we already asked for the permission, show explanation
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation asynchronously
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The permission request code is the sound type (1–3), which
								// onRequestPermissionsResult maps back to a sound.
								ActivityCompat.requestPermissions(Audio445398.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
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
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission is already held, so the sound is set at once. Type 3 becomes alarm code
			// 4.
			switch(type)
			{
				case 1:
				{
					setAsSound(position, 1);
					break;
				}
				case 2:
				{
					setAsSound(position, 2);
					break;
				}
				case 3:
				{
					setAsSound(position, 4);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1–3 are the sound types used by checkPermissionThenSet. Each one sets the
		// sound for the stored track only when the first result is granted; any other code goes to
		// the superclass.
		switch(requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{setAsSound(pendingTrackIndex, 1);}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{setAsSound(pendingTrackIndex, 2);}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{setAsSound(pendingTrackIndex, 4);}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared whatever the outcome, including for codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode,
	                                int resultCode,
	                                Intent data)
	{
		switch(requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				// Returning from the system write-settings screen resumes the stored request only
				// if access is now granted and a request is still pending; otherwise the pending
				// fields are cleared.
				if(canWriteSettings())
				{
					if(pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						checkPermissionThenSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back to an expandable playlist resets ads and then acts on the manager's stored
		// status: EXPANDED re-expands, and SAVED reloads when older than one day. Other statuses
		// do nothing.
		if(playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus plstatus = Audio445398_PlaylistManager.getStoredStatus(this);
			if(plstatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(plstatus == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);

				// The inflated view is kept in trackInfoView, so onPrepareDialog and
				// onSaveInstanceState can fill the dialog and read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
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
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog also cancels the running fetch. When no task is
				// stored, the dialog is not removed here.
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
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Each optional section (artist, album, year, stream info, description) shows its
				// heading, rule and text only when its string is non-empty, and all three are
				// hidden otherwise.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleView != null)
					{
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeader != null)
						{
							artistHeader.setVisibility(View.VISIBLE);
						}
						if(artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeader != null)
						{
							artistHeader.setVisibility(View.GONE);
						}
						if(artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if(artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeader != null)
						{
							albumHeader.setVisibility(View.VISIBLE);
						}
						if(albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeader != null)
						{
							albumHeader.setVisibility(View.GONE);
						}
						if(albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if(albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeader != null)
						{
							yearHeader.setVisibility(View.VISIBLE);
						}
						if(yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeader != null)
						{
							yearHeader.setVisibility(View.GONE);
						}
						if(yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if(yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeader != null)
						{
							shoutcastHeader.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeader != null)
						{
							shoutcastHeader.setVisibility(View.GONE);
						}
						if(shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeader != null)
						{
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// The scroll is posted so that it runs after the new description
								// has been laid out; before that the scroll view cannot reach the
								// offset.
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
						if(descriptionHeader != null)
						{
							descriptionHeader.setVisibility(View.GONE);
						}
						if(descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS:
			{
				// Starts the fetch that matches the kind of item. Live streams use RemoteInfoTask,
				// assets use AssetInfoTask, and other items use UrlInfoTask, and each stores its
				// task in pendingTask so it can be cancelled.
				final AudioItem item = pendingItem;
				if(item != null)
				{
					RemoteInfoTask.ResultListener listener;

					if(item.type.isLiveStream())
					{
						// A live stream whose uri equals lastBadHtml gets no remote fetch, and the
						// dialog opens with empty stream info instead.
						if (hasChangedHtml(item.uri))
						{
							pendingItem = item;

							listener = new RemoteInfoTask.ResultListener()
							{
								@Override
								public void onResult(final StreamInfo info)
								{
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String message, int code)
								{
									// On error, the progress dialog is removed through the handler
									// because the callback may not run on the UI thread.
									lastBadHtml = null;
									pendingTask = null;
									pendingItem = null;
									if(handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											}
										});
									}
								}
							};

							RemoteInfoTask task = new RemoteInfoTask(listener);
							pendingTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingItem = item;

						TrackInfoCallback tagListener = new Audio445398TrackInfoCallback(this, item);

						if(item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(tagListener);
							pendingTask = task;
							try
							{
								String filename = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;

								// Assets are opened relative to the playlist folder. For example,
								// folder "audio" and uri "a.mp3" give "audio/a.mp3", while a null
								// or empty folder gives "a.mp3".
								String filePath = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + filename : filename;

								AssetFileDescriptor fd = getAssets().openFd(filePath);

								task.execute(fd);
							}
							catch(IOException e)
							{
								// If the asset cannot be opened, the progress dialog is dropped
								// and the info dialog shows the item's own title and description.
								e.printStackTrace();

								pendingTask = null;
								pendingItem = null;

								// Fall back to local display
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											showTrackInfo(item, StreamInfo.empty());
										}
									});
								}
							}
						}
						else
						{
							UrlInfoTask task = new UrlInfoTask(tagListener);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
					}
				}
				break;
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// The pending fields are cleared at once. All dialog work is posted to the handler, which
		// makes this safe to call from task callbacks.
		pendingTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String shoutcastString = "";

					// Without stream info, the title is just the item title. With a song title, it
					// becomes the item title, two line breaks and then the song title.
					if(info == null || info == StreamInfo.empty())
					{
						trackInfoTitle      = item.title;
					}
					else
					{
						String endl = System.getProperty("line.separator");

						if(info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + endl + endl + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						StringBuilder builder;
						builder = new StringBuilder();
						// Stream details come as five lines: online or offline (status non-zero
						// means online), current and unique listeners, peak listeners, maximum
						// listeners, and bitrate.
						shoutcastString = builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(endl)
						              .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(endl)
						              .append(getString(R.string.metadata_peak_listeners,     info.peakListeners)).append(endl)
						              .append(getString(R.string.metadata_max_listeners,      info.maxListeners)).append(endl)
						              .append(getString(R.string.metadata_bitrate,            info.bitrate)).toString();
					}

					trackInfoShoutcast   = shoutcastString;
					// Artist, album and year are always blanked here, so their sections stay
					// hidden, and the description comes from the item.
					trackInfoArtist      = "";
					trackInfoAlbum       = "";
					trackInfoYear        = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasChangedHtml(item.uri);
				}
			});
		}
	}

	private boolean hasChangedHtml(String html)
	{
		// Returns true for any non-null uri that differs from lastBadHtml, and false for null.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Refresh the UI elements that display the playback status,
	 * including current position of the SeekBar and the track title
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up fresh each time, which refills the field that onStop cleared.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			// Live controls are shown only while the service is playing this playlist; otherwise
			// the bar is disabled and the no-track state is shown.
			if(audioService != null && isCurrentTrackPlaying())
			{
				seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
	                int duration = audioService.getDuration();
	                seekBar.setMax(duration);

					// The now-playing text is fetched again only when the title view was dropped,
					// no title is stored, or the title shows no_track, so error text set by a
					// broadcast is otherwise kept.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						{setTrackTitleText(audioService.getNowPlayingText());}

					String timeString;
					int currentPosition = audioService.getPosition();
					// A position of -1 shows 0:00 with empty progress, and a duration of -1 shows
					// a total of 0:00.
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						timeString = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);

					int totalTime = audioService.getDuration();
					timeString = "0:00";

					if(totalTime != -1)
					{
						timeString = TimeFormatter.format(totalTime);
					}

					setTotalTimeText(timeString);

					// progressUpdater then keeps the bar moving once a second for as long as the
					// service reports playing.
					if(audioService.isPlaying())
						{seekBar.postDelayed(progressUpdater, 1000);}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this playlist.
						// The time label follows the drag in either case.
						if(fromUser && audioService != null)
						{
							if(isCurrentTrackPlaying())
							{
								audioService.seekTo(progress);
							}

							String posString = TimeFormatter.format(progress);
							setCurrentTimeText(posString);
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
	            seekBar.setEnabled(false);
	            seekBar.setProgress(0);

	            updatePlayPauseButtons(false);

	            setCurrentTimeText("0:00");
	            setTotalTimeText("0:00");

		        setTrackTitleText(getString(R.string.no_track));

	            stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Set the enabled/disabled state of the Play and Pause buttons
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing is true and the service holds this playlist;
		// otherwise the play button shows.
		boolean current_song = playing && isCurrentTrackPlaying();
		if(playButton == null)
			{playButton = (ImageButton)findViewById(R.id.play);}
		if(playButton != null)
		{
			if(current_song)
				{playButton.setVisibility(View.GONE);}
			else
				{playButton.setVisibility(View.VISIBLE);}
		}
		if(pauseButton == null)
			{pauseButton = (ImageButton)findViewById(R.id.pause);}
		if(pauseButton != null)
		{
			if(current_song)
				{pauseButton.setVisibility(View.VISIBLE);}
			else
				{pauseButton.setVisibility(View.GONE);}
		}
	}

	private void startBlinking()
	{
		// Starting relies on the Blinker, and each tick does nothing until currentTimeView has
		// been looked up.
		if(progressBlinker != null)
		{
			progressBlinker.start();
		}
	}

	private void stopBlinking()
	{
		if(progressBlinker != null)
		{
			// Stopping happens only when the time label is cached, and it leaves the label visible
			// so it is not frozen while hidden.
			if(currentTimeView != null)
			{
				progressBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Display relevant indicators based on the given shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicatorButton != null)
		{
			// SEQUENTIAL gets the normal icon color and SHUFFLE the accent color. Any other mode
			// resets both the icon and the color and returns early.
			int clr = iconColor;

				switch(mode)
				{
					case SEQUENTIAL:
					{
						indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						clr = iconColor;
						break;
					}
					case SHUFFLE:
					{
						clr = accentColor;
						break;
					}
					default:
					{
						indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						indicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
						return;
					}
				}

			indicatorButton.setColorFilter(clr, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString)
	{
		// Update main playlist mode
		if(playlist != null)
		{
			// The local playlist is reshuffled each time shuffle is chosen.
			playlist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if(audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		// Update service playlist mode, as long as it's a different playlist
		if(audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled only when its order differs from this
				// screen's. If the service holds the same playlist object, the local shuffle above
				// already changed it, so it is not shuffled twice.
				boolean differentPlaylist = playlist == null || !audioPlaylist.hasSameOrder(playlist);

				if(differentPlaylist)
				{
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				// The mode is saved by name, which readSavedShuffleMode parses back with valueOf.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if(toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	/**
	 * Display relevant indicators based on the given repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicatorButton != null)
		{
			int clr = iconColor;

				// OFF uses the plain icon in the icon color, ONE_TRACK the repeat-one icon in the
				// accent, and ALL_TRACKS the plain icon in the accent. The final filter line sets
				// the color for all three.
				switch(mode)
				{
					case OFF:
					{
						indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						clr = iconColor;
						break;
					}
					case ONE_TRACK:
					{
						indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
						clr = accentColor;
						break;
					}
					case ALL_TRACKS:
					{
						indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						indicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
						clr = accentColor;
						break;
					}
					default:
					{
						indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						indicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
						return;
					}
				}

			indicatorButton.setColorFilter(clr, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
	{
		// The service gets the repeat mode through its own setter, while the local playlist's
		// field is written directly. The mode is then saved by name for readSavedRepeatMode.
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
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if(toastString != null && toastString.length() > 0)
		{
			showToast(toastString);
		}
	}

	/**
	 * Display a confirmation dialog with the given string
	 */
	private void showConfirmDialog(String confirmString,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart with its which argument.
		new AlertDialog.Builder(this)
				.setMessage(confirmString)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void saveListScrollPosition()
	{
		if(layoutManager != null)
		{
			// When no row is fully visible, the method returns -1, which is stored as 0 so that
			// restoring scrolls to the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			// Scrolls to the saved row, or to row 0 when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this shared file, while the list row and current track
		// use the activity's own preferences.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private boolean isCurrentTrackPlaying()
	{
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void showRefreshAction()
	{
		if(refreshMenuItem != null)
			{MenuItemCompat.expandActionView(refreshMenuItem);}

		// When no menu item exists yet, the flag is raised so that onCreateOptionsMenu expands the
		// action later.
		progressWhenReady = refreshMenuItem == null;
	}

	private void hideRefreshAction()
	{
		if(refreshMenuItem != null)
			{MenuItemCompat.collapseActionView(refreshMenuItem);}

		progressWhenReady = false;
	}

	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title "Song", artist "A", year "1999" and album "X" give "Song (A, 1999, X)";
		// with only a year it is "Song (1999)". Remote items then get their uri appended after a
		// space. A missing title uses the uri alone, and the result is always wrapped in the
		// listening_to string.
		StringBuilder     nowPlaying = new StringBuilder();

		if(item != null)
		{
			String titleString = item.title;
			if(titleString != null && titleString.length() > 0)
			{
				String artist = item.artist;
				String year = item.year;
				String shoutcast = item.album;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasStreamInfo = (shoutcast != null && shoutcast.length() > 0);

				if(hasArtist || hasYear || hasStreamInfo)
				{
					nowPlaying.append(titleString);

					nowPlaying.append(" (");

					if(hasArtist)
					{
						nowPlaying.append(artist);

						if(hasYear)
						{
							nowPlaying.append(", ").append(year);
						}
						if(hasStreamInfo)
						{
							nowPlaying.append(", ").append(shoutcast);
						}
					}
					else
					{
						if(hasYear)
						{
							nowPlaying.append(year);

							if(hasStreamInfo)
							{
								nowPlaying.append(", ").append(shoutcast);
							}
						}
						else if(hasStreamInfo)
						{
							nowPlaying.append(shoutcast);
						}
					}

					nowPlaying.append(")");
				}
				else
				{
					nowPlaying.append(titleString);
				}

				if(item.isRemote())
				{
					if(nowPlaying.length() > 0) {nowPlaying.append(" ");}
					nowPlaying.append(item.uri);
				}
			}
			else
			{
				String path = item.uri;
				if(path != null && path.length() > 0)
				{
					nowPlaying.append(item.uri);
				}
			}
		}

		String text = getString(R.string.listening_to, nowPlaying.toString());

		return text;
	}

	/**
	 * Carry the service's current track position and state over to the given playlist
	 * and hand it to the service
	 */
	private void replacePlaylistPosition(Playlist playlist)
	{
		// Carries the service's current track and state into a new playlist and then gives it to
		// the service. Without a service or a playlist, nothing happens.
		if(audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();

				// When the service's order matches this screen's playlist field, the index search
				// is skipped and only the player state is copied.
				if(!servicePlaylist.hasSameOrder(this.playlist))
				{
					// A service playlist that is not the same playlist leaves things unchanged,
					// and the early return also skips the hand-over below.
					if(!servicePlaylist.isSameAs(playlist))
					{
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index is the
					// service's current item. Otherwise the current item is searched for in the
					// new playlist by item and then by uri.
					if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							trackIndex = playlist.indexOf(currentItem);
							if(trackIndex == -1)
							{
								trackIndex = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index that is still -1 or out of range leaves the new playlist's current
					// index as it was.
					if(playlist.isValidIndex(trackIndex))
					{
						playlist.setCurrentIndex(trackIndex);
					}
				}

				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// True only when the cache service is bound, a file name is given, and the file exists at
		// the path the service reports.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private Playlist.RepeatMode getRepeatModeOrDefault()
	{
		// The saved value wins. Because a default name is passed, it is only null when no
		// preferences object is returned, and only then do the playlist, the service or OFF
		// decide.
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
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

	private Playlist.ShuffleMode getShuffleModeOrDefault()
	{
		// Works like the repeat getter, with SEQUENTIAL as the final default.
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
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

	private Playlist.RepeatMode readSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String modeName = prefs.getString(REPEAT_MODE,
			                                  Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored name is not a RepeatMode constant.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return mode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String modeName = prefs.getString(PLAYLIST_MODE,
			                                  Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return mode;
	}

	private void loadPlaylistIfStale(long millisSinceLastUpdate)
	{
		// Asks the manager to load the saved JSON, passing the maximum age in milliseconds. The
		// result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.MELTEREL.Audio445398.PlaylistManager.action.LOAD", null, this, Audio445398_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445398_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", millisSinceLastUpdate);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.MELTEREL.Audio445398.PlaylistManager.action.SAVE", null, this, Audio445398_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445398_playlist.json");
		// The manager's current playlist is set before the service starts, because the save uses
		// that shared playlist.
		Audio445398_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		// Before API 23 there is no runtime check for writing system settings, so access counts as
		// granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private void requestWriteSettingsPermission(int type, int position)
	{
		// The request is stored first, so onActivityResult can resume it after the settings screen
		// returns.
		pendingRequestCode = type;
		pendingTrackIndex = position;

		// Show an explanation
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// OK opens the system page where the user grants this package
						// write-settings access. The result arrives under REQUEST_WRITE_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.MELTEREL"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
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

	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service. Only an explicit
		// PHONE_TYPE_NONE rules it out.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}

		return false;
	}

	private void showToast(String string)
	{
		if(string != null && string.length() > 0)
		{
			// A single Toast is reused, so quick successive messages replace each other's text
			// instead of queuing.
			if(toast == null)
				{toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);}

			if(toast != null)
			{
				toast.setText(string);
				toast.show();
			}
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Updates the bar and time once per run, then schedules itself again a second later
			// while the service reports playing. It stops once playback stops or the seek bar
			// field has been cleared.
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int progress = audioService.getPosition();
					String posString;
					if(progress != -1)
					{
						seekBar.setProgress(progress);
						posString = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(progress);
						posString = "0:00";
					}

					setCurrentTimeText(posString);

					if(audioService.isPlaying())
						{seekBar.postDelayed(progressUpdater, 1000);}
				}
			}
		}
	};

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Brings the cache status of every playlist item in line with the cached files and the playback state
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... params)
		{
			Playlist playlist = Audio445398.this.playlist;
			AudioService audioService = Audio445398.this.audioService;
			boolean changed = false;

			if(playlist != null && audioCacheService != null)
			{
				// Storage and network availability are read once per pass, not once per item.
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isDownloadAllowed();

				if(audioService != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, no item here counts as current,
					// because each is compared with an empty item.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();

					for(int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if(audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// A cached flag whose file is gone, or whose storage is
								// unavailable, is cleared. A DOWNLOADED entry becomes cached when
								// its file exists and drops to NONE when it does not.
								if(cacheItem.cached)
								{
									if(!(storageAvailable && isCachedFilePresent(cacheItem.fileName)))
									{
										audioCacheService.setCachedFlag(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(storageAvailable && isCachedFilePresent(cacheItem.fileName))
									{
										audioCacheService.setCachedFlag(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are re-queued only while the network allows it,
								// and only for remote, non-live items. A PLAYING or STREAMING mark
								// on any item that is not the service's current one becomes
								// STOPPED.
								if(networkAvailable && status == CacheItem.CacheState.QUEUED)
								{
									if(audioItem.isRemote() && !audioItem.type.isLiveStream())
									{
										audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused. When the service is neither, its status is left alone.
							if(samePlaylist && isCurrent)
							{
								CacheItem.CacheState playbackStatus;
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										playbackStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playbackStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if(!audioService.isPaused())
									{
										continue;
									}
									playbackStatus = CacheItem.CacheState.PAUSED;
								}

								audioCacheService.setStatus(uri, playbackStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the cached flag is checked against the files;
					// entries that are neither cached nor DOWNLOADED are skipped.
					int size = playlist.size();

					for(int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
						{
							String uri = audioItem.uri;
							if(audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if(cacheItem.cached)
								{
									if(storageAvailable && isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									audioCacheService.setCachedFlag(uri, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if(storageAvailable && isCachedFilePresent(cacheItem.fileName))
									{
										audioCacheService.setCachedFlag(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// The list is redrawn only when the pass changed something and was not cancelled.
			if(!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * These are keys in the PREFS_NAME preferences file. Their stored values are enum names read
	 * back with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE   = "REPEAT_MODE";

	private static final String PREFS_NAME    = "com.MELTEREL.AudioActivity";

	/**
	 * Managed dialog ids that onCreateDialog and onPrepareDialog switch on.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
}
