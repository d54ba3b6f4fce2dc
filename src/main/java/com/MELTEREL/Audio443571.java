/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView, drives playback by sending
 * intents to a bound AudioService, and tracks downloads and cached files through a bound
 * AudioCacheService. The playlist is built in place from resource arrays, or, when the track list
 * is expandable, it comes from Audio443571_PlaylistManager, which answers through local
 * broadcasts; those broadcasts replace the playlist field and pass it on to the player. onStart
 * binds both services and registers three local receivers, and onStop unbinds, unregisters and
 * saves an expandable playlist, so the service fields can be null between those calls and every
 * use checks for it. Per-track context actions that set a ringtone, notification or alarm sound
 * first pass a write-settings check, then a storage permission request, and finally hand the track
 * to SetRingtoneService. Shuffle and repeat modes are kept in shared preferences and are copied to
 * the playlist, the service and the indicator buttons on each change.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the player buttons and as the row click and context menu listener
 * of PlaylistAdapter, so one instance receives the clicks for every row.
 */
public class Audio443571
extends AndromoActivity
implements 
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener, 
	PlaylistAdapter.ContextMenuListener {

	public Audio443571() {
	} // constructor
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	} // getActivityTypeForAnalytics

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio443571_activity_title);
	} // getActivityTitleForAnalytics

	/**
	 * Lower-cases the fixed type name and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	} // getEventName

	@Override
	protected boolean isDetailActivity() {
		return false;
	} // isDetailActivity
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	} // getHandleCustomWindowColor

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	} // isToolbarEnabled
	
	private static boolean defaultEnabled = true;

	/**
	 * Maps a RingtoneManager type to its user-facing label; callers must pass TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM, since any other value throws IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int resId = 0;
		switch (type) {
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
		} // switch
		return getString(resId); 
	} // getTypeName
	
	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1) from a row that is being
		// removed, is ignored so that playTrack never gets an invalid index.
		if (position < 0) {
			return;
		} // if
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics(); 
	} // onItemClick
	
	/**
	 * Each context menu entry uses its group id to pick the action and its item id to carry the
	 * playlist position. Groups 1 to 3 also serve as runtime permission request codes in
	 * setAsWithPermission and onRequestPermissionsResult.
	 */
	private static final int 
		MENU_GROUP_SET_AS_RINGTONE = 1,
	    MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2,
	    MENU_GROUP_SET_AS_ALARM_SOUND = 3,
	    MENU_GROUP_SHARE = 4,
		MENU_GROUP_TRACK_INFO = 6,
	    MENU_GROUP_DOWNLOAD = 11,
	    MENU_GROUP_DOWNLOAD_ONLY = 12,
	    MENU_GROUP_STOP_DOWNLOAD = 13,
	    MENU_GROUP_PLAY_TRACK = 14,
	    MENU_GROUP_PLAY_TRACK_FROM_START = 15,
	    MENU_GROUP_PAUSE = 16,
	    MENU_GROUP_STOP = 17,
	    MENU_GROUP_PLAY_TRACK_AGAIN = 18,
	    MENU_GROUP_REMOVE_LOCAL_FILE = 19;
	
	/**
	 * Request code for the system write-settings screen. It is 50, apart from the group ids 1 to 3
	 * that are used as permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Entries are added only for a valid position. An item that is null still gets the generic
		// header but no track-info entry, and the set-as and share entries then depend on the
		// feature flags alone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} // if
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			} // else
			
			// The ringtone entry needs both the flag and a phone radio; notification and alarm
			// sounds are offered on devices without telephony as well.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			} // if
			if (notificationEnabled) {
				menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			} // if
			if (alarmEnabled) {
				menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			} // if
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			} // if
		} // if
	} // onItemContextMenu

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean success = false;
		Intent intent = null;
		
		// The item id is the playlist position given in onCreateItemContextMenu. A value of -1
		// carries no position, so the item is handed to the base class.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		} // if
		
		boolean doGaAction = false;
		
		int menuGroup = menuItem.getGroupId();
		// Worked example: long-pressing row 4 and choosing the alarm entry gives group 3 and id 4,
		// so canWriteSettings is checked, and then setAsWithPermission(3, 4) runs or the settings
		// dialog is shown with 3 and 4 remembered.
		switch (menuGroup) {
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					trackInfoItem = item;
					// The item is stored for onPrepareDialog, which starts the metadata fetch when
					// the progress dialog is shown; the result later replaces it with the track
					// info dialog.
					showDialog(DIALOG_ID_PROGRESS_IN_DETAIL);
				} // if
			} // if
			break;
			
		case MENU_GROUP_SET_AS_RINGTONE:
			if (ringtoneEnabled) {
				// Changing the default sounds needs the write-settings grant first. Below Android
				// M canWriteSettings returns true and this step passes straight through.
				boolean hasPermission = canWriteSettings();
				if (hasPermission) {
					setAsWithPermission(MENU_GROUP_SET_AS_RINGTONE, position);
				} // if
				else {
					requestWriteSettingsPermission(MENU_GROUP_SET_AS_RINGTONE, position);
				} // else
			} // if
			break;

		case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				boolean hasPermission = canWriteSettings();
				if (hasPermission) {
					setAsWithPermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position);
				} // if
				else {
					requestWriteSettingsPermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position);
				} // else
			} // if
			break;

		case MENU_GROUP_SET_AS_ALARM_SOUND:
			if (alarmEnabled) {
				boolean hasPermission = canWriteSettings();
				if (hasPermission) {
					setAsWithPermission(MENU_GROUP_SET_AS_ALARM_SOUND, position);
				} // if
				else {
					requestWriteSettingsPermission(MENU_GROUP_SET_AS_ALARM_SOUND, position);
				} // else
			} // if
			break;
			
		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// describeItem wraps its text in the listening_to string, so a track with
						// no title or details still yields a sentence to share.
						String itemText = describeItem(item);
						if (itemText.length() == 0) {
							String text = ActivityUtils.getAppName(this, themeColor);
							itemText = getString(R.string.listening_to, text);
						} // if
						
						// Sends a plain ACTION_SEND text intent with the description as
						// EXTRA_TEXT; the receiving app is picked by the system.
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", itemText);
					} // if
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} // else 
				} // if
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} // else 
				
				if (shareIntent != null) {
					startActivity(shareIntent);
				} // if
			} // if
			break;

		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				// Only remote items that are not live streams can be downloaded, because a live
				// stream has no end to save.
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					// Each PendingIntent gets a new request code from IdGenerator. PendingIntents
					// with the same action, component and request code are matched and reused
					// regardless of extras, so a shared code would let a later download overwrite
					// the track index of an earlier one.
					int requestCode = IdGenerator.next();
					Playlist thisPlaylist = playlist;
					String thisTitle = item.title;

					Intent playIntent = new Intent("com.MELTEREL.audio.action.PLAY", 
							null, this, AudioService.class);
					playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
					if (thisPlaylist != null) {
						playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", thisPlaylist.id);
					} // if
					// The prefix tells the receiver of the play intent which playlist manager owns
					// the list, next to the playlist id and the track index.
					playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio443571_PlaylistManager.getPrefix());
					if (thisTitle != null && !thisTitle.isEmpty()) {
						playIntent.putExtra("com.MELTEREL.extra.TITLE", thisTitle);
					} // if

					// A second PendingIntent with its own request code wraps the manager's load
					// intent for the playlist file and travels as an extra of the play intent.
					Intent loadIntent = Audio443571_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent =
							PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent != null) {
						// When the cache service is bound, the download is requested directly;
						// otherwise an equivalent DOWNLOAD intent with autoplay is built here and
						// started after the switch.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, pendingIntent);
						} // if
						else {
							intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
							intent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
							intent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pendingIntent);
						} // else
						// Marks the analytics step that runs after the switch; a failed
						// PendingIntent leaves it unset.
						doGaAction = true;
					} // if
					else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
					} // else
				} // if
			} // if
			break;
			
		case MENU_GROUP_DOWNLOAD_ONLY:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					// Same routing as above but with autoplay off: an unbound cache service gets a
					// DOWNLOAD intent, while a bound one queues the URI.
					if (audioCacheService == null) {
						intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
						intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
					} // if
					else {
						audioCacheService.queueDownload(item.uri);
					} // else
				} // if
			} // if
			break;

		case MENU_GROUP_STOP_DOWNLOAD:
			// Cancelling needs a bound cache service; without it the entry does nothing.
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				} // if
			} // if
			break;
			
		case MENU_GROUP_PLAY_TRACK:
		case MENU_GROUP_PLAY_TRACK_FROM_START:
			playTrack(position);
			doGaAction = true;
			break;
			
		case MENU_GROUP_PAUSE:
			// Pause is sent only when the service holds this same list and the chosen row is its
			// current track; in any other case success stays false and no intent is built.
			if (audioService != null && playlist != null) {
				boolean playingList = 
					playlist.isSameAs(audioService.getPlaylist());
				success = playingList && playlist.isCurrentIndex(position);
				if (success) {
					// Resets the start position and turns auto-start off so a later play does not
					// resume at an old offset or restart on its own.
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					intent = new Intent(
							audioService.getPauseAction(), 
							null, this, audioService.getClass());
				} // if
			} // if
			break;
			
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null) {
				boolean playingList = 
					playlist.isSameAs(audioService.getPlaylist());
				success = playingList && playlist.isCurrentIndex(position);
				if (success) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					intent = new Intent(
							audioService.getStopAction(), 
							null, this, audioService.getClass());
				} // if
			} // if
			break;

		// For the current track of this list, playback seeks to 0 and the stored progress for its
		// URI is reset; for any other row only the stored progress is reset, and that needs the
		// cache service.
		case MENU_GROUP_PLAY_TRACK_AGAIN:
			success = false;
			if (audioService != null && playlist != null) {
				boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
				if (isPlayingThisList && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					} // if
					success = true;
				} // if
				else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(position), 0);
					success = true;
				} // else if
				// Rows are redrawn so the reset progress shows at once.
				if (success) { 
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} // if
				} // if
			} // if
			break;
			
		case MENU_GROUP_REMOVE_LOCAL_FILE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					// Without a bound cache service the delete request goes out as a DELETE
					// intent, started after the switch.
					if (audioCacheService == null) {
						intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", 
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
					} // if
					else {
						audioCacheService.deleteCachedFile(item.uri);
					} // else
				} // if
			} // if
			break;

		default:
			return super.onContextItemSelected(menuItem);
		} // switch
		
		// An intent is built in the switch only when the target service was not used directly.
		// startService delivers it whether or not the service is bound.
		if (intent != null) {
			startService(intent);
		} // if

		if (doGaAction) {
			getEventName();
			getActivityTitleForAnalytics(); 
		} // if

		// Every handled group returns true, even when its checks left nothing to do, so the base
		// class never sees these items.
		return true;
	} // onContextItemSelected

	/**
	 * Requests the storage permission if needed, otherwise sets the track at the given 
	 * position for the given menu group.
	 */
	private void setAsWithPermission(int mediaType, int position) {
		// The request is remembered in fields because the permission answer arrives later in a
		// separate callback. onRequestPermissionsResult reads the position from here, and -1 in
		// both fields means nothing is pending.
		pendingRequestType = mediaType;
		pendingRequestPosition = position;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		boolean hasPermission = 
			android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
				== PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			// When the system asks for an explanation, a confirm dialog comes first; OK requests
			// the permission, while Cancel, any other button or dismissal clears the pending
			// request.
			boolean shouldShowRationale = 
				ActivityCompat.shouldShowRequestPermissionRationale(this, 
						permission);
			if (shouldShowRationale) {
				String message = 
					getString(R.string.file_save_permission_request);
				showConfirmDialog(
					message, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is pendingRequestType, which equals mediaType
								// here, so the answer is routed to the matching case of
								// onRequestPermissionsResult.
								ActivityCompat.requestPermissions(
										Audio443571.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingRequestPosition = -1;
								break;
							} // switch
						} // onClick
					}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface id) {
							pendingRequestType = -1;
							pendingRequestPosition = -1;
						} // onCancel
					});
			} // if
			else {
				// Without a rationale the permission is requested at once, and the menu group (1,
				// 2 or 3) serves as the request code.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						mediaType);
			} // else
		} // if
		else {
			// With storage permission already granted, the sound is set immediately and the
			// pending request is cleared, as no callback will follow.
			switch (mediaType) {
			case MENU_GROUP_SET_AS_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_SET_AS_ALARM_SOUND:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			} // switch
			
			pendingRequestType = -1;
			pendingRequestPosition = -1;
		} // else
	} // setAsWithPermission
	
	private void requestWriteSettingsPermission(int mediaType, int position) {
		// The request is stored before the dialog so onActivityResult can resume it after the user
		// returns from the settings screen.
		pendingRequestType = mediaType;
		pendingRequestPosition = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingRequestPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user allows this package to modify
						// system settings. The answer comes back to onActivityResult under
						// REQUEST_WRITE_SETTINGS, which enters setAsWithPermission again.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.MELTEREL"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRequestType = -1;
						pendingRequestPosition = -1;
						break;
					} // switch
				} // onClick
			}, 
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface id) {
					pendingRequestType = -1;
					pendingRequestPosition = -1;
				} // onCancel
			});
	} // requestWriteSettingsPermission
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by the which argument;
		// back or a tap outside goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	} // showConfirmDialog
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		
		// Only the fully mounted, writable state counts; read-only or absent storage returns
		// false.
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		
		return mounted;
	} // isExternalStorageMounted

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when no TelephonyManager is available and false only for PHONE_TYPE_NONE,
		// so a device without a radio reports no telephony.
		return telephonyManager == null || 
				TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType();
	} // hasTelephony

	/**
	 * Hands the selected track over to the SetRingtoneService for the given ringtone type.
	 */
	private void setAsRingtone(int itemId, int ringtoneType) {
		// Storage is checked before the playlist because the service needs storage to write the
		// sound. The failure toast names the sound type through getTypeName, which is why
		// ringtoneType must be one of the three RingtoneManager types.
		boolean mounted = isExternalStorageMounted();
		if (mounted) {
			if (playlist != null) {
				AudioItem item = null;
				// An out-of-range position leaves item null and leads to the could-not-get-item
				// toast rather than an exception.
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				} // if
				if (item != null) {
					// A live stream cannot become a sound file, so it is refused with a toast
					// naming the sound type.
					if (item.type.isLiveStream()) {
						int resId = R.string.unable_to_set_live_stream;
						String type = getTypeName(ringtoneType);
						String msg = getString(resId, type);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} // if
					else {
						boolean hasTelephony = hasTelephony();
						// The ringtone needs a phone radio, while notification and alarm sounds do
						// not. For example, a tablet with no telephony can set an alarm sound but
						// gets the wifi toast for a ringtone.
						if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The service receives the item, the playlist folder for resolving
							// relative paths, and the sound type; its result comes back as the
							// RINGTONE_SET or ERROR local broadcast.
							intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} // if
						else {
							Toast.makeText(this, 
									R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
						} // else
					} // else
				} // if
				else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				} // else
			} // if
			else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			} // else
		} // if
		else {
			int resId = R.string.unable_to_set_no_external_storage;
			String type = getTypeName(ringtoneType);
			String msg = getString(resId, type);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} // else
	} // setAsRingtone
	
	/**
	 * Builds share text from the title, details in parentheses joined by ", ", and for remote
	 * items the URI. Example: title "Song", no album, artist "Band", year "1999", remote URI "u"
	 * gives "Song (Band, 1999) u", wrapped in listening_to. A null item yields listening_to with
	 * an empty string.
	 */
	private String describeItem(AudioItem item) {
		String msg = "";
		if (item != null) {
			msg = item.title;
			if (msg != null && msg.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Album, artist and year each appear only when non-empty; with none of them the
				// parentheses are left out altogether.
				if (hasAlbum || hasArtist || hasYear) {
					msg += " (";
					if (hasAlbum) {
						msg += album;
						if (hasArtist) {
							msg += ", ";
							msg += artist;
						} // if
						if (hasYear) {
							msg += ", ";
							msg += year;
						} // if
					} // if
					else if (hasArtist) {
						msg += artist;
						if (hasYear) {
							msg += ", ";
							msg += year;
						} // if
					} // else if
					else if (hasYear) {
						msg += year;
					} // else
					msg += ")";
				} // if
				
				// The URI is added only for remote items, since a local path means nothing outside
				// the device.
				if (item.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					} // if
					msg += item.uri;
				} // if
			} // if
			else {
				// Without a title the text falls back to the URI, or to an empty string when the
				// URI is null or empty.
				msg = item.uri;
				if (msg != null && msg.length() > 0) {
					msg = item.uri;
				} // if
				else {
					msg = "";
				} // else
			} // else
		} // if
		return getString(R.string.listening_to, msg);
	} // describeItem
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent = null;
			if (id == R.id.play) {
				if (audioService != null) {
					// The play button first hands this playlist to the service, so it plays this
					// list even when the service was holding another one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the service is asked for index 0.
					int currentIndex = 0;
					if (playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					} // if
					intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics(); 
				} // if
			} // if
			else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				} // if
			} // if
			else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				} // if
			} // else if
			else if (id == R.id.prev) {
				// When the service plays this list it moves to the previous track itself;
				// otherwise only the playlist cursor moves, and the rows are redrawn to show the
				// new current row.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} // if
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} // if
				} // if
				else {
					Toast.makeText(this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				} // else
			} // if
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} // if
				else if (playlist != null) {
					// The MANUAL reason marks the step as user-driven for the Playlist's advance
					// logic.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} // if
				} // if
				else {
					Toast.makeText(this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				} // else
			} // if
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a click switches it back to
				// SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} // if
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				} // else
			} // if
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each click moves the repeat mode one step around the cycle OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, with a toast naming the new mode.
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
					setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				} // switch
			} // if
		} // if
		
	} // onClick

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main); 
	} // setContentView

	/**
	 * Receives the two result actions of SetRingtoneService; it is registered in onStart and
	 * removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} // if
			else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
				
			} // if
		} // onReceive
		
	} // SetRingtoneReceiver
	
	// Constants:
	
	private static final String PLAYLIST_FILENAME = "Audio443571_playlist.json";
	/**
	 * The main cache file is loaded into the cache service first, and the activity's own cache
	 * file is then merged into it, both in cacheServiceConnection.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String LOCAL_CACHE_FILENAME = "Audio443571_cache.dat";
	
	// Playlist:
	
	private Playlist playlist;
	
	// ParentChecker
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	} // isParentReachable

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	} // getParentClassNamesArray

	// UI
	
	int themeColor = -1;
	/**
	 * Background color of the music controls from the toolbar swatch; it is set only when a color
	 * other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Color of the active controls; applyThemeColors replaces it with the toolbar theme color or
	 * with the swatch text color.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * True while the track info dialog is open. It is saved with the instance state, and a
	 * restored true makes onCreate skip the playlist cache age.
	 */
	boolean showingTrackInfo;
	/**
	 * Live stream URI that isNewBadHtml compares against; a fetch is skipped for a URI equal to
	 * it. It is volatile because fetch results may touch it from other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * The metadata fetch in progress, cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose info is being fetched. It is saved as a Parcelable so a recreated activity
	 * knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved on rotation and restored once the description text
	 * is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// RecyclerView
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item; null before the menu is built or when the list is static and the item
	 * was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a spinner was requested before refreshItem existed; onCreateOptionsMenu starts the
	 * spinner once the item is there.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; only expandable track lists need it.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, track 0 plays as soon as both the playlist and the service are ready. onCreate
	 * sets it to false.
	 */
	private boolean pendingAutoRefresh;
	/**
	 * Expandable track lists are loaded and expanded through the playlist manager service, while
	 * static ones are built in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	
    /**
     * Menu group and position of a set-as request waiting on a permission; -1 in both means none
     * is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestPosition = -1;
    
	// Player
	private AudioService audioService;
	/**
	 * serviceBound is set when the playback connection comes up, and bindingInProgress blocks a
	 * second bindService call during the wait.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * by whichever of refreshAdapter and onServiceConnected runs when both the list and the
	 * service are ready.
	 */
	private int pendingAutoPlayTrack = -1;
	private PlayerType playbackSource = PlayerType.STREAM;

	// Player UI
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Current phase of the blinking time text while playback is paused.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity, so runnables posted here run on the main thread; fetch callbacks
	 * use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single reused Toast, so rapid mode changes replace its text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Last text shown as the track title. It is saved with the instance state and compared against
	 * the no_track string to decide whether the service may overwrite it.
	 */
	private String statusText;
	private int rotation = -1;
	
	// Used to sync the cache state with the playlist
	private CacheSyncTask cacheSyncTask;

	// Player Receiver
	
	private AudioServiceReceiver audioServiceReceiver;

	// Set Ringtone
	
	private boolean ringtoneEnabled = true;
	/**
	 * Feature switches for the set-as entries of the context menu; the ringtone entry also needs
	 * telephony.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	
	private SetRingtoneReceiver ringtoneReceiver;

	// Playlist Manager
	
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	
	// Sharing
	
	private boolean shareEnabled = true;
	/**
	 * Whether the share item shows as a toolbar action; when false it is removed from the menu.
	 */
	private boolean showShareAction = true;
	
	// Other Services
	
	private boolean cacheBound;
	/**
	 * Set by cacheServiceConnection and used directly when non-null; when it is null, cache work
	 * goes out as service intents.
	 */
	private AudioCacheService audioCacheService;
	private AdHelper metadataLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every receiver here is local to the app, registered with this manager in onStart and
		// removed in onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Audio443571_activity_title);
		
		// The controls are inflated from music_controls. setInflatedId(NO_ID) keeps the id from
		// the inflated layout instead of overwriting it, so onToolbarSwatchReady can still find
		// the controls by R.id.music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
		    stub.setLayoutResource(R.layout.music_controls);
		
		    stub.setInflatedId(View.NO_ID);
		    View inflated = stub.inflate();
		    if (inflated == null) {
		    	stub.setVisibility(View.GONE);
		    } // if
		} // if
		
		// Buttons are looked up after the stub is inflated, since they live inside it; other
		// methods look them up again when the cached fields are null.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		} // if
		if (playButton != null) {
			playButton.setOnClickListener(this);
		} // if
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		} // if
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		} // if
		

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		} // if
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		} // if
		
		
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		} // if
		
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		} // if
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 means the theme color has not been resolved yet.
		if (themeColor == -1) {
			themeColor = ActivityUtils.getThemeColor(this);
		} // if

		boolean showTrackInfo = false;
		// Restores the dialog and refresh state. showTrackInfo becomes true when a fetch was under
		// way, and that later stops the playlist cache age from being used.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showTrackInfo = true;
			} // if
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
			} // if

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} // if

		Intent intent = getIntent();
		if (intent != null) {
			// A launch with an AutoPlayTrack extra plays that track once the playlist and the
			// service are both available.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		} // if

		pendingAutoRefresh = false;
		// When the manager is idle, an expandable list is requested from it and a static one is
		// built here. When it is busy, its broadcast will deliver the list.
		if (!Audio443571_PlaylistManager.isLoadingOrExpanding(this)) {
            // Find out if the track list is expandable so that we can 
            // decide if we need the refresh action.
     	    playlistExpandable = 
     	    		Playlist.isExpandable(this, R.array.Audio443571_track_types, R.array.Audio443571_track_files);
     	    if (playlistExpandable) {
     	    	needRefreshAction = true;
     	    	boolean usePlaylistCache = !showingTrackInfo && !showTrackInfo;
     	    	// The cache age passed is DateUtils.DAY_IN_MILLIS (86,400,000 ms) in the normal
     	    	// case and 0 when a track info dialog was open or being fetched.
     	    	loadPlaylist(usePlaylistCache ? DateUtils.DAY_IN_MILLIS : 0);
     	    } // if
     	    else {
        		// For a static track list the adapter is set here.
    			Playlist.PlaylistExpander expander =
    					new Playlist.PlaylistExpander(this);
    			// The key identifies this playlist; expandPlaylist uses the same key for the
    			// template it hands to the manager.
    			expander.key = "Audio443571/playlist_3";
    			expander = expander
    					.addTracks(this, 
    							R.array.Audio443571_track_files, 
    							R.array.Audio443571_track_titles, 
    							R.array.Audio443571_track_descriptions, 
    							R.array.Audio443571_track_types);
    			expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    			
    			// The stored modes go into the list before build so the first display already
    			// matches the indicators.
    			expander.shuffleMode = getShuffleMode();
    			expander.repeatMode = getRepeatMode();
    			
    			expander.ownerClassName = getClass().getName();
    			playlist = expander.build(); 
    			refreshAdapter();
     	    } // else
		} // if
		else {
			// The playlist manager is still busy; the refresh spinner may need to be restarted.
			if (savedInstanceState == null) {
	    	    // After a restore, expandability and the refresh action come from the saved state,
	    	    // so they are recomputed only on a fresh start.
	    	    playlistExpandable = 
	    	    		Playlist.isExpandable(this, R.array.Audio443571_track_types, R.array.Audio443571_track_files);
	    	    needRefreshAction = playlistExpandable;
			} // if

			// A spinner requested before the menu exists is kept pending by startRefreshSpinner
			// and shown once onCreateOptionsMenu runs.
			if (Audio443571_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			} // if
		} // else

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, container);
		
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		} // if
		
		// -1 asks applyThemeColors to take its color from the toolbar theme.
		applyThemeColors(-1);
	} // onCreate

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read again on each start, so a change made elsewhere takes
		// effect when the user returns.
		playbackSource = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent(
					"com.MELTEREL.audio.action.START",
					null, this, AudioService.class);
			
			intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackServiceConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
			
		} // if
		
	    // onStop nulls each receiver after unregistering it, so this registers a fresh one on
	    // every start.
	    if (audioServiceReceiver == null) {
		    IntentFilter audioFilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
		    audioFilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    audioFilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
		    audioFilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
		    audioFilter.addAction("com.MELTEREL.broadcast.ERROR");
		    audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	
		    if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		    } // if
	    } // if

	    // SET RINGTONE:
	    
	    if (ringtoneReceiver == null) {
		    IntentFilter ringtoneFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
	    	ringtoneReceiver = new SetRingtoneReceiver();
	    	
		    if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		    } // if
	    } // if
        
	    // PLAYLIST MANAGER:
	    
	    if (playlistReceiver == null) {
		    IntentFilter playlistFilter = new IntentFilter("com.MELTEREL.Audio443571.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    playlistFilter.addAction("com.MELTEREL.Audio443571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    playlistFilter.addAction("com.MELTEREL.Audio443571.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    playlistFilter.addAction("com.MELTEREL.Audio443571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistFilter.addAction("com.MELTEREL.Audio443571.PlaylistManager.broadcast.ERROR");
		    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    
	    	playlistReceiver = new PlaylistManagerReceiver();
	    	
		    if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		    } // if
	    } // if

	    // Refreshes the controls from whatever state is known; before the service connects this
	    // shows the disabled, no-track state.
	    updatePlaybackUi();
	    
	} // onStart

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding,
		// which would race with this save.
		if (playlistExpandable && !Audio443571_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		} // if
		
		// The sync task reads activity fields from a worker thread, so it is cancelled before
		// those services are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		} // if
		
		// AUDIO SERVICE:
		
	    if (serviceBound) {
	        // Both flags are reset so the next onStart binds again.
	        this.unbindService(playbackServiceConnection);
	        serviceBound = false;
	        bindingInProgress = false;
	    } // if

	    if (cacheBound) {
	        this.unbindService(cacheServiceConnection);
	        cacheBound = false;
	    } // if

		if (audioServiceReceiver != null) {
		    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
		} // if
		
        // SET RINGTONE:
        
		if (ringtoneReceiver != null) {
		    localBroadcastManager.unregisterReceiver(ringtoneReceiver);
		    ringtoneReceiver = null;
		} // if
		
        // PLAYLIST MANAGER:
        
		if (playlistReceiver != null) {
		    localBroadcastManager.unregisterReceiver(playlistReceiver);
		    playlistReceiver = null;
		} // if
		
		// The cached views are dropped and are looked up again on next use.
		titleView = null;
		seekBar = null;
		
		// Blinking is started again from onServiceConnected after the service is bound in onStart.
		if (blinkHandler != null) {
			// Blinking stops and the time is left visible, so the screen does not resume with the
			// time hidden.
			blinkHandler.stop();
		} // if
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		} // if
		
		stopRefreshSpinner();
	} // onStop

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable list, an EXPANDED status expands the list again and a SAVED
		// status reloads the saved file with a one-day cache age.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio443571_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} // if
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			} // else if
		} // if
	} // onRestart

	@Override
	public void onPause() {
		super.onPause();
		
		// The scroll position and player state are stored on every pause so restoreListPosition
		// can return to them.
		saveListPosition();
		
		retainingConfig = false;
	} // onPause

	@Override
	public void onResume() {
		super.onResume();
	} // onResume

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	} // onRetainCustomNonConfigurationInstance

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    // The item is saved only when non-null, and a missing key restores as null.
	    if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		} // if
	    outState.putString("LastBad7Html", lastBadHtml);
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll offset is read from the dialog's ScrollView only while the dialog is showing;
	    // otherwise the key is left out and restores as 0.
	    if (showingTrackInfo) {
	    	if (trackInfoView != null) {
	    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    		if (scrollView != null) {
	    			trackInfoScrollY = scrollView.getScrollY();
	    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    		} // if
	    	} // if
		} // if
	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoDescription);

	    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    
	    outState.putString("StatusText", statusText);
	} // onSaveInstanceState

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	} // onRestoreInstanceState
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} // onBackPressed

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an always-visible action with its icon when showShareAction
		// is set, and removed otherwise.
		if (showShareAction) {
			int menuItemId = R.id.share;
			MenuItem shareItem = menu.findItem(menuItemId);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} // if
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			} // if
		} // if 
		else {
			int menuItemId = R.id.share;
			menu.removeItem(menuItemId);
		} // else 
	    
		// The refresh item stays only for expandable lists. A spinner that was requested before
		// the menu existed starts now that refreshItem is set.
		if (needRefreshAction) {
			int menuItemId = R.id.refresh;
			refreshItem = menu.findItem(menuItemId);
			if (refreshSpinning) {
				startRefreshSpinner();
			} // if
		} // if
		else {
			refreshItem = null;
			int menuItemId = R.id.refresh;
			menu.removeItem(menuItemId);
		} // else
		
	    return super.onCreateOptionsMenu(menuInflater, menu, false);
	} // onCreateOptionsMenu
	
	private void startRefreshSpinner() {
		// Remember to start the spinner later when the refresh item is not ready yet.
		boolean pending;
		// Example: expandPlaylist runs in onCreate before the menu exists, so refreshItem is null
		// and refreshSpinning becomes true; onCreateOptionsMenu then calls this again, expands the
		// action view and sets it back to false.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}  // if
		else {
			pending = true;
		} // else
		refreshSpinning = pending;
	} // startRefreshSpinner

	private void stopRefreshSpinner() {
		// Collapsing the action view ends the spinner; the flag is cleared even when no item
		// exists, so no pending spinner survives.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		} // if
		refreshSpinning = false;
	} // stopRefreshSpinner

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Checks the submenu entry that matches the current shuffle mode; any mode other than
	    // SEQUENTIAL checks the on entry.
	    int menuItemId = R.id.shuffle_mode;
	    MenuItem shuffleMenuItem = menu.findItem(menuItemId);
	    if (shuffleMenuItem != null) {
	    	SubMenu subMenu = shuffleMenuItem.getSubMenu();
	    	if (subMenu != null) {
			    int subMenuItemId;
			    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				    subMenuItemId = R.id.shuffle_mode_off;
			    } // if
			    else {
				    subMenuItemId = R.id.shuffle_mode_on;
			    } // else
		    	MenuItem shuffleModeItem = subMenu.findItem(subMenuItemId);
		    	if (shuffleModeItem != null) {
		    		shuffleModeItem.setChecked(true);
		    	} // if
	    	} // if
	    } // if
	    
	    menuItemId = R.id.repeat_mode;
	    MenuItem repeatModeItem = menu.findItem(menuItemId);
	    if (repeatModeItem != null) {
	    	SubMenu subMenu = repeatModeItem.getSubMenu();
	    	if (subMenu != null) {
			    int subMenuItemId;
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    // OFF and any unknown value check the off entry.
			    switch (repeatMode) {
			    case ONE_TRACK:
				    subMenuItemId = R.id.repeat_mode_single;
			    	break;
			    case ALL_TRACKS:
				    subMenuItemId = R.id.repeat_mode_all;
			    	break;
			    case OFF:
			    default:
				    subMenuItemId = R.id.repeat_mode_off;
			    	break;
			    } // switch
			    
		    	MenuItem nextItem = subMenu.findItem(subMenuItemId);
		    	if (nextItem != null) {
		    		nextItem.setChecked(true);
		    	} // if
	    	} // if
	    } // if

		return super.onPrepareOptionsMenu(menu);
	} // onPrepareOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		boolean success = false;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;

		switch (id) {
		case R.id.refresh:
			success = true;
			// The scroll position is saved before expanding so it can be restored when the
			// refreshed list arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
			
		case R.id.shuffle_mode_off:
			// The shuffle cases leave success false, so the result comes from the base class.
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
			
		case R.id.repeat_mode_off:
			// Repeat changes are accepted only when a playlist exists; otherwise the item goes to
			// the base class.
			if (playlist != null) {
				success = true;
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} // if
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				success = true;
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} // if
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				success = true;
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} // if
			break;
			
		case R.id.goto_current_track:
			success = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			
		case R.id.share:
			success = true;
			
			String itemText = "";
			// Share text prefers what the service is playing. Example: now-playing text "X" with a
			// remote current item at URI "u" gives listening_to("X") followed by " u". A
			// now-playing text equal to the no_track string is not used.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null) {
					if (nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						itemText = getString(R.string.listening_to, nowPlaying);
					} // if
				} // if
				
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (itemText.length() > 0) {
						itemText += " ";
					} // if
					itemText += currentItem.uri;
				} // if
			} // if
			else if (playlist != null) {
				int currentValidIndex = playlist.getCurrentIndex();
				if (currentValidIndex != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					itemText = describeItem(currentItem);
				} // if
			} // else if
			
			// With nothing to describe, the app name is shared inside listening_to.
			if (itemText.length() == 0) {
				String text = ActivityUtils.getAppName(this, themeColor);
				itemText = getString(R.string.listening_to, text);
			} // if
			
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", itemText);
			startActivity(intent);
			break;
			
		case R.id.stop:
			success = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			} // if
			break;

		default:
			break;
		} // switch
		
		return success || super.onOptionsItemSelected(item);
	} // onOptionsItemSelected

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	} // onDelayedAdLoad

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means the swatch has no color, and the controls keep their background.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			} // if
		} // if
		applyThemeColors(textColor);
	} // onToolbarSwatchReady

	/**
	 * Colors the music controls. A color of -1 takes the text color of the toolbar theme.
	 */
	private void applyThemeColors(int color) {
		// Example: called with -1 and a toolbar theme of 0, activeColor keeps its previous value
		// (0xDFFFFFFF at first) and inactiveColor becomes the same value. With a toolbar theme,
		// inactiveColor is the theme's secondary color derived from activeColor.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				activeColor = color;
			} // if
		} // if
		else {
			activeColor = color;
		} // else
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
		} // if
		
		// The play, pause, prev and next icons and the texts use the active color, while the
		// shuffle and repeat indicators use the inactive one until their update methods recolor
		// them.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		} // if
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		} // if
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		} // if
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		} // if
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		} // if
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		} // if
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		} // if
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		} // if
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		} // if
	} // applyThemeColors

	private static final int 
		DIALOG_ID_TRACK_INFO = 2,
		DIALOG_ID_PROGRESS_IN_DETAIL = 3;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// DIALOG_ID_TRACK_INFO shows the fetched details and DIALOG_ID_PROGRESS_IN_DETAIL shows
		// while they load. The fetch itself starts in onPrepareDialog, which runs on every show.
		switch (id) {
		case DIALOG_ID_TRACK_INFO:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
						
			android.support.v7.app.AlertDialog.Builder builder = 
					new android.support.v7.app.AlertDialog.Builder(this);
			int titleId = R.string.track_info_dialog_title;
			builder = builder.setTitle(titleId);

			builder = builder.setView(trackInfoView);
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing the dialog by OK or by cancel clears the flag, so a recreated
					// activity does not reopen it.
					showingTrackInfo = false;
				} // onClick
			}; // okListener

			builder = builder.setPositiveButton(android.R.string.ok, okListener);
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				} // onCancel
			}; // onCancelListener
			builder = builder.setOnCancelListener(onCancelListener);
			
			dialog = builder.create();
			break;
			
		case DIALOG_ID_PROGRESS_IN_DETAIL:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
    				// Cancelling stops a running fetch and removes the dialog, so the next request
    				// creates a new one.
    				if (trackInfoTask != null) {
    					trackInfoTask.cancel(true);
    	    			trackInfoTask = null;
        				trackInfoItem = null;
    					removeDialog(DIALOG_ID_PROGRESS_IN_DETAIL);
    				} // if
				} // onCancel
			};
			
			progressDialog.setOnCancelListener(cancelListener);
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		} // switch
		
		return dialog;
	} // onCreateDialog
	
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
    	// Fetch callbacks may arrive on another thread, so the fields are cleared here and the
    	// dialog work is posted to the main-thread handler.
    	trackInfoTask = null;
    	trackInfoItem = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
    			@Override public void run() {
    	    		removeDialog(DIALOG_ID_PROGRESS_IN_DETAIL);
    	    		// StreamInfo.empty() is compared by reference. It is the marker for "no
    	    		// stream data", as opposed to a result that is empty but real.
    	    		if (result != null && result != StreamInfo.empty()) {
		    			String eol = System.getProperty("line.separator");
		    			// When the stream reports a song title, it follows the item title after
		    			// two line separators; otherwise the item title stands alone.
		    			trackInfoTitle = 
		    					result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
	                    // Builds the status text: online when status is non-zero and offline
	                    // otherwise, then current and unique listeners, peak, maximum and bitrate,
	                    // one per line.
	                    String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
	                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
	                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
	                                    getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
	                                    getString(R.string.metadata_bitrate, result.bitrate);
		    			trackInfoShoutcast = status;
    	    		} // if
    	    		else {
		    			trackInfoTitle = item.title;
		    			trackInfoShoutcast = "";
    	    		} // else
	    			// The other sections are left empty and only the item's own description is
	    			// shown, so those rows are hidden by onPrepareDialog.
	    			trackInfoArtist = "";
	    			trackInfoAlbum = "";
	    			trackInfoYear = "";
	    			trackInfoDescription = item.description;
    	    		trackInfoScrollY = 0;
	    			showingTrackInfo = true;
	    			// showDialog runs onPrepareDialog for the track info case, which copies these
	    			// fields into the views.
	    			showDialog(DIALOG_ID_TRACK_INFO);
        			isNewBadHtml(item.uri);
    			} // run
    		});
    	} // if
    	
    } // showTrackInfo
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_ID_TRACK_INFO:
			// Each section's heading, divider and text are shown together when its text is
			// non-empty and hidden together otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the no-title string instead of a blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				} // if
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					} // if
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					} // if
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					} // if
				} // if
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					} // if
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					} // if
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					} // if
				} // else
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					} // if
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					} // if
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					} // if
				} // if
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					} // if
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					} // if
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					} // if
				} // else
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					} // if
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					} // if
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					} // if
				} // if
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					} // if
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					} // if
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					} // if
				} // else
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					} // if
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					} // if
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					} // if
				} // if
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					} // if
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					} // if
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					} // if
				} // else

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					} // if
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					} // if
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description text has been
						// laid out; an immediate scrollTo would use the old content height.
						final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { 
								@Override
					            public void run() { 
					            	scrollView.scrollTo(0, trackInfoScrollY);
					            } 
					        });
						} // if
					} // if
				} // if
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					} // if
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					} // if
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					} // if
				} // else
				
			} // if
			break;
			
		case DIALOG_ID_PROGRESS_IN_DETAIL:
			// The fetch method depends on the track: a live stream uses RemoteInfoTask unless its
			// URI equals lastBadHtml, a bundled asset uses AssetInfoTask on an open file
			// descriptor, and anything else uses UrlInfoTask. The results reach showTrackInfo
			// through the callbacks.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						RemoteInfoTask.ResultListener callback = new RemoteInfoTask.ResultListener() {
		        			@Override
		        			public void onResult(StreamInfo trackResult) {
		        				showTrackInfo(item, trackResult);
		        			} // onResult
						};
						
						RemoteInfoTask trackLoader = new RemoteInfoTask(callback);
						trackInfoTask = trackLoader;
						trackLoader.execute(item.uri);
					} // if
					else {
						// A URI equal to lastBadHtml is not fetched again, and the dialog shows
						// the basic info at once.
						showTrackInfo(item, StreamInfo.empty());
					} // else
				} // if
				else {
					trackInfoItem = item;
					TrackInfoCallback localCallback = new Audio443571TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask loader = new AssetInfoTask(localCallback);
						trackInfoTask = loader;

				    	AssetFileDescriptor in = null;
				    	try {
				    		String path = item.uri;
				    		String folder = playlist != null ? playlist.folder : null;
				    		// Asset paths are relative to the playlist folder. Example: folder
				    		// "music" and URI "a.mp3" open "music/a.mp3".
				    		if (folder != null && !"".equals(folder)) {
				    			path = folder + "/" + path;
				    		} // if

				    		in = getAssets().openFd(path);

			    			loader.execute(in);
				        } // try
				    	catch (IOException ex) {
				    		// If the asset cannot be opened, the fetch state is cleared and the
				    		// dialog still opens with the basic info.
				    		ex.printStackTrace();
	        				trackInfoTask = null;
	        				trackInfoItem = null;
	    			    	if (handler != null) {
	    			    		handler.post(new Runnable() {
	    			    			@Override
	    			    			public void run() { 
	    			    				showTrackInfo(item, StreamInfo.empty());
	    			    			} // run
	    			    		});
	    			    	} // if
						} // catch
					} // if
					else {
						UrlInfoTask localLoader = new UrlInfoTask(localCallback);
						trackInfoTask = localLoader;
						localLoader.execute(item.uri);
					} // else
				} // else
			} // if
			else {
				// With no item to fetch, as after a restore without one, the progress dialog is
				// removed on the next main-loop pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_ID_PROGRESS_IN_DETAIL);
						} // run
					});
				} // if
			} // else
			break;
			
		default:
			break;
		} // switch
	} // onPrepareDialog
	
	// SHAREDPREFERENCES METHODS
	// Called from within the UI thread
	
	private SharedPreferences getPrefs() {
		// One preferences file holds REPEAT_MODE and PLAYLIST_MODE; it is separate from the
		// activity's own file used by saveListPosition.
		String APP_NAME = "com.MELTEREL.AudioActivity";
		SharedPreferences sharedPrefs = getSharedPreferences(APP_NAME, MODE_PRIVATE);
		return sharedPrefs;
	} // getPrefs
	
	private Playlist.RepeatMode readStoredRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String KEY = "REPEAT_MODE";
			String defaultValue = Playlist.RepeatMode.OFF.name();
			// A missing key gives OFF. valueOf throws IllegalArgumentException for a string that
			// is not an enum name, so only RepeatMode.name() values may be written under this key.
			String storedValue = prefs.getString(KEY, defaultValue);
			repeatMode = Playlist.RepeatMode.valueOf(storedValue);
		} // if
		return repeatMode;
	} // readStoredRepeatMode

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		// set in the service
		if (audioService != null) {
			// The mode is applied to the service, the playlist, the indicator and the preferences,
			// so a later getRepeatMode reads the new value.
			audioService.setRepeatMode(repeatMode);
		} // if
		
		// save to the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		} // if
		
		// update UI
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the value is stored before the toast is shown.
				prefsEditor.commit();
			} // if
		} // if
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		} // if
	} // setRepeatMode

	private Playlist.ShuffleMode readStoredShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String KEY = "PLAYLIST_MODE";
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String storedValue = prefs.getString(KEY, defaultValue);
			playlistMode = Playlist.ShuffleMode.valueOf(storedValue);
		} // if
		return playlistMode;
	} // readStoredShuffleMode

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		// save to the playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reorders this list at once; switching back only changes the
			// mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			} // if
		} // if
		
		// the playlist used by the service
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} // if
		else {
			servicePlaylist = null;
		} // else
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is shuffled only when its order differs from this list's, or when
			// this list is null. If both fields refer to the same object, it was just shuffled
			// above and is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE 
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			} // if
		} // if
		
		// update UI
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			} // if
		} // if
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		} // if
	} // setShuffleMode
	
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// The Toast is created once with empty text and then updated in place.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			} // if
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			} // if
		} // if
	} // showToast
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = 
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			// SHUFFLE tints the indicator with the active color, while SEQUENTIAL and other values
			// restore the plain icon with the inactive color.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			} // switch
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		} // if
	} // updateShuffleIndicator
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = 
				(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			// OFF shows the plain repeat icon with the inactive color, ONE_TRACK the repeat-one
			// icon with the active color, and ALL_TRACKS the plain icon with the active color.
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			} // switch
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		} // if
	} // updateRepeatIndicator
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	} // updateModeIndicators
	
	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins. The playlist, the service or OFF are used only when
		// readStoredRepeatMode returns null, which happens only when no preferences object is
		// returned.
		Playlist.RepeatMode repeatMode = readStoredRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} // if
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} // else if
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			} // else
		} // if
		return repeatMode;
	} // getRepeatMode

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order of sources as getRepeatMode, with SEQUENTIAL as the last default.
		Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} // if
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} // else if
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			} // else
		} // if
		return shuffleMode;
	} // getShuffleMode

	
	// LISTVIEW METHODS
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// Example: when row 7 is the first fully visible row, 7 is stored; when no row is
			// fully visible, NO_POSITION becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			} // if
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The player state and current track are stored next to the scroll index;
						// restoreListPosition reads only the index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					} // if
					editor.commit();
				} // if
			} // if
		} // if
	} // saveListPosition
	
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the stored index, or to 0 when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			} // if
		} // if
	} // restoreListPosition

	// PLAYLIST MANAGEMENT METHODS
	
	private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
        // NOT_LOADED case leads to expandPlaylist.
        Intent playlistIntent = 
        		new Intent(
        				"com.MELTEREL.Audio443571.PlaylistManager.action.LOAD", 
        				null,
        				this, 
        				Audio443571_PlaylistManager.class);

       	playlistIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
       	
        playlistIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
       	
    	startService(playlistIntent);
	} // loadPlaylist
	
	private boolean isPlayingThisPlaylist() {
		// False when either the service or the playlist is null; otherwise true when the service's
		// list counts as the same list by isSameAs.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	} // isPlayingThisPlaylist

	private void savePlaylist() {
		Intent intent = new Intent("com.MELTEREL.Audio443571.PlaylistManager.action.SAVE", null, this, Audio443571_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes to the manager through setCurrentPlaylist, while the intent carries
        // only the file name, so it has to be set before the SAVE request is started.
        Audio443571_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	} // savePlaylist

	/**
	 * Hands the given playlist to the audio service, keeping the track that the service 
	 * is playing selected when both lists are the same.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist activeServicePlaylist = audioService.getPlaylist();
			if (activeServicePlaylist != null) {
				Playlist.prepare();
				// Realignment is needed only when the service list's order differs from this
				// activity's list, which at both call sites already holds newPlaylist.
				if (!activeServicePlaylist.hasSameOrder(playlist)) {
					// When the service is playing a different list, it keeps that list and the
					// method returns without handing over the new one.
					if (!activeServicePlaylist.isSameAs(newPlaylist)) {
						return;
					} // if
					int activeIndex = activeServicePlaylist.getCurrentIndex();
					// Example: the service's current index is 2, but the item it plays sits at
					// index 5 of newPlaylist after a reshuffle; the item is found by identity, or
					// else by URI, and newPlaylist's current index becomes 5.
					if (activeIndex == -1 
							|| !AudioItem.areSame(activeServicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							activeIndex = newPlaylist.indexOf(playingItem);
							if (activeIndex == -1) {
								activeIndex = newPlaylist.indexOfUri(playingItem.uri);
							} // if
						} // if
						else {
							activeIndex = -1;
						} // else
					} // if
					if (newPlaylist.isValidIndex(activeIndex)) {
						newPlaylist.setCurrentIndex(activeIndex);
					} // if
				} // if
				// The service's playback state is copied so the rows show the right state for the
				// current track.
				newPlaylist.playerState = audioService.getState();
			} // if
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		} // if
	} // syncServicePlaylist

	// PLAYLIST MENU METHODS
	
	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean canWrite = Settings.System.canWrite(this);
			return canWrite;
		} // if
		else {
			return true;
		} // else
	} // canWriteSettings
	
    private void refreshAdapter() {
    	if (recyclerView == null) {
    		return;
    	} // if
    	// The adapter is created once with this activity as its click and menu listener; later
    	// lists are swapped into the same adapter.
    	if (recyclerView.getAdapter() == null) {
			PlaylistAdapter newAdapter = 
    				new PlaylistAdapter(
    						this,
    						this, 
    						this, 
    						playlist, 
    						R.layout.audio_list_row_audio443571);
			recyclerView.setAdapter(newAdapter);
    	} // if
    	else {
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			} // if
    	} // else

		// A new list restores the scroll position and starts a fresh cache sync for its items.
		restoreListPosition();
		startCacheSync();

		if (playlist != null && audioService != null) {
			// Pending auto-play runs here when the service is already bound; otherwise
			// onServiceConnected runs it. It is reset to -1 so it happens only once.
			if (pendingAutoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so the track starts when the service is stopped, or
				// when it is paused on a different list. A list paused on this same list, or a
				// playing service, is left alone.
				boolean isPaused = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist; 
				if (isPaused) {
					playTrack(pendingAutoPlayTrack);
				} // if
				pendingAutoPlayTrack = -1;
				pendingAutoRefresh = false;
			} // if
			else if (pendingAutoRefresh) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean isPaused = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist; 
				if (isPaused) {
					playTrack(0);
				} // if
				pendingAutoRefresh = false;
			} // if
		} // if
	} // refreshAdapter
    
    private void expandPlaylist() {
		// Sends the manager an EXPAND request for this activity's resource arrays; the answer
		// arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent intent = 
				new Intent(
						"com.MELTEREL.Audio443571.PlaylistManager.action.EXPAND", 
						null,
						getApplicationContext(),
						Audio443571_PlaylistManager.class);

    	Playlist.PlaylistExpander expander =
    			new Playlist.PlaylistExpander(this);
		expander.key = "Audio443571/playlist_3";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		
		expander.ownerClassName = getClass().getName();

		// The template list, with key, modes and owner class, goes to the manager through
		// setCurrentPlaylist; the intent carries the resource ids.
		Audio443571_PlaylistManager.setCurrentPlaylist(expander.build());
		
		int filesResId = R.array.Audio443571_track_files;
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", filesResId);
		int titlesResId = R.array.Audio443571_track_titles;
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		int descriptionsResId = R.array.Audio443571_track_descriptions;
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		int trackTypesResId = R.array.Audio443571_track_types;
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		
       	intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		boolean saveAfterExpanding = true;
		// The manager is asked to save after expanding, which is why the EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
		
    	startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshSpinner();
    } // expandPlaylist

	
	// AUDIO SERVICE METHODS
	
	/**
	 * Callbacks from the AudioService
	 */
	public class AudioServiceReceiver 
	extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Status updates of another playlist are ignored.
			if (!isPlayingThisPlaylist()) {
				return;
			} // if
			
			if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.MELTEREL.extra.STATE");
				intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and resets the time to 0:00, Stopped resets the
				// seek bar and clears the title unless it already shows no_track, Playing
				// refreshes all controls, and Paused shows the play button and blinks the time.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					} // if
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					} // if
					setCurrentTimeText("0:00");
					break;
					
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					} // if
					break;
					
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
					
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
					
				default:
					break;
				} // switch
				
				// Rows are redrawn after every state change so the row state of the current track
				// matches the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} // if
			} // if
			else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updatePlaybackUi sets from getDuration.
					int position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} // if
			} // else if
			else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
				// An empty or missing now-playing text is shown as the no_track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} // if
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Keep the current status text.
						nowPlayingText = "";
					} // if
				} // else if
				setTrackTitle(nowPlayingText);
			} // else if
			else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {
			} // if
			else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				// An error message replaces the title; a broadcast without one leaves the title
				// unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				} // if
			} // if
		} // onReceive
	} // AudioServiceReceiver
	
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		} // onReceive
		
	} // AudioCacheServiceReceiver
	
	/**
	 * Callbacks for the loading and saving of playlists
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

		    if ("com.MELTEREL.Audio443571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		    	// The service keeps its playlist unless it has none or plays the same list.
		    	boolean isSamePlaylist = true;
		    	// Worked out from the old playlist before it is replaced: false when no service is
		    	// bound or the service holds a different list, and true when the service holds no
		    	// list or the same one.
		    	if (audioService == null 
		    			|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
		    		isSamePlaylist = false;
		    	} // if
		    	
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		
	    		// The loaded list is taken from the manager's static slot; null means there is
	    		// nothing to apply.
	    		Playlist loadedPlaylist = Audio443571_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null) {
	    			playlist = loadedPlaylist;
	    			// The modes come from the preferences, so the loaded file cannot override the
	    			// user's last choice.
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			
	    			syncServicePlaylist(playlist);
	    			
	    			refreshAdapter();
					
					updateModeIndicators();

					// The loaded list, now carrying the current modes, is saved back through the
					// manager.
					savePlaylist();
					
					// isSamePlaylist can be true only when audioService is non-null, so this call
					// is reached only with a bound service.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					} // if
					
			    	updatePlaybackUi();
					
					if (audioService != null && isPlayingThisPlaylist() 
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					} // if
		    	} // if
		    } // if
		    else if ("com.MELTEREL.Audio443571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    	// No saved list could be loaded, so it is built again from the resource arrays.
		    	expandPlaylist();
		    } // else if
		    else if ("com.MELTEREL.Audio443571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		    	boolean isSamePlaylist = true;
		    	if (audioService == null 
		    			|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
		    		isSamePlaylist = false;
		    	} // if
		    	
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		
	    		Playlist loadedPlaylist = Audio443571_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null) {
	    			playlist = loadedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			
	    			syncServicePlaylist(playlist);
	    			
	    			refreshAdapter();
	    			
					updateModeIndicators();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					} // if
				} // if
		    	// The spinner stops even when the manager delivered no list.
		    	stopRefreshSpinner();
		    } // else if
		    else if ("com.MELTEREL.Audio443571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		    } // else if
		    else if ("com.MELTEREL.Audio443571.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is parsed with valueOf, and only ERROR_EXPANDING has an
				// effect, which is to stop the refresh spinner.
				String statusText = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					} // switch
				} // if
		    } // else if
		} // onReceive

	} // PlaylistManagerReceiver
	
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection playbackServiceConnection = 
	new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object itself, so its methods are
			// called directly in this process.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			updatePlaybackUi();
			
			// Blink the time when the player is paused.
			if (audioService != null && isPlayingThisPlaylist() 
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			} // if
			
			// When the service holds the same non-empty list, its object is adopted so the
			// activity and the service share one cursor and state. When it holds none or an empty
			// one, this list is given to it; a service playing a different list keeps it.
			if (playlist != null && audioService != null) {
				Playlist serviceCurrentPlaylist = audioService.getPlaylist();
				if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() != 0) {
					if (playlist.isSameAs(serviceCurrentPlaylist)) {
	    				playlist = serviceCurrentPlaylist;
						audioService.startPosition = 0;
						
						audioService.setAutoStart(false);
	    				
	    				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        			if (adapter != null) {
	        				adapter.setPlaylist(serviceCurrentPlaylist);
	        			} // if
	    			} // if
				} // if
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} // else
				
				// Same pending auto-play rule as in refreshAdapter, which may run first or later
				// depending on whether the list or the service arrives first.
				if (pendingAutoPlayTrack >= 0) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isPaused = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
					if (isPaused) {
						playTrack(pendingAutoPlayTrack);
					} // if
					pendingAutoPlayTrack = -1;
					pendingAutoRefresh = false;
				} // if
				else if (pendingAutoRefresh) {
					// Here a pending auto-refresh plays track 0 without checking the player state.
					playTrack(0);
					pendingAutoRefresh = false;
				} // if
			} // if
			updateModeIndicators();
		} // onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		} // onServiceDisconnected
		
	}; // playbackServiceConnection
	
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection cacheServiceConnection = 
	new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is usable from this point, and the sync task reads it from its
			// worker thread.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			// Load the main cache.
			audioCacheService.switchCache(CACHE_FILENAME);
			// Merge in the local cache.
			audioCacheService.mergeCache(LOCAL_CACHE_FILENAME);
			// The sync needs both the cache service and the playlist, so it is started here as
			// well as in refreshAdapter.
			startCacheSync();
		} // onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			metadataLoader = null;
		} // onServiceDisconnected
		
	}; // cacheServiceConnection
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen's result is handled here; every result also goes to the
		// base class.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
			    int mediaType = pendingRequestType;
			    int position = pendingRequestPosition;
			    // With the grant in place, the remembered request enters setAsWithPermission
			    // again, which then checks storage permission. A request with -1 fields is
			    // dropped.
			    if (mediaType != -1 && position != -1) {
				    setAsWithPermission(mediaType, position);
			    } // if
			} // if
			else {
				pendingRequestType = -1;
				pendingRequestPosition = -1;
			} // else
		} // if
		super.onActivityResult(requestCode, resultCode, data);
	} // onActivityResult

	
	// AUDIO SERVICE METHODS
	
    private boolean isNewBadHtml(String html) {
		// True for a non-null URI that differs from lastBadHtml, and false for null.
		return html != null && !html.equals(lastBadHtml);
    } // isNewBadHtml
    
    private boolean isCachedFileAvailable(String path) {
    	// False without a cache service or for a null or empty name; otherwise the service maps
    	// the cache file name to a path and the file's existence decides.
    	return audioCacheService != null && path != null && path.length() > 0 
    			&& new File(audioCacheService.getFilePath(path)).exists();
    } // isCachedFileAvailable
    
    /**
     * The view is looked up lazily because onStop and playTrack drop cached references.
     */
    private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) {
	    	currentTimeView = (TextView)findViewById(R.id.time_current);
    	} // if
    	if (currentTimeView != null) {
        	currentTimeView.setText(text);
    	} // if
	} // setCurrentTimeText

    private void setTotalTimeText(String text) {
    	if (totalTimeView == null) {
	    	totalTimeView = (TextView)findViewById(R.id.time_total);
    	} // if
    	if (totalTimeView != null) {
        	totalTimeView.setText(text);
    	} // if
	} // setTotalTimeText

    private void setTrackTitle(String title) {
    	// statusText is recorded even when the view cannot be found, so the saved state and later
    	// comparisons still see the latest title.
    	statusText = title;
    	if (titleView == null) {
	    	titleView = (TextView)findViewById(R.id.track_title);
    	} // if
    	if (titleView != null) {
        	titleView.setText(title);
    	} // if
	} // setTrackTitle
    
    private void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	} // if
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	} // if
    	setCurrentTimeText("0:00");
    } // resetSeekBar
    
    private void updatePlayPauseButtons(boolean isPlaying) {
    	// The pause button shows only when playback is running on this list, and the play button
    	// shows in every other case. For example, a service playing another list still shows play
    	// here.
    	boolean showPause = isPlaying && isPlayingThisPlaylist();
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	} // if
		if (playButton != null) {
			int visibility = showPause ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		} // if
		
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	} // if
		if (pauseButton != null) {
			int visibility = !showPause ? View.GONE : View.VISIBLE;
			pauseButton.setVisibility(visibility);
		} // if
	} // updatePlayPauseButtons
    
    /**
     * Updates the seek bar, the times, the track title and the buttons from the audio service.
     */
    private void updatePlaybackUi() {
    	// Looked up on every call because onStop sets seekBar to null.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
	    	if (audioService != null && isPlayingThisPlaylist()) {
	    		seekBar.setEnabled(true);
	    		
		    	if (audioService.hasTrack()) {
			    	// The seek bar maximum is the track duration, so progress values from
			    	// getPosition line up with it.
			    	seekBar.setMax(audioService.getDuration());
			    	
			    	// The title is taken from the service only when none is shown yet or it reads
			    	// no_track, so an error or status message stays visible.
			    	if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				    	String title = audioService.getNowPlayingText();
				    	setTrackTitle(title);
			    	} // if
			    	
			    	int position = audioService.getPosition();
			    	String positionText = "0:00";
			    	// A position of -1 means unknown and is shown as 0 and 0:00; the same holds
			    	// for a duration of -1.
			    	if (position != -1) {
			    		seekBar.setProgress(position);
			    		positionText = TimeFormatter.format(position);
			    	} // if
			    	else {
			    		seekBar.setProgress(0);
			    	} // else
			    	setCurrentTimeText(positionText);
			    	
			    	int duration = audioService.getDuration();
			    	String durationText = "0:00";
			    	if (duration != -1) {
			    		durationText = TimeFormatter.format(duration);
			    	} // if
			    	setTotalTimeText(durationText); 

	    		    // One-second polling starts only while playing; progressUpdater reposts itself
	    		    // until playback stops.
	    		    if (audioService.isPlaying()) {
	    		    	seekBar.postDelayed(progressUpdater, 1000);
	    		    } // if

		    	} // if
		    	else {
		    		seekBar.setProgress(0);
		    	} // else
		    	
			    // A user drag seeks the service only when it plays this list, but the time text
			    // follows the thumb either way.
			    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			    	@Override
			    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			    		if (fromUser) {
			    			if (audioService != null) {
			    				if (isPlayingThisPlaylist()) {
					    			audioService.seekTo(progress);
			    				} // if
			    				String progressText = TimeFormatter.format(progress);
				    			setCurrentTimeText(progressText);
			    			} // if
			    		} // if
			    	} // onProgressChanged
	
			    	@Override
			    	public void onStartTrackingTouch(SeekBar seekBar) {
			    	} // onStartTrackingTouch
	
			    	@Override
			    	public void onStopTrackingTouch(SeekBar seekBar) {
			    	} // onStopTrackingTouch
			    }); 
		    	
		    	updatePlayPauseButtons(audioService.isPlaying());
	    	} // if
	    	else {
	    		// Without a service playing this list, the controls show a disabled, zeroed
	    		// no-track state and the rows are redrawn.
	    		seekBar.setEnabled(false);
	    		seekBar.setProgress(0);
	    		
	    		updatePlayPauseButtons(false);
	    		
	    		setCurrentTimeText("0:00");
	    		setTotalTimeText("0:00");
		    	setTrackTitle(getString(R.string.no_track));
		    	
		    	stopBlinking();
	    		
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} // if
	    	} // else
    	} // if
    	
	} // updatePlaybackUi
    
    private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {
	    	// Runs every 1000 ms while the service plays, moving the seek bar and the time text;
	    	// the chain ends once isPlaying is false.
	    	if (audioService != null) {
		    	if (seekBar != null) {
			    	int position = audioService.getPosition();
			    	if (position != -1) {
			    		seekBar.setProgress(position);
			    		setCurrentTimeText(TimeFormatter.format(position));
			    	} // if
			    	else {
			    		seekBar.setProgress(position);
			    		setCurrentTimeText("0:00");
			    	} // else
			    	
	    		    if (audioService.isPlaying()) {
	    		    	seekBar.postDelayed(progressUpdater, 1000);
	    		    } // if
		    	} // if
	    	} // if
	    } // run
    }; // progressUpdater
    
    private void startBlinking() {
    	if (blinkHandler != null) {
    		// The Blinker object runs the toggle runnable below; here it is only started.
    		blinkHandler.start();
    	} // if
    } // startBlinking
    
	private void stopBlinking() {
		// Stopping also forces the time visible so it does not stay hidden in the off phase;
		// nothing happens until currentTimeView has been looked up.
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
     		currentTimeView.setVisibility(View.VISIBLE);
		} // if
	} // stopBlinking

    private Blinker blinkHandler = new Blinker(
    		// Toggles the current time on every blink.
    		new Runnable() 
		    { 
		    	@Override
		    	public void run() { 
			    	// Each call switches the time text between visible and invisible and flips the
			    	// phase flag for the next call.
			    	if (currentTimeView != null) {
		    			if (timeBlinkVisible) {
		    		    	currentTimeView.setVisibility(View.VISIBLE);
		    			} // if
		    			else {
		    		     	currentTimeView.setVisibility(View.INVISIBLE);
		    			} // else
		    			timeBlinkVisible = !timeBlinkVisible;
			    	} // if
		    	} // run
		    } // Runnable onBlink
    );
    
	@Override
	public void onDestroy() {
		// A running fetch is cancelled so its callback does not post dialogs to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		} // if
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	} // onDestroy
	
	@Override
	protected void onUserLeaveHint() {
	} // onUserLeaveHint
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
		// The request code is the menu group passed in setAsWithPermission. On a grant,
		// setAsRingtone runs with the remembered position; a denial does nothing further.
		switch (requestCode) {
		case MENU_GROUP_SET_AS_RINGTONE:
	        if (grantResults.length > 0
		            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
	        } // if
			break;
		case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
	        if (grantResults.length > 0
		            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
	        } // if
			break;
		case MENU_GROUP_SET_AS_ALARM_SOUND:
	        if (grantResults.length > 0
		            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
	        } // if
			break;
		default:
	        super.onRequestPermissionsResult(requestCode, permissions,
	            grantResults);
	        break;
		} // switch

	    // The pending request is cleared in every case, whether granted, denied or handled by the
	    // base class.
	    pendingRequestType = -1;
	    pendingRequestPosition = -1;
	} // onRequestPermissionsResult

	// LOW-LEVEL METHODS TO CONTROL THE PLAYER
	
	private void playTrack(int position) {
		if (playlist != null) {
			// The cursor moves before the service gets the list, so the service sees this track as
			// current.
			playlist.setCurrentIndex(position);
		} // if
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
		
		// The item is read through the adapter only to check that the row exists; the service
		// receives just the index.
		AudioItem item = 
			adapter != null ? 
					(AudioItem) adapter.getItem(position) :
						null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
        	
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
			startService(intent);
			// The title view is dropped so the next update looks it up again.
			titleView = null;
			// If the service is not bound yet, it is bound with the same intent and
			// onServiceConnected refreshes the controls; otherwise they are refreshed now.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playbackServiceConnection, BIND_AUTO_CREATE);
			} // if
			else {
				updatePlaybackUi();
			} // else
		} // if
	} // playTrack
	
	/**
	 * Starts a pass that reconciles the cache states with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync() {
		// cancel(true) interrupts the previous pass, whose loop then stops at its isCancelled
		// check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		} // if
		cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist and both services through this reference, so it must be set
		// before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	} // startCacheSync
	
	/**
	 * Brings the cache states of the playlist items in line with the files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio443571 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Storage and network availability are read once per pass rather than once per
				// item.
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					// Runs on a worker thread and reads the playlist and the service once, as the
					// main thread may change them.
					boolean isPlayingList = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When another list plays, AudioItem.empty() is used so that no item of this
					// list counts as current.
					AudioItem currentItem = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached item whose file is missing, or whose storage is
								// unavailable, loses its cached flag. A DOWNLOADED item that is
								// not flagged gets the flag when its file exists, and is reset to
								// NONE otherwise.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setCachedFlag(uri, false);
										changed = true;
									} // if
								} // if
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCachedFlag(uri, true);
									} // if
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									} // else
									changed = true;
								} // else if
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED remote download is queued again when the network allows
								// it; live streams are skipped.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									} // if
								} // if
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) 
										&& (!isPlayingList || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								} // else if
							} // if
							// The current item gets STREAMING or PLAYING while playing, or PAUSED
							// while paused; a stopped player leaves its state unchanged through
							// the continue.
							if (isPlayingList && isCurrent) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} // if
									else {
										newState = CacheItem.CacheState.PLAYING;
									} // else
								} // if
								else {
									if (!audioService.isPaused()) {
										continue;
									} // if
									newState = CacheItem.CacheState.PAUSED;
								} // else
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							} // if
						} // if
					} // for
				} // if
				else {
					// Without a bound service only the cached flags and DOWNLOADED states are
					// checked; player states are left as they are.
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									} // if
									activity.audioCacheService.setCachedFlag(uri, false);
								} // if
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									} // if
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCachedFlag(uri, true);
									} // if
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									} // else
								} // else
								changed = true;
							} // if
						} // if
					} // for
				} // else
			} // if
			else if (currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			} // else if
			// changed tells onPostExecute whether any cache entry was written, and it stays false
			// when there was no list or no cache service.
			return changed;
		} // doInBackground

		@Override
		protected final void onCancelled() {
		} // onCancelled

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// onPostExecute runs on the main thread, and the rows are redrawn only for a pass that
			// changed something and was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} // if
			} // if
		} // onPostExecute
	} // CacheSyncTask

} // Audio443571
