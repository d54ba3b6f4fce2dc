/*
 * Shows a list of audio tracks, binds to an audio playback service and an audio cache service, and
 * keeps the transport controls, the list rows and the cache states in step with both. When the
 * track arrays can expand, the playlist comes from Audio445771_PlaylistManager, which loads,
 * expands and saves it in the background and reports back through local broadcasts. Otherwise it
 * is built straight from the resource arrays. onStart binds both services and registers three
 * local receivers, and onStop undoes all of that, so service references and receivers are live
 * only between those two calls. Shuffle and repeat modes are stored in shared preferences and
 * copied onto both the local playlist and the service's playlist.
 */
package com.MELTEREL;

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

/**
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. PlaylistAdapter therefore calls back into onItemClick and
 * onCreateItemContextMenu with a row index, and that index is used directly as the playlist index.
 */
public class Audio445771 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
							PlaylistAdapter.ContextMenuListener
{
	private static boolean showLogo = true;
	/**
	 * Static and shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	///////////////////////////////////////////////////////
	//data, adapter and recycler support
	private static final String _playlistExpanderId = "Audio445771/playlist_33";

	/**
	 * Created in onCreate and never cleared. playTrack, updateSeekBarState and the receivers call
	 * getAdapter() on it without a null check, so none of them may run before onCreate.
	 */
	protected android.support.v7.widget.RecyclerView recyclerView;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;

	///////////////////////////////////////////////////////
	//playlist manager actions
	private static final String ACTION_LOAD_PLAYLIST = "com.MELTEREL.Audio445771.PlaylistManager.action.LOAD";
	/**
	 * Sent to Audio445771_PlaylistManager by savePlaylist; the manager takes the playlist from its
	 * static current-playlist slot rather than from the intent.
	 */
	private static final String ACTION_SAVE_PLAYLIST = "com.MELTEREL.Audio445771.PlaylistManager.action.SAVE";
	/**
	 * Used by expandPlaylist; PlaylistManagerReceiver handles the matching PLAYLIST_EXPANDED
	 * broadcast.
	 */
	private static final String ACTION_EXPAND_PLAYLIST = "com.MELTEREL.Audio445771.PlaylistManager.action.EXPAND";

	/**
	 * Passed with every load, save and expand request, so all three work on the same stored file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio445771_playlist.json";

	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list scroll position goes to the
	 * per-activity file from getPreferences instead.
	 */
	private static final String PREFS_NAME = "com.MELTEREL.AudioActivity";

	/**
	 * Put as 0 on the start and play intents and read back from state broadcasts.
	 */
	private static final String EXTRA_TYPE = "com.MELTEREL.extra.PLAYER_TYPE";

	/**
	 * Kept apart from the permission request codes 1 to 3, so onActivityResult can tell the return
	 * from the system write-settings screen apart from other results.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	///////////////////////////////////////////////////////////
	//intent support
	private static final String ACTION_GET_AUDIO_PREFIX = "com.MELTEREL.audio.action.";
	/**
	 * Binding with this action in onStart creates the audio service if needed.
	 */
	private static final String ACTION_GET_AUDIO_START = ACTION_GET_AUDIO_PREFIX + "START"; //binds service
	/**
	 * Used only for the PendingIntent built by the download-and-play context item.
	 */
	private static final String ACTION_GET_AUDIO_PLAY = ACTION_GET_AUDIO_PREFIX + "PLAY";

	/**
	 * Together with the four actions below, this forms the filter for audioReceiver in onStart.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.MELTEREL.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.MELTEREL.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.MELTEREL.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_AUDIO_SERVICE_ERROR_MESSAGE_TEXT = "com.MELTEREL.broadcast.ERROR";

	/**
	 * Registered for ringtoneReceiver in onStart together with the error action below.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.MELTEREL.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR_MESSAGE_TEXT = "com.MELTEREL.SetRingtoneService.ERROR";

	/**
	 * These five actions make up the filter for playlistReceiver in onStart.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.MELTEREL.Audio445771.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.MELTEREL.Audio445771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.MELTEREL.Audio445771.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.MELTEREL.Audio445771.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_MANAGER_ERROR_MESSAGE_TEXT = "com.MELTEREL.Audio445771.PlaylistManager.broadcast.ERROR";

	//podcast preferences only - streaming always uses seek
	private static final PlayerType DEFAULT_PODCAST_PREF = PlayerType.STREAM;

	/**
	 * -1 means the theme color has not been read yet. onCreate fills it in, and it is then passed
	 * to ActivityUtils.getAppName for the share fallback text.
	 */
	int defaultColor = -1;
	/**
	 * Both fields hold -1 when nothing is pending. Otherwise they carry the sound type code (1
	 * ringtone, 2 notification, 3 alarm) and the row across the rationale dialog, the permission
	 * request and the system settings screen, and every outcome resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Set in onCreateOptionsMenu when the refresh action is kept, and null otherwise.
	 * showRefreshButton and hideRefreshButton expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh that started before the menu existed, so onCreateOptionsMenu can replay
	 * showRefreshButton once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and restored across rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment dialog 2 is shown until its OK button or cancel clears it. It is saved
	 * across rotation, so onPrepareDialog can refill the dialog and onCreate can reuse the already
	 * loaded playlist.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's own playlist. It can be swapped for the service's instance on connect, or for
	 * the manager's result when a load or expand broadcast arrives.
	 */
	private Playlist playlist;
	private AdHelper cacheLoader;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType podcastPrefs = DEFAULT_PODCAST_PREF;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	//a single toast gets reused
	private Toast toast = null;

	/**
	 * Both colors are replaced in applyThemeColors when a toolbar theme or swatch color is
	 * available. Until then the same initial value tints the active and the inactive controls.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int controlsBackgroundColor;

	/**
	 * Mirrors the text last passed to setTrackTitle, even when the view is missing. It is compared
	 * with R.string.no_track to decide whether the title may be refreshed or blanked, and it is
	 * saved across rotation.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Keeps onStart and playTrack from binding a second time while a bind is already requested.
	 * onStop resets it only when the service actually connected.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * The receivers are created and registered in onStart and unregistered and nulled in onStop; a
	 * null field means "not registered".
	 */
	private AudioServiceReceiver audioReceiver; //for local broadcasts
	private boolean cacheBound;
	/**
	 * Non-null only after cacheConnection has connected. Methods that use it either check it or
	 * fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean titleVisible = false;

	/**
	 * The no-argument Handler binds to the creating thread's looper, which here is the main
	 * thread. Runnables posted from task callbacks therefore touch dialogs and fields on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before it starts a
	 * new one.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	///////////////////////////////////////////////////////
	//track info support
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * parcelable, so a rotation during the lookup restarts it.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a live stream's uri in isNewBadHtml. A match makes onPrepareDialog skip the
	 * remote lookup and show empty stream info. It is restored from and saved to the instance
	 * state.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private int rotation = -1;
	private boolean retainingInstance;
	/**
	 * A track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * onServiceConnected and refreshList first finds both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, takes the service out of the binder, refreshes the controls and then reconciles
	 * the two playlists. Autoplay is decided last, once the service holds the playlist that will
	 * be played.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service; //cast the IBinder and get the service
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBarState();
			// If the service is paused on this playlist, the current time blinks again after
			// reconnecting.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTask != null)
					blinkTask.start(); //restart blink
			}
			if (playlist != null && audioService != null)
			{
				//sync playlist to the service
				Playlist p_servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that isSameAs the local one,
				// the activity adopts the service's instance, so both refer to one object with the
				// service's current index and state. A different playlist in the service is left
				// alone.
				if (p_servicePlaylist != null && p_servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(p_servicePlaylist))
					{
						//replace with the service's playlist
						playlist = p_servicePlaylist;
						// After each hand-off, startPosition is cleared and auto-start is
						// turned off, so a later play starts the track from its beginning and
						// the service does not start playing on its own.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						//update adapter with selected playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p_servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist or an empty one, so it is given the local
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				// Example with AutoPlayTrack=3: a stopped service plays track 3, and a service
				// paused on another playlist also plays track 3. A service paused on this same
				// playlist is left paused so its position survives. The index is cleared either
				// way, so a later reconnect does not replay it.
				if (autoPlayTrack >= 0)
				{
					boolean autoPlayCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !autoPlayCurrentPlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0); //track 0 is selected by default
					autoPlayPending = false;
				}
			}
			// The indicators are recolored from the stored modes whether or not a playlist was
			// synced.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * The cache must be switched to the shared file and then merged with this activity's file
	 * before startCacheSync. The sync task returns early while audioCacheService is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service; //cast the binder and get the service
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio445771_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The cache service is gone, so cacheLoader is dropped along with it.
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible, which makes a paused
	 * position blink. titleVisible holds the state for the next tick, and hideTrackProgress stops
	 * the blinking and leaves the view visible.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility((titleVisible) ? View.VISIBLE : View.INVISIBLE);
					titleVisible = !titleVisible;
				}
			}
		});
	/**
	 * Polls the service once a second and reposts itself only while it is playing, so the loop
	 * ends on its own after a pause or stop. A position of -1 is written to the bar as is but
	 * shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
			public void run() {
				if (audioService != null && seekBar != null)
				{
					int progressPosition = audioService.getPosition();
					if (progressPosition != -1)
					{
						seekBar.setProgress(progressPosition);
						setCurrentTimeText(TimeFormatter.format(progressPosition));
					}
					else
					{
						seekBar.setProgress(progressPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		};

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
	 * item then gets a space and its uri appended. An item with no title falls back to its bare
	 * uri, and a null item yields an empty fill-in. The result is wrapped in the listening_to
	 * format string in every case.
	 */
	private String buildListeningText(AudioItem item)
	{
		// Building Audio listening string
		String props = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				props = title;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					props = props + " (";
					if (haveArtist)
					{
						props = props + artist;
						if (haveAlbum)
							props = props + ", " + album;
						if (haveYear)
							props = props + ", " + year;
					}
					else if (haveAlbum)
					{
						props = props + album;
						if (haveYear)
							props = props + ", " + year;
					}
					else if (haveYear)
						props = props + year;
					props = props + ")";
				}
				if (item.isRemote())
				{
					if (props.length() > 0)
						props = props + " ";
					props = props + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
				props = item.uri;
		}
		return getString(R.string.listening_to, props);
	}
	/**
	 * The code and row are stored first, because the dialog callbacks and
	 * onRequestPermissionsResult read them from the fields. When storage access is already
	 * granted, setAsSound runs at once and the fields are cleared. A code other than 1, 2 or 3
	 * sets nothing but is still cleared.
	 */
	private void requestStoragePermission(int requestCode, int selectedTrack)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedTrack;
		if (ContextCompat.checkSelfPermission(this,
		android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The system asks for a rationale, so a confirm dialog comes first. OK requests the
			// permission with the stored code, and Cancel or back clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String info = getString(R.string.file_save_permission_request);
				showConfirmDialog(info,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								String [] permissions = new String[] {
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
								ActivityCompat.requestPermissions(Audio445771.this, permissions, pendingRequestCode);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
							break;
						}
					}},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}});
			}
			else
			{
				String [] permissions = new String[] {
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
				// The answer arrives in onRequestPermissionsResult under the same request code,
				// which picks the sound type there.
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1://ringtone
				{
					setAsSound(selectedTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case 2://notification
				{
					setAsSound(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case 3://alarm
				{
					setAsSound(selectedTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * maxAge is in milliseconds and is passed to the manager with the shared playlist file name.
	 * playlistReceiver listens for the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts; a
	 * not-loaded result leads to expandPlaylist.
	 */
	private void loadPlaylistFromService(long maxAge)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio445771_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	/**
	 * Clears the lookup state at once, then on the main thread removes progress dialog 3, fills
	 * the track info fields and shows dialog 2. A null info or the StreamInfo.empty() instance
	 * gives just the item's title with no stream statistics. Otherwise the title gains a blank
	 * line and the current song title, and the statistics are joined with the system line
	 * separator.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					String props = "";
					removeDialog(3);
					// The comparison is by reference, so only the shared empty instance counts as
					// "no info".
					if (info != null && info != StreamInfo.empty())
					{
						String sep = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + sep + sep + info.getSongTitle()) :
						item.title;
						props = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ sep +
						getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
						+ sep +
						getString(R.string.metadata_peak_listeners, info.peakListeners)
						+ sep +
						getString(R.string.metadata_max_listeners, info.maxListeners)
						+ sep +
						getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
						trackInfoTitle = item.title;
					trackInfoShoutcast = props;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	/**
	 * SHUFFLE only changes the tint and keeps whatever icon is showing. SEQUENTIAL and any other
	 * mode reset the icon and use the inactive color. SRC_IN replaces the icon's own color with
	 * the chosen one.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton v = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			int newColor;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					newColor = inactiveColor;
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				}
				break;

				case SHUFFLE:
				{
					newColor = activeColor;
				}
				break;

				default:
				{
					newColor = inactiveColor;
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				}
			}
			v.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and then to the
	 * service's playlist. The service copy is reshuffled only when its order differs from the
	 * local one, so a shared or matching list is not shuffled twice. The mode is then stored with
	 * a synchronous commit so the getters read it back at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String tip)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p = null;
		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}
		if (p != null)
		{
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!p.hasSameOrder(playlist))
						p.shuffle();
				}
				else
					p.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (tip != null && tip.length() > 0)
			showToast(tip);
	}
	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon, and
	 * the two repeating modes take the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			int newColor;
			switch (mode)
			{
				case OFF:
				{
					newColor = inactiveColor;
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				}
				break;

				case ONE_TRACK:
				{
					newColor = activeColor;
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				}
				break;

				case ALL_TRACKS:
				{
					newColor = activeColor;
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					v.setColorFilter(color);
				}
				break;

				default:
				{
					newColor = inactiveColor;
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				}
			}
			v.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Updates the service first, then the local playlist, the indicator and the stored preference,
	 * so a later getRepeatMode returns the new mode. An empty or null tip shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String tip)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (tip != null && tip.length() > 0)
			showToast(tip);
	}
	/**
	 * The same listener serves both buttons, so callers switch on the button code. A back press
	 * goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Exactly one of play and pause is visible when both views exist. Pause shows only when
	 * playback is running and the service's playlist isSameAs the local one, so playback of
	 * another list shows the play button here. The views are looked up lazily because onStop does
	 * not keep them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playSelected = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playSelected)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playSelected)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Maps a cache file name to a path through the service. It is false while the cache service is
	 * unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}
	private boolean isNewBadHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}
	/**
	 * Shows a confirm dialog and, on OK, opens the system write-settings screen for this package.
	 * onActivityResult sees WRITE_SETTINGS_REQUEST_CODE when the user returns and continues with
	 * requestStoragePermission using the stored code and row.
	 */
	private void requestWriteSettingsPermission(int requestCode, int selectedTrack)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedTrack;
		String info = getString(R.string.write_settings_permission_request);
		showConfirmDialog(info,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.MELTEREL"));
						startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}});
	}
	/**
	 * Hands p to the service and resets its start position. When the service's playlist has a
	 * different order from the activity's, the hand-off goes ahead only if that playlist isSameAs
	 * p, and the current track is carried over. When the service holds no playlist, p is handed
	 * over directly without state.
	 */
	private void syncServicePlaylist(Playlist p)
	{
		if (audioService != null && p != null)
		{
			Playlist p_servicePlaylist = audioService.getPlaylist();
			if (p_servicePlaylist != null)
			{
				Playlist.prepare();
				if (!p_servicePlaylist.hasSameOrder(playlist))
				{
					if (!p_servicePlaylist.isSameAs(p))
						return;
					//attempt a smooth hand-off
					int currentTrack = p_servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(p_servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentTrack = p.indexOf(item);
							if (currentTrack == -1)
								currentTrack = p.indexOfUri(item.uri);
						}
						else
							currentTrack = -1;
					}
					if (p.isValidIndex(currentTrack))
						p.setCurrentIndex(currentTrack);
				}
				// p also takes over the service's playback state, so saveListPosition stores it.
				p.playerState = audioService.getState();
			}
			audioService.setPlaylist(p);
			audioService.startPosition = 0;
		}
	}
	/**
	 * Reuses one Toast, so repeated messages replace the text of the visible toast instead of
	 * queueing more toasts. Null or empty text is ignored.
	 */
	private void showToast(String s)
	{
		if (s != null && s.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}
	/**
	 * toolbarColor -1 means resolve it from the toolbar theme's primary color. If no toolbar theme
	 * is set, activeColor keeps its current value. The inactive color is derived from the active
	 * one when a toolbar theme exists. Transport buttons and time texts get the active color,
	 * while the shuffle and repeat indicators start with the inactive one until update*Indicator
	 * recolors them.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			//color this activity
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				activeColor = toolbarColor;
			}
		}
		else
			activeColor = toolbarColor;
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
		}

		ImageView playImgView = (ImageView)findViewById(R.id.play);
		if (playImgView != null)
			playImgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImgView = (ImageView)findViewById(R.id.pause);
		if (pauseImgView != null)
			pauseImgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);

		ImageView imgView = (ImageView)findViewById(R.id.prev);
		if (imgView != null)
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imgView = (ImageView)findViewById(R.id.next);
		if (imgView != null)
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imgView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imgView != null)
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imgView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imgView != null)
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	/**
	 * The checks run in order: external storage mounted, a playlist present, a valid row, the item
	 * not a live stream, and telephony present (for ringtones only). Notification and alarm sounds
	 * are allowed on devices without a phone. The work is then handed to SetRingtoneService with
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int selectedTrack, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(selectedTrack))
					item = playlist.getItem(selectedTrack);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					//start setting ringtone
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	/**
	 * Moves the playlist's current index first, so the playlist given to the service already
	 * points at the track. Nothing else happens when the adapter row is missing or the service is
	 * not connected, although the index has already moved. The track starts through startService
	 * with TRACK_INDEX. If the service is not bound yet, the same intent is used to bind, and the
	 * controls update on connect.
	 */
	private void playTrack(int selectedTrack)
	{
		if (playlist != null)
			playlist.setCurrentIndex(selectedTrack);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(selectedTrack);

		if (item != null && audioService != null)
		{
			//always set the service playlist on play
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", selectedTrack);
			startService(playIntent);
			// Dropping the cached view makes setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBarState();
		}
	}
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	/**
	 * analyticsType is empty, so the trace is "Audio", lowercased to "audio", giving
	 * "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String analyticsType = "";
		String typeName =
		(!"".equals(analyticsType)) ? analyticsType : "Audio";
		typeName = typeName.toLowerCase();
		return typeName + "_event";
	}
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException. Callers pass the constants directly.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int textRes = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				textRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				textRes = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textRes = R.string.notification_sound;
				break;
			default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(textRes);
	}
	/**
	 * statusText is set even when the view is absent, so the value is still saved and compared
	 * later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	/**
	 * Registers a playlist that carries the current modes and the owner class but no tracks as the
	 * manager's current playlist. The track resource ids and the file name go in the intent, with
	 * a request to save after expanding. The refresh progress shows until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio445771_PlaylistManager.class);

		Playlist.PlaylistExpander me = new Playlist.PlaylistExpander(Audio445771.this);
		me.key = _playlistExpanderId;
		me.expandMode = Playlist.ExpandMode.AUTOMATIC;
		me.shuffleMode = getShuffleMode();
		me.repeatMode = getRepeatMode();

		me.ownerClassName = getClass().getName();

		Playlist p = me.build();
		Audio445771_PlaylistManager.setCurrentPlaylist(p);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445771_track_files);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445771_track_titles);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445771_track_descriptions);

		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445771_track_types);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshButton();
	}
	/**
	 * Starts a pass that reconciles the cache entries with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync()
	{
		// cancel(true) lets doInBackground stop at its next isCancelled check and suppresses
		// onPostExecute's list refresh.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		// Must be set before execute, because doInBackground reads the playlist and both services
		// through this field.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	/**
	 * Creates the adapter once and then only swaps its playlist, so the RecyclerView keeps its
	 * adapter. It then restores the saved scroll row, starts a cache sync and runs the same
	 * autoplay rule as onServiceConnected. Whichever of playlist arrival and service connection
	 * comes last starts the track. autoPlayPending is cleared only once both a playlist and a
	 * service exist.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445771);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		startCacheSync();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean autoPlayCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !autoPlayCurrentPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean autoPlayCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !autoPlayCurrentPlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}
	private SharedPreferences getPrefs()
	{
		// MODE_PRIVATE keeps the file readable by this app alone.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
	/**
	 * readSavedRepeatMode passes OFF as the default, so the playlist and service fallbacks apply
	 * only when no preferences object comes back. A stored name that is no longer an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = readSavedRepeatMode();

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}
	/**
	 * Same rule as getRepeatMode, with SEQUENTIAL as the default stored value.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = readSavedShuffleMode();

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}
	private Playlist.RepeatMode readSavedRepeatMode()
	{
		Playlist.RepeatMode savedMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return savedMode;
	}
	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		Playlist.ShuffleMode savedMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return savedMode;
	}
	/**
	 * Reads the per-activity preferences written by saveListPosition. With nothing stored, row 0
	 * scrolls the list to the top.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * Stores the first fully visible row. NO_POSITION, for example with an empty list or no row
	 * fully on screen, is stored as 0. The playlist's player state name and current index are
	 * written in the same commit.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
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
	/**
	 * True whenever the service holds a playlist that isSameAs the local one, whether it is
	 * playing, paused or stopped. False when either side is null. Most service broadcasts and
	 * control paths use it to tell this list apart from another activity's list.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean isPlaying = false;
		if (audioService != null && playlist != null)
		{
			Playlist p = audioService.getPlaylist();
			isPlaying = playlist.isSameAs(p);
		}
		return isPlaying;
	}
	/**
	 * From API 23 the user must grant system-settings writes on the settings screen. Earlier
	 * versions need no such grant, so the check returns true.
	 */
	private boolean canWriteSettings()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			boolean canWrite = Settings.System.canWrite(this);
			return canWrite;
		}
		return true;
	}
	/**
	 * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE blocks the
	 * ringtone option.
	 */
	private boolean hasTelephony()
	{
		//some devices have no phone, so perform ringtone checks based on telephony support
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}
		return true;
	}
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		return false;
	}
	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise progressWhenReady
	 * makes onCreateOptionsMenu call back here once the item is created.
	 */
	private void showRefreshButton()
	{
		boolean startProgress = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		progressWhenReady = startProgress;
	}
	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}
	/**
	 * Finds the seek bar again on every call because onStop drops it. If this list is not the
	 * service's, the controls reset to "no track" and the list redraws. Otherwise the bar takes
	 * the duration and position, the progress loop starts if the service is playing, and a seek
	 * listener is installed.
	 */
	private void updateSeekBarState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isCurrentPlaylistPlaying())
			{
				int progress = 0;
				seekBar.setEnabled(false);
				seekBar.setProgress(progress);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideTrackProgress();

				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();

				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is refreshed only if no title view is cached yet or the status is null
				// or "no track", so text from a now-playing broadcast is not overwritten.
				if (trackTitleView == null ||
				statusText == null ||
				statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				//update current time
				int progress = audioService.getPosition();
				if (progress != -1)
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int total = audioService.getDuration();
				if (total != -1)
				{
					setTotalTimeText(TimeFormatter.format(total));
				}
				else
				{
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else
				seekBar.setProgress(0);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// User drags move playback only while this list is the service's, but the
						// time label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{}
				});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must come before
	 * startService.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio445771_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio445771_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Stops the blink and leaves the time visible. Nothing happens before the time view has been
	 * looked up.
	 */
	private void hideTrackProgress()
	{
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int trackNumber)
	{
		// Negative row numbers are ignored.
		if (trackNumber >= 0)
		{
			playTrack(trackNumber);
			String eventName = getAnalyticsEventName();
			String eventDetails = getActivityTitleForAnalytics();
		}
	}
	/**
	 * The group id encodes the action and the item id carries the row, which onContextItemSelected
	 * decodes, so the groups here must match its cases. Group 6 (track info) is added only when
	 * the row's item exists. The ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int selectedTrack)
	{
		if (playlist != null && playlist.isValidIndex(selectedTrack))
		{
			AudioItem item = playlist.getItem(selectedTrack);
			if (item != null)
			{//track info
				menu.setHeaderTitle(item.title);
				menu.add(6, selectedTrack, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) menu.add(1, selectedTrack, 0, R.string.audio_context_menu_ringtone); //ringtone
			if (notificationEnabled) menu.add(2, selectedTrack, 0, R.string.audio_context_menu_notification_sound); //notification
			if (alarmEnabled) menu.add(3, selectedTrack, 0, R.string.audio_context_menu_alarm_sound); //alarm
			if (shareEnabled) menu.add(4, selectedTrack, 0, R.string.audio_context_menu_share); //share
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio445771_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	/**
	 * After the system settings screen returns, the stored request continues with the storage
	 * permission only if writing is now allowed and both pending values are set. Otherwise the
	 * pending values are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Play hands the local playlist to the service and starts its current index, or 0 with no
	 * playlist. Previous and next go through the service only when it holds this list; otherwise
	 * they move the local selection and redraw the rows. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play)
		{
			// Without a connected service the tap does nothing.
			if (audioService != null)
			{
				//always set the service playlist on play
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent playService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrack = 0;
				if (playlist != null)
					currentTrack = playlist.getCurrentIndex();
				playService.putExtra("com.MELTEREL.extra.TRACK_INDEX", currentTrack);
				playService.putExtra(EXTRA_TYPE, 0);
				startService(playService);

				String eventName = getAnalyticsEventName();
				String eventDetails = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseService);//calls pause in service
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopService);
			}
		}
		else if (id == R.id.prev)
		{
			// isCurrentPlaylistPlaying being true implies audioService is non-null here.
			if (isCurrentPlaylistPlaying())
			{
				Intent prevService = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevService);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent nextService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextService);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				}
				break;
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				}
				break;
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
				break;
			}
		}
	}
	/**
	 * The item id is the row index set in onCreateItemContextMenu, and the group id selects the
	 * action. An id of -1 or an unknown group goes to the superclass; every handled group returns
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id != -1)
		{
			int selectedTrack = id;
			switch (item.getGroupId())
			{
				case 6://track info
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(selectedTrack);
						if (selectedItem != null)
						{
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
				}
				break;
				// Ringtone, notification and alarm follow the same chain: without write-settings
				// access the settings screen comes first, and requestStoragePermission then leads
				// to setAsSound.
				case 1://ringtone
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1, selectedTrack);
						}
						else
						{
							requestWriteSettingsPermission(1, selectedTrack);
						}
					}
				}
				break;

				case 2://notification
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, selectedTrack);
						}
						else
						{
							requestWriteSettingsPermission(2, selectedTrack);
						}
					}
				}
				break;

				case 3://alarm
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, selectedTrack);
						}
						else
						{
							requestWriteSettingsPermission(3, selectedTrack);
						}
					}
				}
				break;

				case 4://share
				{
					if (shareEnabled)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(selectedTrack);
							if (selectedItem != null)
							{
								String listening = buildListeningText(selectedItem);
								if (listening.length() == 0)
									listening =
									getString(R.string.listening_to, ActivityUtils.getAppName(this, defaultColor));
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (sendIntent != null)
							startActivity(sendIntent);
					}
				}
				break;
				// Builds a PendingIntent for the audio service's play action with the row,
				// playlist id, manager prefix and title. It also nests a second PendingIntent that
				// reloads the playlist file. The play PendingIntent then goes along with the
				// download request to the cache service.
				case 11://download and play
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(selectedTrack);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
						{
							int reqId = IdGenerator.next();
							Playlist activePlaylist = playlist;
							String title = selectedItem.title;
							Intent playIntent = new Intent(ACTION_GET_AUDIO_PLAY, null, this, AudioService.class); //explicit intent
							playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", selectedTrack);
							playIntent.putExtra(EXTRA_TYPE, 0);
							if (activePlaylist != null)
								playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", activePlaylist.id);
							playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445771_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.MELTEREL.extra.TITLE", title);
							Intent playlistIntent = Audio445771_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// Separate request codes from IdGenerator keep the two PendingIntents
							// distinct, since PendingIntent.getService returns an existing one
							// when the request code and intent match.
							playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
							PendingIntent autoPlay = PendingIntent.getService(this, reqId, playIntent, 0);
							if (autoPlay != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent.
								if (audioCacheService != null)
									audioCacheService.download(selectedItem.uri, false, true, autoPlay);
								else
								{
									Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", autoPlay);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				case 12://download to cache
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(selectedTrack);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
						{
							// Queues without autoplay, either through the bound service or through
							// a DOWNLOAD intent with AUTOPLAY false.
							if (audioCacheService == null)
							{
								Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else
								audioCacheService.queueDownload(selectedItem.uri);
						}
					}
				}
				break;
				case 13:
				{
					// Cancelling needs the bound cache service; nothing happens without it.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(selectedTrack);
						if (selectedItem != null)
							audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
				case 14:
				case 15://play
				{
					playTrack(selectedTrack);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 16://pause
				{
					// Pausing applies only when the service holds this list and the row is its
					// current track, so pause on another row does nothing.
					if (audioService != null && playlist != null)
					{
						boolean playing = playlist.isSameAs(audioService.getPlaylist());
						if (playing)
						{
							playing = playlist.isCurrentIndex(selectedTrack);
						}
						if (playing)
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent pauseService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseService);
						}
					}
				}
				break;
				case 17://stop
				{
					if (audioService != null && playlist != null)
					{
						boolean playing = playlist.isSameAs(audioService.getPlaylist());
						if (playing)
						{
							playing = playlist.isCurrentIndex(selectedTrack);
						}
						if (playing)
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopService);
						}
					}
				}
				break;
				case 18:
				{
					// Rewinds the row to 0. If it is the current track, playback seeks to 0; in
					// either case the cached progress is reset when the cache service is bound.
					// The rows are redrawn only if something changed.
					if (audioService != null && playlist != null)
					{
						boolean updatePlaylist = false;
						boolean playing =
						(playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) : false;
						if (playing)
							playing = playlist.isCurrentIndex(selectedTrack);
						if (playing)
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress2(playlist.getUri(selectedTrack), 0);
							updatePlaylist = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(selectedTrack), 0);
							updatePlaylist = true;
						}

						if (updatePlaylist)
						{
							RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
							if (listAdapter != null)
								listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
				case 19://delete
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(selectedTrack);
						if (selectedItem != null)
						{
							// Deletes the cached copy either through the bound service or with a
							// DELETE intent.
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(selectedItem.uri);
							else
							{
								Intent deleteIntent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
				}
				break;
				default:
				return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The music-controls stub is inflated before the buttons are looked up, because they live
		// in that layout.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio445771_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View musicControls = stub.inflate();
			if (musicControls == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imgButton = (ImageButton)findViewById(R.id.prev);
		if (imgButton != null)
			imgButton.setOnClickListener(this);
		imgButton = (ImageButton)findViewById(R.id.next);
		if (imgButton != null)
			imgButton.setOnClickListener(this);
		imgButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imgButton != null)
			imgButton.setOnClickListener(this);
		imgButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imgButton != null)
			imgButton.setOnClickListener(this);

		recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = ActivityUtils.getThemeColor(this);

		boolean gettingTrackInfo = false;
		// Restores the track info dialog state, the status title and the refresh flags. A saved
		// pendingItem means a lookup was running, which counts as showing track info when the
		// playlist load below chooses its age.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null)
		{
			// Reads the autoplay row from the launching intent; -1 means none.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Starts a playlist load only while the manager is neither loading nor expanding. During a
		// load or expand, only the refresh flags are set, and the playlist arrives later by
		// broadcast.
		if (!Audio445771_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445771_track_types, R.array.Audio445771_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;//show refresh action

				// 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, the same age onRestart passes.
				long maxAge = (1 * 24 * 60 * 60 * 1000); //milliseconds
				if (showingTrackInfo || gettingTrackInfo)
					maxAge = 0L; //use playlist loaded at rotation
				loadPlaylistFromService(maxAge);
			}
			else
			{
				// A non-expandable list is built directly from the four track arrays and shown at
				// once.
				Playlist.PlaylistExpander me = new Playlist.PlaylistExpander(Audio445771.this);
				me.key = _playlistExpanderId;
				me = me.addTracks(this, R.array.Audio445771_track_files, R.array.Audio445771_track_titles, R.array.Audio445771_track_descriptions, R.array.Audio445771_track_types);
				me.expandMode = Playlist.ExpandMode.AUTOMATIC;
				me.shuffleMode = getShuffleMode();
				me.repeatMode = getRepeatMode();

				me.ownerClassName = getClass().getName();

				playlist = me.build();
				refreshList();
			}

		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio445771_track_types, R.array.Audio445771_track_files);
				needRefreshAction = playlistExpandable; //show refresh action
			}

			// An expand started before this instance existed keeps the refresh progress visible.
			if (Audio445771_PlaylistManager.isExpanding(this))
				showRefreshButton();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		//determine the current display orientation
		Display mainDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		// The rotation is stored for this instance and is not read elsewhere in this class.
		if (mainDisplay != null)
			this.rotation = mainDisplay.getRotation();

		applyThemeColors(-1);
	}
	/**
	 * Dialog 2 is the track info view, whose OK button and cancel clear showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog. Its cancel stops the lookup and removes the dialog, but
	 * only while a task is set.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						}).create();
			}
			break;
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar as an icon when enabled and removed from the
		// menu otherwise.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// Keeps the refresh item only when needed, and replays a progress that was requested
		// before the menu existed.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshButton();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	public void onDestroy()
	{
		// Stops any running info lookup and drops the service reference; unbinding itself happens
		// in onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved first, so refreshList can scroll back to the same row
			// once the expanded playlist arrives.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
			// Each repeat item is handled only when a playlist exists; otherwise the superclass
			// gets it.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Builds the share text from the service's now-playing text plus the uri of a remote
			// current item. Without a service track it uses the local current item. An empty
			// result falls back to "listening to" plus the app name.
			case R.id.share:
			{
				String listening = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						listening = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (listening.length() > 0)
							listening = listening + " ";
						listening = listening + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					listening = buildListeningText(playlist.getCurrentItem());
				String text = listening.length() == 0 ? getString(R.string.listening_to, ActivityUtils.getAppName(this, defaultColor)) : listening;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
			}
			break;
			// handled stays false for both shuffle items, so super.onOptionsItemSelected also
			// receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the list row on every pause, so refresh and rotation return to the same place.
		saveListPosition();

		retainingInstance = false;
	}
	/**
	 * For dialog 2, each section hides its heading, rule and text when its value is null or empty.
	 * The scroll is restored in a posted runnable so it runs after layout. For dialog 3, a lookup
	 * starts according to the pending item's kind: live stream, bundled asset or URL.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						//restore the saved scroll position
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
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream whose uri equals lastBadHtml skips the remote query and shows
					// empty stream info directly.
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						// The result goes to showTrackInfo, which does its UI work through the
						// handler.
						RemoteInfoTask streamTask = new RemoteInfoTask(new RemoteInfoTask.ResultListener()
						{
							@Override
							public void onResult(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						});
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				// Receives tags from the asset or URL task. A null result shows like a file
				// without tags: the item's own title and no artist, album or year.
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
						// No info found shows the same as a file without tags.
						TrackInfo tags = (info != null) ? info : TrackInfo.empty();
						trackInfoTitle = (tags.title != null && tags.title.length() > 0) ? tags.title : item.title;
						trackInfoAlbum = tags.album;
						trackInfoArtist = tags.artist;
						trackInfoYear = tags.year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try
					{
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or
						// empty folder leaves "a.mp3".
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the dialog still appears, showing the
						// item's title alone.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				UrlInfoTask urlTask = new UrlInfoTask(listener);
				infoTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}
			// No pending item remains, for example after a cancel. The removal is posted so it
			// runs after showDialog has finished preparing the dialog.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the stored mode; unknown repeat modes check the
		// "off" entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int menuItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(menuItem);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}

		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int menuItem = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ONE_TRACK:
						menuItem = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
						menuItem = R.id.repeat_mode_all;
					break;
					default:
					break;
				}
				MenuItem subItem = subMenu.findItem(menuItem);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code picks the sound type and pendingTrackIndex gives the row. The pending
		// values are cleared after every result, whether granted, denied or for another code.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed on return. An interrupted expand is restarted, and a
		// saved list is reloaded with a one-day maximum age.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Audio445771_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistFromService(86400000L);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that state is being retained across a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A running lookup is saved as the item itself, so onCreate can restart it after rotation.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			// The scroll offset is read from the live dialog view only while the dialog is
			// showing; otherwise the stored field value is not written.
			if (trackInfoView != null)
			{
				View tmp = trackInfoView.findViewById(R.id.scrollview);
				if (tmp != null)
				{
					trackInfoScrollY = tmp.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// Podcast preferences are read again on each start, in case they changed elsewhere.
		podcastPrefs = PodcastPreferences.getPlayerType(this);
		//bind to the audio service
		if (!serviceBound && !bindRequested)
		{
			// The audio and cache services are bound together under one guard, and onStop unbinds
			// each according to its own flag. If the audio bind was requested but never connected,
			// bindRequested stays true and the next onStart does not bind again.
			bindRequested = true;
			Intent audioIntent = new Intent(ACTION_GET_AUDIO_START, null, this, AudioService.class); //explicit intent
			audioIntent.putExtra(EXTRA_TYPE, 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null, so a repeated
		// onStart does not register it twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_AUDIO_SERVICE_ERROR_MESSAGE_TEXT);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR_MESSAGE_TEXT);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_MANAGER_ERROR_MESSAGE_TEXT);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Runs before the service connects, so the controls first show "no track" until
		// onServiceConnected refreshes them.
		updateSeekBarState();
	}
	@Override
	public void onStop()
	{
		super.onStop();

		// Stores the expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable)
		{
			if (!Audio445771_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds only what actually connected and clears the flags, so the next onStart binds
		// again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink stops and the time is left visible, and the cached views are dropped so they
		// are looked up again after restart.
		blinkTask.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);

		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}
	/**
	 * A background color of -1 means none was found, and the controls keep their background. The
	 * text color goes to applyThemeColors, where -1 again means "resolve from the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsBackgroundColor);
		}
		applyThemeColors(textColor);
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Listens for the ringtone set and error broadcasts; neither branch changes anything in the
	 * activity.
	 */
	public class SetRingtoneReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//pull out the information about the action
			String action = intent.getAction();

			if (BROADCAST_RINGTONE_SET.equals(action))
			{
			}
			else if (BROADCAST_RINGTONE_ERROR_MESSAGE_TEXT.equals(action))
			{
			}
		}
	}
	/**
	 * Load and expand results replace the local playlist with the manager's current playlist.
	 * Before that, the replay decision is made against the old list, and the modes are read from
	 * preferences so the new list keeps them. A failed load falls back to expanding, and an expand
	 * error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//pull out the information about the action
			String action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				boolean replayOnLoad = false;
				if (audioService != null)
				{
					// Starting at true makes a service with no playlist count as a match, so it is
					// handed the new list below.
					boolean playing = true;
					Playlist p = audioService.getPlaylist();
					if (p != null)
					{
						playing = p.isSameAs(playlist);
					}
					replayOnLoad = playing;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio445771_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					//sync playlist to the service
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list is saved back through the manager; the expand path
					// skips this because its request already asked the manager to save after
					// expanding.
					savePlaylist();

					if (replayOnLoad)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBarState();

					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTask != null)
								blinkTask.start(); //restart blink
						}
					}
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				expandPlaylist();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				boolean replayOnLoad = false;
				if (audioService != null)
				{
					boolean playing = true;
					Playlist p = audioService.getPlaylist();
					if (p != null)
					{
						playing = p.isSameAs(playlist);
					}
					replayOnLoad = playing;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio445771_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					//sync playlist to the service
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (replayOnLoad)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshButton();
			}
			else if (BROADCAST_PLAYLIST_SAVED.equals(action))
			{
			}
			else if (BROADCAST_PLAYLIST_MANAGER_ERROR_MESSAGE_TEXT.equals(action))
			{
				String s = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					// The status extra must name a PlaylistStatus constant, or valueOf throws
					// IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(s);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshButton();
						}
						break;

						default:;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	/**
	 * Updates the controls from playback broadcasts. Everything is ignored while the service's
	 * playlist is not this list, so another list's playback leaves these controls alone.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction(); //pull out the information about the action

			if (!isCurrentPlaylistPlaying())
				return;//filter out broadcasts originating from other playlists

			if (BROADCAST_STATE_CHANGED.equals(action))
			{
				String state = intent.getStringExtra("com.MELTEREL.extra.STATE");
				int type = intent.getIntExtra(EXTRA_TYPE, 0);
				// The STATE extra must be present and name a PlaybackState constant; a missing or
				// unknown value makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						hideTrackProgress();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					case Playing:
					{
						updateSeekBarState();
						updatePlayPauseButtons(true);
						hideTrackProgress();
					}
					break;

					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTask != null)
							blinkTask.start();//restart blink
					}
					break;

					// On stop, a real title is blanked to an empty string, while "no track" is
					// kept. The rows redraw after every state change.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						hideTrackProgress();

						if (statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
						{
							statusText = "";
							setTrackTitle(statusText);
						}
					}
					break;

					default:break;
				}
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
			else if (BROADCAST_POSITION_CHANGED.equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". Text arriving after a stop is blanked, unless the
				// title already reads "no track".
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}
				else
					nowPlaying = getString(R.string.no_track);
				setTrackTitle(nowPlaying);
			}
			else if (BROADCAST_TRACK_CHANGED.equals(action))
			{
			}
			else if (BROADCAST_AUDIO_SERVICE_ERROR_MESSAGE_TEXT.equals(action))
			{
				String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	//brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; every read of playlists and services goes through
		 * it.
		 */
		Audio445771 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist p = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (p != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean online = NetworkState.isDownloadAllowed();
				if (audioService != null)
				{
					boolean currentPlaylist = p.isSameAs(audioService.getPlaylist());
					// When the service holds another playlist, the current item becomes
					// AudioItem.empty(), and isCurrentItem only counts together with
					// currentPlaylist below.
					AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = p.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = p.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A file flagged cached whose file is gone, or whose storage is
								// unavailable, loses the flag. A finished download that was never
								// flagged gains the flag if its file exists, or drops back to
								// NONE.
								if (cacheItem.cached)
								{
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setCachedFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setCachedFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// The state is the one read before this pass's updates. Queued
								// remote, non-live items are queued again when downloads are
								// allowed, and other items marked playing or streaming become
								// STOPPED.
								if (online && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
										activity.audioCacheService.queueDownload(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrentItem))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (currentPlaylist && isCurrentItem)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;
								// The current item takes STREAMING or PLAYING while the service
								// plays and PAUSED while paused. A stopped service leaves it
								// untouched through continue.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!audioService.isPaused())
										continue;
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = p.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = p.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setCachedFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setCachedFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (p != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The rows redraw only for an uncancelled pass that changed something and only while
			// the list view exists.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
		}
	}
}
