/*
 * Drives a playlist screen for audio tracks: it binds AudioService for playback and
 * AudioCacheService for downloads, and mirrors their state in a seek bar, time texts, a title
 * line, play/pause buttons and a RecyclerView list. The playlist is either built in place from
 * resource arrays or loaded and expanded by Audio445451_PlaylistManager, which answers with local
 * broadcasts. PlaylistManagerReceiver turns those answers into a new playlist and merges it with
 * the service's current track. onStart binds the services and registers three local receivers, and
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters. Shuffle and
 * repeat modes are kept in a private preferences file and pushed to both this activity's playlist
 * and the service's. Long-pressing a track can set it as ringtone, notification or alarm sound
 * through a settings permission step and a storage permission step, share it, fetch its info
 * behind a progress dialog, or control its cached download.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the music control buttons and as item-click and context-menu
 * listener for PlaylistAdapter, which is why refreshPlaylistView passes this three times when it
 * creates the adapter.
 */
public class Audio445451
	extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener
{
	/**
	 * Codes 1 to 3 name the kind of sound to set. They are passed to requestPermissions and come
	 * back in onRequestPermissionsResult, and applyRingtoneWithPermission switches on them
	 * directly when the permission is already held. WRITE_SETTINGS_REQUEST is the activity-result
	 * code for the system write-settings screen.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Managed dialog ids for showDialog; onCreateDialog builds each dialog once and
	 * onPrepareDialog fills it in before it shows.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * Context menu group ids. A menu item's id carries the track index, so onContextItemSelected
	 * uses the group to pick the action. onCreateItemContextMenu adds items from five of these
	 * groups, and onContextItemSelected matches the rest as well.
	 */
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_SOUND_GROUP = 2;
	private static final int ALARM_SOUND_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int GET_TRACK_INFO_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int DOWNLOAD_GROUP = 12;
	private static final int DELETE_FROM_CACHE_GROUP = 13;
	private static final int PLAY_GROUP = 14;
	private static final int NOW_PLAYING_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int RESET_GROUP = 18;
	private static final int DELETE_GROUP = 19;

	/**
	 * Shuffle and repeat modes are stored under these keys as enum names and read back with
	 * valueOf, so renaming an enum constant makes an older stored value throw
	 * IllegalArgumentException on read.
	 */
	private static final String AUDIO_ACTIVITY_PREFS_FILE = "com.MELTEREL.AudioActivity";
	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	private static boolean sFirstRun = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the theme name "material".
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set when the playback service connects and cleared in onDestroy. UI paths check it for null
	 * because a click can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The running cache sync pass, replaced by startCacheSync and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read by
	 * onPrepareDialog to fill it and by onSaveInstanceState for its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track info dialog contents are held in fields so onSaveInstanceState can store them and the
	 * dialog can be refilled after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog is up. It is saved as a
	 * parcelable so a recreated activity starts the fetch again, and showTrackInfo or a cancel
	 * clears it.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream URI by isNewBadHtml and restored from the saved state in onCreate.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the next playlist refresh or service connection starts track 0; onCreate sets it
	 * false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Assigned in onCreate and dereferenced without a null check by several methods, so those
	 * methods must not run before onCreate has found the view.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu shows it once the refresh item is found. Saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set for playlists that can be
	 * expanded.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdHelper serviceHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int themeId = -1;
	/**
	 * Sound kind and track index of a sound request waiting on a permission. -1 in both means
	 * none, and each completion or refusal path resets them.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for active controls and for off-state indicators; applyThemeColors replaces these
	 * defaults from the toolbar theme or swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound tracks the audio service connection, and bindRequested stops onStart from
	 * binding again while a bind is in flight; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkState = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run on that
	 * thread's looper.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra of the launching intent, or -1. It is consumed by
	 * whichever of refreshPlaylistView and onServiceConnected first sees both a playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;

	/*
	 * Define the listener that responds to the audio service connection
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(
					ComponentName name,
					IBinder service)
			{
				// Get the AudioService instance
				ServiceBinder binder = (ServiceBinder) service;
				// The binder holds a reference to the service instance; audioService is checked
				// for null below before it is used to reconcile playlists.
				audioService = (AudioService) binder.serviceRef.get();
				serviceBound = true;

				// Refreshes the controls right away, since broadcasts from the service are ignored
				// until this activity's playlist is the one the service holds.
				updateSeekBarAndTimes();

				// If the service is paused on this playlist, the current time starts blinking to
				// show the paused state.
				if ((audioService != null) &&
					isCurrentPlaylistPlaying() &&
					(audioService.getState() == AudioService.PlaybackState.Paused) &&
					(titleBlinker != null))
				{
					titleBlinker.start();
				}

				// Reconciles playlists. A service without tracks is given this playlist with auto
				// start off. A service already holding an equivalent playlist keeps its own
				// instance, and this activity and the adapter adopt it so both share current index
				// and state.
				if ((playlist != null) && (audioService != null))
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) ||
						(servicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
					}
					else
					{
						boolean samePlaylist = playlist.isSameAs(servicePlaylist);
						if (samePlaylist)
						{
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// A requested track is started only when the service is stopped, or paused on
					// a different playlist, so ongoing playback is not interrupted; the request is
					// consumed in both cases.
					if (autoPlayTrack >= 0)
					{
						boolean samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));

						if ((audioService.isStopped()) ||
							((audioService.isPaused()) && (!samePlaylist)))
						{
							playTrackAt(autoPlayTrack);
						}

						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						// Unlike the matching branch in refreshPlaylistView, this branch starts
						// track 0 without checking the service state.
						playTrackAt(0);

						autoPlayPending = false;
					}
				}

				// Indicators follow the resolved modes, which favour the saved preferences over
				// either playlist.
				updateShuffleIndicator(resolveShuffleMode());
				updateRepeatIndicator(resolveRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(
					ComponentName name,
					IBinder service)
			{
				// Get the AudioCacheService instance
				ServiceBinder binder = (ServiceBinder) service;
				audioCacheService = (AudioCacheService) binder.serviceRef.get();
				cacheBound = true;

				// The cache service switches to the shared cache file and merges this activity's
				// own file before startCacheSync, so the sync pass reads the cache as it stands
				// after both calls.
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.mergeCache("Audio445451_cache.dat");
				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				serviceHelper = null;
			}
		};

	/**
	 * Each run flips blinkState and sets the current time view visible or invisible to match, so
	 * alternate runs hide and show it. stopTitleBlink and onStop set it back to VISIBLE after
	 * stopping the blinker.
	 */
	private Blinker titleBlinker =
		new Blinker(
			new Runnable()
			{
				@Override
				public final void run()
				{
					if (currentTimeView != null)
					{
						int visibility =
							(blinkState ? View.VISIBLE : View.INVISIBLE);
						currentTimeView.setVisibility(visibility);

						blinkState = !blinkState;
					}
				}
			});

	/**
	 * Polls the service position into the seek bar and time text, then reposts itself one second
	 * later while the service reports playing, so the loop ends on the first run after playback
	 * stops. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int position = audioService.getPosition();
						if (position != -1)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						}
						else
						{
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressRunnable, 1000L);
						}
					}
				}
			}
		};

	/**
	 * Builds the share text for a track. With a title, the non-empty album, year and artist (read
	 * into length) follow in parentheses in that order, comma separated, and remote tracks get
	 * their URI appended; without a title the URI alone is used. Example: title "Song", no album,
	 * year "1999", artist "Band" and remote URI u give "Song (1999, Band) u" before formatting.
	 */
	private String buildTrackLabel(AudioItem audioItem)
	{
		String result = "";

		if (audioItem != null)
		{
			result = audioItem.title;
			if ((result != null) &&
					(result.length() > 0))
			{
				String albumName = audioItem.album;
				String year = audioItem.year;
				String length = audioItem.artist;
				boolean haveAlbum =
					(albumName != null) && (albumName.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				boolean haveLength = (length != null) && (length.length() > 0);

				if ((haveAlbum) || (haveYear) || (haveLength))
				{
					result += " (";
					if (haveAlbum)
					{
						result += albumName;
						if (haveYear)
						{
							result += ", " + year;
						}
						if (haveLength)
						{
							result += ", " + length;
						}
					}
					else if (haveYear)
					{
						result += year;
						if (haveLength)
						{
							result += ", " + length;
						}
					}
					else if (haveLength)
					{
						result += length;
					}
					result += ")";
				}

				if (audioItem.isRemote())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += audioItem.uri;
				}
			}
			else
			{
				result = audioItem.uri;
				if ((result != null) &&
						(result.length() > 0))
				{
					result = audioItem.uri;
				}
				else
				{
					result = "";
				}
			}
		}

		// The label is placed into the listening_to format string, so the result is that template
		// even for a null item.
		result = getString(R.string.listening_to, result);

		return result;
	}

	/**
	 * Storage permission step of setting a sound. The request code and track index go into fields
	 * first because the permission answer arrives later in onRequestPermissionsResult, which reads
	 * them back. With the permission missing it shows a rationale dialog if the platform asks for
	 * one, else requests directly; with it granted it starts the sound change at once and clears
	 * the pending fields.
	 */
	private void applyRingtoneWithPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(
											  this,
											  Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
																	this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
								  getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener()
								  {
									  @Override
									  public final void onClick(DialogInterface dialog, int which)
									  {
										  switch (which)
										  {
											  // OK requests the permission with the stored code;
											  // Cancel or any other button drops the pending
											  // request.
											  case DialogInterface.BUTTON_POSITIVE:
												  ActivityCompat.requestPermissions(
																					Audio445451.this,
																					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																					permissionRequestCode
																					);
												  break;
											  case DialogInterface.BUTTON_NEGATIVE:
											  default:
												  permissionRequestCode = -1;
												  permissionTrackIndex = -1;
												  break;
										  }
									  }
								  },
								  new DialogInterface.OnCancelListener()
								  {
									  // Dismissing the dialog by back or an outside touch also
									  // drops the pending request.
									  @Override
									  public final void onCancel(DialogInterface dialog)
									  {
										  permissionRequestCode = -1;
										  permissionTrackIndex = -1;
									  }
								  }
								  );
			}
			else
			{
				// request the permission.
				ActivityCompat.requestPermissions(
												  this,
												  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  requestCode);
			}
		}
		else
		{
			// Permission already granted.
			// Just set the ringtone.
			switch (requestCode)
			{
				// Each code maps to one RingtoneManager type; an unknown code changes nothing but
				// still clears the pending fields below.
				case RINGTONE_REQUEST:
					{
						setRingtoneFromPlaylist(
												trackIndex,
												RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case NOTIFICATION_SOUND_REQUEST:
					{
						setRingtoneFromPlaylist(
												trackIndex,
												RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case ALARM_SOUND_REQUEST:
					{
						setRingtoneFromPlaylist(
												trackIndex,
												RingtoneManager.TYPE_ALARM);
					}
					break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON if it is no older than
	 * maxAge milliseconds. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter makes PlaylistManagerReceiver expand the playlist instead. onCreate passes 0
	 * while track info is being restored.
	 */
	private void loadPlaylistWithMaxAge(long maxAge)
	{
		Intent intent = new Intent(
								   "com.MELTEREL.Audio445451.PlaylistManager.action.LOAD",
								   null,
								   this,
								   Audio445451_PlaylistManager.class);
		intent.putExtra(
						"com.MELTEREL.PlaylistManager.extra.FILENAME",
						"Audio445451_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Final step of a track info request. It clears the task and pending item at once, then posts
	 * the dialog work to handler so it runs after the caller returns, including when called from
	 * onPrepareDialog of the progress dialog.
	 */
	private void showTrackInfo(
			final AudioItem item,
			final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			Runnable task = new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(PROGRESS_DIALOG);
					String title = null;
					String descriptionText = "";
					// Real stream info is anything other than the object StreamInfo.empty()
					// returns, compared by reference. With a song title the dialog title is the
					// track title, a blank line and the song title. The status text lists online
					// state (status non-zero), current and unique listeners, peak, maximum and
					// bitrate, one per line.
					if ((info != null) && (info != StreamInfo.empty()))
					{
						String eol = System.getProperty("line.separator");
						title = (info.getSongTitle().length() > 0 ? item.title + eol +
													   eol +
														info.getSongTitle()
													   : item.title);
						descriptionText =
								getString((info.status != 0) ? R.string.metadata_status_online
																	   : R.string.metadata_status_offline) +
								eol +
								getString(
										  R.string.metadata_current_listeners,
										  info.currentListeners,
										  info.uniqueListeners) +
								eol +
								getString(
										  R.string.metadata_peak_listeners,
										  info.peakListeners) +
								eol +
								getString(
										  R.string.metadata_max_listeners,
										  info.maxListeners) +
								eol +
								getString(
										  R.string.metadata_bitrate,
										  info.bitrate);
					}
					else
					{
						title = item.title;
					}

					// Artist, album and year are blanked so onPrepareDialog hides those sections,
					// and the scroll starts at the top.
					trackInfoTitle = title;
					trackInfoShoutcast = descriptionText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// showingTrackInfo is set before showDialog because onPrepareDialog fills the
					// view only while it is true.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewBadHtml(item.uri);
				}
			};
			handler.post(task);
		}
	}

	/**
	 * Tints the shuffle button for the mode. SEQUENTIAL resets the icon and uses inactiveColor,
	 * SHUFFLE keeps the current drawable and uses activeColor, and any other value resets the
	 * icon, tints it inactive and returns early. Nothing happens when the layout has no such
	 * button.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			switch (shuffle)
			{
				case SEQUENTIAL:
					{
						shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						color = inactiveColor;
					}
					break;
				case SHUFFLE:
					{
						color = activeColor;
					}
					break;
				default:
					{
						shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					}
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this activity's playlist, shuffling it for SHUFFLE, then to the
	 * service's playlist, which is shuffled only when there is no local playlist or hasSameOrder
	 * reports different orders. The indicator is updated and the mode saved with commit, which
	 * writes before returning. Menu callers pass a null message, so no toast shows for them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean differentPlaylist = (playlist == null);
				if (!differentPlaylist)
				{
					differentPlaylist = (!servicePlaylist.hasSameOrder(playlist));
				}
				if (differentPlaylist)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffle);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_PREF, shuffle.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Shows the repeat mode: OFF uses the plain icon and inactiveColor, ONE_TRACK the repeat-one
	 * icon and activeColor, ALL_TRACKS the plain icon and activeColor. For ALL_TRACKS the
	 * colorPrimary filter set inside the case is replaced by the filter applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			switch (repeat)
			{
				case OFF:
					{
						repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						color = inactiveColor;
					}
					break;
				case ONE_TRACK:
					{
						repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
						color = activeColor;
					}
					break;
				case ALL_TRACKS:
					{
						repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
						color = activeColor;
					}
					break;
				default:
					{
						repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					}
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service first, then to this activity's playlist, the indicator
	 * and the preferences, so service, list and stored value agree when the toast shows.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		updateRepeatIndicator(repeat);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF, repeat.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
	 * listener covers dismissal by back or an outside touch.
	 */
	private void showConfirmDialog(
			final String message,
			final DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).
						setPositiveButton(android.R.string.ok, listener).
						setNegativeButton(android.R.string.cancel, listener).
						setOnCancelListener(onCancelListener).
						create().
						show();
	}

	/**
	 * Shows pause when the requested state is true and this playlist is the service's, and play
	 * otherwise, so exactly one of the two is visible when both exist. Button lookups are cached
	 * in fields on first use.
	 */
	private void updatePlayPauseButtons(boolean state)
	{
		boolean playing =
			(state) &&
			isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the cache service maps it to; CacheSyncTask uses it to check cache entries against
	 * disk.
	 */
	private boolean isCachedFileAvailable(String filename)
	{
		return (audioCacheService != null) &&
			   (filename != null) &&
			   (filename.length() > 0) &&
			   (new File(audioCacheService.getFilePath(filename))).exists();
	}

	/**
	 * True for a non-null identifier that differs from lastBadHtml; with lastBadHtml null any
	 * non-null identifier counts as new. onPrepareDialog uses it to choose between fetching live
	 * stream info and showing the dialog without it.
	 */
	private boolean isNewBadHtml(String errorIdentifier)
	{
		return (errorIdentifier != null) && (!errorIdentifier.equals(lastBadHtml));
	}

	/**
	 * First step of setting a sound where canWriteSettings is false. The pending fields are set
	 * before the dialog. OK opens the system write-settings screen for this package and
	 * onActivityResult continues from there, while Cancel or dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(
			int requestCode,
			int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(
						  getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener()
						  {
							  @Override
							  public final void onClick(DialogInterface dialog, int which)
							  {
								  switch (which)
								  {
									  case DialogInterface.BUTTON_POSITIVE:
										  Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										  requestIntent.setData(Uri.parse("package:com.MELTEREL"));
										  startActivityForResult(requestIntent, WRITE_SETTINGS_REQUEST);
										  break;
									  case DialogInterface.BUTTON_NEGATIVE:
									  default:
										  permissionRequestCode = -1;
										  permissionTrackIndex = -1;
										  break;
								  }
							  }
						  },
						  new DialogInterface.OnCancelListener()
						  {
							  @Override
							  public final void onCancel(DialogInterface dialog)
							  {
								  permissionRequestCode = -1;
								  permissionTrackIndex = -1;
							  }
						  }
						  );
	}

	/*
	 * Carries the service's current track and state over to a newly loaded playlist.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist; when the service has no playlist,
		// the new one is handed over directly below.
		if ((audioService != null) &&
			(newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's order differs from the current playlist, the service keeps
				// its own playlist untouched unless it is the same as the new one. Otherwise the
				// current index is carried over: the service playlist's index is reused if it
				// still points at the service's current item, else the item is looked up in the
				// new playlist, first as an object and then by URI. Example: index 3 holding the
				// current item stays 3.
				if (!servicePlaylist.hasSameOrder(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
						(!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied onto the new playlist whether or not the
				// order differed.
				newPlaylist.playerState = audioService.getState();
			}

			// The new playlist replaces the service's one here, except after the early return
			// above.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses one Toast, created on first use, and replaces its text each time, so quick successive
	 * mode changes update a single toast. Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(
									   this,
									   "",
									   Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means the caller has no contrasting color: activeColor then comes from the primary color
	 * of the toolbar theme when that attribute resolves, else keeps its value. inactiveColor
	 * starts equal to activeColor and becomes the theme's secondary color when a toolbar theme
	 * exists. Play, pause, prev, next and the title and time texts get activeColor; the shuffle
	 * and repeat indicators get inactiveColor.
	 */
	private void applyThemeColors(int contrastingColor)
	{
		if (contrastingColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				contrastingColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				activeColor = contrastingColor;
			}
		}
		else
		{
			activeColor = contrastingColor;
		}

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Final step of setting a sound. Each failed check shows a long toast and stops: no mounted
	 * external storage, no playlist, no item at the index, a live stream, or a ringtone on a
	 * device without telephony. Otherwise SetRingtoneService is started with the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneFromPlaylist(int index, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist == null)
			{
				Toast.makeText(
							   this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item = null;
			if (playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}
			if (item == null)
			{
				Toast.makeText(
							   this,
							   R.string.error_could_not_get_selected_item,
							   Toast.LENGTH_LONG).show();
			}
			else if (item.type.isLiveStream())
			{
				Toast.makeText(
							   this,
							   getString(
										 R.string.unable_to_set_live_stream,
										 getRingtoneTypeName(ringtoneType)),
							   Toast.LENGTH_LONG).show();
			}
			else if ((!hasTelephony()) &&
					 (ringtoneType == RingtoneManager.TYPE_RINGTONE))
			{
				Toast.makeText(
							   this,
							   R.string.unable_to_set_ringtone_on_wifi,
							   Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent setRingtoneIntent = new Intent(
													  this,
													  SetRingtoneService.class);

				setRingtoneIntent.putExtra(
										   "com.MELTEREL.SetRingtoneService.AUDIO_ITEM",
										   item);
				setRingtoneIntent.putExtra(
										   "com.MELTEREL.SetRingtoneService.AUDIO_FOLDER",
										   playlist.folder);
				setRingtoneIntent.putExtra(
										   "com.MELTEREL.SetRingtoneService.RINGTONE_TYPE",
										   ringtoneType);
				startService(setRingtoneIntent);
			}
		}
		else
		{
			Toast.makeText(
						   this,
						   getString(
									 R.string.unable_to_set_no_external_storage,
									 getRingtoneTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Starts playback of one track. The index is set on this playlist but the item is fetched from
	 * the list adapter, so nothing plays until refreshPlaylistView has created it. The playlist
	 * goes to the service with auto start off, and the PLAY action carries the index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}
		// Without an item or a service nothing is sent, though the index change above still
		// stands.
		if ((item != null) &&
			(audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(
									   audioService.getPlayAction(),
									   null,
									   this,
									   audioService.getClass());
			intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next updateSeekBarAndTimes look the view up again and,
			// because the cached view is null, write the service's now playing text into it.
			titleView = null;
			// If the service is not bound yet, binding with the same intent brings the controls
			// refresh through onServiceConnected instead.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(
							intent,
							serviceConnection,
							Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBarAndTimes();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Names a RingtoneManager type for toast messages; a type other than ringtone, notification or
	 * alarm throws IllegalArgumentException, so callers pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String result = "";

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				{
					result = getString(R.string.ringtone);
				}
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				{
					result = getString(R.string.notification_sound);
				}
				break;
			case RingtoneManager.TYPE_ALARM:
				{
					result = getString(R.string.alarm_sound);
				}
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * statusText records the last text set even when the view is missing. updateSeekBarAndTimes
	 * and the receivers compare it with the no_track string to decide whether to replace the
	 * title, and onSaveInstanceState stores it.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
	 * result. The Playlist given to setCurrentPlaylist gets no tracks here, only key, modes and
	 * owner class; the arrays travel as resource ids in the intent. The key matches the one
	 * onCreate uses for the in-place playlist. Completion arrives as PLAYLIST_EXPANDED, or ERROR
	 * with ERROR_EXPANDING, and both hide the progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.MELTEREL.Audio445451.PlaylistManager.action.EXPAND",
								   null,
								   getApplicationContext(),
								   Audio445451_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.key = "Audio445451/playlist_26";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerClassName =
			getClass().getName();

		Audio445451_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445451_track_files);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445451_track_titles);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445451_track_descriptions);
		intent.putExtra(
										"com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID",
										R.array.Audio445451_track_types);
		intent.putExtra(
						"com.MELTEREL.PlaylistManager.extra.FILENAME",
						"Audio445451_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshButton();
	}

	/**
	 * Starts a pass that reconciles the cache states with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync()
	{
		// cancel(true) asks the old task to stop; its loops check isCancelled between playlist
		// items.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}

		cacheTask = new CacheSyncTask();
		cacheTask.owner = this;
		cacheTask.execute();
	}

	/**
	 * Shows the current playlist: the adapter is created on first use and otherwise given the new
	 * playlist, then the saved scroll position is restored and a cache sync restarted. A pending
	 * autoplay then starts if the service is stopped, or paused on a different playlist; without a
	 * connected service it waits for onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio445451));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		startCacheSync();

		if ((playlist != null) &&
			(audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = (playlist.isSameAs(servicePlaylist));

				if ((audioService.isStopped()) ||
					((audioService.isPaused()) && (!samePlaylist)))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = (playlist.isSameAs(servicePlaylist));

				if ((audioService.isStopped()) ||
					((audioService.isPaused()) && (!samePlaylist)))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Named file for shuffle and repeat modes; the list position uses getPreferences instead, a
	 * file tied to this activity class.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences result = getSharedPreferences(
															AUDIO_ACTIVITY_PREFS_FILE,
															Context.MODE_PRIVATE);
		return result;
	}

	/**
	 * Saved mode first, then the local playlist, then the service, then OFF. Because
	 * readSavedRepeatMode supplies OFF when nothing is stored, the fallbacks are reached only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode resolveRepeatMode()
	{
		Playlist.RepeatMode result = readSavedRepeatMode();

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same order as resolveRepeatMode with SEQUENTIAL as default, so with nothing stored the
	 * result is SEQUENTIAL from the preferences read, not the playlist's mode.
	 */
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		Playlist.ShuffleMode result = readSavedShuffleMode();

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Returns null only without a preferences object; a stored string that is not a RepeatMode
	 * name makes valueOf throw.
	 */
	private Playlist.RepeatMode readSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString(
											 REPEAT_MODE_PREF,
											 Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(value);
		}

		return result;
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString(
											 SHUFFLE_MODE_PREF,
											 Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(value);
		}

		return result;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	 * Records the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's player state and current index, in this activity's own preferences. Nothing is
	 * written before layoutManager exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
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

	/**
	 * Does not look at playback state: true when both the service and a playlist exist and this
	 * playlist isSameAs the service's.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean result = (audioService != null) &&
						 (playlist != null);

		if (result)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.isSameAs(servicePlaylist);
		}

		return result;
	}

	/**
	 * From API 23 asks Settings.System.canWrite; earlier versions return true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none,
	 * which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view while the playlist is expanding. Before the menu
	 * exists the request is remembered in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view and drops any deferred request.
	 */
	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Brings the controls in line with the service, looking the seek bar up on each call. Without
	 * a service, or when the service holds another playlist, everything resets: disabled bar, 0:00
	 * times, play button, no_track title, blinking stopped and the list redrawn.
	 */
	private void updateSeekBarAndTimes()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService == null) ||
				(!isCurrentPlaylistPlaying()))
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				// With a track loaded the bar's maximum is the duration. The title is replaced by
				// the service's text only when the cached view is null or the status is empty or
				// no_track, which keeps an error message on screen. Positions and durations of -1
				// show 0:00.
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if ((titleView == null) ||
						(statusText == null) ||
						(statusText.equals(getString(R.string.no_track))))
					{
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitleText(nowPlaying);
					}

					int time = audioService.getPosition();
					if (time != -1)
					{
						seekBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					time = audioService.getDuration();
					if (time != -1)
					{
						setTotalTimeText(TimeFormatter.format(time));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the one-second progressRunnable loop while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(
											progressRunnable,
											1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Track the seekbar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(
							SeekBar seekBar,
							int progress,
							boolean fromUser)
					{
						// Only user drags seek, so setProgress calls from progressRunnable and
						// position broadcasts do not feed back into seekTo; a drag while another
						// playlist is loaded moves only the time text.
						if ((fromUser) &&
							(audioService != null))
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Show play or pause
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist is stored with setCurrentPlaylist before the SAVE request starts, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.MELTEREL.Audio445451.PlaylistManager.action.SAVE",
								   null,
								   this,
								   Audio445451_PlaylistManager.class
								   );
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445451_playlist.json");

		Audio445451_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops blinking only once the time view has been found, and sets it visible because the
	 * blinker may have left it hidden.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null)
		{
			if (currentTimeView != null)
			{
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Negative indices are ignored; otherwise the tapped row starts playing.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row; each item's id is the track index and its group the
	 * action. The track info entry needs an item at the index, the ringtone entry also needs
	 * telephony, and the others follow their enabled flags. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateItemContextMenu(
			ContextMenu menu,
			int index)
	{
		if ((playlist != null) &&
			(playlist.isValidIndex(index)))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
	 			menu.add(
							GET_TRACK_INFO_GROUP,
				    		index,
				    		0,
				    		R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((contextRingtoneEnabled) &&
				(hasTelephony()))
			{
		    	menu.add(
		    			RINGTONE_GROUP,
			    		index,
			    		0,
			    		R.string.audio_context_menu_ringtone);
			}
			if (contextNotificationEnabled)
			{
				menu.add(
		    			NOTIFICATION_SOUND_GROUP,
			    		index,
			    		0,
			    		R.string.audio_context_menu_notification_sound);
			}
			if (contextAlarmEnabled)
			{
				menu.add(
		    			ALARM_SOUND_GROUP,
			    		index,
			    		0,
			    		R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled)
			{
			    	menu.add(
							 SHARE_GROUP,
						     index,
						     0,
						     R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio445451_activity_title);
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
		boolean result = themeChecker.isReachable(this, "material");

		return result;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returning from the write-settings screen: if the permission is now held and a request is
	 * pending, the storage permission step follows; if not, the pending request is dropped. super
	 * runs in every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
				{
					applyRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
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
	 * Control bar clicks. Play hands this playlist to the service and sends PLAY with the
	 * playlist's current index, or 0 without a playlist; pause and stop go to the service as
	 * intents. Prev and next go to the service while it holds this playlist, otherwise they only
	 * move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
			    	if (audioService != null)
			    	{
				    	audioService.setPlaylist(playlist);
			    		audioService.startPosition = 0;

				    	Intent intent = new Intent(
				    			audioService.getPlayAction(),
				    			null,
				    			this,
				    			audioService.getClass()
				    			);
				    	intent.putExtra("com.MELTEREL.extra.TRACK_INDEX",
				    			(playlist != null ? playlist.getCurrentIndex() : 0));
				    	intent.putExtra(
				    			"com.MELTEREL.extra.PLAYER_TYPE",
				    			0);
				    	startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
			    	}
					break;
				case R.id.pause:
					{
		    			if (audioService != null)
		    			{
					    	Intent intent = new Intent(
					    			audioService.getPauseAction(),
					    			null,
					    			this,
					    			audioService.getClass()
					    			);
					    	startService(intent);
		    			}
					}
					break;
				case R.id.stop:
					{
		    			if (audioService != null)
		    			{
					    	Intent intent = new Intent(
					    			audioService.getStopAction(),
					    			null,
					    			this,
					    			audioService.getClass()
					    			);
					    	startService(intent);
		    			}
					}
					break;
				case R.id.prev:
					{
		    			boolean playing = isCurrentPlaylistPlaying();
		    			if (playing)
		    			{
					    	Intent intent = new Intent(
					    			audioService.getPreviousAction(),
					    			null,
					    			this,
					    			audioService.getClass()
					    			);
					    	startService(intent);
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
						    	Toast.makeText(
						    			this,
						    			R.string.error_no_playlist,
						    			Toast.LENGTH_LONG).show();
					    	}
		    			}
					}
					break;
				case R.id.next:
					{
						boolean playing = isCurrentPlaylistPlaying();
		    			if (playing)
		    			{
					    	Intent intent = new Intent(
					    			audioService.getNextAction(),
					    			null,
					    			this,
					    			audioService.getClass()
					    			);
					    	startService(intent);
		    			}
		    			else
		    			{
			    			if (playlist != null)
			    			{
			    				playlist.next(Playlist.AdvanceReason.MANUAL);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
			    			}
			    			else
					    	{
						    	Toast.makeText(
						    			this,
						    			R.string.error_no_playlist,
						    			Toast.LENGTH_LONG).show();
					    	}
		    			}
					}
					break;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE from the resolved mode; repeat
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
				case R.id.indicator_shuffle:
	    			Playlist.ShuffleMode mode = resolveShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					}
	    			break;
				case R.id.indicator_repeat:
					switch (resolveRepeatMode())
					{
						case OFF:
							{
								setRepeatMode(
									Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							}
		    				break;
						case ONE_TRACK:
							{
								setRepeatMode(
									Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							}
	    					break;
						case ALL_TRACKS:
							{
								setRepeatMode(
									Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Runs the action for a context menu item: the item id is the track index and the group picks
	 * the action. Handled groups return true even when their checks fail and nothing happens;
	 * unknown groups and id -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();

		switch (group)
		{
			// Setting a sound takes two permission steps: the write-settings permission checked
			// here, then storage in applyRingtoneWithPermission.
			case RINGTONE_GROUP:
				{
	    			if (contextRingtoneEnabled)
	    			{
	    				if (canWriteSettings())
	    				{
		    				applyRingtoneWithPermission(RINGTONE_REQUEST, index);
	    				}
	    				else
	    				{
	    					requestWriteSettingsPermission(RINGTONE_REQUEST, index);
	    				}
	    			}
				}
				break;
			case NOTIFICATION_SOUND_GROUP:
				{
	    			if (contextNotificationEnabled)
	    			{
	    				if (canWriteSettings())
	    				{
			    			applyRingtoneWithPermission(NOTIFICATION_SOUND_REQUEST, index);
	    				}
	    				else
	    				{
	    					requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, index);
	    				}
	    			}
				}
				break;
			case ALARM_SOUND_GROUP:
				{
	    			if (contextAlarmEnabled)
	    			{
	    				if (canWriteSettings())
	    				{
			    			applyRingtoneWithPermission(ALARM_SOUND_REQUEST, index);
	    				}
	    				else
	    				{
	    					requestWriteSettingsPermission(ALARM_SOUND_REQUEST, index);
	    				}
	    			}
				}
				break;
			// Only stores the item and shows the progress dialog; onPrepareDialog starts the
			// fetch.
			case GET_TRACK_INFO_GROUP:
				{
	    			if (playlist != null)
	    			{
	    				AudioItem audioItem = playlist.getItem(index);
	    				if (audioItem != null)
		    			{
	    					pendingTrackItem = audioItem;
	    					showDialog(PROGRESS_DIALOG);
	    				}
	    			}
				}
				break;
			// Shares the track label; if it comes out empty, the app name in the listening_to
			// format is used instead.
			case SHARE_GROUP:
		    	if (contextShareEnabled)
		    	{
		    		Intent intent = null;

		    		if (playlist != null)
		    		{
		    			AudioItem audioItem = playlist.getItem(index);
		    			if (audioItem != null)
		    			{
		    				String shareMessage = buildTrackLabel(audioItem);

		    				if (shareMessage.length() == 0)
		    				{
		    					String activityTitle = ActivityUtils.getAppName(this, themeId);
		    					shareMessage = getString(R.string.listening_to, activityTitle);
		    				}
		    				intent = new Intent(Intent.ACTION_SEND);
		    				intent.setType("text/plain");
		    				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		    			}
		    			else
		    			{
		    				Toast.makeText(
												  this,
												  R.string.error_could_not_get_selected_item,
												  Toast.LENGTH_LONG).show();
		    			}
		    		}
		    		else
		    		{
					    	Toast.makeText(
					    			this,
					    			R.string.error_no_playlist,
		    					Toast.LENGTH_LONG).show();
		    		}

		    		if (intent != null)
		    		{
		    			startActivity(intent);
		    		}
		    	}
				break;
			case PLAY_GROUP:
			case NOW_PLAYING_GROUP:
				{
					playTrackAt(index);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			// Download then play, for remote tracks that are not live streams. A PendingIntent for
			// the service's PLAY action carries the track index, playlist id, manager preference
			// prefix, title and a nested PendingIntent that reloads the playlist file, and it goes
			// to the cache service with the download request.
			case DOWNLOAD_AND_PLAY_GROUP:
				{
	    			if (playlist != null)
	    			{
		    			AudioItem anItem = playlist.getItem(index);
		    			if ((anItem != null) &&
		    				(anItem.isRemote()) &&
		    				(!anItem.type.isLiveStream()))
		    			{
				    		// Each PendingIntent gets its own request code from
				    		// IdGenerator.next(), because with flags 0 the platform returns an
				    		// existing PendingIntent for an equal intent and request code, and
				    		// extras alone do not make intents differ.
				    		int nonce = IdGenerator.next();
				    		Playlist currentPlaylist = playlist;
				    		String trackTitle = anItem.title;
	        				Intent intent = new Intent(
												"com.MELTEREL.audio.action.PLAY",
												null,
												this,
												AudioService.class);
					    	intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
					    	intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

						    if (currentPlaylist != null)
						    {
						    	intent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
						    }
						    intent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445451_PlaylistManager.getPreferenceKeyPrefix());
			    			if ((trackTitle != null) &&
			    				(!trackTitle.isEmpty()))
			    			{
			    				intent.putExtra("com.MELTEREL.extra.TITLE", trackTitle);
			    			}

			    			Intent loadIntent = Audio445451_PlaylistManager.createLoadIntent(
					    					this,
			    							"Audio445451_playlist.json"
			    							);
		    				intent.putExtra(
		    						"com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
		    						PendingIntent.getService(
		    								this,
		    								IdGenerator.next(),
		    								loadIntent,
		    								0
		    								));

		    				PendingIntent pendingIntent = PendingIntent.getService(
								    			this,
								    			nonce,
								    			intent,
								    			0
								    			);
		    				// A null PendingIntent shows the could-not-start toast. With the cache
		    				// service bound it downloads directly; otherwise the cache service is
		    				// started with a DOWNLOAD intent carrying the URI and the autoplay
		    				// intent.
		    				if (pendingIntent != null)
		    				{
			    				if (audioCacheService != null)
			    				{
			    					audioCacheService.download(anItem.uri, false, true, pendingIntent);
			    				}
			    				else
			    				{
			    					Intent downloadIntent = new Intent(
									    			"com.MELTEREL.AudioCache.action.DOWNLOAD",
									    			null,
									    			getApplicationContext(),
									    			AudioCacheService.class
									    			);
							    	downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", anItem.uri);
							    	downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
							    	downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pendingIntent);
							    	startService(downloadIntent);
			    				}

			    				getAnalyticsEventName();
			    				getActivityTitleForAnalytics();
		    				}
		    				else
		    				{
		    					Toast.makeText(
														  this,
														  R.string.error_unable_to_start_audio_service,
														  Toast.LENGTH_LONG).show();
		    				}
		    			}
	    			}
				}
				break;
			// Queues a download without playback, through the bound cache service or a DOWNLOAD
			// intent with AUTOPLAY false.
			case DOWNLOAD_GROUP:
				{
					if (playlist != null)
	    			{
	    				AudioItem anItem = playlist.getItem(index);
		    			if ((anItem != null) &&
		    				(anItem.isRemote()) &&
		    				(!anItem.type.isLiveStream()))
		    			{
			    			if (audioCacheService != null)
			    			{
				    			String fromUri = anItem.uri;
			    				audioCacheService.queueDownload(fromUri);
			    			}
			    			else
			    			{
			    				Intent intent = new Intent(
									    			"com.MELTEREL.AudioCache.action.DOWNLOAD",
									    			null,
									    			getApplicationContext(),
									    			AudioCacheService.class
									    			);
						    	intent.putExtra("com.MELTEREL.extra.FROM_URI", anItem.uri);
						    	intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
						    	startService(intent);
			    			}
		    			}
	    			}
				}
				break;
			// Needs the bound cache service; it cancels the track's download by URI.
			case DELETE_FROM_CACHE_GROUP:
				{
	    			if ((playlist != null) &&	(audioCacheService != null))
	    			{
	    				AudioItem anItem = playlist.getItem(index);
		    			if (anItem != null)
		    			{
			    			String fromUri = anItem.uri;
			    			audioCacheService.cancelDownload(fromUri);
		    			}
	    			}
				}
				break;
			// Deletes the cached file by URI, directly or with a DELETE intent to the cache
			// service.
			case DELETE_GROUP:
				{
					if (playlist != null)
	    			{
	    				AudioItem anItem = playlist.getItem(index);
		    			if (anItem != null)
		    			{
			    			if (audioCacheService != null)
			    			{
				    			String fromUri = anItem.uri;
			    				audioCacheService.deleteCachedFile(fromUri);
			    			}
			    			else
			    			{
			    				Intent intent = new Intent(
									    			"com.MELTEREL.AudioCache.action.DELETE",
									    			null,
									    			getApplicationContext(),
									    			AudioCacheService.class
									    			);
						    	intent.putExtra("com.MELTEREL.extra.FROM_URI", anItem.uri);
						    	startService(intent);
			    			}
		    			}
	    			}
				}
				break;
			// Pause and stop act only on the row that is the current track of the playlist the
			// service holds; other rows are ignored.
			case PAUSE_GROUP:
				{
	    			if ((audioService != null) &&
	    				(playlist != null))
	    			{
	    				if ((playlist.isSameAs(audioService.getPlaylist())) &&
	    					  (playlist.isCurrentIndex(index)))
	    				{
	    					audioService.startPosition = 0;
	    					audioService.setAutoStart(false);

	    			    	Intent intent = new Intent(
					    			audioService.getPauseAction(),
					    			null,
					    			this,
					    			audioService.getClass()
					    			);
	    			    	startService(intent);
	    				}
	    			}
				}
				break;
			case STOP_GROUP:
				{
	    			if ((audioService != null) &&
	    				(playlist != null))
	    			{
	    				if ((playlist.isSameAs(audioService.getPlaylist())) &&
	    					  (playlist.isCurrentIndex(index)))
	    				{
	    					audioService.startPosition = 0;
	    					audioService.setAutoStart(false);

	    			    	Intent intent = new Intent(
					    			audioService.getStopAction(),
					    			null,
					    			this,
					    			audioService.getClass()
					    			);
	    			    	startService(intent);
	    				}
	    			}
				}
				break;
			// For the current track the service seeks to 0 and the cache's stored progress is
			// zeroed; for another track only the stored progress is zeroed, which needs the cache
			// service. The list is redrawn when anything changed.
			case RESET_GROUP:
				{
	    			if ((audioService != null) &&
    					(playlist != null))
	    			{
	    				boolean changed = false;

	    				if ((playlist.isSameAs(audioService.getPlaylist())) &&
    						  (playlist.isCurrentIndex(index)))
	    				{
	    					audioService.startPosition = 0;
	    					audioService.setAutoStart(false);
	    					audioService.seekTo(0);
	    					if (audioCacheService != null)
	    					{
		    					audioCacheService.setProgress2(playlist.getUri(index), 0);
	    					}
	    					changed = true;
	    				}
	    				else if (audioCacheService != null)
	    				{
	    					audioCacheService.setProgress2(playlist.getUri(index), 0);
	    					changed = true;
	    				}

	    				if (changed)
		    			{
		    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    				if (adapter != null)
		    				{
		    					adapter.notifyDataSetChanged();
		    				}
		    			}
	    			}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the screen and chooses how the playlist arrives. The controls stub is inflated
	 * before the buttons are looked up, and the RecyclerView gets its layout manager. Saved state
	 * restores the track info dialog fields, title text and refresh flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio445451_activity_title);

	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null)
	    {
	        stub.setLayoutResource(R.layout.music_controls);
	        // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
	        stub.setInflatedId(-1);
	        View inflatedView = stub.inflate();
	        if (inflatedView == null)
	        {
	            stub.setVisibility(View.GONE);
	        }
	    }

		if (playButton == null)
	    {
	        playButton = (ImageButton) findViewById(R.id.play);
	    }
	    if (playButton != null)
	    {
	        playButton.setOnClickListener(this);
	    }

	    if (pauseButton == null)
	    {
	        pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (pauseButton != null)
	    {
	        pauseButton.setOnClickListener(this);
	    }

		ImageButton indicator = (ImageButton) findViewById(R.id.prev);
		if (indicator != null)
		{
			indicator.setOnClickListener(this);
		}

		indicator = (ImageButton) findViewById(R.id.next);
		if (indicator != null)
		{
			indicator.setOnClickListener(this);
		}

	    indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (indicator != null)
	    {
	        indicator.setOnClickListener(this);
	    }

	    indicator = (ImageButton) findViewById(R.id.indicator_repeat);
	    if (indicator != null)
	    {
	        indicator.setOnClickListener(this);
	    }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = ActivityUtils.getThemeColor(this);
		}

		// gettingTrackInfo becomes true when the track info dialog was showing or a pending track
		// item was saved.
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				gettingTrackInfo = true;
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
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		// Handle the intent that called us
		Intent callingIntent = getIntent();
		if (callingIntent != null)
		{
			// The launching intent can name a track to play; autoPlayPending is cleared so only
			// that index can start playback from this path.
			autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
			callingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Try to load or expand the playlist
		if (!Audio445451_PlaylistManager.isLoadingOrExpanding(this))
		{
			// See if we're expandable
			playlistExpandable =
			  Playlist.isExpandable(
						 this,
						 R.array.Audio445451_track_types,
						 R.array.Audio445451_track_files);

			// Expandable playlists are loaded by the manager service and arrive by broadcast;
			// others are built in place from the resource arrays with the same key and the
			// resolved modes and shown at once.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Accept a saved playlist up to one day old unless track info is being restored.
				loadPlaylistWithMaxAge((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander =
            		new Playlist.PlaylistExpander(this);
				expander.key = "Audio445451/playlist_26";
				expander = expander.addTracks(
									 this,
									 R.array.Audio445451_track_files,
									 R.array.Audio445451_track_titles,
									 R.array.Audio445451_track_descriptions,
									 R.array.Audio445451_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = resolveRepeatMode();
				expander.ownerClassName =
					getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is already busy no new request starts; on a fresh start
			// expandability is recomputed so the refresh item is kept, and an expansion in
			// progress shows its progress.
			if (savedInstanceState == null)
			{
				playlistExpandable =
				  Playlist.isExpandable(
							 this,
							 R.array.Audio445451_track_types,
							 R.array.Audio445451_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio445451_PlaylistManager.isExpanding(this))
			{
				showRefreshButton();
			}
		}

		// Volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // Load the ads
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Initial tint from the toolbar theme; onToolbarSwatchReady may apply a swatch color
		// later.
		applyThemeColors(-1);
	}

	/**
	 * Builds managed dialogs once per id. The track info view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState, and closing it with OK or cancel clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

					result =
							new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
							setView(trackInfoView).
							setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							}).
							setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}).
							create();
				}
				break;
			case PROGRESS_DIALOG:
				{
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					// Cancelling the progress dialog cancels the running info task and removes the
					// dialog, so the next showDialog builds it again; without a task the cancel
					// only dismisses it.
					dialog.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									if (trackInfoTask != null)
									{
										trackInfoTask.cancel(true);
										trackInfoTask = null;
										pendingTrackItem = null;
										removeDialog(PROGRESS_DIALOG);
									}
								}
							});

					result = dialog;
				}
				break;

			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	* Invoked when the options menu is created. Called only once.
	*
	* @param menu The menu.
	* @return The result.
	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	   // The share item is pinned to the action bar with its icon, or removed when sharing is off.
	   // The refresh item is kept only when needRefreshAction is set and is remembered in
	   // refreshMenuItem, and a progress request made before the menu existed is replayed here.
	   MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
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
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshButton();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(
													   inflater,
													   menu,
													   false);

		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Options menu actions. Refresh saves the list position and expands the playlist again. The
	 * repeat items act only with a playlist. The shuffle items leave result false, so
	 * super.onOptionsItemSelected still runs for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				{
					Toast.makeText(
								   this,
								   R.string.no_current_track,
								   Toast.LENGTH_LONG).show();
					result = true;
				}
				break;
			case R.id.refresh:
				{
					saveListPosition();
					expandPlaylist();
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			// Share text comes from the service's now playing text plus the URI of a remote
			// current item, else from the label of this playlist's current item, else from the app
			// name.
			case R.id.share:
		    	{
		    		String trackInfo = "";

		    		if ((audioService != null) &&
		    			(audioService.hasTrack()))
		    		{
		    			String nowPlaying = audioService.getNowPlayingText();

		    			if ((nowPlaying != null) &&
		    				(nowPlaying.length() > 0) &&
		    				(!nowPlaying.equals(getString(R.string.no_track))))
		    			{
		    				trackInfo = getString(R.string.listening_to, nowPlaying);
		    			}

		    			AudioItem audioItem = audioService.getCurrentItem();
			    		if ((audioItem != null) &&
			    			(audioItem.isRemote()))
		    			{
		    				if (trackInfo.length() > 0)
		    				{
		    					trackInfo += " ";
		    				}
		    				trackInfo += audioItem.uri;
		    			}
		    		}
		    		else if ((playlist != null) &&
		    				 (playlist.getCurrentIndex() != -1))
		    		{
		    			trackInfo = buildTrackLabel(playlist.getCurrentItem());
		    		}

		    		if (trackInfo.length() == 0)
		    		{
		    			String activityTitle = ActivityUtils.getAppName(this, themeId);
		    			trackInfo = getString(R.string.listening_to, activityTitle);
		    		}
		    		Intent intent = new Intent(Intent.ACTION_SEND);
		    		intent.setType("text/plain");
		    		intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
		    		startActivity(intent);
		    		result = true;
		     	}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				{
	    			if (audioService != null)
	    			{
				    	Intent intent = new Intent(
				    			audioService.getStopAction(),
				    			null,
				    			this,
				    			audioService.getClass()
				    			);
				    	startService(intent);
	    			}
					result = true;
				}
				break;
			default:
				break;
		}

		result = result || super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Saves the list position each time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when its value is non-empty and is hidden otherwise; an empty
			// title shows track_has_no_title.
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
						{
							titleText.setText(
											  ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
											   ? trackInfoTitle
											   : getString(R.string.track_has_no_title)));
						}

						final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						final View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText =
							(TextView) trackInfoView.findViewById(R.id.artist_text);

						if ((trackInfoArtist != null) &&
							(trackInfoArtist.length() > 0))
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}

							if (artistText != null)
							{
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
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

							if (artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}

						final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						final View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText =
							(TextView) trackInfoView.findViewById(R.id.album_text);

						if ((trackInfoAlbum != null) &&
							(trackInfoAlbum.length() > 0))
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}

							if (albumText != null)
							{
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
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

							if (albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}

						final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						final View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText =
							(TextView) trackInfoView.findViewById(R.id.year_text);

						if ((trackInfoYear != null) &&
							(trackInfoYear.length() > 0))
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}

							if (yearText != null)
							{
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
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

							if (yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}

						final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if ((trackInfoShoutcast != null) &&
							(trackInfoShoutcast.length() > 0))
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}

							if (shoutcastText != null)
							{
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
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

							if (shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}

						final View descHeading = trackInfoView.findViewById(R.id.description_heading);
						final View descLine = trackInfoView.findViewById(R.id.description_line);
						TextView descText =
							(TextView) trackInfoView.findViewById(R.id.description_text);

						if ((trackInfoDescription != null) &&
							(trackInfoDescription.length() > 0))
						{
							if (descHeading != null)
							{
								descHeading.setVisibility(View.VISIBLE);
							}
							if (descLine != null)
							{
								descLine.setVisibility(View.VISIBLE);
							}

							if (descText != null)
							{
								descText.setText(trackInfoDescription);
								descText.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// The scroll is posted so it runs after the view has taken the
									// new text, restoring the offset saved in onSaveInstanceState.
									scrollView.post(new Runnable()
									{
										@Override
										public final void run()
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

							if (descText != null)
							{
								descText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			// Starts the info fetch for pendingTrackItem. Live streams use RemoteInfoTask when
			// isNewBadHtml allows it, else show the dialog with empty info. Other tracks report to
			// Audio445451TrackInfoCallback through AssetInfoTask for bundled assets or UrlInfoTask
			// for URIs.
			case PROGRESS_DIALOG:
				{
					final AudioItem trackItem = pendingTrackItem;
					if (trackItem != null)
					{
						if (trackItem.type.isLiveStream())
						{
							if (isNewBadHtml(trackItem.uri))
							{
								pendingTrackItem = trackItem;
								RemoteInfoTask.ResultListener streamInfoFound =
									new RemoteInfoTask.ResultListener()
									{
										@Override
										public void onResult(StreamInfo info)
										{
											showTrackInfo(trackItem, info);
										}
									};

								RemoteInfoTask streamTask = new RemoteInfoTask(streamInfoFound);
								trackInfoTask = streamTask;
								streamTask.execute(new String[]{trackItem.uri});
							}
							else
							{
								showTrackInfo(trackItem, StreamInfo.empty());
							}
						}
						else
						{
							pendingTrackItem = trackItem;

							TrackInfoCallback infoListener =
								new Audio445451TrackInfoCallback(this, trackItem);

							if (trackItem.isAsset())
							{
								AssetInfoTask task = new AssetInfoTask(infoListener);
								trackInfoTask = task;

								try
								{
									// Asset paths are prefixed with the playlist folder when it is
									// set: folder "music" and uri "a.mp3" open "music/a.mp3".
									String path = trackItem.uri;
									String folder = playlist != null ? playlist.folder : null;
									if ((folder != null) && (!"".equals(folder)))
									{
										path = folder + "/" + path;
									}
									task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
								}
								catch (IOException e)
								{
									// A missing asset clears the request and posts showTrackInfo
									// with empty info, so a dialog with the title still appears.
									e.printStackTrace();
									trackInfoTask = null;
									pendingTrackItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												showTrackInfo(trackItem, StreamInfo.empty());
											}
										});
									}
								}
							}
							else
							{
								UrlInfoTask task = new UrlInfoTask(infoListener);
								trackInfoTask = task;
								task.execute(new String[]{trackItem.uri});
							}
						}
					}
					else
					{
						// Without a pending item the progress dialog is removed in a posted
						// runnable and an error toast shown.
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(PROGRESS_DIALOG);

									Toast.makeText(
												   Audio445451.this,
												   R.string.error_could_not_get_selected_item,
												   Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	* Invoked when a menu is about to be shown.
	*
	* @param menu The menu.
	*/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the resolved shuffle and repeat modes before the
		// menu shows; repeat falls back to the off entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = resolveShuffleMode();
				int idToFind =
					(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
															 : R.id.shuffle_mode_on);
				menuItem = subMenu.findItem(idToFind);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = resolveRepeatMode();
				int idToFind = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						idToFind = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idToFind = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(idToFind);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * Second step of setting a sound: a grant in the first result runs setRingtoneFromPlaylist
	 * with the stored track index. The pending fields are cleared after every result, including
	 * codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults)
	{
	    switch (requestCode)
	    {
	    	case RINGTONE_REQUEST:
	    		{
			        if ((grantResults.length > 0) &&
			            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			        {
			        	setRingtoneFromPlaylist(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			        }
		    	}
	    		break;
	    	case NOTIFICATION_SOUND_REQUEST:
	    		{
			        if ((grantResults.length > 0) &&
			            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			        {
			        	setRingtoneFromPlaylist(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			        }
		    	}
	    		break;
	    	case ALARM_SOUND_REQUEST:
	    		{
			        if ((grantResults.length > 0) &&
			            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			        {
			        	setRingtoneFromPlaylist(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			        }
		    	}
	    		break;
	    	default:
	    		{
	    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    		}
	    		break;
	    }

    	permissionRequestCode = -1;
    	permissionTrackIndex = -1;
	}

	/**
	 * For expandable playlists, acts on the status the manager stored: EXPANDED starts a new
	 * expansion and returns, SAVED starts a load; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Audio445451_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// Accept a saved playlist up to one day old.
				loadPlaylistWithMaxAge(86400000L);
			}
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track info dialog state and UI flags under the keys onCreate reads back. The
	 * description scroll offset is read from the live view only while the dialog shows; otherwise
	 * the key is left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services once per start, registers the three local receivers if
	 * not yet registered, then refreshes the controls. The cache bind sits inside the same guard
	 * as the audio bind.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MELTEREL.Audio445451.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MELTEREL.Audio445451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MELTEREL.Audio445451.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MELTEREL.Audio445451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MELTEREL.Audio445451.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// With the service not yet connected this shows the reset state until onServiceConnected
		// refreshes it.
		updateSeekBarAndTimes();
	}

	/**
	 * Reverses onStart. An expandable playlist is saved first unless the manager is already saving
	 * or expanding; then the sync task is cancelled, both services unbound and the receivers
	 * unregistered. Cached views are dropped so they are looked up again on the next start.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio445451_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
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
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleBlinker.stop();
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		titleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	/**
	 * swatchColor -1 means no swatch: the controls keep their background, but the contrasting
	 * color still goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contrastingColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(contrastingColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
		    final String action = intent.getAction();

		    if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action))
		    {
		    }
		    else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action))
		    {
		    }
		}
	}

	/**
	 * Handles playlist manager answers. A loaded or expanded playlist replaces the current one,
	 * gets the resolved modes so saved preferences win over the file, is merged with the service's
	 * current track and shown. A failed load falls back to expansion, and an expansion error hides
	 * the refresh progress.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
		    final String action = intent.getAction();

		    if ("com.MELTEREL.Audio445451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		    {
			    // restartPlayback is computed before the playlist field changes, so it compares
			    // the service with the old playlist: true when the service has no playlist or held
			    // the old one, in which case the new one replaces it below.
			    boolean restartPlayback =
			    		(audioService != null) &&
			    		((audioService.getPlaylist() == null) ||
			    		 audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

			    Playlist result = Audio445451_PlaylistManager.getCurrentPlaylist();
			    if (result != null)
			    {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistView();

					// Set the indicators based on what the service is using
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());

					savePlaylist();
					if (restartPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBarAndTimes();
					if ((audioService != null) &&
						(isCurrentPlaylistPlaying()) &&
						(audioService.getState() == AudioService.PlaybackState.Paused) &&
						(titleBlinker != null))
					{
						titleBlinker.start();
					}
			    }
		    }
		    else if ("com.MELTEREL.Audio445451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		    {
		    	expandPlaylist();
		    }
		    else if ("com.MELTEREL.Audio445451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		    {
		    	boolean restartPlayback =
			    		(audioService != null) &&
			    		((audioService.getPlaylist() == null) ||
			    		 audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

			    Playlist result = Audio445451_PlaylistManager.getCurrentPlaylist();
			    if (result != null)
			    {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistView();

					// Set the indicators based on what the service is using
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());

					if (restartPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshButton();
		    }
		    else if ("com.MELTEREL.Audio445451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		    {
		    }
		    else if ("com.MELTEREL.Audio445451.PlaylistManager.broadcast.ERROR".equals(action))
		    {
		        String statusName = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
		        if (statusName != null)
		        {
		            // valueOf throws for a status name that is not a PlaylistStatus constant.
		            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
		            switch (status)
		            {
		                case ERROR_EXPANDING:
		                    {
		                    	hideRefreshButton();
		                    }
		                    break;
		                default:
		                	break;
		            }
		        }
		    }
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
		}
	}

	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts while the service holds another playlist are ignored, so that playback
			// does not change these controls.
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.MELTEREL.extra.STATE");
				intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				// Preparing shows the service's title, the pause button and a reset position;
				// Stopped resets the position, shows play and blanks the title unless it reads
				// no_track; Playing refreshes everything; Paused shows play and starts blinking.
				// The list is redrawn after each state broadcast.
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							String nowPlaying = audioService.getNowPlayingText();
							setTrackTitleText(nowPlaying);
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// seekBar is null after onStop until updateSeekBarAndTimes runs again, so
						// it is looked up here.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitleText("");
						}
						break;
					}
					case Playing:
						{
							updateSeekBarAndTimes();

							updatePlayPauseButtons(true);
							stopTitleBlink();
						}
						break;
					case Paused:
						{
							updatePlayPauseButtons(false);
							if (titleBlinker != null)
							{
								titleBlinker.start();
							}
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped, a title other than
				// no_track is blanked instead of replaced.
				if ((nowPlaying == null) ||
					(nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState state = audioService.getState();
					if ((state == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						(!statusText.equals(getString(R.string.no_track))))
					{
						nowPlaying = "";
					}
				}
				setTrackTitleText(nowPlaying);
			}
			else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.MELTEREL.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title; since statusText is then neither empty nor
				// no_track, updateSeekBarAndTimes keeps it while titleView stays cached.
				String message = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitleText(message);
				}
			}
		}
	}

	/**
	 * Background pass that aligns the cache entries of the playlist's tracks with files on disk
	 * and with the service's state. It reads the owner's playlist and service once at the start
	 * and does its work only when the cache service is bound. The Boolean result tells
	 * onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio445451 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;

			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;

			if ((playlist != null) && (owner.audioCacheService != null))
			{
				// Files count as present only when newtorkAllowed is true, so with it false the
				// cached flags found here are cleared and downloaded entries reset to NONE.
				boolean newtorkAllowed = NetworkState.isStorageAvailable();
				boolean cellAllowed = NetworkState.isDownloadAllowed();

    			if (audioService != null)
    			{
    				// Items are compared with the service's current item only when the service
    				// holds this playlist; otherwise they are compared with AudioItem.empty().
    				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

    				AudioItem serviceItem = (samePlaylist ? audioService.getCurrentItem()
    																	   : AudioItem.empty());
					int count = playlist.size();
					for (int i = 0;
						(i < count) && (!isCancelled());
						i++)
    				{
		        		AudioItem playlistItem = playlist.getItem(i);

		        		if (playlistItem != null)
		        		{
			        		String fromUri = playlistItem.uri;
			        		boolean sameTrack = playlistItem.isSameAs(serviceItem);

		        			// Cached but missing file: the flag is cleared. DOWNLOADED without the
		        			// flag: it is set when the file exists, else the entry resets to NONE.
		        			// Example: a DOWNLOADED entry whose file was removed ends as NONE and
		        			// marks the result changed.
		        			if (owner.audioCacheService.hasEntry(fromUri))
			        		{
			        			CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
			        			if (cacheItem.cached)
			        			{
			        				boolean fileExists =
			        						newtorkAllowed && owner.isCachedFileAvailable(cacheItem.fileName);
			        				if (!fileExists)
			        				{
				        				owner.audioCacheService.setCachedFlag(fromUri, false);
				        				result = true;
			        				}
			        			}
			        			else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			        			{
			        				boolean fileExists =
			        						newtorkAllowed && owner.isCachedFileAvailable(cacheItem.fileName);
			        				if (fileExists)
			        				{
				        				owner.audioCacheService.setCachedFlag(fromUri, true);
			        				}
			        				else
			        				{
					    				owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
			        				}
				        			result = true;
			        			}

				        		// QUEUED entries of remote, non-live tracks are queued again when
				        		// cellAllowed is true; a PLAYING or STREAMING entry that is not
				        		// the service's current track is set to STOPPED.
				        		CacheItem.CacheState cacheState = cacheItem.state;
				        		if ((cellAllowed) &&
				        			(cacheState == CacheItem.CacheState.QUEUED))
				        		{
				        			if ((playlistItem.isRemote()) &&
				        				(!playlistItem.type.isLiveStream()))
				        			{
						        		owner.audioCacheService.queueDownload(playlistItem.uri);
				        			}
				        		}
				        		else if ((cacheState == CacheItem.CacheState.PLAYING) ||
				        				 (cacheState == CacheItem.CacheState.STREAMING))
				        		{
				    				if (!samePlaylist || !sameTrack)
					        		{
					        			owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
					        			result = true;
					        		}
				        		}
			        		}

			    			// The service's current track gets STREAMING or PLAYING while playing
			    			// and PAUSED while paused; when it is neither, continue skips the
			    			// write.
			    			if (samePlaylist && sameTrack)
			    			{
			    				CacheItem.CacheState newState;

			    				if (audioService.isPlaying())
			    				{
			    					if (audioService.isStreaming())
			    					{
			    						newState = CacheItem.CacheState.STREAMING;
			    					}
			    					else
			    					{
			    						newState = CacheItem.CacheState.PLAYING;
			    					}
			    				}
			    				else if (audioService.isPaused())
			    				{
			    					newState = CacheItem.CacheState.PAUSED;
			    				}
			    				else
			    				{
			    					continue;
			    				}

		    					owner.audioCacheService.setStatus(fromUri, newState);
		    					result = true;
			    			}
		        		}
    				}
	        	}
    			else
    			{
					// Without a service only the file checks run, and play states are left as they
					// are.
					int count = playlist.size();
					for (int i = 0;
						(i < count) && (!isCancelled());
						i++)
    				{
		        		AudioItem playlistItem = playlist.getItem(i);

		        		if (playlistItem != null)
		        		{
			        		String fromUri = playlistItem.uri;

		        			if (owner.audioCacheService.hasEntry(fromUri))
			        		{
			        			CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
			        			if (cacheItem.cached)
			        			{
			        				boolean fileExists =
			        						newtorkAllowed && owner.isCachedFileAvailable(cacheItem.fileName);
			        				if (!fileExists)
			        				{
				        				owner.audioCacheService.setCachedFlag(fromUri, false);
				        				result = true;
			        				}
			        			}
			        			else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			        			{
			        				boolean fileExists =
			        						newtorkAllowed && owner.isCachedFileAvailable(cacheItem.fileName);
			        				if (fileExists)
			        				{
				        				owner.audioCacheService.setCachedFlag(fromUri, true);
			        				}
			        				else
			        				{
					    				owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
			        				}
				        			result = true;
			        			}
			        		}
    					}
    				}
    			}
    		}
    		else if (playlist != null)
    		{
    			AudioCacheService cacheService = owner.audioCacheService;
    		}

			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws the list only when the pass changed something and was not cancelled.
			Boolean changed = (Boolean) result;

			if ((!isCancelled()) && (changed) && (owner.recyclerView != null))
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
