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

import com.MELTEREL.Playlist.RepeatMode;
import com.MELTEREL.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class Audio445117 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstRun = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;

	// Runtime receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private View trackInfoView;		// Inflate this view before showing the track info dialog 
	int trackInfoScroll;			// Scroll position of track info dialog
	String infoTitle;				// Track title
	String infoAlbum;				// Track album
	String infoArtist;				// Track artist
	String infoYear;				// Album year
	String infoShoutcast;			// Shoutcast description
	String infoDescription;			// Track description
	AudioItem pendingItem;			// The item we hope to get track info about
	TrackInfoTask infoTask;			// The async task that is getting the info for us
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retaining;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefresh;	// Used to enable/disable refresh button
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdHelper metadataLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int defaultColor;

	// Pending permission parameters
	private int pendingType;
	private int pendingIndex;

	private PlayerType playerType;
	private Toast toast;

	private int accentColor;
	private int tintColor;

	// Playback service
	private AudioService audioService;
	private boolean serviceBound;
	private boolean bindPending;
	private ServiceConnection playbackConnection;

	// Cache service
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Context and options menu features
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled; 

	// Make the current time label blink when paused
	private Blinker blinker;
	private boolean blinkVisible;

	// Updates the seek bar and current time once per second while playing
	private Runnable progressUpdater;
	private final Handler handler;

	private int displayRotation;
	private CacheSyncTask cacheSyncTask;
	private int autoPlayTrack;

	{
		defaultColor = -1;
		pendingType = -1;
		pendingIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		// -1 is 0xFFFFFFFF, so clearing bit 0x20000000 gives 0xDFFFFFFF: opaque white RGB with
		// alpha 0xDF (223 of 255). The tint starts equal to it until applyColors replaces both.
		accentColor = -1 & ~0x20000000;	// Specify color and make it partially transparent
		tintColor = accentColor;
		serviceBound = false;
		bindPending = false;
		playbackConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// Get a reference to the service
				ServiceBinder binder = (ServiceBinder) service;
				// The service reference can be empty, so audioService may still be null after
				// this. The checks below guard every use of it.
				audioService = (AudioService) binder.serviceRef.get();
				serviceBound = true;

				updateSeekBar();

				// If the current track is paused, blink the current time indicator
				if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}

				// Hand over the playlist to the audio service
				if (playlist != null && audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					// An empty service playlist means nothing is loaded there, so the activity's
					// list becomes the shared one and the service is reset to index 0.
					if (serviceList == null || serviceList.size() == 0)
					{
						// The activity seems to be carrying the current playlist; pass it to the audio service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoStart(false);						
					}
					else
					{
						// The service seems to be carrying the current playlist. If it's the same
						// playlist, then use the service copy instead of the activity copy.
						boolean isSame = playlist.isSameAs(serviceList);
						// When both lists describe the same playlist, the activity adopts the
						// service's instance. Later sameness checks and index changes then act on
						// the object the service is actually playing.
						if (isSame)
						{
							playlist = serviceList;
							audioService.startPosition = 0;
							audioService.setAutoStart(false);						

							// Refresh the list if necessary
							PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(serviceList);
						}
					}

					// If a track is pending, play it now
					if (autoPlayTrack >= 0)
					{
						boolean isSame = playlist.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !isSame))
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}

					// Else if autoPlay flag is set, play the first track
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}

				// Update shuffle and repeat modes
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());	
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}
		};
		cacheService = null;
		cacheBound = false;
		cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// Get a reference to the service
				ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.serviceRef.get();
				cacheBound = true;

				// Switch to this activity's cache file
				cacheService.switchCache("audio_cache.dat");
				cacheService.mergeCache("Audio445117_cache.dat");
				startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				// The loader is dropped with the cache connection, so it has to be rebuilt once
				// the cache service is bound again.
				metadataLoader = null;
			}
		};

		broadcastManager = null;

		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;

		blinker = new Blinker(new Runnable()
		{

			@Override
			public final void run()
			{
				// The blinker can fire after onStop or before the time label has been looked up,
				// so the view is checked before each toggle.
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					// Toggling after the set makes the label alternate visible and invisible on
					// each tick.
					blinkVisible = !blinkVisible;
				}
			}
		});
		blinkVisible = false;

		progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int position = audioService.getPosition();

						// The service reports -1 when it has no position. In that case the label
						// shows 0:00 and not a formatted negative time.
						if (position != -1 )
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						}
						else
						{
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}
						
						// The updater reschedules itself only while playing, so the
						// once-per-second loop ends by itself on pause or stop.
						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};
		handler = new Handler();

		displayRotation = -1;

		autoPlayTrack = -1;
	}

	private static String getEventName()
	{

		// This gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text. With a title it looks like "Title (Artist, Album, Year)" plus a space
	 * and the URI. Missing parts are skipped along with their commas, for example "Title (Album)".
	 * With no title it falls back to the URI alone, and it is empty for an empty item.
	 */
	private String getListeningText(AudioItem item)
	{
		String trackInfo = "";

		if (item != null)
		{
			String trackTitle = item.title;

			// Use the title, if present
			if (trackTitle != null && trackTitle.length() > 0)
			{
				trackInfo = trackTitle;

				// Append artist, album and year if present, like this:
				//     "My Track (Artist, Album, 2015)"
				// Nothing if none are present
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					trackInfo += " (";

					if (hasArtist)
					{
						trackInfo += trackArtist;

						if (hasAlbum)
							trackInfo += ", " + trackAlbum;

						if (hasYear)
							trackInfo += ", " + trackYear;
					}
					else if (hasAlbum)
					{
						trackInfo += trackAlbum;

						if (hasYear)
							trackInfo += ", " + trackYear;
					}
					else if (hasYear)
						trackInfo += trackYear;

					trackInfo += ")";
				}

				// If there's a URI, append a space and the URI
				if (item.isRemote())
				{
					if (trackInfo.length() > 0)
						trackInfo += " ";

					trackInfo += item.uri;
				}
			}

			// Else if no title is present, use the URI, if any (or nothing for an empty item)
			else if (item.uri != null && item.uri.length() > 0)
				trackInfo = item.uri;
		}

		// The assembled text is wrapped in the listening_to format string even when it is empty.
		// Callers therefore get a non-empty string back for a null item.
		String share = getString(R.string.listening_to, trackInfo);

		return share;
	}

	/**
	 * The type is 1, 2 or 3 (ringtone, notification, alarm). It is stored as pendingType and also
	 * used as the permission request code, so onRequestPermissionsResult can tell which sound to
	 * set.
	 */
	private void checkPermissionAndSetSound(final int type, int index) {
		pendingType = type;
		pendingIndex = index;

		// 0 is PackageManager.PERMISSION_GRANTED, so any other result means storage write access
		// is still missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			// Permission to write is not granted; ask user
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int i)
						{
							switch (i)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Passing pendingType as the request code routes the answer to
									// the matching case in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(
										Audio445117.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingType);
									break;
								// Declining or dismissing clears both pending fields, so a later
								// result cannot act on a stale track index.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							pendingType = -1;
							pendingIndex = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
		}
		else
		{
			// Menu type 3 maps to sound type 4 (alarm). Sound types 1, 2 and 4 are the only values
			// getSoundTypeName accepts; anything else throws.
			switch (type)
			{
				case 1:
					setAsSound(index, 1);
					break;

				case 2:
					setAsSound(index, 2);
					break;

				case 3:
					setAsSound(index, 4);
					break;
			}
			// Pending values are cleared once the sound has been set directly, because no
			// permission callback will follow.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	// Starts load of saved playlist
	private void loadPlaylist(long allowedAge)
	{
		// The playlist manager service answers asynchronously with a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast, handled in PlaylistManagerReceiver.
		Intent intent = new Intent("com.MELTEREL.Audio445117.PlaylistManager.action.LOAD", null, this, Audio445117_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445117_playlist.json");
		// The age is in milliseconds. A saved file older than this is treated as not loadable, and
		// 0 forces a fresh expansion.
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);
		startService(intent);
	}

	/**
	 * Called from the info task callback. The dialog work is posted to the handler so it runs on
	 * the main thread after the progress dialog's own processing.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clearing these first means a later cancel of the progress dialog cannot cancel a task
		// that has already finished.
		infoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Clear dialog so it can be re-used
					removeDialog(3);

					// Show the track info dialog
					String shoutcast = "";
					// StreamInfo.empty() is compared by identity, so only the shared "no info"
					// instance skips the stream details.
					if (info != null && info != StreamInfo.empty())
					{
						String lineBreak = System.getProperty("line.separator");
						String description = info.getSongTitle();
						int currentPrefix;
						// With a stream description the title becomes "title", a blank line, then
						// the description.
						String trackTitle = description.length() > 0 ?
								item.title + lineBreak + lineBreak + description :
								item.title;
						infoTitle = trackTitle;

						// A non-zero status is shown as online.
						currentPrefix = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

						String running = getString(currentPrefix) + lineBreak;
						String listeners = running + getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + lineBreak;
						String peak = listeners + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak;
						String max = peak + getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak;
						shoutcast = max + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						infoTitle = item.title;
					}
					infoShoutcast = shoutcast;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					trackInfoScroll = 0;

					showingTrackInfo = true;
					// Dialog 2 is filled from the info fields in onPrepareDialog, so those fields
					// have to be set before this call.
					showDialog(2);

					// The result of this call is not used.
					isChangedFrom(item.uri);
				}
			});
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			int color;

			// Sequential uses the tint color and shuffle the accent color. Any other mode resets
			// the icon and tint and returns early, skipping the final color filter.
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A null or empty toast text changes the mode silently; the options menu calls it that way.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			// Shuffling happens only when switching to SHUFFLE. Switching back to sequential just
			// changes the mode field.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{

			serviceList.shuffleMode = mode;
			// The service list is reshuffled only when it does not hold the same tracks as the
			// activity playlist (or there is no activity playlist), so a shared list is not
			// shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
				serviceList.shuffle();
		}

		updateShuffleIndicator(mode);

		// Save it to the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Saved under the app-wide preferences, so getShuffleMode reads this value before
				// looking at the playlist or the service.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show a toast if desired
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			int color;

			switch (mode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;

			}

			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated before the local playlist so playback follows the new mode even when
	 * the activity has no playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		// Save it to the preferences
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

		// Show a toast if desired
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		Dialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
			.create();
		dialog.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Get and update the music controls
		boolean playingCurrent = isPlaying && isPlayingCurrent();

		// Buttons are looked up lazily because this can run from a service callback before or
		// after the views are cached.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			// The pause button shows only when the service is playing this activity's playlist.
			// Otherwise the play button shows.
			if (playingCurrent)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingCurrent)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isChangedFrom(String string)
	{
		// True only for a non-null URI that differs from the last URI that gave no stream info.
		// Live streams use it to avoid asking again for a URI known to return nothing.
		return string != null && !string.equals(lastBadHtml);
	}

	// Checks whether a cached file exists on disk
	private boolean cachedFileExists(String path)
	{
		// Existence is checked at the path the cache service resolves for the entry. An absent
		// service or an empty path counts as missing.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Shown when system settings cannot be written. Request code 50 is matched in
	 * onActivityResult, which then continues with the storage permission check.
	 */
	private void checkWriteSettingsAndSet(final int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialogInterface, int i)
				{
					switch (i)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen is opened for this app package.
							intent.setData(Uri.parse("package:com.MELTEREL"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					pendingType = -1;
					pendingIndex = -1;
				}
			});
	}

	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// Carry the service's current track over to the new playlist, then hand it to the service
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				// When the service still plays the activity's current playlist nothing is
				// remapped. Otherwise the new list must describe the same playlist, or the service
				// keeps its own list untouched.
				if (!serviceList.hasSameOrder(playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
						return;

					int currentIndex = serviceList.getCurrentIndex();
					// The service's own index is trusted only if it still points at the item
					// actually playing. Otherwise the item is looked up in the new list, first as
					// an item and then by URI.
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentIndex = -1;
					}

					// An index that was not found (-1) is not applied, so the new list keeps its
					// own current index.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The new list takes over the service's player state so the list rows show the
				// right play state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String string)
	{
		if (string != null && string.length() > 0)
		{
			// One Toast is reused, so fast repeated messages replace each other instead of
			// queueing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(string);
				toast.show();
			}
		}
	}

	private void applyColors(int textColor)
	{
		// Set accent color and tint color
		if (textColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
				accentColor = textColor;
			}
		}
		else
			accentColor = textColor;

		tintColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			// The tint is derived from the accent through the toolbar theme. The shuffle and
			// repeat indicators use it, while the controls and times use the accent.
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
		}

		// Get the play and pause button image views and color them appropriately
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	/**
	 * The type here is the sound type 1, 2 or 4, not the menu type.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				// Get the selected item
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// If this is a live stream, show an error
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// If phone not available, show an error
					if (!isPhoneAvailable() && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Pass it to set ringtone service
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		}
		else
		{
			Toast.makeText(
				this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTime)
	{
		// Get the total time view if not yet gotten
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		// Send text to view
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	// Play a track in the current playlist
	private void playTrack(int trackIndex)
	{
		// Set current playlist index
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// The item is read from the adapter, so nothing plays before refreshList has installed
		// one.
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			// Set play parameters
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			// Create service intent
			Intent intent;
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The track index is passed in the start intent; the service picks the track from it,
			// not from the playlist's current index.
			intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view forces updateSeekBar to set the title from the
			// service.
			titleView = null;

			// Starting the service does not bind it. While unbound, the bind is requested here and
			// the seek bar is updated in onServiceConnected.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void setCurrentTime(String currentTime)
	{
		// Get the current time view if not yet gotten
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		// Send text to view
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	// Gets the sound type name
	private String getSoundTypeName(int type)
	{
		String typeName;
		switch (type)
		{
			case 1:
				typeName = getString(R.string.ringtone);
				break;
			case 2:
				typeName = getString(R.string.notification_sound);
				break;
			case 4:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private void setTrackTitle(String title)
	{
		// statusText is what gets saved across restarts and compared with the "no track" text.
		statusText = title;

		// Get the title view
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		// Set title
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * The playlist is built from the expander key and stored in the manager before the service
	 * starts. The manager expands the resource arrays, saves the result and answers with
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.MELTEREL.Audio445117.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio445117_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio445117/playlist_12";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();

		Audio445117_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445117_track_files);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445117_track_titles);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445117_track_descriptions);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445117_track_types);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445117_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
		// arrives.
		startRefresh();
	}

	private void refreshList()
	{
		if (recycler == null)
			return;

		PlaylistAdapter adapter = null;
		// The adapter is created once and afterwards only given the new playlist, so the list
		// keeps its layout manager and state.
		if (recycler.getAdapter() == null)
		{
			adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio445117);
			recycler.setAdapter(adapter);
		}
		else
		{
			adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// The saved scroll position is applied after the data is set, otherwise there would be
		// nothing to scroll to.
		restoreListPosition();
		startCacheSync();

		// If autoplay is enabled, start playing the first entry
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist serviceList = audioService.getPlaylist();
				boolean isSame = playlist.isSameAs(serviceList);
				// Auto-play starts only when the service is idle, or paused on some other
				// playlist. It never interrupts playback already going, and the request is dropped
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}

			else if (autoPlayPending)
			{
				Playlist serviceList = audioService.getPlaylist();
				boolean isSame = playlist.isSameAs(serviceList);
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Starts a pass that reconciles the cache states with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.audio = this;
		cacheSyncTask.execute();
	}

	private SharedPreferences getPrefs()
	{
		// This preference file name is not specific to this activity, so shuffle and repeat modes
		// stored here are shared with any other code that uses the same name.
		return getSharedPreferences("com.MELTEREL.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. The playlist and then the service are consulted only when no
	 * preferences are available.
	 */
	private RepeatMode getRepeatMode()
	{
		// First try shared preferences
		RepeatMode repeatMode = loadSavedRepeatMode();

		// If not, get from playlist or audio service if available
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	private ShuffleMode getShuffleMode()
	{
		// First try shared preferences
		ShuffleMode shuffleMode = loadSavedShuffleMode();

		// If not, get from playlist or audio service if available
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();	
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private RepeatMode loadSavedRepeatMode()
	{
		RepeatMode repeatMode = null;

		// Get from preferences
		SharedPreferences prefs = getPrefs();
		String repeatModeString;
		if (prefs != null)
		{
			// A missing key gives OFF. A stored string that is not an enum name makes valueOf
			// throw.
			repeatModeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeString);
		}

		return repeatMode;
	}

	private ShuffleMode loadSavedShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		// Get from preferences
		SharedPreferences prefs = getPrefs();
		String shuffleModeString;
		if (prefs != null)
		{
			// A missing key gives SEQUENTIAL. A stored string that is not an enum name makes
			// valueOf throw.
			shuffleModeString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeString);
		}

		return shuffleMode;
	}

	private void restoreListPosition()
	{
		int firstVisibleItemIndex = 0;

		// getPreferences is private to this activity, unlike getPrefs, so the scroll position is
		// kept per activity.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			firstVisibleItemIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleItemIndex);
		}
	}

	private void saveListPosition()
	{
		// Get the scroll position of the list and store it
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the top of the list is stored instead.
			if (firstVisible == -1)
				firstVisible = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						// The player state and current index are saved next to the scroll
						// position.
						editor.putString("playerState", playlist.playerState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist is the same playlist as this activity's. Broadcasts
	 * and controls act on the service only in that case.
	 */
	private boolean isPlayingCurrent()
	{
		boolean isPlayingCurrent = false;
		if (audioService != null && playlist != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			isPlayingCurrent = playlist.isSameAs(serviceList);
		}

		return isPlayingCurrent;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean isPhoneAvailable()
	{
		// Defaults to available when there is no telephony manager.
		boolean available = true;

		// Get telephone service to check for phone
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			available = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return available;
	}

	private static boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void startRefresh()
	{
		// The refresh action view can be shown only after the options menu exists. Otherwise the
		// request is remembered and onCreateOptionsMenu starts it.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefresh()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	private void updateSeekBar()
	{
		// Get the seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Set appropriate current and total times
			if (audioService != null && isPlayingCurrent())
			{
				seekBar.setEnabled(true);

				// Send text to view
				if (audioService.hasTrack())
				{
					// Send initial progress value to view
					int duration = audioService.getDuration();
					// The maximum is the service duration, so progress and position share the same
					// unit.
					seekBar.setMax(duration);

					// Set appropriate track title
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();

					// Show initial time
					String currentTime;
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

					// Show total time
					duration = audioService.getDuration();
					String totalTime;
					if (duration != -1)
						totalTime = TimeFormatter.format(duration);
					else
						totalTime = "0:00";
					setTotalTime(totalTime);

					// The progress loop starts only while playing. The pause state leaves a fixed
					// position.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Seek to new position
						if (fromUser && audioService != null)
						{
							// When another playlist is current, only the label moves and the
							// service is not sought.
							if (isPlayingCurrent())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch (SeekBar seekBar)
					{

					}

					@Override
					public final void onStopTrackingTouch (SeekBar seekBar)
					{

					}
				});

				// Update play button according to audio service playing state
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				// Disable seek bar
				seekBar.setEnabled(false);

				// Reset seek bar
				seekBar.setProgress(0);

				// Update play button according to audio service playing state
				updatePlayPauseButtons(false);

				// Reset current and total time
				setCurrentTime("0:00");
				setTotalTime("0:00");

				// When this playlist is not the one being played, every control is reset to the
				// idle "no track" view.
				setTrackTitle(getString(R.string.no_track));

				// Stop blinking
				stopBlink();

				// Update list
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Starts save of playlist
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.MELTEREL.Audio445117.PlaylistManager.action.SAVE", null, this, Audio445117_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445117_playlist.json");
		// The playlist is handed over through a static holder in the manager, so it must be set
		// before the service runs.
		Audio445117_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlink()
	{
		// Stop blinking
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored; for example RecyclerView's NO_POSITION is -1.
		if (position < 0)
			return;

		playTrack(position);

		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Each context item uses the group id for the action and the item id for the track index.
		// onContextItemSelected reads them back that way.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry is offered only on devices with telephony, which matches the
			// check in setAsSound.
			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{

		return getString(R.string.Audio445117_activity_title);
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
		// Class names of the parent activities
		String[] parents = getResources().getStringArray(R.array.activity_000_classes);

		return parents;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent is reachable only if the checker finds it under the name "material".
		boolean parentReachable = parentChecker.isReachable(this, "material");

		return parentReachable;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		// 50 is the request code of the write-settings screen. A grant continues with the storage
		// permission step for the remembered track, and a refusal drops it.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
					checkPermissionAndSetSound(pendingType, pendingIndex);
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		// Handle back button press
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null)
		{
			int viewId = view.getId();

			// Play hands this playlist to the service and starts at its current index, or at 0
			// when there is no playlist.
			if (viewId == R.id.play)
			{
				// Get playback information for start intent
				if (audioService != null)
				{

					// Play the current track
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// Send previous track to audio service
				if (isPlayingCurrent())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}

				// Otherwise, go back locally and update view
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						// Update list
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				// Send next track to service
				if (isPlayingCurrent())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}

				// Otherwise, advance locally and update view
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						// Update list
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so the button switches it to
				// sequential.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycle through off, repeat one and repeat all
				RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex;
		int itemId = item.getItemId();
		String eventName;
		AudioItem audioItem;

		// An item id of -1 carries no track index, so it goes to the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Group 6 opens the progress dialog. onPrepareDialog for id 3 then starts the info
			// task for pendingItem, so pendingItem must be set first.
			case 6:
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Groups 1 to 3 need write-settings access first, then storage permission. Either path
			// ends in setAsSound.
			case 1:
				if (ringtoneEnabled)
				{
					trackIndex = itemId;
					if (canWriteSettings()) {
						checkPermissionAndSetSound(1, trackIndex);
					}
					else {
						checkWriteSettingsAndSet(1, trackIndex);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					trackIndex = itemId;
					if (canWriteSettings()) {
						checkPermissionAndSetSound(2, trackIndex);
					}
					else {
						checkWriteSettingsAndSet(2, trackIndex);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					trackIndex = itemId;
					if (canWriteSettings()) {
						checkPermissionAndSetSound(3, trackIndex);
					}
					else {
						checkWriteSettingsAndSet(3, trackIndex);
					}
				}
				break;

			case 4:
				if (shareEnabled)
				{
					Intent share = null;

					trackIndex = itemId;

					// Get the track description depending on the metadata
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							// Get listening text
							String trackDescription = getListeningText(audioItem);
							// The listening text is never empty for a non-null item, so this
							// fallback does not normally apply here.
							if (trackDescription.length() == 0)
								trackDescription = getString(R.string.listening_to, ActivityUtils.getAppName(this, defaultColor));

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, trackDescription);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (share != null)
						startActivity(share);
				}
				break;

			// Only remote, non-live items can be cached. The download carries a PendingIntent that
			// plays the track in AudioService once it has finished.
			case 11:	// Play locally cached file
				trackIndex = itemId;

				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Build a pending intent that autoplays upon receiving a callback
						// that the download has completed

						// Generate pending intent request id
						int requestId = IdGenerator.next();

						Playlist operatingPlaylist = playlist;
						String uri = audioItem.uri;
						String title = audioItem.title;
						int operatingTrackIndex = trackIndex;

						Intent autoPlayIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", operatingTrackIndex);
						autoPlayIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
						if (operatingPlaylist != null)
							autoPlayIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", operatingPlaylist.id);
						autoPlayIntent.putExtra(
								"com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445117_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							autoPlayIntent.putExtra("com.MELTEREL.extra.TITLE", title);

						Intent loadIntent = Audio445117_PlaylistManager.createLoadIntent(
								this, "Audio445117_playlist.json");
						// Each PendingIntent uses a fresh request id. With flags 0, an equal
						// intent under the same request code would return the existing
						// PendingIntent instead of a new one.
						PendingIntent onLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						autoPlayIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", onLoadIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);
						if (pendingIntent != null)
						{
							// If the cache service is already running, add a download there
							if (cacheService != null)
								cacheService.download(uri, false, true, pendingIntent);

							// Else create an intent for the cache service and start it so it performs the download
							else
							{
								Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", uri); 
								downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							eventName = getEventName();
							getActivityTitleForAnalytics();
						}

						else
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
					}
				}

				break;

			// Same remote, non-live rule as group 11, but the download is only queued and no
			// playback follows.
			case 12:	// Save file (download audio and store in local cache but do not play)
				trackIndex = itemId;

				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						Intent saveIntent;

						// If the cache service is already running, add a download there
						if (cacheService != null)
							cacheService.queueDownload(audioItem.uri);

						// Else create an intent for the cache service and start it so it performs the download
						else
						{
							saveIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							saveIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri); 
							saveIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
							startService(saveIntent);
						}
					}
				}

				break;

			case 13:	// Cancel download for selected item
				trackIndex = itemId;

				// Cancelling needs a bound cache service. Without it this does nothing.
				if (playlist != null && cacheService != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}

				break;

			// Both resume groups just play the track; the resume position is left to the service
			// and cache.
			case 14:	// Resume from position previously saved
			case 15:	// Resume from position previously saved
				trackIndex = itemId;

				// Start the track
				playTrack(trackIndex);

				eventName = getEventName();
				getActivityTitleForAnalytics();

				break;

			case 16:	// Pause now playing track (context menu)
				trackIndex = itemId;

				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when the service is on this playlist and the
					// playlist allows control of that index.
					boolean playingNow = playlist.isSameAs(audioService.getPlaylist());
					if (playingNow)
					{
						playingNow = playlist.isCurrentIndex(trackIndex);
						if (playingNow)
						{
							// Pause the service
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);							
						}
					}
				}

				break;

			case 17:	// Stop now playing track (context menu)
				trackIndex = itemId;

				if (audioService != null && playlist != null)
				{
					boolean playingNow = playlist.isSameAs(audioService.getPlaylist());
					if (playingNow)
					{
						playingNow = playlist.isCurrentIndex(trackIndex);
						if (playingNow)
						{
							// Stop the service
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);							
						}
					}
				}

				break;

			case 18:	// Stop now playing track and reset position (context menu)
				trackIndex = itemId;
				boolean doUpdate = false;

				if (audioService != null && playlist != null)
				{
					// Resetting the position: the service seeks to 0 only if it plays this track.
					// The cached progress is zeroed whenever a cache service is bound.
					boolean playingNow = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (playingNow)
					{
						// Reset the service
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						// Tell the cache service to reset track position
						if (cacheService != null)
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);

						doUpdate = true;
					}
					else if (cacheService != null)
					{
						// Tell the cache service to reset track position
						cacheService.setProgress2(playlist.getUri(trackIndex), 0);

						doUpdate = true;
					}

					// Update adapter if needed
					if (doUpdate)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;

			// The delete goes through the cache service, started with an intent when it is not
			// bound.
			case 19:	// Delete local file (context menu)
				trackIndex = itemId;

				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else
						{
							// Create an intent for the cache service and start it so it performs the delete
							Intent deleteIntent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio445117_activity_title);

		// Inflate music controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id of the inflated layout's own root instead of replacing it.
			controlsStub.setInflatedId(View.NO_ID);

			View inflated = controlsStub.inflate();
			if (inflated == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// Set up the list adaptor
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size means changes to the adapter do not trigger a full re-measure of the
		// RecyclerView.
		recycler.setHasFixedSize(true);

		// Set up layout manager
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = ActivityUtils.getThemeColor(this);

		boolean gettingInfo = false;
		if (savedInstanceState != null)
		{
			// Restore the last blank info result
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Restore track info if needed
			boolean isShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowing;
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means an info request was interrupted. The playlist reload
			// below then forces a fresh load.
			if (pendingItem != null)
				gettingInfo = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore track name
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Get remaining flags from saved instance
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested. onServiceConnected or refreshList plays it once
			// both playlist and service exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the playlist manager is not loading, load the saved playlist
		// or build the playlist from resources
		if (!Audio445117_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445117_track_types, R.array.Audio445117_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// Load with a max age of 24 hours. If reloading after having shown track info,
				// use a max age of zero.
				long maxAge = 86400000;
				if (showingTrackInfo || gettingInfo)
					maxAge = 0;
				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that cannot be expanded is built from resources right away, with no
				// broadcast involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio445117/playlist_12";
				expander = expander.addTracks(
						this, R.array.Audio445117_track_files,
						R.array.Audio445117_track_titles, R.array.Audio445117_track_descriptions,
						R.array.Audio445117_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}

		else
		{
			// If not reloading from saved instance state, check whether the playlist is expandable
			if (savedInstanceState == null)
			{
				// After a configuration change these flags come from the saved state instead.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio445117_track_types, R.array.Audio445117_track_files);
				needRefresh = playlistExpandable;
			}

			// If already expanding, start showing progress
			if (Audio445117_PlaylistManager.isExpanding(this))
				startRefresh();
		}

		// Controls volume of music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load content ad
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);

		// Get display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 means the toolbar theme's colors are used until a swatch arrives.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		switch (id)
		{
			case 2:
				// A new info view is inflated each time the dialog is created. showTrackInfo
				// removes dialog 3, and onPrepareDialog fills the fields on every show.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog also cancels the running task and clears
						// pendingItem, so a late callback finds no pending item.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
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

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh action exists only for expandable playlists; a pending spinner request is
		// started once the item is known.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			// If showing progress flag set, show it
			if (startProgressWhenReady)
				startRefresh();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Reload ads
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);
	}

	@Override
	public void onDestroy()
	{
		// Stop track info task
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		// Release audio service
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean consumed = false;

		switch (itemId) {

			// This action only shows a message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				consumed = true;
				break;

			case R.id.share:
				String trackDescription = "";

				// Get the track description depending on the metadata
				if (audioService != null && audioService.hasTrack())
				{
					// Start with the title, if any
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						trackDescription = getString(R.string.listening_to, title);

					// If there's a URI, append a space and the URI
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (trackDescription.length() > 0)
							trackDescription += " ";

						trackDescription += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Get playlist current track description
					AudioItem item2 = playlist.getCurrentItem();
					trackDescription = getListeningText(item2);
				}

				// If blank, use generic text
				if (trackDescription.length() == 0)
					trackDescription = getString(R.string.listening_to, ActivityUtils.getAppName(this, defaultColor));

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(share);
				consumed = true;
				break;

			// Returning false lets the superclass also see the shuffle items.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;

			// Repeat items do nothing without a playlist and are then passed to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				consumed = true;
				break;

			default:
				consumed = false;
				break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {

		super.onPause();

		// Get the scroll position of the list and store it
		saveListPosition();

		// Remember we're no longer in retentive state
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// The sections are shown or hidden together with their heading and divider line, depending
		// on whether the field has text.
		if (id == 2 && showingTrackInfo && trackInfoView != null)
		{
			final ScrollView scrollView;
			String text;
			View line, heading;
			TextView description;

			final TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (textView != null)
			{
				text = infoTitle;
				if (text == null || text.length() == 0)
					text = getString(R.string.track_has_no_title);
				textView.setText(text);
			}

			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			description = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (infoArtist != null && infoArtist.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (description != null)
				{
					description.setText(infoArtist);
					description.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (description != null)
					description.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			description = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (infoAlbum != null && infoAlbum.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (description != null)
				{
					description.setText(infoAlbum);
					description.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (description != null)
					description.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			description = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (infoYear != null && infoYear.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (description != null)
				{
					description.setText(infoYear);
					description.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (description != null)
					description.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			description = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (infoShoutcast != null && infoShoutcast.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (description != null)
				{
					description.setText(infoShoutcast);
					description.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (description != null)
					description.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			description = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (infoDescription != null && infoDescription.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (description != null)
				{
					description.setText(infoDescription);
					description.setVisibility(View.VISIBLE);

					scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it runs after layout. Before layout the
						// ScrollView has no content height to scroll within.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScroll);
							}
						});
					}
				}
			}

			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (description != null)
					description.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			// Start retrieving info for the pending track
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams skip the request when the last attempt for the same URI returned
				// nothing, and show the empty info at once.
				if (item.type.isLiveStream())
				{
					// Load stream info only if the URI differs from the last one that gave no info
					if (isChangedFrom(item.uri))
					{
						pendingItem = item;
						RemoteInfoTask.ResultListener callback = new RemoteInfoTask.ResultListener()
						{
							@Override
							public final void onResult(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}

					// Else show no information
					else
						showTrackInfo(item, StreamInfo.empty());
				}

				else
				{
					pendingItem = item;
					final TrackInfoCallback callback = new TrackInfoReadyListener(this, item);

					// If it's an asset, start an asset metadata task
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try
						{
							// Open a file descriptor for the asset
							String uri = item.uri;
							// Asset paths are relative to the playlist folder, for example folder
							// "music" and URI "a.mp3" give "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;

							// Add the folder if present
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// Make dialog go away
							infoTask = null;
							pendingItem = null;

							// Show dummy info
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										StreamInfo info = StreamInfo.empty();
										showTrackInfo(item, info);
									}
								});
						}
					}

					// Else it's a remote file so start a remote metadata task
					else
					{
						UrlInfoTask urlTask = new UrlInfoTask(callback);
						infoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							Toast.makeText(Audio445117.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		ShuffleMode mode;

		// Check appropriate item within the shuffle mode items
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				mode = getShuffleMode();
				int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem modeItem = shuffleSubMenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		// Check appropriate item within the repeat mode items
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int id;

				switch (repeatMode)
				{
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}

				MenuItem modeItem = repeatSubMenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{

			// Request codes 1 to 3 are the menu types from checkPermissionAndSetSound. Type 3 sets
			// an alarm (sound type 4), and an empty result array means the request was cancelled.
			case 1:
				// If request is cancelled, the result arrays are empty.  
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setAsSound(pendingIndex, 1);
				}
				break;

			case 2:
				// If request is cancelled, the result arrays are empty.  
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setAsSound(pendingIndex, 2);
				}
				break;

			case 3:
				// If request is cancelled, the result arrays are empty.  
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setAsSound(pendingIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared for every request code, including ones passed to the
		// superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If that playlist is expandable, try to load it
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Audio445117_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load with a max age of 24 hours
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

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
		// Set the retaining flag
		retaining = true;

		// Pass through to superclass to save it off
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		// Call through to super class to save
		super.onSaveInstanceState(savedState);

		// Store states of any pending info requests
		if (pendingItem != null)
		{
			AudioItem item = pendingItem;
			// The parcelable is restored in onCreate to detect an interrupted info request.
			if (item != null)
				savedState.putParcelable("GettingTrackInfo", item);
		}

		savedState.putString("LastBad7Html", lastBadHtml);

		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the last
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScroll = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScroll);
			}
		}
		savedState.putString("TrackInfoTitle", infoTitle);
		savedState.putString("TrackInfoAlbum", infoAlbum);
		savedState.putString("TrackInfoArtist", infoArtist);
		savedState.putString("TrackInfoYear", infoYear);
		savedState.putString("TrackInfoShoutcast", infoShoutcast);
		savedState.putString("TrackInfoDescription", infoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);


		// Save track name
		savedState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		// Call through to super class
		super.onStart();

		// Get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind to the audio service
		if (!serviceBound && !bindPending)
		{
			bindPending = true;

			Intent startIntent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for audio service events if necessary
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.MELTEREL.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers are registered in onStart and unregistered in onStop, so updates arrive
			// only while the activity is visible.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}

		// Register for ringtone manager events if necessary
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		// Register for playlist manager events if necessary
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.MELTEREL.Audio445117.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.MELTEREL.Audio445117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.MELTEREL.Audio445117.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.MELTEREL.Audio445117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.MELTEREL.Audio445117.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Update the seek bar and controls from the audio service
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		// Call through to superclass to handle stop
		super.onStop();

		// Save the playlist if it is expandable and not already being saved
		if (playlistExpandable && !Audio445117_PlaylistManager.isSaving(this))
			savePlaylistToFile();

		// Stop cache sync
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from audio service
		if (serviceBound)
		{
			// Unbinding also clears bindPending so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister from audio service events if necessary
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister from ringtone manager events if necessary
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister from playlist manager events if necessary
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		blinker.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);

		// Free references to objects
		titleView = null;
		seekBar = null;
		stopRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A swatch is ready; apply it to background and text color of toolbar if not special
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			// Color the music controls
			LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);

			if (toolbar != null)
				toolbar.setBackgroundColor(toolbarColor);
		}

		applyColors(textColor);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Receives broadcasts from the audio service and updates the ui as
	 * needed. Broadcasts are ignored unless this activity's playlist is the one
	 * the audio service is playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String state;

			// If the playlist is not current, ignore the broadcast
			if (!isPlayingCurrent())
				return;
			
			if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action))
			{
				// Handle state change
				state = intent.getStringExtra("com.MELTEREL.extra.STATE");
				intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState enumState = AudioService.PlaybackState.valueOf(state);

				switch (enumState)
				{

					case Preparing:
						// Set track description from audio service if available
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Playing:
						// Update duration and position from audio service
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused keeps the position visible and only blinks the time label.
					case Paused:
						// Play button replaces the pause button
						updatePlayPauseButtons(false);

						// Blink the current time indicator
						if (blinker != null)
							blinker.start();
						break;

					case Stopped:
						// Reset the seek bar
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						// Reset the current time
						setCurrentTime("0:00");
						
						// Make the play button replace the pause button
						updatePlayPauseButtons(false);

						// Stop blinking
						stopBlink();

						// Clear the descriptive text field if not "No track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					default:
						break;
				}

				// Update list
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the position in the seek bar
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String time = TimeFormatter.format(seekPosition);
					setCurrentTime(time);
				}
			}

			else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Handle now playing text change
				String nowPlayingText = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");

				// Empty text means no track. During stop the text is blanked unless "no track" is
				// already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);

				// If state is stopped, set text to empty string (unless it is a no track message)
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}

			else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}

			else if ("com.MELTEREL.broadcast.ERROR".equals(action))
			{
				// Show error
				String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * audio must be set before execute; every access goes through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio445117 audio;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = audio.playlist;
			AudioService audioService = audio.audioService;
			// Audio Cache service must exist and playlist must not be null
			boolean doUpdate = false;
			if (playlist != null && audio.cacheService != null)
			{
				boolean wiFiConnected = NetworkState.isStorageAvailable();
				boolean online = NetworkState.isDownloadAllowed();

				// If audio service is present, check whether it plays this playlist, and if it
				// does, grab the current item
				if (audioService != null)
				{
					boolean operatingCurrent = playlist.isSameAs(audioService.getPlaylist());
					// For a list the service is not playing, the empty item matches no track, so
					// no row is treated as current.
					AudioItem currentItem = operatingCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, n = playlist.size(); i < n; i++) {
						if (isCancelled())
							break;

						AudioItem item1 = playlist.getItem(i);
						if (item1 != null)
						{
							String uri = item1.uri;
							boolean isCurrentTrack = item1.isSameAs(currentItem);

							if (audio.cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = audio.cacheService.getCacheItem(uri);

								// If the entry is flagged as cached, the file only counts as
								// present when Wi-Fi is connected and the file exists
								if (cacheItem.cached)
								{
									boolean fileExists = wiFiConnected && audio.cachedFileExists(cacheItem.fileName);

									// File was not found; clear flag
									if (!fileExists)
									{
										audio.cacheService.setCachedFlag(uri, false);

										doUpdate = true;
									}
								}

								// Else if the state is DOWNLOADED, flag as cached if the file
								// is present, otherwise reset the state
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = wiFiConnected && audio.cachedFileExists(cacheItem.fileName);

									// File exists
									if (fileExists)
										audio.cacheService.setCachedFlag(uri, true);

									// File not found, clear
									else
										audio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

									doUpdate = true;
								}

								// Queue the download of a queued remote item when online
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are sent to the download queue only while online
								// and only for remote, non-live items.
								if (online && state == CacheItem.CacheState.QUEUED)
								{
									// Add to download queue
									if (item1.isRemote() && !item1.type.isLiveStream())
										audio.cacheService.queueDownload(item1.uri);
								}

								// If in a playing or streaming state, change to stopped state
								// unless it is the audio service's current item
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!operatingCurrent || !isCurrentTrack)
									{
										audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										doUpdate = true;
									}
								}
							}

							// If operating item is audio service's "current" item, set its play and/or
							// streaming state according to audio service
							if (operatingCurrent && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										doUpdate = true;
										audio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										doUpdate = true;
										audio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else if (audioService.isPaused())
								{
									doUpdate = true;
									audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
							}
						}
					}
				}

				// Else just handle flagging of cached files as appropriate
				else
				{
					for (int i = 0, n = playlist.size(); i < n; i++) {
						if (isCancelled())
							break;

						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (audio.cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = audio.cacheService.getCacheItem(uri);

								// If the entry is flagged as cached, clear the flag unless
								// Wi-Fi is connected and the file exists
								if (cacheItem.cached)
								{
									boolean fileExists = wiFiConnected && audio.cachedFileExists(cacheItem.fileName);

									// File was not found; clear flag
									if (!fileExists)
									{
										audio.cacheService.setCachedFlag(uri, false);

										doUpdate = true;
									}
								}

								// Else if the state is DOWNLOADED, check to see if file exists
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = wiFiConnected && audio.cachedFileExists(cacheItem.fileName);

									// File exists
									if (fileExists)
										audio.cacheService.setCachedFlag(uri, true);

									// File not found, clear
									else
										audio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

									doUpdate = true;
								}
							}
						}
					}
				}
			}

			else if (playlist != null)
			{
				AudioCacheService service = audio.cacheService;
			}

			return doUpdate;
		}

		@Override
		protected final void onCancelled()
		{
			// Do nothing
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// If value changed and task not cancelled, request list update
			boolean doUpdate = (Boolean) result;
			// The list is redrawn only if something changed and the task was not cancelled.
			if (!isCancelled() && doUpdate && audio.recycler != null)
			{
				RecyclerView.Adapter adapter = audio.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			String statusString;

			action = intent.getAction();

			// Handle load
			if ("com.MELTEREL.Audio445117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Does the audio service use the same playlist as this activity?
				boolean changed = true;
				// Whether the service plays this playlist is decided before the playlist is
				// replaced, because the check compares against the old list.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					changed = false;

				// Set repeat and shuffle mode from old playlist
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();

				// Set the current playlist
				Playlist loadedPlaylist = Audio445117_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Set repeat and shuffle modes
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Carry the service's current track over and hand the playlist to the service
					applyPlaylistToService(playlist);

					// Refresh the list, indicators and re-save playlist
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again after being merged with the service state.
					savePlaylistToFile();

					// Update the audio service playlist
					if (changed)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update the seek bar
					updateSeekBar();

					// If the current track is paused, blink the current time indicator
					if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}

			// Handle load error, then expand
			else if ("com.MELTEREL.Audio445117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A load that failed or was too old falls back to a full expansion.
				expandPlaylist();
			}

			// Handle expand
			else if ("com.MELTEREL.Audio445117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean changed = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					changed = false;

				// Set repeat and shuffle mode from old playlist
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();

				// Set the current playlist
				Playlist expandedPlaylist = Audio445117_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;

					// Set repeat and shuffle modes
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Carry the service's current track over and hand the playlist to the service
					applyPlaylistToService(playlist);

					// Refresh the list and indicators
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update the audio service playlist
					if (changed)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefresh();
			}

			// Handle save
			else if ("com.MELTEREL.Audio445117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}

			// Handle error
			else if ("com.MELTEREL.Audio445117.PlaylistManager.broadcast.ERROR".equals(action))
			{
				statusString = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefresh();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Get the action
			String action = intent.getAction();

			// Ringtone manager finished setting the ringtone in media store
			if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}

			// Ringtone manager encountered an error
			else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}
}
