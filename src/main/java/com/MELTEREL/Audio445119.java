/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService keeps per-track download records. onStart binds both services and registers
 * local broadcast receivers. The service connections hand the playlist to the player, start a
 * background pass that matches cache records to the files on disk, and refresh the controls; the
 * receivers then keep the seek bar, title and play/pause buttons in step with playback state. The
 * playlist is built straight from resource arrays, or, when expandable, is loaded, expanded and
 * saved by a separate playlist manager service that reports back by broadcast. Shuffle and repeat
 * modes persist in shared preferences, and onStop undoes every binding and registration that
 * onStart made.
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
 * Implements the control-button click listener and both adapter callbacks, so refreshList passes
 * this activity to the PlaylistAdapter three times: as context, item-click listener and
 * context-menu listener.
 */
public class Audio445119 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance; isParentReachable is its only use.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	private static boolean sInitialized = true;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private SeekBar seekBar;
	private String statusText;
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set only when the cache connection reports a connected service, and cleared on disconnect
	 * and in onStop, so onStop unbinds only a connection that actually connected.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connect, switches the service to the shared cache file and merges this activity's own
	 * cache file into it. The reconciliation pass starts only after both calls, so it works on the
	 * merged records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service runs in this process, so the binder gives direct access to it.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio445119_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The cache service is gone, so the playback helper tied to it is dropped as well.
			currentPlayback = null;
		}
	};

	/**
	 * At most one reconciliation pass is tracked. startCacheSync cancels the previous pass before
	 * starting a new one, and onStop cancels it outright.
	 */
	private CacheSyncTask cacheSyncTask;

	// Don't attempt to unbind from the service unless the client has received some
	// information about the service's state.
	private boolean serviceBound = false;

	// Used to not allow to call bindService() more than once without calling unbindService()
	private boolean bindRequested = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private View trackInfoView;

	/**
	 * Restored from saved state and recomputed from resources on a fresh start. It decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item entirely, so showRefreshAction has
	 * nothing to animate.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo fills the dialog fields until the user dismisses dialog
	 * 2. It is saved across recreation so onPrepareDialog refills the dialog, and while it is set
	 * onCreate loads the playlist with a max age of zero.
	 */
	boolean showingTrackInfo;

	private boolean autoPlayPending;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play.
	 * It is reset to -1 once refreshList or the service connection has acted on it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The trackInfo fields hold what dialog 2 displays. They are written to the saved state and
	 * read back in onCreate, so a recreated dialog shows the same content and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A live-stream uri equal to this value skips the remote info lookup and shows an empty result
	 * instead. It is volatile because background callbacks may read it.
	 */
	volatile String lastBadHtml;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * replays the request, and the value is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private int displayRotation = -1;
	/**
	 * -1 means not yet resolved; onCreate then takes the value from ActivityUtils.getThemeColor.
	 */
	int themeColor = -1;
	/**
	 * Starting colors for controls and indicators. applyThemeColors overwrites both, first from
	 * onCreate and later from onToolbarSwatchReady.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * Created while the activity is being constructed, so it runs posted work on the main thread.
	 * Background result callbacks use it to reach dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private AdHelper currentPlayback;

	/**
	 * One toast is reused, so rapid mode toggles replace its text instead of queueing a new toast
	 * for each tap.
	 */
	private Toast toast = null;

	/**
	 * These flags gate which context-menu entries are added and which selected entries are acted
	 * on. Nothing in this class changes them from true.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * The track whose details are being fetched for dialog 3. It is set before showDialog(3) and
	 * cleared when the result is shown or the lookup is cancelled. It is saved under
	 * "GettingTrackInfo" so a recreated activity restarts the lookup.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Hold a tone request across a trip to the permission or write-settings screen; -1 in either
	 * field means nothing is pending. pendingRequestCode is the tone kind 1 to 3, and
	 * pendingToneType is the track position from the context menu.
	 */
	private int pendingRequestCode = -1;
	private int pendingToneType = -1;


	/**
	 * Maps the three RingtoneManager types to display strings for toast messages. Any other value
	 * throws, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getToneTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private static boolean isExternalStorageMounted()
	{
		String externalStorageState = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(externalStorageState));
	}

	/**
	 * Treats a missing TelephonyManager as having a phone, and returns false only when the device
	 * reports PHONE_TYPE_NONE. The ringtone menu entry and the ringtone action both depend on this
	 * result.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the result stays true.
	 * From M on, the user must have allowed it on the system's write-settings screen.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return (result);
	}

	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog runs before every
	 * showing. Id 2 displays track details and id 3 is the progress dialog shown while they are
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // Track info
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// Kept in a field so that onPrepareDialog can fill in its children and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				return (new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,	int which)
							{
								// Both the OK button and cancel clear the flag, so a dismissed
								// dialog is not shown again after recreation.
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
						.create());

			case 3: // Getting track info
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling stops the lookup and forgets the pending track. removeDialog
					// discards the cached dialog, so the next showDialog(3) creates a fresh one
					// and runs onPrepareDialog, which starts a new lookup.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					});
					return (progressDialog);
				}
		}

		return (super.onCreateDialog(id));
	}

	/**
	 * For dialog 2, copies the trackInfo fields into the view. For dialog 3, starts the background
	 * lookup whose result ends in showTrackInfo. After recreation the framework prepares restored
	 * managed dialogs again, so a pending lookup restarts from pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Fills the view only while showingTrackInfo is set, which showTrackInfo sets just
			// before calling showDialog(2).
			if ((showingTrackInfo == true) && (trackInfoView != null))
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// A null or empty title is shown as the "track has no title" string.
					String title = ((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					textView.setText(title);
				}

				// Artist, album, year, stream statistics and description all follow one pattern.
				// The heading, the divider and the text are shown when the value is non-empty and
				// hidden with GONE otherwise, so no empty section remains. Each view is
				// null-checked, so a layout without a section still works.
				final View artistHead = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHead != null)
					{
						artistHead.setVisibility(View.VISIBLE);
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
					if (artistHead != null)
					{
						artistHead.setVisibility(View.GONE);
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

				final View albumHead = trackInfoView.findViewById(R.id.album_heading);
				final View	albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHead != null)
					{
						albumHead.setVisibility(View.VISIBLE);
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
					if (albumHead != null)
					{
						albumHead.setVisibility(View.GONE);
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

				final View yearHead = trackInfoView.findViewById(R.id.year_heading);
				final View	yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHead != null)
					{
						yearHead.setVisibility(View.VISIBLE);
					}
					if (yearLine  != null)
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
					if (yearHead != null)
					{
						yearHead.setVisibility(View.GONE);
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

				final View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View	shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHead != null)
					{
						shoutcastHead.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine  != null)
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
					if (shoutcastHead != null)
					{
						shoutcastHead.setVisibility(View.GONE);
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

				final View descHead = trackInfoView.findViewById(R.id.description_heading);
				final View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descHead != null)
					{
						descHead.setVisibility(View.VISIBLE);
					}
					if (descLine != null)
					{
						descLine.setVisibility(View.VISIBLE);
					}
					if (descText != null)
					{
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						// The restore is posted so that it runs after the new text has been laid
						// out. ScrollView clamps scrollTo to the current content height, so
						// scrolling earlier could land short of the saved offset.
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
					if (descHead != null)
					{
						descHead.setVisibility(View.GONE);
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
		else if (id == 3)
		{
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				// Live streams are queried remotely by their uri. A uri that hasNewHtml rejects,
				// null or equal to lastBadHtml, goes straight to an empty result.
				if (trackItem.type.isLiveStream())
				{
					final String html = trackItem.uri;
					if (hasNewHtml(html))
					{
						pendingTrackItem = trackItem;
						RemoteInfoTask.ResultListener callback = new RemoteInfoTask.ResultListener()
						{
							// The result is shown only if pendingTrackItem is still set.
							// Cancelling the progress dialog clears it, so a result that arrives
							// after a cancel is dropped.
							public void onResult(StreamInfo streamInfo)
							{
								trackInfoTask = null;
								AudioItem currentItem = pendingTrackItem;
								if (currentItem != null)
								{
									showTrackInfo(currentItem, streamInfo);
								}
							}
						};

						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(html);
					}
					else
					{
						showTrackInfo(trackItem, StreamInfo.empty());
					}
				}
				else
				{
					// Files and URLs are both read through the shared callback. Assets are opened
					// here as a file descriptor, and other tracks pass their uri to UrlInfoTask.
					pendingTrackItem = trackItem;
					TrackInfoCallback callback = new Audio445119TrackInfoCallback(this, trackItem);

					if (trackItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String filename = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset path example: folder "audio" and file "a.mp3" give
							// "audio/a.mp3", while a null or empty folder gives "a.mp3".
							String filePath = ((folder == null || "".equals(folder)) ? filename : folder + "/" + filename);
							AssetFileDescriptor fd = getAssets().openFd(filePath);
							task.execute(fd);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the pending state is cleared and a
							// runnable is posted that closes the progress dialog and shows the
							// dialog with the track's own title and description only.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										showTrackInfo(trackItem, StreamInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						UrlInfoTask task = new UrlInfoTask(callback);
						trackInfoTask = task;
						task.execute(trackItem.uri);
					}
				}
			}
			else
			{
				// With no pending track there is nothing to fetch. Removal is posted so that it
				// runs after the current prepare-and-show call has returned.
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
	}

	/**
	 * May be called from a task callback, so all view and dialog work is posted to the main-thread
	 * handler. The task and pending-track fields are cleared at once, before the runnable runs.
	 */
	private void showTrackInfo(AudioItem track, StreamInfo streamInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			final AudioItem trackItem = track;
			final StreamInfo icyInfo = streamInfo;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					final String	icyInfoText;
					// With stream details, the title becomes the track title, a blank line and the
					// current song title. For example "Radio" with song "Tune" becomes "Radio", an
					// empty line, then "Tune". The statistics text lists status, current and
					// unique listeners, peak, maximum and bitrate, one per line.
					if (icyInfo != null && icyInfo != StreamInfo.empty())
					{
						String crlf = System.getProperty("line.separator");
						trackInfoTitle = ((icyInfo.getSongTitle().length() > 0)? trackItem.title + crlf + crlf + icyInfo.getSongTitle() : trackItem.title);
						StringBuilder builder = new StringBuilder();
						builder.append(getString(icyInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						builder.append(crlf);
						builder.append(getString(R.string.metadata_current_listeners, icyInfo.currentListeners, icyInfo.uniqueListeners));
						builder.append(crlf);
						builder.append(getString(R.string.metadata_peak_listeners, icyInfo.peakListeners));
						builder.append(crlf);
						builder.append(getString(R.string.metadata_max_listeners, icyInfo.maxListeners));
						builder.append(crlf);
						builder.append(getString(R.string.metadata_bitrate, icyInfo.bitrate));
						icyInfoText = builder.toString();
					}
					else
					{
						trackInfoTitle = trackItem.title;
						icyInfoText = "";
					}
					trackInfoShoutcast = icyInfoText;
					// Artist, album and year are always cleared here, so the info dialog shows
					// only title, stream statistics and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in iconColor. SHUFFLE keeps whichever drawable is present
	 * and tints it with accentColor. Any other mode resets to the plain icon in iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		final	ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int stringId;
			switch (mode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					stringId = iconColor;
					break;

				case SHUFFLE:
					stringId = accentColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(stringId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, then updates the
	 * indicator and persists the mode. A null or empty msg suppresses the toast; the options menu
	 * passes null for that reason.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled on its own only when there is no local list or
			// hasSameOrder reports that its order differs from the local list's.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode, which reads the preference
				// first, sees the new value at once.
				prefsEditor.commit();
			}
		}
		if ((msg == null) || (msg.length() <= 0))
		{
			return;
		}
		showToast(msg);
	}

	/**
	 * OFF draws the repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor, and
	 * ALL_TRACKS the repeat icon in accentColor. Unknown modes reset to the plain icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		final ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			int modeColor;
			switch (mode)
			{
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeColor = iconColor;
					break;

				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					modeColor = accentColor;
					break;

				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					modeColor = accentColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, then the local playlist. The mode is stored under REPEAT_MODE,
	 * which getRepeatMode reads before any other source.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if ((msg == null) || (msg.length() <= 0))
		{
			return;
		}
		showToast(msg);
	}

	/**
	 * Both buttons share okListener, which tells them apart by the which argument (BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE). cancelListener covers back-press and touches outside the dialog.
	 */
	private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener);

		AlertDialog dlg = dlgBuilder.create();

		dlg.show();
	}

	/**
	 * A true argument means playback is running: pause is shown and play hidden. The argument
	 * counts only while the service is playing this activity's playlist; otherwise play is always
	 * shown. The button references are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean resumeEnabled)
	{
		resumeEnabled = (resumeEnabled && isPlayingCurrentPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (resumeEnabled)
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
			if (resumeEnabled)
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
	 * Returns true for any non-null uri that differs from lastBadHtml, and false for null. With
	 * lastBadHtml null, every non-null uri counts as new.
	 */
	private boolean hasNewHtml(final String html)
	{
		final String lastBad = lastBadHtml;
		return ((html != null) && (html.equals(lastBad) == false));
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * -1 asks for an accent derived as the contrast color of the toolbar theme's primary color. If
	 * that theme does not resolve, the previous accentColor is kept. Any other value is used as it
	 * is, so opaque white, which is also -1, cannot be requested. iconColor starts as the accent
	 * and is replaced by the theme's secondary color when the theme resolves.
	 */
	private void applyThemeColors(int newAccentColor)
	{
		if (newAccentColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				final int htmlColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
				accentColor = ThemeUtils.getContrastColor(htmlColor);
			}
		}
		else
		{
			accentColor = newAccentColor;
		}

		iconColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
		}

		// Transport buttons and time and title texts take accentColor; the shuffle and repeat
		// indicators take iconColor.
		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = (TextView)this.findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)this.findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)this.findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Conditions are checked in order: external storage mounted, a playlist loaded, a valid index,
	 * a non-stream track, and a phone present unless the type is notification or alarm. Each
	 * failed check shows a long toast. On success, SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setAsTone(int trackIndex, int toneType)
	{
		if (Audio445119.isExternalStorageMounted())
		{

			if (playlist != null)
			{
				AudioItem selAudioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					selAudioItem = playlist.getItem(trackIndex);
				}

				if (selAudioItem != null)
				{
					if (selAudioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, Audio445119.this.getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (isPhoneAvailable() || (toneType != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", selAudioItem);
							intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", toneType);

							Audio445119.this.startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * The seek bar reference is looked up lazily because onStop clears it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Makes position the playlist's current index, hands the playlist to the service and starts
	 * its play action for that index. Nothing happens while the service is not connected or the
	 * adapter has no item at that position.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing titleView makes the next updateControls rewrite the title from the
				// service's now-playing text.
				titleView = null;
				// When not yet bound, the play intent doubles as the bind intent; the connection
				// callback then refreshes the controls. When bound, they are refreshed
				// immediately.
				if (serviceBound == false)
				{
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	// Brings the service's playlist in line with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing unless both the service and the new playlist exist. If the service has no
		// playlist yet, the new one is handed over directly.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The order check compares against the activity's current playlist field, not
				// against newPlaylist.
				if (!servicePlaylist.hasSameOrder(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						// The service is playing an unrelated list, so it is left untouched.
						return;
					}
					int position = servicePlaylist.getCurrentIndex();
					// If the service's own index no longer points at its current item, that item
					// is looked up in the new list, first as an item and then by uri, so the new
					// list's current index follows what is actually playing.
					if ((position == -1) || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem currentService = audioService.getCurrentItem();
						if (currentService != null)
						{
							position = newPlaylist.indexOf(currentService);
							if (position == -1)
							{
								position = newPlaylist.indexOfUri(currentService.uri);
							}
						}
						else
						{
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Compares each playlist track's cache record with the files on disk and with the player's
	 * state, off the main thread. doInBackground returns whether any record changed; onPostExecute
	 * redraws the list only in that case. Each pass is a new instance because an AsyncTask can
	 * execute only once.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; startCacheSync assigns it.
		 */
		Audio445119 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean cacheAllReady = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				// When storage is unavailable, fileExists stays false for every record. Every
				// cached entry then loses its cached flag, and every DOWNLOADED entry falls back
				// to NONE.
				boolean cacheAllowed = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean playingCurrentList = playlist.isSameAs(servicePlaylist);
					boolean trackSynced = false;
					// When the service plays another list, AudioItem.empty() is used as the
					// comparison item. The state-marking block below also requires
					// playingCurrentList, so it cannot run in that case.
					AudioItem currentTrack = (playingCurrentList ? audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = playlist.size();
					// isCancelled is checked on every iteration, so startCacheSync or onStop ends
					// a long pass early.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String trackKey = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
							if (activity.audioCacheService.hasEntry(trackKey))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackKey);
								// A cached record whose file is missing loses its cached flag. A
								// DOWNLOADED record that is not yet flagged is either flagged,
								// when its file exists, or reset to NONE.
								if (cacheItem.cached)
								{
									boolean fileExists = false;

									if (cacheAllowed &&
											(activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0))
									{
										String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
										fileExists = new File(filePath).exists();
									}

									if (fileExists == false)
									{
										activity.audioCacheService.setCachedFlag(trackKey, false);
										trackSynced = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;

									if (cacheAllowed &&
											(activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0))
									{
										String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
										fileExists = new File(filePath).exists();
									}

									if (fileExists)
									{
										activity.audioCacheService.setCachedFlag(trackKey, true);
									}
									else
									{
										activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.NONE);
									}
									trackSynced = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED remote, non-stream tracks are queued again when downloads
								// are allowed. A PLAYING or STREAMING record belonging to a track
								// the service is not playing from this list becomes STOPPED.
								if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isRemote() && (audioItem.type.isLiveStream() == false))
									{
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									if (!playingCurrentList || !isCurrentTrack)
									{
										activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.STOPPED);
										trackSynced = true;
									}
								}
							}
							// The service's current track is marked STREAMING, PLAYING or PAUSED
							// to match the player. A stopped player leaves that record as it is.
							if (playingCurrentList && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.PLAYING);
									}
									trackSynced = true;
								}
								else if (audioService.isPaused())
								{
									activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.PAUSED);
									trackSynced = true;
								}
							}
						}
					}
					// True when at least one record was changed during the pass.
					cacheAllReady = trackSynced;
				}
				else
				{
					// Without a bound player, only the file checks run; no downloads are queued
					// and no playback states are marked.
					boolean trackSynced = false;
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String trackKey = audioItem.uri;
							if (activity.audioCacheService.hasEntry(trackKey))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackKey);
								if (cacheItem.cached)
								{
									boolean fileExists = false;

									if (cacheAllowed &&
											(activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0))
									{
										String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
										fileExists = new File(filePath).exists();
									}

									if (!fileExists)
									{
										activity.audioCacheService.setCachedFlag(trackKey, false);
										trackSynced = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = false;

									if (cacheAllowed &&
											(activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0))
									{
										String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
										fileExists = new File(filePath).exists();
									}

									if (fileExists)
									{
										activity.audioCacheService.setCachedFlag(trackKey, true);
									}
									else
									{
										activity.audioCacheService.setStatus(trackKey, CacheItem.CacheState.NONE);
									}
									trackSynced = true;
								}
							}
						}
					}
					cacheAllReady = trackSynced;
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return (cacheAllReady);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground returns its boolean boxed as a Boolean on every path, so this cast
			// and unboxing always receive a value.
			Boolean trackSynced = (Boolean)result;
			if (!isCancelled() && trackSynced)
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

		@Override
		protected void onCancelled()
		{

		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist. State
	 * changes adjust the title, buttons, progress and blinking time label, and then redraw the
	 * list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist() == false)
			{
				return;
			}
			if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
				intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				// The broadcast must carry the name of a PlaybackState constant; valueOf throws
				// for any other name.
				AudioService.PlaybackState	state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlink();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
						}
						break;

					case Playing:
						{
							updateControls();
							updatePlayPauseButtons(true);
							stopBlink();
						}
						break;

					case Paused:
						{
							// Paused shows the play button and blinks the current-time label until
							// playback resumes or stops.
							updatePlayPauseButtons(false);
							startBlink();
						}
						break;

					case Stopped:
						{
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlink();
							// On Stopped the title is cleared, unless it is null or already the
							// "no track" text, which is left in place.
							if (Audio445119.this.statusText != null && !Audio445119.this.statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same units as the service's getPosition and getDuration, which
					// updateControls uses for progress and maximum.
					int	position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to "no track". While the player is stopped, other text is
				// replaced with an empty title, unless the title already reads "no track".
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState serviceState = audioService.getState();
					if (serviceState == AudioService.PlaybackState.Stopped)
					{
						if (Audio445119.this.statusText != null && !Audio445119.this.statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.MELTEREL.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * current playlist. NOT_LOADED starts an expansion from resources, and an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.MELTEREL.Audio445119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares against the old list. When
				// the service has no list or plays the old one, the new list is handed to it
				// below.
				boolean resume = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
				// The persisted modes are read before the swap and applied to the loaded list, so
				// what was saved on disk cannot override the user's current choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio445119_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves every field and view unchanged.
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is handed back to the manager to be written out. Expanded
					// lists are not saved here, because expandPlaylist already asks the manager to
					// save after expanding.
					savePlaylist();
					if (resume)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					// Re-arms the blinking time label if the player was paused on this list when
					// the list was reloaded.
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlink();
					}
				}
			}
			else if ("com.MELTEREL.Audio445119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.MELTEREL.Audio445119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean resume = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio445119_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (resume)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.MELTEREL.Audio445119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.MELTEREL.Audio445119.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra must name a PlaylistStatus constant; valueOf throws
					// otherwise.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Copies the player position into the seek bar and time label, then reschedules itself every
	 * 1000 ms while the service reports playing. Once playback pauses or stops, the loop ends on
	 * its next tick.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// -1 means the player has no position. SeekBar clamps the progress to its
						// range, and the label is shown as "0:00".
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && ((playlist != null && (playlist.isSameAs(audioService.getPlaylist())))));
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
	 * grant is now present, the stored tone request continues; if not, it is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingToneType != -1))
				{
					startToneSetWithPermission(pendingRequestCode, pendingToneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingToneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands this playlist to the service and starts at the list's current index, or
			// at 0 without a list.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}

			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this list, previous and next are sent to it.
				// Otherwise only the list's current index moves and the rows are redrawn; playback
				// does not start.
				if (isPlayingCurrentPlaylist() == true)
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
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
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist() == true)
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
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
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, each
				// change with a toast.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	/**
	 * The group id selects the action and the item id is the track position (see
	 * onCreateItemContextMenu). Known groups return true even when their option flag blocks the
	 * action; unknown groups and item id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		int menuItemId = item.getItemId();
		if (menuItemId != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // Set as ringtone
					// Tone entries first need system-settings write access. With it, the flow goes
					// on to the storage permission check; without it, the user is asked to grant
					// it first.
					if (showRingtoneOption)
					{
						if (canWriteSettings())
						{
							startToneSetWithPermission(1, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(1, menuItemId);
						}
					}
					break;

				case 2: // Set as notification sound
					if (showNotificationOption)
					{
						if (canWriteSettings())
						{
							startToneSetWithPermission(2, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(2, menuItemId);
						}
					}
					break;

				case 3: // Set as alarm sound
					if (showAlarmOption)
					{
						if (canWriteSettings())
						{
							startToneSetWithPermission(3, menuItemId);
						}
						else
						{
							requestWriteSettingsPermission(3, menuItemId);
						}
					}
					break;

				case 4: // Share
					if (showShareOption)
					{
						Intent share = null;
						AudioItem audioItem;
						if (playlist != null)
						{
							audioItem = playlist.getItem(menuItemId);
							if (audioItem != null)
							{
								// The track's own now-playing text is shared, with the app name
								// used when that text is empty.
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0)
								{
									String appName = ActivityUtils.getAppName(this, themeColor);
									shareText = getString(R.string.listening_to, appName);
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, shareText);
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

						if (share != null)
						{
							startActivity(share);
						}
					}
					break;

				case 6: // Track info
					{
						if (playlist != null)
						{
							final AudioItem trackItem = playlist.getItem(menuItemId);
							if (trackItem != null)
							{
								pendingTrackItem = trackItem;
								// showDialog(3) runs onPrepareDialog, which reads pendingTrackItem
								// to start the lookup.
								showDialog(3);
							}
						}
					}
					break;

				// Builds a PLAY intent for AudioService with the track index, playlist id, manager
				// prefix and title. It nests a pending intent that reloads the saved playlist
				// file, and hands both to the cache service, which uses them when the download
				// finishes. With the cache service unbound, the request is sent as a DOWNLOAD
				// intent instead.
				case 11: // Download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);
						if ((audioItem != null) && audioItem.isRemote() && (audioItem.type.isLiveStream() == false))
						{
							// A fresh request code for each PendingIntent keeps them distinct.
							// With flag 0, an equal intent under the same code would return the
							// existing PendingIntent along with its old extras.
							int requestCode = IdGenerator.next();
							Intent autoPlayIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", menuItemId);
							autoPlayIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

							Playlist playerPlaylist = playlist;
							String trackTitle = audioItem.title;

							if (playerPlaylist != null)
							{
								autoPlayIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", playerPlaylist.id);
							}

							autoPlayIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445119_PlaylistManager.getPreferencePrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
							{
								autoPlayIntent.putExtra("com.MELTEREL.extra.TITLE", trackTitle);
							}
							Intent loadPlaylistIntent = Audio445119_PlaylistManager.buildLoadIntent(this, "Audio445119_playlist.json");

							int loadRequestCode = IdGenerator.next();
							PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadRequestCode, loadPlaylistIntent, 0);
							autoPlayIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
							if (pendingIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}

						}
					}
					break;

				case 12: // Download without playing
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(menuItemId);
							// Only remote, non-stream tracks can be downloaded. The request goes
							// through the bound cache service when there is one, or as a DOWNLOAD
							// intent otherwise.
							if ((audioItem != null) && audioItem.isRemote() && (audioItem.type.isLiveStream() == false))
							{
								if (audioCacheService == null)
								{
									Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
								else
								{
									audioCacheService.queueDownload(audioItem.uri);
								}
							}
						}
					}
					break;

				case 13:
					// Cancelling a download needs the bound cache service; without it the entry
					// does nothing.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14: // Play track
				case 15: // Stream track
					{
						playTrack(menuItemId);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case 16: // Pause the selected track
					{
						if (audioService != null)
						{
							if (playlist != null)
							{
								boolean playingCurrentList = ((playlist.isSameAs(audioService.getPlaylist())));
								// Pause and stop act only when the selected row is the service's
								// current track in this same list; otherwise the entry does
								// nothing.
								boolean isSelectedTrack = playingCurrentList && playlist.isCurrentIndex(menuItemId);
								if (isSelectedTrack)
								{
									audioService.startPosition = 0;
									audioService.setAutoStart(false);
									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}
					break;

				case 17: // Stop the selected track
					{
						if (audioService != null)
						{
							if (playlist != null)
							{
								boolean playingCurrentList = ((playlist.isSameAs(audioService.getPlaylist())));
								boolean isSelectedTrack = (playingCurrentList && playlist.isCurrentIndex(menuItemId));
								if (isSelectedTrack)
								{
									audioService.startPosition = 0;
									audioService.setAutoStart(false);
									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}
					break;


				case 18: // Rewind the selected track
					{
						if (audioService != null)
						{
							if (playlist != null)
							{
								boolean positionReset = false;
								boolean playingCurrentList = ((playlist.isSameAs(audioService.getPlaylist())));
								boolean isSelectedTrack = (playingCurrentList && playlist.isCurrentIndex(menuItemId));

								// For the playing track, the player seeks to 0 and the stored
								// cache progress is reset. For any other track only the stored
								// progress is reset, which needs the cache service. The rows are
								// redrawn whenever something was reset.
								if (isSelectedTrack)
								{
									audioService.startPosition = 0;
									audioService.setAutoStart(false);
									audioService.seekTo(0);
									if (audioCacheService != null)
									{
										audioCacheService.setProgress2(playlist.getUri(menuItemId), 0);
									}
									positionReset = true;
								}
								else if (audioCacheService != null)
								{
									audioCacheService.setProgress2(playlist.getUri(menuItemId), 0);
									positionReset = true;
								}

								if (positionReset)
								{
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
							}
						}
					}
					break;

				case 19: // Delete cached file
					{

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(menuItemId);
							if (audioItem != null)
							{
								// Deletes through the bound cache service when there is one, or
								// with a DELETE intent otherwise.
								if (audioCacheService == null)
								{
									Intent deleteIntent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
								}
								else
								{
									audioCacheService.deleteCachedFile(audioItem.uri);
								}
							}
						}

					}
					break;

				default:
					return (super.onContextItemSelected(item));
			}

			return (true);
		}

		return (super.onContextItemSelected(item));
	}

	/**
	 * Keeps the request in the pending fields and asks the user to open the system write-settings
	 * screen. The answer comes back through onActivityResult with code 50. Declining or cancelling
	 * clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int pendingToneType)
	{
		this.pendingRequestCode = requestCode;
		this.pendingToneType = pendingToneType;
		String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.MELTEREL"));
						startActivityForResult(intent, 50);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						Audio445119.this.pendingRequestCode = -1;
						Audio445119.this.pendingToneType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio445119.this.pendingRequestCode = -1;
				Audio445119.this.pendingToneType = -1;
			}
		};

		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * requestCode is the tone kind, 1 to 3, and toneType carries the track position taken from the
	 * context-menu item id. Without the storage permission, a request goes out under that same
	 * code, and onRequestPermissionsResult finishes the job. With it, setAsTone runs at once.
	 */
	private void startToneSetWithPermission(int requestCode, int toneType)
	{
		pendingRequestCode = requestCode;
		pendingToneType = toneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog comes first when Android says the user should be told why; its
			// positive button issues the real request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio445119.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingToneType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingToneType = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{

			switch (requestCode)
			{
				case 1:
					// For example, a ringtone request for row 4 arrives as (1, 4) and becomes
					// setAsTone(4, TYPE_RINGTONE).
					Audio445119.this.setAsTone(toneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					Audio445119.this.setAsTone(toneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					Audio445119.this.setAsTone(toneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingToneType = -1;
		}
	}

	/**
	 * Inflates the controls, wires the buttons, restores saved dialog and status state, reads the
	 * auto-play extra and then chooses the playlist source. The services are bound later, in
	 * onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio445119_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout. The stub and its id
			// leave the view tree once inflated.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; it is used here and elsewhere without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ActivityUtils.getThemeColor(this);
		}

		boolean needRefresh = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A lookup that was running when the activity was saved counts as needing fresh data,
			// which forces a playlist load with max age 0.
			if ((pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo")) != null)
			{
				needRefresh = true;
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
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is idle, an expandable list is loaded from its saved file. The max age
		// is 0 when dialog state is being restored and 86400000 ms (24 h) otherwise. A
		// non-expandable list is built directly from the resource arrays and shown at once.
		if (Audio445119_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445119_track_types, R.array.Audio445119_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = ((showingTrackInfo || needRefresh) ? 0L : 86400000L);
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio445119/playlist_13";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio445119_track_files, R.array.Audio445119_track_titles, R.array.Audio445119_track_descriptions, R.array.Audio445119_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, its result will arrive through the playlist receiver
			// after onStart. Restored flags are kept; only a fresh start recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio445119_track_types, R.array.Audio445119_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio445119_PlaylistManager.isExpanding(this) == true)
			{
				showRefreshAction();
			}
		}

		// The hardware volume keys control music volume while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// Uses theme-derived colors until onToolbarSwatchReady supplies an accent.
		applyThemeColors(-1);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause; refreshList reads it back.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding, because
		// those operations write the file themselves.
		if (playlistExpandable && (Audio445119_PlaylistManager.isSavingOrExpanding(this) == false))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound == true)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			// Resetting bindRequested lets the next onStart bind again.
			bindRequested = false;
		}
		if (cacheBound == true)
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

		// The blinker is stopped and the time label left visible, so a return to the screen does
		// not find it hidden.
		blinker.stop();
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// The cached view references are dropped, so the next lookups use the current views.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Publishes a list built from an expander with only the key and modes set as the manager's
	 * current playlist. It then asks the manager to expand the resource arrays and save the result
	 * to the playlist file. The EXPANDED broadcast delivers the finished list.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.MELTEREL.Audio445119.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio445119_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio445119/playlist_13";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio445119_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445119_track_files);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445119_track_titles);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445119_track_descriptions);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445119_track_types);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445119_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);
		showRefreshAction();
	}

	/**
	 * Starts a pass that reconciles the cache records with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Attaches an adapter on first use and otherwise swaps in the new playlist, then restores
	 * scrolling and restarts the cache pass. It then handles any pending auto-play, which needs
	 * both a playlist and a connected service.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			int itemLayoutId = R.layout.audio_list_row_audio445119;
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, itemLayoutId));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		startCacheSync();

		if ((playlist == null) || (audioService == null))
		{
			return;
		}
		// A requested track plays only if the player is stopped, or paused on another list. The
		// request is consumed either way, so it never fires twice.
		if (autoPlayTrack >= 0)
		{
			boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !playingCurrentList))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayPending)
		{
			boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !playingCurrentList))
			{
				playTrack(0);
			}
		}
		else
		{
			return;
		}

		// Reached only after one of the auto-play branches ran.
		autoPlayPending = false;
	}

	/**
	 * A named file shared by audio screens for the shuffle and repeat modes. The list position
	 * uses getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return (getSharedPreferences("com.MELTEREL.AudioActivity", MODE_PRIVATE));
	}

	/**
	 * The stored value falls back to OFF, so a mode is returned whenever preferences are
	 * available. The playlist and service fallbacks run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return (repeatMode);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (shuffleMode);
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return (repeatMode);
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return (shuffleMode);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so that its result cannot post dialogs to a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track)
		{
			// This entry always reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			// The shuffle entries leave handled false, so the superclass also sees them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}

		else if (itemId == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}

		else if (itemId == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}

		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}

		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}

		else if (itemId == R.id.refresh)
		{
			saveListPosition();
			expandPlaylist();

			getEventName();
			this.getActivityTitleForAnalytics();

			handled = true;
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else if (itemId == R.id.share)
		{
			String nowPlayingText = "";

			// With a track loaded in the service, the share text is "listening to" plus the
			// now-playing title, followed by the item's uri for remote items. Otherwise it is
			// built from the playlist's current item. If it is still empty, the app name is used.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					nowPlayingText = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					// Append the item's URL
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(currentItem);
			}

			if (nowPlayingText.length() == 0)
			{
				String appName = ActivityUtils.getAppName(this, themeColor);
				nowPlayingText = getString(R.string.listening_to, appName);
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(sendIntent);
			handled = true;
		}

		// See if parent did anything
		if ((handled == false) && (super.onOptionsItemSelected(item) == true))
		{
			handled = true;
		}

		return (handled);
	}

	/**
	 * Formats the title with whichever of artist, album and year exist, appends the uri for remote
	 * items, and wraps the result in the "listening to" string. Example: title "Song", artist "A",
	 * no album, year "1999", local file, gives "Song (A, 1999)" inside that string. With no title,
	 * the uri alone is used.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlayingText = title + " ";
					nowPlayingText = nowPlayingText + "(";
					if (haveArtist)
					{
						nowPlayingText += artist;
						if (haveAlbum)
						{
							nowPlayingText += ", " + album;
						}
						if (haveYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						nowPlayingText += album;
						if (haveYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (haveYear)
					{
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}
				else
				{
					nowPlayingText = title;
				}

				boolean haveStream = audioItem.isRemote();
				if (haveStream)
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + audioItem.uri;
				}
			}
			else
			{
				String url = audioItem.uri;

				if (url != null && url.length() > 0)
				{
					nowPlayingText = audioItem.uri;
				}
			}
		}
		// The format string is applied even when the text is empty, so the result always contains
		// the "listening to" text.
		return (getString(R.string.listening_to, nowPlayingText));
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	// Marks that the instance is being retained across a configuration change.
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending lookup track is saved so onCreate can restart it. The dialog's scroll offset
		// is read only while the info dialog is showing.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ((showingTrackInfo == true) && (trackInfoView != null))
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds both services once per start, registers the three receivers and
	 * refreshes the controls. Until the audio service connects, updateControls shows the idle "no
	 * track" state.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false)
		{
			// bindRequested keeps a second onStart from binding again before onStop unbinds. The
			// cache service is bound only together with the audio service.
			if (bindRequested == false)
			{
				bindRequested = true;
				Intent intent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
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
			IntentFilter filter = new IntentFilter("com.MELTEREL.Audio445119.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MELTEREL.Audio445119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MELTEREL.Audio445119.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MELTEREL.Audio445119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MELTEREL.Audio445119.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	protected boolean isParentReachable()
	{
		return (Audio445119.themeHelper.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		return (resources.getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio445119_activity_title));
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected void onUserLeaveHint()
	{
		//do nothing.
	}

	/**
	 * Ticks the submenu entry that matches the current shuffle mode and the current repeat mode,
	 * as read through the preference-first getters.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem shuffleEntry = menu.findItem(R.id.shuffle_mode);
		if (shuffleEntry != null)
		{
			SubMenu subMenu = shuffleEntry.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleItem = subMenu.findItem(itemId);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatEntry = menu.findItem(R.id.repeat_mode);
		if (repeatEntry != null)
		{
			SubMenu subMenu = repeatEntry.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem repeatMenuItem = subMenu.findItem(itemId);
				if (repeatMenuItem != null)
				{
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater	menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar. The refresh item is kept only for expandable lists and
		// is stored so that showRefreshAction can animate it; a spinner requested before the menu
		// existed is started here.
		if (showShareAction == true)
		{
			final MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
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

			if (progressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(menuInflater, menu, false));
	}

	/**
	 * Always looks the seek bar up again. While the service plays this list, it shows duration,
	 * position, title and total time, starts the progress loop if playing and attaches the seek
	 * listener. Otherwise everything is reset to the idle "no track" state.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist() == true)
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none has been shown, or the
					// current one is null or "no track", so a status or error message is not
					// overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTime;
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTime(currentTime);

					String totalTime = "0:00";
					int totalMSecs =	audioService.getDuration();
					if (totalMSecs != -1)
					{
						totalTime = TimeFormatter.format(totalMSecs);
					}

					setTotalTime(totalTime);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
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
						// Only user drags seek the player, and only while this list is the one
						// playing; the time label follows the drag in every case.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist() == true)
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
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
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is published through the manager's static holder before the SAVE intent is
	 * sent, so the service finds it when it handles the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.MELTEREL.Audio445119.PlaylistManager.action.SAVE", null, this, Audio445119_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445119_playlist.json");
		Audio445119_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager reports the outcome by broadcasting PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.MELTEREL.Audio445119.PlaylistManager.action.LOAD", null, this, Audio445119_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445119_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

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

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, and it is stored as 0. The player state and
			// current index are written too, but nothing in this class reads them back.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0; // Nothing visible
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Each entry uses the action as its group id and the track position as its item id, which
	 * onContextItemSelected relies on. Positions outside the playlist produce an empty menu, and
	 * the ringtone entry also needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int contextPosition)
	{
		if ((playlist == null) || !playlist.isValidIndex(contextPosition))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(contextPosition);

		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, contextPosition, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (showRingtoneOption && isPhoneAvailable())
		{
			menu.add(1, contextPosition, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.showNotificationOption)
		{
			menu.add(2, contextPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.showAlarmOption)
		{
			menu.add(3, contextPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption)
		{
			menu.add(4, contextPosition, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * If the refresh item exists, it is expanded now. Otherwise progressWhenReady records the
	 * request, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction()
	{
		boolean animate = false;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			// Apply once the menu item exists
			animate = true;
		}
		progressWhenReady = animate;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlink()
	{
		// Stopping requires the time label; the label is then left visible.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible, which makes it blink
	 * while paused.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * On connect, refreshes the controls, re-arms blinking if paused on this list, and reconciles
	 * playlists. An empty or missing service list receives this list. When both are the same list,
	 * the activity adopts the service's object, so later index changes are seen by both. Auto-play
	 * and the indicators follow.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service runs in this process, so the binder gives direct access to it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateControls();

			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0)
				{
					boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playingCurrentList))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Unlike refreshList, this path plays track 0 without checking the player's
					// state.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	@Override
	protected void onToolbarSwatchReady(int dominant, int accentColor)
	{
		// A dominant color of -1 leaves the controls background unchanged. The accent is always
		// applied, and -1 there selects the theme-derived colors.
		if (dominant != -1)
		{
			toolbarColor = dominant;
			LinearLayout audioControlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (audioControlLayout != null)
			{
				audioControlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed on restart: an EXPANDED status triggers a new
		// expansion, a SAVED status loads the file with a one-day max age, and other statuses do
		// nothing.
		if (playlistExpandable == true)
		{
			AdLoader.reset();
			PlaylistStatus status = Audio445119_PlaylistManager.readStatus(this);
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

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(Audio445119.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the tone kinds used by startToneSetWithPermission, and pendingToneType
		// holds the track position. A denied grant does nothing, and the pending fields are
		// cleared for every code.
		switch (requestCode)
		{
			case 1:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						Audio445119.this.setAsTone(pendingToneType, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;

			case 2:
				{
					if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						Audio445119.this.setAsTone(pendingToneType, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;

			case 3:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						Audio445119.this.setAsTone(pendingToneType, RingtoneManager.TYPE_ALARM);
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingToneType = -1;
	}

	private void setTrackTitle(String text)
	{
		// The text is stored even when the view cannot be found, so onSaveInstanceState keeps it
		// and the title checks elsewhere see it.
		this.statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void showToast(String msg)
	{
		// Empty or null messages show nothing.
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}
}
