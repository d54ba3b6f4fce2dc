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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio playlist screen. It is its own click listener for the transport and mode
 * buttons, and it receives row taps and row context-menu requests from PlaylistAdapter.
 */
public class Audio445448 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved
	 * across recreation and compared with the no_track string to decide whether the title may be
	 * overwritten or blanked.
	 */
	private String statusText;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and set back to null in onStop, so null means "not registered".
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Filled once in onCreate from ActivityUtils.getThemeColor while still -1, then passed to
	 * ActivityUtils.getAppName when share text falls back to the app name.
	 */
	int labelId = -1;

	/**
	 * Ids for the two managed dialogs. showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog all switch on these values.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Codes 1 to 3 both name the sound type being set and serve as the runtime permission request
	 * code, so onRequestPermissionsResult can map the answer back to a RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_RINGTONE_SETTINGS = 1;
	private static final int REQUEST_WRITE_NOTIFICATION_SETTINGS = 2;
	private static final int REQUEST_WRITE_ALARM_SETTINGS = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and then
	 * resumes the stored pending request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_FOR_SETTINGS = 50;

	/**
	 * Pending sound request, kept across the asynchronous permission steps. -1 in either field
	 * means nothing is pending. Every cancel, refusal or completion resets both fields to -1, so a
	 * late onActivityResult cannot act on stale data.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Created on the thread that constructs the activity (the main thread). Task callbacks post
	 * their dialog changes through it so that view work runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds share text for one item. A non-empty title gets album, artist and year in brackets
	 * when present, then the uri if the item is remote. With no title, only the uri is used. The
	 * result is then passed through the listening_to format string.
	 */
	private String describeItem(AudioItem item)
	{
		String info = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Brackets are added only when at least one detail exists, in the fixed order
				// album, artist, year, joined by ", ". Example: title "Song", no album, artist
				// "Band", year "1999" gives "Song (Band, 1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
							title += ", " + artist;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				// Remote items also carry their address in the text, after a single space.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

				info = title;
			}
			else
			{
				// Without a title, the uri alone is used. If the uri is also null or empty, info
				// stays "" and the format string receives an empty argument.
				String url = item.uri;
				if (url != null && url.length() > 0)
					info = item.uri;
			}
		}

		String text = getString(R.string.listening_to, info);

		return text;
	}

	/**
	 * Stores the pending request first, then checks WRITE_EXTERNAL_STORAGE. When it is already
	 * granted, the sound is set at once and the pending state is cleared. Otherwise the system
	 * request is made, directly or after a rationale dialog, and the answer arrives in
	 * onRequestPermissionsResult under the same request code.
	 */
	private void saveWithPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// True when the user has refused before. The confirm dialog then explains the need,
			// and only its OK button leads on to the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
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
									// The listener runs later, so it reads the request code from
									// the field rather than from the method parameter.
									ActivityCompat.requestPermissions(Audio445448.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
									break;

								// Refusing the rationale drops the pending request, so nothing
								// resumes afterwards.
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;

								default:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
							}
					    }
				    },
				    new DialogInterface.OnCancelListener()
					{
						// Back press or an outside touch counts as a refusal and also clears the
						// pending request.
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});
			}
			else
			{
				// request permission from user
				ActivityCompat.requestPermissions(Audio445448.this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Maps the request code to its RingtoneManager type. Any other code sets nothing, but
			// the pending state is still cleared below.
			switch (requestCode)
			{
				case REQUEST_WRITE_RINGTONE_SETTINGS:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_WRITE_NOTIFICATION_SETTINGS:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_WRITE_ALARM_SETTINGS:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	// *******************************************************************************

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// load any saved playlist

		Intent loadPlaylistManagerIntent = new Intent("com.MELTEREL.Audio445448.PlaylistManager.action.LOAD", null, this, Audio445448_PlaylistManager.class);
		// Asks the playlist manager service to load the saved JSON playlist. The load is
		// asynchronous, and its outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast. The max age is forwarded unchanged: one day from onCreate and onRestart, or 0
		// when a track info dialog is involved.
		loadPlaylistManagerIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445448_playlist.json");
		loadPlaylistManagerIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadPlaylistManagerIntent);
	}

	/**
	 * Running track info lookup, kept so the progress dialog's cancel can stop it. It is set back
	 * to null as soon as a result, error or cancel arrives.
	 */
	private TrackInfoTask infoTask;

	/**
	 * Item whose info is being fetched. It is saved in onSaveInstanceState, so after recreation
	 * the progress dialog's onPrepareDialog can start the lookup again from it.
	 */
	AudioItem pendingItem;

	/**
	 * Uri of the last live stream whose remote lookup failed. It is set in onError's posted
	 * runnable and saved with the instance state. isNewHtml then treats that same uri as already
	 * failed, so the dialog opens without a new network attempt.
	 */
	volatile String lastBadHtml;
	/**
	 * True from the moment the info dialog is shown until its OK or cancel. It is saved across
	 * recreation and makes onCreate pass a max age of 0 when loading the playlist.
	 */
	boolean showingTrackInfo;

	/**
	 * Text shown by onPrepareDialog in the info dialog. It is kept in fields and in the saved
	 * state so a recreated dialog shows the same content. A null or empty value hides that section
	 * together with its heading and divider line.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it,
	 * onPrepareDialog restores it with a posted scrollTo, and each new lookup resets it to 0.
	 */
	int trackInfoScrollY;


	private boolean isNewHtml(String url)
	{
		boolean isNewHtml;

		if (url == null || url.equals(lastBadHtml))
			isNewHtml = false;
		else
			isNewHtml = true;

		return isNewHtml;
	}

	/**
	 * Can be called from a background task callback. The task and pending item are cleared at
	 * once, but all dialog and field updates are posted to the main thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String shoutcastInfo = "";
					// Stream statistics are built only for a real result. The check against
					// StreamInfo.empty() compares references, so it relies on that method
					// returning the same object each time.
					if (streamInfo != null && streamInfo != StreamInfo.empty())
					{
						String delimiter = System.getProperty("line.separator");
						shoutcastInfo = "";

						// A known song title is appended after a blank line. Example: item title
						// "Radio X" and song "Tune" give "Radio X", an empty line, then "Tune".
						if (streamInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + delimiter + delimiter + streamInfo.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Any non-zero status counts as online, and zero as offline.
						int statusResId = R.string.metadata_status_offline;
						if (streamInfo.status != 0)
							statusResId = R.string.metadata_status_online;

						String status = getString(statusResId);
						String listeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						String max = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);

						// Five lines joined by the platform line separator: status, current and
						// unique listeners, peak, maximum, and bitrate.
						shoutcastInfo = status + delimiter + listeners + delimiter + peak + delimiter + max + delimiter + bitrate;
					}
					else
						trackInfoTitle = item.title;

					trackInfoShoutcast = shoutcastInfo;
					// A stream lookup supplies no album, artist or year. Clearing them makes
					// onPrepareDialog hide those sections instead of showing values left over from
					// an earlier track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		}
	}

	// *******************************************************************************************
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		// SHUFFLE changes only the tint and keeps whatever drawable the button already has. Every
		// other mode resets the drawable and uses the plain icon color.
		ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (icon != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, then updates the
	 * icon, stores the mode and shows an optional toast. The service's playlist may be a different
	 * object from the local one, so each is updated on its own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Choosing SHUFFLE reorders the local list immediately. SEQUENTIAL changes only the
			// flag here.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;

		if (playerService != null)
		{
			servicePlaylist = playerService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null)
				{
					// The service's list is reshuffled only when its order differs from the local
					// list. If both are already in the same order, it is left as it is.
					if (!servicePlaylist.hasSameOrder(playlist))
						servicePlaylist.shuffle();
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// save for later in app shared preferences
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored as the enum constant's name. getSavedShuffleMode reads it back with
				// valueOf, which throws on a name that no longer matches a constant, so renaming
				// constants affects stored values.
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following getShuffleMode already reads the new
				// value.
				editor.commit();
			}
		}

		// A null or empty message means no toast; the options menu passes null.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// ONE_TRACK uses the repeat-one drawable and the other modes use the plain repeat
		// drawable. Any active mode is tinted with the accent color, and OFF with the icon color.
		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);

		if (icon != null)
		{
			switch (mode)
			{
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service is told first, then the local playlist. Both are updated because they can be
		// different Playlist objects.
		if (playerService != null)
			playerService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		// save for later in app shared preferences
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored by enum name under REPEAT_MODE and read back in getSavedRepeatMode.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, so every listener passed in must switch on the button
		// id. The cancel listener covers back press and outside touches.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Looked up lazily with findViewById and then reused.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private void updatePlayPauseButtons(boolean isCurrentPlaylist)
	{
		// The pause button is shown only when the caller passes true and this screen's playlist is
		// also the service's playlist. Otherwise the play button is shown. Exactly one of the two
		// is visible after each call.
		isCurrentPlaylist = isCurrentPlaylist && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void requestWriteSettings(final int requestCode, final int trackIndex)
	{
		// Used on devices where WRITE_SETTINGS is missing. The pending request is stored first
		// because the answer comes back through onActivityResult with code 50, which then
		// continues with saveWithPermission.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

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
										  // The system write-settings screen opens on the package
										  // named in this uri.
										  intent.setData(Uri.parse("package:com.MELTEREL"));
										  startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_SETTINGS);
										  break;

									  case DialogInterface.BUTTON_NEGATIVE:
										  permissionRequestCode = -1;
										  permissionTrackIndex = -1;
										  break;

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
							  public void onCancel(DialogInterface dialog)
							  {
								  permissionRequestCode = -1;
								  permissionTrackIndex = -1;
							  }
						  });
	}

	/**
	 * A single Toast is reused, so a new message replaces the text of the one already showing
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Default tint of white with 0xdf alpha, used until applyThemeColors sets theme colors. The
	 * icon color starts equal to the accent color.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	/**
	 * Set only by onToolbarSwatchReady, and only when the toolbar color is not white.
	 */
	private int toolbarColor;

	private void applyThemeColors(int themeColor)
	{
		// WHITE means no swatch color is available. The accent color then comes from the primary
		// color of the toolbar theme if one is defined. Otherwise the accent color keeps its
		// earlier value.
		if (themeColor == android.graphics.Color.WHITE)
		{
			int customTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (customTheme != 0)
			{
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, customTheme));
				accentColor = themeColor;
			}
		}
		else
			accentColor = themeColor;

		// The icon color starts as the accent color and is replaced by the toolbar theme's
		// secondary color when a toolbar theme exists.
		iconColor = accentColor;
		int customTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (customTheme != 0)
		{
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, customTheme), accentColor);
		}

		ImageView imageView;

		// Play, pause, previous and next buttons, the title and both time labels take the accent
		// color. The shuffle and repeat indicators take the icon color, which updateShuffleIcon
		// and updateRepeatIcon later override for active modes.
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	// ******************************************************************************

	@Override
	public void onClick(View view)
	{
		// Dispatches the music control buttons by view id. Transport actions go to the service as
		// start intents, while previous and next only move the local cursor when another list is
		// playing.
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (playerService != null)
				{
					// Play first hands this screen's playlist to the service, so the service plays
					// this list from position 0 at the current index, or at index 0 when there is
					// no playlist.
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;

					Intent intent = new Intent(playerService.getPlayAction(), null,
							this, playerService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
					intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (playerService != null)
				{
					Intent intent = new Intent(playerService.getPauseAction(), null,
											   this, playerService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (playerService != null)
				{
					Intent intent = new Intent(playerService.getStopAction(), null,
											   this, playerService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When this list is the service's list, previous is sent to the service. Otherwise
				// only the local cursor moves and the rows are redrawn, with no playback.
				// isCurrentPlaylistPlaying returns false when the service is null, so the service
				// is never used here unbound.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent =
						new Intent(playerService.getPreviousAction(), null,
								   this, playerService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						// recyclerView is assigned in onCreate before any click can arrive, so it
						// is not null-checked here.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent =
						new Intent(playerService.getNextAction(), null,
								   this, playerService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();

					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				// The button toggles between the two shuffle modes and shows a toast naming the
				// new state.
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

				// Each press moves repeat one step through the cycle OFF, ONE_TRACK, ALL_TRACKS,
				// and back to OFF.
				switch (mode)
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
	 * Saves the track info dialog state and the refresh and title flags. The keys must match the
	 * ones read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending item tells onCreate that a lookup was in progress, so the recreated progress
		// dialog can restart it.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Scroll is captured only while the info dialog's view exists. Otherwise the key is left
		// out and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null)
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Nothing extra is restored here, because onCreate reads every saved key from the same
		// bundle.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Listens for the two result broadcasts of SetRingtoneService. Both success and error are
	 * accepted without any change to the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// no need to do anything
			}
			else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action))
			{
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

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces the shown
	 * one and is synced to the service. A failed load starts an expansion. An expansion error only
	 * hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.MELTEREL.Audio445448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// check if the service's current playlist is the one shown here
				boolean sameAsService =
					(playerService != null) &&
					((playerService.getPlaylist() == null) ||
					 (playerService.getPlaylist().isSameAs(playlist)));

				// Modes are read before the swap, so the new playlist inherits the modes in effect
				// now rather than its own stored ones.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over its result through a static holder instead of through the
				// intent.
				Playlist newPlaylist = Audio445448_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back through the manager's SAVE action after it
					// is taken over.
					savePlaylist();

					if (sameAsService)
					{
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}

					updateSeekBar();

					// A paused service on this list starts the time label blinking, matching the
					// Paused broadcast handling.
					if (playerService != null && isCurrentPlaylistPlaying() && playerService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.MELTEREL.Audio445448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// expand playlist in background
				expandPlaylist();
			}
			else if ("com.MELTEREL.Audio445448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// check if the service's current playlist is the one shown here
				boolean sameAsService =
					(playerService != null) &&
					((playerService.getPlaylist() == null) ||
					 (playerService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio445448_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (sameAsService)
					{
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				}

				// The refresh progress is hidden even when the manager's holder is empty.
				hideRefreshAction();
			}
			else if ("com.MELTEREL.Audio445448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.MELTEREL.Audio445448.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must be a PlaylistStatus name, because valueOf throws on any
				// other string. Only ERROR_EXPANDING changes the screen.
				String statusText = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");

				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track if it is in the new playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers pass the playlist field itself, so playlist and newPlaylist are the same
		// object here. With no service playlist, the new one is handed over directly. Otherwise
		// the service's current track is carried over when the service holds an equivalent list in
		// a different order.
		if (playerService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = playerService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (!servicePlaylist.hasSameOrder(playlist))
				{
					// The service holds a different list altogether, so it keeps playing that one
					// and nothing is handed over.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// The service's index is trusted only while it still points at the item the
					// service is playing. Otherwise the item is searched in the new list, first as
					// an item and then by uri. Example: service index 3 holds a different item
					// than the one playing, and the playing item is found at index 5, so the new
					// list's current index becomes 5.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), playerService.getCurrentItem()))
					{
						AudioItem trackItem = playerService.getCurrentItem();
						if (trackItem != null)
						{
							currentTrackIndex = newPlaylist.indexOf(trackItem);
							if (currentTrackIndex == -1)
								currentTrackIndex = newPlaylist.indexOfUri(trackItem.uri);
						}
						else
							currentTrackIndex = -1;
					}

					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex))
						newPlaylist.setCurrentIndex(currentTrackIndex);
				}

				// Copies the live playback state into the list so its rows can show it.
				newPlaylist.playerState = playerService.getState();
			}

			// Reached when the service had no playlist or both lists have the same order. Playback
			// of the handed-over list starts from position 0.
			playerService.setPlaylist(newPlaylist);
			playerService.startPosition = 0;
		}
	}

	/**
	 * Current sync pass. startCacheSync replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Background pass that reconciles cache entries with the files on disk and with the service's
	 * active track, returning true if any entry changed. The rows are redrawn when it finishes.
	 * The raw AsyncTask type means the result travels as an Object holding a Boolean.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio445448 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// References are read once at the start. The UI thread may replace the fields during
			// the pass, and this run keeps using the old objects.
			Playlist playlist = activity.playlist;
			AudioService playerService = activity.playerService;
			boolean updated = false;

			if (playlist != null && activity.cacheService != null)
			{
				// Storage availability and download permission are checked once per pass, not once
				// per item.
				final boolean cachingEnabled = NetworkState.isStorageAvailable();
				final boolean downloadsAllowed = NetworkState.isDownloadAllowed();
				AudioItem current = null;
				boolean isCurrentPlaylist = false;

				if (playerService != null)
				{
					isCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
					// On another list, current is AudioItem.empty() instead of the service's item,
					// so isActiveTrack is judged against that empty item.
					current = isCurrentPlaylist ? playerService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					// isCancelled is checked before every item, so cancel(true) stops the pass
					// between entries.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null)
						{
							String fileUri = audioItem.uri;

							boolean isActiveTrack = audioItem.isSameAs(current);

							if (activity.cacheService.hasEntry(fileUri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);

								if (cacheItem.cached)
								{
									// A cached flag is cleared when caching is unavailable or the
									// file no longer exists on disk.
									if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setCachedFlag(fileUri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// downloaded file, make sure it still exists
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setCachedFlag(fileUri, true);
									else
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);

									updated = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are queued again when downloads are allowed, and
								// only for remote tracks that are not live streams.
								if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isRemote() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.queueDownload(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING state on any row other than the
									// service's active track of this list is set to STOPPED.
									if (!isCurrentPlaylist || !isActiveTrack)
									{
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The active row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged when
							// stopped.
							if (isCurrentPlaylist && isActiveTrack)
							{
								if (playerService.isPlaying())
								{
									if (playerService.isStreaming())
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
									updated = true;
								}
								else if (playerService.isPaused())
								{
									activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file checks run, and no playback states are
					// touched.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null)
						{
							String fileUri = audioItem.uri;

							if (activity.cacheService.hasEntry(fileUri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);

								if (cacheItem.cached)
								{
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										// no need to do anything
										continue;
									}
									else
									{
										activity.cacheService.setCachedFlag(fileUri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// downloaded file, make sure it still exists
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setCachedFlag(fileUri, true);
									else
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);

									updated = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return updated;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground returns a Boolean on every path, so the cast and unboxing hold.
			boolean updated = (Boolean) result;

			// A cancelled pass changes nothing on screen.
			if (!isCancelled() && updated)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// False for an unbound cache service or a null or empty name. Otherwise the cache service
		// supplies the full path that is tested on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Turns player service broadcasts into UI updates: buttons, seek bar, time labels, title and
	 * row states.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// receiving broadcasts when a different playlist is playing, so bail out
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
				intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState name. A missing or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
						// Preparing shows the pause button, stops blinking and resets progress to
						// 0:00 while the track loads.
						if (playerService != null)
							setTrackTitle(playerService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
                        setCurrentTime("0:00");
						break;

					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping blanks the title unless it already shows the no_track message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						// updateSeekBar re-reads duration and position and restarts the
						// once-a-second progress updates.
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so their state display follows the
				// service.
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
					// The position uses the same units as the seek bar maximum, which comes from
					// the service's getDuration.
					int seekPosition = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track message. While the service is stopped and the
				// title is not no_track, the title is blanked instead of showing the new text.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.MELTEREL.broadcast.ERROR".equals(action))
			{
				// Errors replace the track title. A broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private int rotation = -1;

	/**
	 * True when the track arrays need the playlist manager to expand them. It decides between
	 * loading and building directly, and it controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList and onServiceConnected play track 0 and clear it. onCreate sets it to
	 * false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It is played once both a
	 * playlist and the service are present, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view shows progress. It is null before the menu exists or
	 * when refresh is removed, and showRefreshAction then defers through progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Playlist shown by the adapter. onServiceConnected may replace it with the service's own
	 * instance, so both then share one object.
	 */
	private Playlist playlist;

	/**
	 * Inflates the controls, wires their listeners and restores saved fields. It then builds the
	 * playlist directly, asks the manager to load it, or, when the manager is already busy, waits
	 * for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio445448_activity_title);

		// NO_ID as the inflated id leaves the inflated root with the id from its own layout. If
		// inflation yields nothing, the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		// shuffle mode

		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		// repeat mode

		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		// Many methods use recyclerView without a null check, so this layout must contain the
		// recycler view.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelId == -1)
			labelId = ActivityUtils.getThemeColor(this);

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item marks a lookup that was running, which makes the playlist load
			// below use a max age of 0.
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

			// The title is restored at once, before any service connection provides fresh text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, this screen decides between loading a saved expanded list and
		// building a static one from the arrays.
		if (!Audio445448_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445448_track_types, R.array.Audio445448_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				// A max age of 0 instead of one day is passed while an info dialog is shown or
				// being fetched.
				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAgeMillis = 0;
				}

				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// create current playlist from static playlist

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// The key must match the one used in expandPlaylist so both paths describe the
				// same playlist.
				expander.key = "Audio445448/playlist_25";

				expander = expander.addTracks(this, R.array.Audio445448_track_files, R.array.Audio445448_track_titles, R.array.Audio445448_track_descriptions, R.array.Audio445448_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();

				// Attaches the adapter, restores the scroll position, starts a cache sync and
				// handles any auto-play.
				refreshList();
			}
		}
		else
		{
			// The manager is busy and will deliver its playlist by broadcast. On a fresh start the
			// flags are recomputed here, because no saved state restored them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio445448_track_types, R.array.Audio445448_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion still running shows the refresh progress again, or defers it until the
			// menu exists.
			if (Audio445448_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, linearLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null)
			rotation = d.getRotation();

		// WHITE means no toolbar swatch yet. onToolbarSwatchReady applies real colors later.
		applyThemeColors(android.graphics.Color.WHITE);
	}

	/**
	 * Binds the player and cache services, registers the three local receivers, and refreshes the
	 * seek bar. Each step runs only if not already done, so repeated starts do not
	 * double-register.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			// serviceBound becomes true only in the connection callback. bindRequested stops a
			// second bind while the first is still pending.
			if (!bindRequested)
			{
				bindRequested = true;

				Intent intent = new Intent("com.MELTEREL.audio.action.START", null,
					this, AudioService.class);
				intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				// BIND_AUTO_CREATE creates each service if needed. Both connections report back
				// asynchronously through the ServiceConnection fields below.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioReceiver == null)
		{
			// These action strings must match the player service's broadcasts exactly, or the
			// updates never arrive.
			IntentFilter filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.MELTEREL.Audio445448.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MELTEREL.Audio445448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MELTEREL.Audio445448.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MELTEREL.Audio445448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MELTEREL.Audio445448.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Runs before the binding completes. onServiceConnected calls it again once the service is
		// available.
		updateSeekBar();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the list scroll position and current track on every pause, so restoreListPosition has
	 * a recent value.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and resets the time display.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio445448_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			// bindRequested is reset together with serviceBound so the next onStart binds again.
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

		// Blinking is stopped and the time label made visible, so it is not left hidden until the
		// next start.
		blinker.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);

		// These views are looked up again lazily. updateSeekBar and setTrackTitle fetch them when
		// needed.
		titleView =  null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-built playlists are refreshed. EXPANDED triggers a new expansion, SAVED
		// reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus playlistStatus = Audio445448_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Cancels a running info lookup and drops the pending item and the service reference before
	 * the base class tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		playerService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// **************************************************************************************

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A white toolbar color means no swatch is available, so the controls' background stays
	 * unchanged. The theme color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
	{
		if (toolbarColor != android.graphics.Color.WHITE)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(themeColor);
	}

	/**
	 * Keeps the share item as an always-visible action, or removes it. The refresh item is kept
	 * only while refresh is needed, and a progress request that arrived earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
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
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// Stored so showRefreshAction and hideRefreshAction can expand or collapse its action
			// view later.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
				showRefreshAction();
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
		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleModeSubMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeSubMenu != null)
		{
			SubMenu subMenu = shuffleModeSubMenu.getSubMenu();
			if (subMenu != null)
			{
				MenuItem item;
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					item = subMenu.findItem(R.id.shuffle_mode_off);
				else
					item = subMenu.findItem(R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeatModeSubMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeSubMenu != null)
		{
			SubMenu subMenu = repeatModeSubMenu.getSubMenu();
			if (subMenu != null)
			{
				MenuItem item;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();

				// Unknown repeat modes check the OFF entry.
				switch (repeatMode)
				{
					case OFF:
						item = subMenu.findItem(R.id.repeat_mode_off);
						break;

					case ONE_TRACK:
						item = subMenu.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						item = subMenu.findItem(R.id.repeat_mode_all);
						break;

					default:
						item = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Repeat entries act only when a playlist exists. Otherwise the item falls through to
			// the base class. The shuffle entries below have no such check.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, null);
				}
				break;

			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, null);
				}
				break;
			case R.id.share:
				{
					// Prefers the service's now-playing text plus the remote uri. Otherwise it
					// describes this list's current item, and finally it falls back to the app
					// name.
					String info = "";

					if (playerService != null && playerService.hasTrack())
					{
						String trackTitle = playerService.getNowPlayingText();
						// The no_track placeholder is not shared as a title.
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
							info = getString(R.string.listening_to, trackTitle);

						AudioItem audioItem = playerService.getCurrentItem();
						if (audioItem != null && audioItem.isRemote())
						{
							if (info.length() > 0)
								info += " ";

							info += audioItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						info = describeItem(playlist.getCurrentItem());
					}

					String text;

					if (info.length() == 0)
						text = getString(R.string.listening_to, ActivityUtils.getAppName(this, labelId));
					else
						text = info;

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);

					startActivity(shareIntent);

					handled = true;
				}
				break;

			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

					handled = true;
				}
				break;

			// Saves the scroll position before expanding, so the rebuilt list can return to it.
			case R.id.refresh:
				{
					saveListPosition();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
				}
				break;

			case R.id.stop:
				if (playerService != null)
				{
					Intent intent = new Intent(playerService.getStopAction(), null,
											   this, playerService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		// Unhandled items go to the base class. Handled ones return true.
		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * The menu item's id is the track index and its group is the action, as assigned in
	 * onCreateItemContextMenu. Unknown groups and the id -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id != -1)
		{
			int group = item.getGroupId();
			Intent intent = null;

			switch (group)
			{
				// Setting a sound needs write-settings access first and then storage permission.
				// Each step stores the pending request so its callback can continue.
				case 1: // ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							saveWithPermission(REQUEST_WRITE_RINGTONE_SETTINGS, id);
						else
							requestWriteSettings(REQUEST_WRITE_RINGTONE_SETTINGS, id);
					}
					break;

				case 2: // notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
							saveWithPermission(REQUEST_WRITE_NOTIFICATION_SETTINGS, id);
						else
							requestWriteSettings(REQUEST_WRITE_NOTIFICATION_SETTINGS, id);
					}
					break;

				case 3: // alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
							saveWithPermission(REQUEST_WRITE_ALARM_SETTINGS, id);
						else
							requestWriteSettings(REQUEST_WRITE_ALARM_SETTINGS, id);
					}
					break;

				// Shares the long-pressed item's description, or the app name when that
				// description is empty, or shows an error toast.
				case 4: // share
					if (shareEnabled)
					{
						String text = "";
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null)
							{
								String info = describeItem(audioItem);

								if (info.length() == 0)
									text = getString(R.string.listening_to, ActivityUtils.getAppName(this, labelId));
								else
									text = info;

								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);

								intent = shareIntent;
							}
							else
								Toast.makeText(Audio445448.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(Audio445448.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}
					break;

				// Stores the item and shows the progress dialog. onPrepareDialog then starts the
				// lookup for that item.
				case 6: // track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							pendingItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;

				// Downloads a remote, non-live track and plays it afterwards. The play intent is
				// wrapped in a PendingIntent that the cache service fires after the download,
				// together with a load intent for the saved playlist.
				case 11: // play from cache
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							// The two PendingIntents get separate request codes from IdGenerator,
							// so the system does not merge them with each other or with earlier
							// ones.
							int requestCode = IdGenerator.next();

							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							intent =
								new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", id);
							intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								intent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
							intent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445448_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								intent.putExtra("com.MELTEREL.extra.TITLE", title);

							Intent loadPlaylistIntent =
								Audio445448_PlaylistManager.createLoadIntent(this, "Audio445448_playlist.json");
							intent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

							PendingIntent pendingIntent =
								PendingIntent.getService(this, requestCode, intent, 0);

							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									// When the cache service is bound it is called directly.
									// Otherwise the same download with auto-play is sent as a
									// start intent.
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
									intent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case 12: // download file
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								// Queues a download without playback. Live streams and local
								// tracks are skipped.
								cacheService.queueDownload(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13: // cancel download
					if (playlist != null)
					{
						// Cancelling acts only through a bound cache service.
						if (cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;

				case 14: // play
				case 15: // enqueue
					// Play and enqueue both start the chosen track now.
					playTrack(id);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: // pause
					if (playerService != null && playlist != null)
					{
						Playlist servicePlaylist = playerService.getPlaylist();
						// Pause and stop act only on the service's current track of this same
						// list. Other rows are ignored.
						if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id))
						{
							playerService.startPosition = 0;
							playerService.setAutoStart(false);

							intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
							startService(intent);
						}
					}
					break;

				case 17: // stop
					if (playerService != null && playlist != null)
					{
						Playlist servicePlaylist = playerService.getPlaylist();
						if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id))
						{
							playerService.startPosition = 0;
							playerService.setAutoStart(false);

							intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
							startService(intent);
						}
					}
					break;

				case 18: // rewind
					if (playerService != null && playlist != null)
					{
						boolean changed = false;

						Playlist servicePlaylist = playerService.getPlaylist();
						// Rewinding the playing track seeks the service to 0 and resets its stored
						// progress. For any other row only the stored progress is reset, which
						// needs the cache service. Rows are redrawn if either case applied.
						if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id))
						{
							playerService.startPosition = 0;
							playerService.setAutoStart(false);

							playerService.seekTo(0);

							if (cacheService != null)
								cacheService.setProgress2(playlist.getUri(id), 0);

							changed = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress2(playlist.getUri(id), 0);
								changed = true;
							}
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19: // delete from cache
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							// Deletes through the bound cache service, or through a DELETE start
							// intent when it is not bound.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
								startService(intent);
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
	protected void setContentView()
	{
		int contentViewId = R.layout.audio_main;

		setContentView(contentViewId);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio445448_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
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

	/**
	 * One static checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// **************************************************************************************

	private void savePlaylist()
	{
		// Puts the playlist into the manager's static holder before starting the SAVE action,
		// because the service reads the list from there. The result returns as a PLAYLIST_SAVED
		// broadcast.
		Intent saveIntent = new Intent("com.MELTEREL.Audio445448.PlaylistManager.action.SAVE", null, this, Audio445448_PlaylistManager.class);
		saveIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445448_playlist.json");

		Audio445448_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void expandPlaylist()
	{
		// Seeds the manager with an empty expander-built playlist carrying the current modes and
		// key, passes the track array resource ids, and asks for a save after expanding. The
		// result returns as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.MELTEREL.Audio445448.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445448_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// Must match the key used in onCreate's static build.
		expander.key = "Audio445448/playlist_25";

		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.ownerClassName = this.getClass().getName();

		Audio445448_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445448_track_files);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445448_track_titles);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445448_track_descriptions);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445448_track_types);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445448_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		// Progress is shown immediately, or deferred until onCreateOptionsMenu if the menu is not
		// created yet.
		showRefreshAction();

	}

	private void showRefreshAction()
	{
		// Expands the refresh item's action view as a progress indicator. Without the item,
		// progressWhenReady makes onCreateOptionsMenu do it later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			// menu not created yet, show progress once it is
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		// Collapses the progress view when present, and always cancels any deferred request.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		progressWhenReady = false;
	}

	private void setAsSound(int trackIndex, int ringtoneType)
	{
		// Checks in order: external storage mounted, a playlist present, a valid index, a track
		// that is not a live stream, and a phone for ringtones. Only then is SetRingtoneService
		// started with the item, folder and type. Each failed check shows its own toast.
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// a live stream cannot be used as a sound
						String typeName = getSoundTypeName(ringtoneType);
						String text = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
					else
					{
						// check if device is a phone
						boolean isPhone = isPhone();

						// ringtones are only available on phones
						if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(serviceIntent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String typeName = getSoundTypeName(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		// Maps a RingtoneManager type to its display name. Any other type throws
		// IllegalArgumentException, so callers pass only the three types used here.
		int id;

		switch (ringtoneType)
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(id);
	}

	private void updateSeekBar()
	{
		// Looked up again each time because onStop sets it to null. When this list is the
		// service's list, the bar takes its maximum from the duration and its progress from the
		// position, and while playing a progress update is scheduled every second. Otherwise the
		// controls show an idle state.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (playerService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				boolean playerPrepared = true;
				if (playerPrepared && playerService != null)
				{
					// Timings are read only when the service has a track. Without one the bar
					// stays at 0.
					playerPrepared = playerService.hasTrack();
				}

				if (playerPrepared)
				{
					seekBar.setMax(playerService.getDuration());

					// The title is refreshed only when no title view is cached, no status is
					// stored, or the no_track placeholder is shown, so other text already on
					// screen is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(playerService.getNowPlayingText());

					final int pos = playerService.getPosition();

					// A position or duration of -1 shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int dur = playerService.getDuration();

					if (dur != -1)
						setTotalTime(TimeFormatter.format(dur));
					else
						setTotalTime("0:00");

					if (playerService != null && playerService.isPlaying())
					{
						// Posted on the seek bar so it runs on the UI thread. progressRunnable
						// posts itself again only while the service keeps playing.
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
						// Only drags by the user seek. The progress set from code arrives with
						// fromUser false and is ignored. The time label follows the drag even when
						// another list is playing.
						if (fromUser && playerService != null)
						{
							if (isCurrentPlaylistPlaying())
								playerService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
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

				updatePlayPauseButtons(playerService.isPlaying());
			}
			else
			{
				// Idle state: disabled bar, zero times, the play button, the no_track title and
				// redrawn rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the service position once a second while it is playing. The chain ends when playback
	 * stops, the service is gone, or onStop has set seekBar to null.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (playerService != null && seekBar != null)
			{
				int pos = playerService.getPosition();

				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

				if (playerService != null && playerService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Looked up lazily and cached. It stays cached across onStop, unlike the title view and seek
	 * bar.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Visibility to apply on the next blink tick. It flips after each tick, so the time label
	 * alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Each tick toggles the current-time label while paused. start and stop are called from the
	 * pause and play paths.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlinking()
	{
		// Runs only once the time view exists, and always leaves the label visible after stopping.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String name)
	{
		// The text is stored even when the view cannot be found, so later comparisons and the
		// saved state still see it.
		statusText = name;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(name);
	}

	/**
	 * Cached views. titleView and seekBar are cleared in onStop, and playTrack also clears
	 * titleView, so they are fetched again on next use.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change. onPause sets it
		// back to false.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Content view of the most recent info dialog, read by onSaveInstanceState for the scroll
	 * offset and by onPrepareDialog to fill the fields.
	 */
	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds the two managed dialogs once. Their content is set each time they are shown, in
		// onPrepareDialog.
		Dialog dialog;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int item)
						{
							// OK and cancel both clear showingTrackInfo, so saved state no longer
							// asks for the dialog.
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
					});

				dialog = builder.create();
				break;

			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog;
				dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and removes the dialog,
						// so the next request builds a new one. A cancel after the task has
						// finished changes nothing.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							removeDialog(GETTING_TRACK_INFO_DIALOG);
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// The info dialog is filled from the trackInfo fields. The progress dialog starts a lookup
		// suited to the pending item's type.
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView;
					View headingView;
					View lineView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title;

						// An empty title shows the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							title = trackInfoTitle;
						else
							title = getString(R.string.track_has_no_title);

						textView.setText(title);
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream statistics and description each show their
					// heading, divider and text only when non-empty, and hide all three otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is restored in a posted runnable so it runs after the
							// text has been laid out. This happens only when a description is
							// shown.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			final AudioItem item = pendingItem;

			if (item != null)
			{
				// Live streams are queried remotely unless their uri failed last time. Assets and
				// other files are read for their tags.
				if (item.type.isLiveStream())
				{
					// check if previous HTML was okay or not
					if (isNewHtml(item.uri))
					{
						pendingItem = item;

						RemoteInfoTask task;

						RemoteInfoTask.ResultListener listener = new RemoteInfoTask.ResultListener() {
							@Override
							public void onResult(final StreamInfo streamInfo)
							{
								// A failed lookup has been shown by onError.
								if (streamInfo != StreamInfo.empty())
									showTrackInfo(item, streamInfo);
							}

							@Override
							public void onError(String html, int code) {
								// Clears the task and pending item at once. The failed uri and the
								// no-online-info text are then set on the main thread before the
								// info dialog opens.
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);

											lastBadHtml = item.uri;

											String streamInfo = getString(R.string.metadata_no_online_info);

											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = streamInfo;
											trackInfoDescription = item.description;

											trackInfoScrollY = 0;

											removeDialog(GETTING_TRACK_INFO_DIALOG);

											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}
						};

						task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
					else
						showTrackInfo(item, StreamInfo.empty());
				}
				else
				{
					pendingItem = item;

					// Shared by the asset and url tasks. The file's tag title wins over the item's
					// title when non-empty. Album, artist and year are taken only from a real
					// result; for an empty result they keep their earlier values.
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo assetInfo)
						{
							infoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);

										// Like StreamInfo, the empty result is recognised by
										// reference.
										if (assetInfo != null && assetInfo != TrackInfo.empty())
										{
											trackInfoTitle = assetInfo.getTitle().length() > 0 ? assetInfo.getTitle() : item.title;
											trackInfoAlbum = assetInfo.album;
											trackInfoArtist = assetInfo.artist;
											trackInfoYear = assetInfo.getYear();
										}
										else
											trackInfoTitle = item.title;

										trackInfoShoutcast = "";
										trackInfoDescription = item.description;

										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;

						try
						{
							// The asset path is the playlist folder plus "/" plus the item uri
							// when a folder is set. Example: folder "audio" and uri "a.mp3" give
							// "audio/a.mp3". With no folder the uri is used as it is.
							String filePath = playlist != null ? playlist.folder : null;
							String uri = item.uri;

							String actualUri = uri;
							if (filePath != null && !"".equals(filePath))
								actualUri = filePath + "/" + uri;

							AssetFileDescriptor fd = getAssets().openFd(actualUri);
							task.execute(fd);
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the lookup is dropped and the
							// progress dialog removed, and no info dialog appears.
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
									}
								});
							}
						}
					}
					else
					{
						UrlInfoTask task = new UrlInfoTask(listener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item, as after cancel, the progress dialog is removed on the
				// next main loop pass.
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored. Other taps play the tapped row.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int item)
	{
		// Group ids encode the action and the item id carries the track index, which
		// onContextItemSelected reads back. Invalid indexes get no menu entries at all.
		if (playlist != null)
		{
			if (playlist.isValidIndex(item))
			{
				AudioItem audioItem = playlist.getItem(item);

				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, item, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				// The ringtone entry appears only on devices with telephony, matching the check in
				// setAsSound.
				if (ringtoneEnabled && isPhone())
				{
					menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled)
				{
					menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4, item, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	private void playTrack(int trackIndex)
	{
		// Moves the local cursor, then plays through the service only if the adapter returns a
		// track for the index. Without a bound service nothing plays, but the local index still
		// changes.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ?
			(AudioItem)adapter.getItem(trackIndex) :
			null;

		if (track != null)
		{
			if (playerService != null)
			{
				playerService.setPlaylist(playlist);
				playerService.startPosition = 0;
				// Auto-start is turned off and the track is started explicitly by the PLAY intent
				// with the chosen index.
				playerService.setAutoStart(false);

				Intent intent = new Intent(playerService.getPlayAction(), null,
										   this, playerService.getClass());
				intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Cleared so the next seek bar update looks up the title view again and refreshes
				// the title.
				titleView = null;

				if (!serviceBound)
				{
					bindRequested = true;
					// Not bound yet: binds with the same play intent, and onServiceConnected then
					// updates the controls.
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		// Reads the activity-private preferences written by saveListPosition, defaulting to the
		// first row.
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			int listIndex = sharedPreferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row, using 0 when none is fully visible, together with
			// the playlist's player state and current track.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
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

	private SharedPreferences getAppPreferences()
	{
		// A named preferences file separate from the activity's own getPreferences file. It holds
		// the shuffle and repeat modes.
		return getSharedPreferences("com.MELTEREL.AudioActivity", Context.MODE_PRIVATE);
	}

	// saved mode first, then the playlist's, then the service's
	private Playlist.RepeatMode getRepeatMode()
	{
		// getSavedRepeatMode supplies OFF as its default, so the playlist and service fallbacks
		// run only when the preferences object is null.
		Playlist.RepeatMode mode = getSavedRepeatMode();

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (playerService != null)
				mode = playerService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat, the saved value defaults to SEQUENTIAL, so the fallbacks run only
		// without a preferences object.
		Playlist.ShuffleMode mode = getSavedShuffleMode();

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (playerService != null)
				mode = playerService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		// valueOf throws IllegalArgumentException if the stored name is not a current constant.
		SharedPreferences preferences = getAppPreferences();

		return preferences != null ?
			Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
			null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences preferences = getAppPreferences();

		return preferences != null ?
			Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
			null;
	}

	/**
	 * Starts a pass that reconciles the cache states with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync()
	{
		// The old pass is cancelled first, and onPostExecute skips cancelled passes, so only the
		// newest pass redraws the list.
		if (cacheTask != null)
			cacheTask.cancel(true);

		cacheTask = new CacheSyncTask();
		// Set before execute because doInBackground reads the activity's fields through it.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private void refreshList()
	{
		// Creates the adapter on first use or swaps in the new playlist, then restores scrolling
		// and starts a cache sync. Auto-play happens here only if the service is already bound.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445448));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();
		startCacheSync();

		if (playlist != null)
		{
			if (playerService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean playlistIsCurrent = playlist.isSameAs(playerService.getPlaylist());

					// Auto-play starts only when the service is stopped, or paused on a different
					// list. Example: paused on this same list leaves playback as it is, but the
					// request is still cleared.
					if (playerService.isStopped() || (playerService.isPaused() && !playlistIsCurrent))
						playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					boolean playlistIsCurrent = playlist.isSameAs(playerService.getPlaylist());

					if (playerService.isStopped() || (playerService.isPaused() && !playlistIsCurrent))
						playTrack(0);

					autoPlayPending = false;
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Replaced in onStart with the player type from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds this same list, whatever its playback state. A paused or
		// stopped service on this list also counts.
		boolean isCurrentPlaylist =
			(playerService != null) && (playlist != null) &&
			(playlist.isSameAs(playerService.getPlaylist()));

		return isCurrentPlaylist;
	}

	private boolean canWriteSettings()
	{
		// Before Android M write-settings access is granted at install, so the check passes.
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(Audio445448.this);

		return canWriteSettings;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen resumes the stored request if access is now
		// granted and a request is pending. Otherwise the pending request is dropped.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_FOR_SETTINGS:
				{
					if (canWriteSettings())
					{
						if (permissionRequestCode != -1 && permissionTrackIndex != -1)
						{
							saveWithPermission(permissionRequestCode, permissionTrackIndex);
						}
					}
					else
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// Only a first result of GRANTED sets the sound. A refusal, or a cancelled request
			// with empty arrays, does nothing.
			case REQUEST_WRITE_RINGTONE_SETTINGS:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;

			case REQUEST_WRITE_NOTIFICATION_SETTINGS:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;

			case REQUEST_WRITE_ALARM_SETTINGS:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Every permission result, including ones passed to the base class, clears the pending
		// request.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	private boolean isPhone()
	{
		// devices without telephony report PHONE_TYPE_NONE
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Treated as a phone when the telephony service is absent or reports any phone type other
		// than NONE.
		boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isPhone;
	}

	private static boolean isStorageMounted()
	{
		// True only for a writable mounted state. Read-only or missing storage counts as not
		// mounted.
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return mounted;
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		String event = "Audio".toLowerCase() + "_event";
		return event;
	}

	/**
	 * Set when the service connects. It is kept after unbinding in onStop and cleared only in
	 * onDestroy.
	 */
	private AudioService playerService;

	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Switches for the context-menu actions and the share menu action. All are true here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Takes the service instance from the binder's reference, marks the service as bound, and
	 * reconciles playlists. The service adopts this list when it has none, or this screen adopts
	 * the service's instance when both hold the same list.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cast the IBinder and get the AudioService instance
			playerService = (AudioService)((ServiceBinder) service).serviceRef.get();
			Audio445448.this.serviceBound = true;

			// Called before the playlist reconciling below, so the controls reflect whatever the
			// service was already doing.
			updateSeekBar();

			if (playerService != null)
			{
				if (isCurrentPlaylistPlaying())
				{
					if (playerService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}

			if (playlist != null && playerService != null)
			{
				Playlist serviceCurrentPlaylist = playerService.getPlaylist();
				// A service with no list, or an empty one, receives this screen's playlist without
				// starting playback.
				if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0)
				{
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playerService.setAutoStart(false);
				}
				else
				{
					if (playlist.isSameAs(serviceCurrentPlaylist))
					{
						// Sharing the service's own object means index and state changes made by
						// the service appear in the rows here.
						playlist = serviceCurrentPlaylist;

						playerService.startPosition = 0;
						playerService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceCurrentPlaylist);
					}
				}

				// Same rule as refreshList: the requested track is played only when the service is
				// stopped or paused on another list.
				if (autoPlayTrack >= 0)
				{
					boolean playlistIsCurrent = playlist.isSameAs(playerService.getPlaylist());

					if (playerService.isStopped() || (playerService.isPaused() && !playlistIsCurrent))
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

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; playerService is kept.
			Audio445448.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache switches files and merges this screen's cache file before the sync pass
			// starts, so the pass reads the merged entries.
			cacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
			Audio445448.this.cacheBound = true;

			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCache("Audio445448_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag and observer are cleared; cacheService is kept, so later calls
			// still reach the old instance.
			Audio445448.this.cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Set by the cache connection callback and cleared in onStop after unbinding.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AdHelper cacheObserver;
}
