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
 * Activity that plays the tracks of the Audio445429 playlist.
 */
public class Audio445429 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean sLoggingEnabled = true;

  /**
   * Passed as the duration argument of Toast.makeText in showToast; 0 is the value of
   * Toast.LENGTH_SHORT, so reused toasts show briefly.
   */
  private static final int TOAST_IS_SHORT = 0;
  /**
   * Names the shared preferences file that holds the chosen repeat and shuffle modes under the
   * keys "REPEAT_MODE" and "PLAYLIST_MODE"; the list scroll position is kept apart, in the
   * per-activity file from getPreferences.
   */
  private static final String PREF_NAME = "com.MELTEREL.AudioActivity";
  /**
   * Request code for the system write-settings screen, matched in onActivityResult. It is separate
   * from the menu group ids 1 to 3, which serve as runtime permission request codes in
   * onRequestPermissionsResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * File name given to every playlist manager request (load, save, expand) and to the load intent
   * nested inside the play-and-cache callback, so all of them refer to the same stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio445429_playlist.json";
  /**
   * Key given to each PlaylistExpander built here, both in expandPlaylist and in the direct build
   * in onCreate.
   */
  private static final String PLAYLIST_KEY = "Audio445429/playlist_21";
  /**
   * On cache service connection the cache is first switched to this file and then
   * MAIN_CACHE_FILENAME is merged into it, in that order.
   */
  private static final String DOWNLOADS_FILENAME = "audio_cache.dat";
  private static final String MAIN_CACHE_FILENAME = "Audio445429_cache.dat";
  /**
   * Intent extra read in onCreate into autoPlayTrack; when it is absent the field stays -1 and
   * nothing is auto-played.
   */
  private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

  /**
   * -1 means not yet resolved; onCreate fills it from ActivityUtils.getThemeColor, and the share
   * handlers use it to look up the app name for fallback text.
   */
  int themeId = -1;
  private int toolbarColor;

  /**
   * Static, so all instances of this activity share one checker; isParentReachable asks it whether
   * the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Set only in onServiceConnected and cleared in onDestroy; because binding is asynchronous,
   * every use checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;

  private AudioCacheService audioCacheService;
  /**
   * True between the cache connection callback and onStop or a disconnect; onStop unbinds only
   * when it is set.
   */
  private boolean cacheServiceBound;
  private AdHelper pendingLoader;

  /**
   * autoPlayPending and autoPlayTrack are consumed by whichever of updateAdapter or
   * onServiceConnected first runs with both a playlist and a service present, and are reset to
   * false and -1 there so the request plays at most once.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * True when a refresh animation was asked for before the refresh menu item existed;
   * onCreateOptionsMenu replays it. It is saved in instance state so the spinner resumes after
   * recreation.
   */
  private boolean refreshAnimating;
  /**
   * Decides whether the refresh item stays in the options menu; it is set when the playlist can be
   * expanded from resources.
   */
  private boolean needRefreshAction;
  /**
   * Set while the activity hands its instance over across a configuration change and cleared again
   * in onPause.
   */
  private boolean retainingInstance;
  private MenuItem refreshMenuItem;

  private int displayRotation = -1;
  private View trackInfoView;
  /**
   * Volatile because metadata callbacks write it from a worker thread while the UI thread reads
   * it. It holds the URI of the last live stream whose metadata failed, which hasChangedHtml
   * compares against.
   */
  volatile String metadataFailedHtml;

  private TextView trackTitleView;
  /**
   * Last text given to setTrackTitle, including error messages. Several handlers compare it with
   * the no_track string to decide whether to overwrite the title, and it survives recreation
   * through instance state.
   */
  private String statusText;

  /**
   * serviceBound is true only between onServiceConnected and onStop or a disconnect; bindRequested
   * keeps onStart from binding twice while a connection is still pending. onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * True when the playlist is managed by the playlist manager service (load, expand, save) rather
   * than built in place; it gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * The playlist shown in the list. Manager broadcasts replace it, and onServiceConnected may swap
   * it for the service's own instance so that the activity and the service share one object.
   */
  private Playlist playlist;
  private SeekBar seekBar;

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row that is no longer bound, are ignored rather than passed to
    // playTrackAt.
    if (position < 0) { return; }
    playTrackAt(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  private static String getAnalyticsEventName() {
    // Lowercases "Audio" and appends "_event", so the result is always "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
    AudioItem trackInfo;
    // Each menu item below takes the playlist index as its item id and a MENU_GROUP constant as
    // its group id; onContextItemSelected reads both back to know which action to run on which
    // track.
    if (playlist == null || !playlist.isValidIndex(playlistIndex)) {
      return;
    }
    trackInfo = playlist.getItem(playlistIndex);
    if (trackInfo != null) {
      menu.setHeaderTitle(trackInfo.title);
      menu.add(MENU_GROUP_TRACK_INFO, playlistIndex, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // isPhoneAvailable counts a missing TelephonyManager as available, so the ringtone entry is
    // hidden only when the device reports PHONE_TYPE_NONE.
    if (showRingtoneItem && isPhoneAvailable()) {
      menu.add(MENU_GROUP_SET_RINGTONE, playlistIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (showNotificationItem) {
      menu.add(MENU_GROUP_SET_NOTIFICATION_RINGTONE, playlistIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (showAlarmItem) {
      menu.add(MENU_GROUP_SET_ALARM_RINGTONE, playlistIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (showShareItem) {
      menu.add(MENU_GROUP_SHARE, playlistIndex, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AudioItem trackInfo;
    Intent bgIntent;

    // The item id carries the playlist index; -1 marks an item not created by
    // onCreateItemContextMenu, which the base class handles.
    final int playlistIndex = item.getItemId();
    if (playlistIndex == -1) {
      return super.onContextItemSelected(item);
    }
    // Every group handled here returns true even when nothing was done, such as a pause on a track
    // that is not current, so the selection is not passed on to the base class.
    switch(item.getGroupId()) {
      case MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          trackInfo = playlist.getItem(playlistIndex);
          if (trackInfo != null) {
            // The item is stored before showDialog because onPrepareDialog reads pendingTrackItem
            // to choose and start the metadata task.
            pendingTrackItem = trackInfo;
            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
          }
        }
        break;
      case MENU_GROUP_SET_RINGTONE:
        if (showRingtoneItem) {
          // The ringtone groups pass two gates: WRITE_SETTINGS first, through the system settings
          // screen on API 23 and up, then the storage permission inside
          // startSetRingtoneWithPermission. The group constant travels along as the request code
          // that later picks the ringtone type.
          if (canWriteSettings()) {
            startSetRingtoneWithPermission(MENU_GROUP_SET_RINGTONE, playlistIndex);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, playlistIndex);
          }
        }
        break;
      case MENU_GROUP_SET_NOTIFICATION_RINGTONE:
        if (showNotificationItem) {
          if (canWriteSettings()) {
            startSetRingtoneWithPermission(MENU_GROUP_SET_NOTIFICATION_RINGTONE, playlistIndex);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION_RINGTONE, playlistIndex);
          }
        }
        break;
      case MENU_GROUP_SET_ALARM_RINGTONE:
        if (showAlarmItem) {
          if (canWriteSettings()) {
            startSetRingtoneWithPermission(MENU_GROUP_SET_ALARM_RINGTONE, playlistIndex);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_SET_ALARM_RINGTONE, playlistIndex);
          }
        }
        break;
      case MENU_GROUP_SHARE:
        if (showShareItem) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(playlistIndex);
            if (currentItem != null) {
              String nowPlaying = buildNowPlayingText(currentItem);
              // When the built text comes out empty, the app name is shared instead so the share
              // sheet never gets an empty message.
              if (nowPlaying.length() == 0) {
                String themeName = ActivityUtils.getAppName(this, themeId);
                nowPlaying = getString(R.string.listening_to, themeName);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case MENU_GROUP_PLAY_TRACK:
      case MENU_GROUP_PLAY_TRACK_TEXT:
        playTrackAt(playlistIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case MENU_GROUP_PAUSE_TRACK:
        // Pause and stop act only when the service holds this activity's playlist and the chosen
        // row is its current track; the service is driven by intents sent through startService.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
          bgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(bgIntent);
        }
        break;
      case MENU_GROUP_STOP_TRACK:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
          bgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(bgIntent);
        }
        break;
      case MENU_GROUP_REWIND_TRACK:
        if (audioService != null && playlist != null) {
          boolean rewound = false;
          // For the current track the service seeks to 0 and the stored progress is cleared too.
          // For any other track only the cache service's stored progress is reset, which needs the
          // cache service to be bound.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(playlistIndex), 0);
            }
            rewound = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(playlistIndex), 0);
            rewound = true;
          }
          // The list is refreshed only when a rewind happened, so rows showing saved progress
          // redraw.
          if (rewound) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case MENU_GROUP_CACHE_TRACK:
        // Only remote tracks that are not live streams can be cached. When the cache service is
        // not bound, a DOWNLOAD intent with AUTOPLAY false goes through startService so the
        // download still starts without a binding.
        if (playlist == null) { return true; }
        trackInfo = playlist.getItem(playlistIndex);
        if (trackInfo != null && trackInfo.isRemote() && !trackInfo.type.isLiveStream()) {
          if (audioCacheService == null) {
            bgIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            bgIntent.putExtra("com.MELTEREL.extra.FROM_URI", trackInfo.uri);
            bgIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
            startService(bgIntent);
          } else {
            audioCacheService.queueDownload(trackInfo.uri);
          }
        }
        break;
      case MENU_GROUP_CANCEL_TRACK:
        // Cancelling has no intent fallback and needs a bound cache service; otherwise the
        // selection is consumed with no effect.
        if (playlist == null || audioCacheService == null) { return true; }
        trackInfo = playlist.getItem(playlistIndex);
        if (trackInfo != null) {
          audioCacheService.cancelDownload(trackInfo.uri);
        }
        break;
      case MENU_GROUP_DELETE_TRACK:
        if (playlist == null) { return true; }
        trackInfo = playlist.getItem(playlistIndex);
        if (trackInfo != null) {
          // As with caching, an unbound cache service gets a DELETE intent instead of a direct
          // call.
          if (audioCacheService == null) {
            bgIntent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            bgIntent.putExtra("com.MELTEREL.extra.FROM_URI", trackInfo.uri);
            startService(bgIntent);
          } else {
            audioCacheService.deleteCachedFile(trackInfo.uri);
          }
        }
        break;
      case MENU_GROUP_PLAY_TRACK_AND_CACHE:
        if (playlist == null) { return true; }
        trackInfo = playlist.getItem(playlistIndex);
        if (trackInfo != null && trackInfo.isRemote() && !trackInfo.type.isLiveStream()) {
          // Each PendingIntent gets its own request code from IdGenerator. PendingIntents with
          // equal intents and the same request code are reused by the platform regardless of
          // extras, so distinct codes keep one track's play callback from replacing another's.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String downloadTitle = trackInfo.title;
          // This PLAY intent for the audio service is what runs once the download finishes. It
          // carries the index, the playlist id, the manager prefix and a nested intent that loads
          // the playlist file, so playback can start with the playlist even when no screen holds
          // it.
          Intent autoPlayIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
          autoPlayIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlistIndex);
          autoPlayIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            autoPlayIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          autoPlayIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445429_PlaylistManager.getPreferencePrefix());
          if (downloadTitle != null && !downloadTitle.isEmpty()) {
            autoPlayIntent.putExtra("com.MELTEREL.extra.TITLE", downloadTitle);
          }
          Intent loadPlaylistIntent =
              Audio445429_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          autoPlayIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

          PendingIntent callback =
              PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
          if (callback != null) {
            if (audioCacheService != null) {
              // The callback PendingIntent goes to the cache service either directly or inside a
              // DOWNLOAD intent with AUTOPLAY true, depending on whether the service is bound.
              audioCacheService.download(trackInfo.uri, false, true, callback);
            } else {
              bgIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              bgIntent.putExtra("com.MELTEREL.extra.FROM_URI", trackInfo.uri);
              bgIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
              bgIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", callback);
              startService(bgIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          } else {
            Toast.makeText(this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is saved only while a metadata fetch is in progress; onCreate treats its
    // presence as a restart and loads the playlist with a zero age limit.
    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(METADATA_FAILED_HTML, metadataFailedHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the info dialog is open;
    // otherwise the last stored trackInfoScrollY is kept.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    // The refresh flags and the status text are saved so the spinner, the refresh item and the
    // title line come back after recreation.
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
    outState.putBoolean(ACTION_BUTTON_READY, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that state is being carried across a configuration change; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the scroll position together with the playlist's player state and current index into
    // this activity's own preferences, which restoreListPosition reads later.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Receives broadcasts from the audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Registered in onStart and unregistered in onStop. Every broadcast is dropped unless the
      // service is playing this activity's playlist, so playback of another playlist leaves this
      // transport bar alone.
      if (!isPlayingCurrentPlaylist()) { return; }

      if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
        String stateValue = intent.getStringExtra("com.MELTEREL.extra.STATE");
        intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
        // The state extra must be present and name a PlaybackState constant, since Enum.valueOf
        // throws on null or an unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
        switch(state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing already counts as playing, so the pause button shows at once while the
            // seek bar and current time go back to zero.
            updatePlayPauseButtons(true);
            resetTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            resetTitleBlink();
            // On stop the title is blanked unless it is null or already shows the no_track
            // placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            resetTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // On pause the current-time text starts blinking; Preparing, Stopped and Playing all
            // stop the blinking.
            startTitleBlink();
            break;
          default:
            break;
        }
        // The list redraws after every state change so the row indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
          // The position extra is in the same units as the seek bar's maximum, which
          // refreshPlaybackUi sets from the service's duration.
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
        // Empty or null text becomes the no_track placeholder. While the service is stopped and
        // the title shows some other message, the title is blanked instead of being replaced with
        // the new text.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = ""; // Do not overwrite previous status or error message
        }
        setTrackTitle(nowPlayingText);
      } else if (!"com.MELTEREL.broadcast.TRACK_CHANGED".equals(action) && "com.MELTEREL.broadcast.ERROR".equals(action)) {
        // Error broadcasts put the error message in the title line; a null message leaves the
        // title as it is, and TRACK_CHANGED broadcasts change nothing here.
        String errorText = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives updates from the SetRingtone service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing yet
      } else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
        // Nothing yet
      }
    }
  }

  /**
   * Receives updates from the Playlist Manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Reacts to the playlist manager's results. LOADED and EXPANDED install the manager's
      // current playlist, NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING
      // stops the refresh spinner.
      final String action = intent.getAction();
      boolean shouldStartTrack;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;

      if ("com.MELTEREL.Audio445429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so the service's playlist is compared
        // with the playlist shown before the load.
        shouldStartTrack = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // loadSavedRepeatMode falls back to OFF whenever preferences exist, so the playlist and
        // service fallbacks in getRepeatMode apply only when getPrefs returns null; in practice
        // the saved choice overrides the mode stored in the loaded playlist.
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        Playlist currentPlaylist = Audio445429_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Before the list and indicators update, syncServicePlaylist hands the new playlist to
          // the service; it keeps the service's current track when the service already plays the
          // same playlist. The loaded playlist is then saved back through the manager.
          syncServicePlaylist(playlist);
          updateAdapter();
          updateModeIndicators();
          savePlaylist();
          if (shouldStartTrack) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
        }
      } else if ("com.MELTEREL.Audio445429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When nothing could be loaded, the playlist is rebuilt from resource arrays; the manager
        // then answers with EXPANDED or ERROR.
        expandPlaylist();
      } else if ("com.MELTEREL.Audio445429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as for LOADED, except nothing is saved here, because the expand request
        // itself asks the manager to save afterwards. The spinner stops even when no playlist came
        // back.
        shouldStartTrack = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        Playlist currentPlaylist = Audio445429_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          updateModeIndicators();
          if (shouldStartTrack) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.MELTEREL.Audio445429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing yet
      } else if ("com.MELTEREL.Audio445429.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant; only an expansion error stops the
        // spinner, and other errors are ignored here.
        String statusValue = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
        if (statusValue == null) { return; }
        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
        if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
          stopRefreshAnimation();
        }
      }
    }
  }

  /**
   * At most one cache pass is referenced at a time; startCacheSync cancels the previous one and
   * onStop cancels and drops it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Starts a pass that reconciles the cache states with the playlist, in place of one still
   * running.
   */
  private void startCacheSync() {
    // Called after each adapter update and after the cache service connects. cancel(true) may
    // interrupt the old pass, whose loops stop at the next isCancelled check.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.audio = this;
    cacheSyncTask.execute();
  }

  final class CacheSyncTask extends AsyncTask {
    /**
     * Runs off the UI thread, reading the activity's playlist and service fields through this
     * reference, and brings each playlist entry's cache record in line with the files on disk and
     * with the player. It returns whether any record changed, so onPostExecute redraws the list
     * only when needed.
     */
    Audio445429 audio;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = audio.playlist;
      AudioService audioService = audio.audioService;
      boolean updatedCache = false;
      if (currentPlaylist != null && audio.audioCacheService != null) {
        // When storage is unavailable every cached flag is cleared and no DOWNLOADED entry is
        // marked cached, since isCachedFileAvailable is never consulted in that case.
        boolean cacheManaged = NetworkState.isStorageAvailable();
        boolean autoDownload = NetworkState.isDownloadAllowed();
        if (audioService != null) {
          boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
          // When the service holds another playlist, an empty item is compared instead of the
          // service's track; isCurrentItem only matters together with isCurrentPlaylist below.
          AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item == null) { continue; }
            String uri = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);

            if (audio.audioCacheService.hasEntry(uri)) {
              CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
              // A cached entry whose file is gone loses its flag. A DOWNLOADED entry not yet
              // flagged gets the flag when its file exists and is reset to NONE otherwise. For
              // example, with storage unavailable an entry cached as "a.mp3" is unflagged and
              // updatedCache becomes true.
              if (cacheItem.cached) {
                if (!(cacheManaged && audio.isCachedFileAvailable(cacheItem.fileName))) {
                  audio.audioCacheService.setCachedFlag(uri, false);
                  updatedCache = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheManaged && audio.isCachedFileAvailable(cacheItem.fileName)) {
                  audio.audioCacheService.setCachedFlag(uri, true);
                } else {
                  audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                updatedCache = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued entries are queued again when downloads are allowed; entries left as
              // PLAYING or STREAMING that are not the service's current track are marked STOPPED.
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                if (item.isRemote() && !item.type.isLiveStream()) {
                  audio.audioCacheService.queueDownload(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!isCurrentPlaylist || !isCurrentItem)) {
                audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                updatedCache = true;
              }
            }

            // The current track's status mirrors the service: STREAMING or PLAYING while playing,
            // PAUSED while paused; a stopped service leaves it unchanged and is not counted as a
            // change.
            if (isCurrentPlaylist && isCurrentItem) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
              } else if (audioService.isPaused()) {
                audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
              } else {
                continue;
              }
              updatedCache = true;
            }
          }
        } else {
          // Without an audio service only the file checks run; no play status is set or cleared.
          int count = currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item == null) { continue; }
            String uri = item.uri;
            if (audio.audioCacheService.hasEntry(uri)) {
              CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
              if (cacheItem.cached) {
                if (cacheManaged && audio.isCachedFileAvailable(cacheItem.fileName)) {
                  continue;
                }
                audio.audioCacheService.setCachedFlag(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheManaged && audio.isCachedFileAvailable(cacheItem.fileName)) {
                  audio.audioCacheService.setCachedFlag(uri, true);
                } else {
                  audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              updatedCache = true;
            }
          }
        }
      } else if (currentPlaylist != null) {
        AudioCacheService service = audio.audioCacheService;
      }

      return updatedCache;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // A cancelled pass never touches the list, even when it changed records before being
      // cancelled.
      Boolean updatedCache = (Boolean)result;
      if (!isCancelled() && updatedCache && audio.recyclerView != null) {
        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {}
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio445429_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Keys for the instance state bundle written in onSaveInstanceState and read back in onCreate;
   * changing a key only loses that value across one recreation.
   */
  private static final String
      START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady",
      ACTION_BUTTON_READY = "NeedRefreshAction",
      PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
      STATUS_TEXT = "StatusText",
      SHOWING_TRACK_INFO = "ShowingTrackInfo",
      TRACK_INFO_ALBUM = "TrackInfoAlbum",
      TRACK_INFO_ARTIST = "TrackInfoArtist",
      TRACK_INFO_YEAR = "TrackInfoYear",
      TRACK_INFO_TITLE = "TrackInfoTitle",
      TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
      TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
      TRACK_INFO_SCROLLY = "TrackInfoScrollY",
      METADATA_FAILED_HTML = "LastBad7Html",
      GETTING_TRACK_INFO = "GettingTrackInfo";

  /**
   * Group ids for the context menu items. The three ringtone groups, 1 to 3, also serve as runtime
   * permission request codes, which onRequestPermissionsResult maps back to ringtone types.
   */
  private static final int
      MENU_GROUP_PLAY_TRACK = 14,
      MENU_GROUP_PLAY_TRACK_TEXT = 15,
      MENU_GROUP_PLAY_TRACK_AND_CACHE = 11,
      MENU_GROUP_CACHE_TRACK = 12,
      MENU_GROUP_CANCEL_TRACK = 13,
      MENU_GROUP_DELETE_TRACK = 19,
      MENU_GROUP_SET_RINGTONE = 1,
      MENU_GROUP_SET_NOTIFICATION_RINGTONE = 2,
      MENU_GROUP_SET_ALARM_RINGTONE = 3,
      MENU_GROUP_SHARE = 4,
      MENU_GROUP_TRACK_INFO = 6,
      MENU_GROUP_PAUSE_TRACK = 16,
      MENU_GROUP_STOP_TRACK = 17,
      MENU_GROUP_REWIND_TRACK = 18;

  /**
   * Remember which ringtone action and track are waiting on a permission answer; -1 means none,
   * and every outcome path resets both.
   */
  private int
      pendingRequestCode = -1,
      pendingPlaylistIndex = -1;

  private void startSetRingtoneWithPermission(int requestCode, int playlistIndex) {
    // The request is recorded first so that the rationale dialog and onRequestPermissionsResult
    // can finish it later. For example, group 2 with storage already granted runs
    // setRingtone(index, TYPE_NOTIFICATION) at once and clears the pending values.
    pendingRequestCode = requestCode;
    pendingPlaylistIndex = playlistIndex;
    String requiredPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
      // When the platform asks for a rationale, the confirm dialog comes first and only OK leads
      // to the permission request; Cancel or dismissal clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermission)) {
        final String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio445429.this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingPlaylistIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingPlaylistIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(Audio445429.this,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      switch(requestCode) {
        case MENU_GROUP_SET_RINGTONE:
          setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case MENU_GROUP_SET_NOTIFICATION_RINGTONE:
          setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case MENU_GROUP_SET_ALARM_RINGTONE:
          setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingPlaylistIndex = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The request code picks the ringtone type and the track comes from pendingPlaylistIndex.
    // grantResults can be empty when the request is interrupted, in which case nothing is set, but
    // the pending values are still cleared.
    switch(requestCode) {
      case MENU_GROUP_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case MENU_GROUP_SET_NOTIFICATION_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case MENU_GROUP_SET_ALARM_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingPlaylistIndex = -1;
  }

  /**
   * Switches for which context menu entries and which share action appear; all are on as declared
   * here.
   */
  private boolean showRingtoneItem = true;
  private boolean showNotificationItem = true;
  private boolean showAlarmItem = true;
  private boolean showShareItem = true;
  private boolean showShareAction = true;

  /**
   * Starting tint colors, replaced by applyThemeColors as soon as onCreate runs.
   */
  private int accentColor = 0xDFFFFFFF;
  private int indicatorColor = 0xDFFFFFFF;

  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Callbacks for live stream metadata requests.
   */
  private class RemoteInfoTaskCallback implements RemoteInfoTask.ResultListener {
    /**
     * Handles results for live stream metadata; unlike the local callback it keeps track of failed
     * streams in metadataFailedHtml.
     */
    private AudioItem trackItem;

    public RemoteInfoTaskCallback(AudioItem item) {
      this.trackItem = item;
    }

    @Override
    public void onResult(final StreamInfo info) {
      // The empty info follows onError, which has just recorded the failed stream.
      if (info != StreamInfo.empty()) metadataFailedHtml = null;
      // showTrackInfo posts its UI work to the main handler, so this callback may run on the
      // task's thread.
      showTrackInfo(trackItem, info);
    }

    @Override
    public void onError(String html, int code) {
      // The failed stream's address is kept so that asking again for the same stream shows the
      // basic info instead of reloading it.
      metadataFailedHtml = trackItem.uri; // Keep this page from being reloaded automatically
      // Clearing the task and the pending item lets the info action start a fresh request next
      // time.
      infoLoadTask = null;
      pendingTrackItem = null;
      if (mainHandler == null) { return; }
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
        }
      });
    }

    @Override
    public void onTaskCancelled() {
      // A cancelled request also clears the failure marker, so asking again for the same stream
      // fetches its metadata again.
      metadataFailedHtml = null;
      infoLoadTask = null;
      pendingTrackItem = null;
      if (mainHandler == null) { return; }
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
        }
      });
    }
  }

  /**
   * Callbacks for asset and file metadata requests.
   */
  private class LocalInfoTaskCallback implements RemoteInfoTask.ResultListener {
    /**
     * Same dialog handling as the remote callback, without recording failures.
     */
    private AudioItem trackItem;

    public LocalInfoTaskCallback(AudioItem item) {
      this.trackItem = item;
    }

    @Override
    public void onResult(final StreamInfo info) {
      showTrackInfo(trackItem, info);
    }

    @Override
    public void onError(String html, int code) {
      infoLoadTask = null;
      pendingTrackItem = null;
      if (mainHandler == null) { return; }
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
        }
      });
    }

    @Override
    public void onTaskCancelled() {
      infoLoadTask = null;
      pendingTrackItem = null;
      if (mainHandler == null) { return; }
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
        }
      });
    }
  }

  /**
   * Checks whether the given URL differs from the last one whose metadata failed to load.
   */
  private boolean hasChangedHtml(String url) {
    // Example: with no recorded failure, any non-null URL returns true; after a failure on URL
    // "x", "x" returns false, so onPrepareDialog shows basic info instead of fetching again. A
    // null URL always returns false.
    return url != null && !url.equals(metadataFailedHtml);
  }

  private Toast toast = null;

  private boolean isPhoneAvailable() {
    // A missing TelephonyManager counts as a phone being available; only PHONE_TYPE_NONE makes
    // this false.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean canWriteSettings() {
    boolean canWrite;
    // Below API 23 WRITE_SETTINGS is granted at install time, so it is treated as granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  private void requestWriteSettingsPermission(int requestCode, int playlistIndex) {
    // The pending request is stored before the dialog because the system settings screen returns
    // through onActivityResult, which retries startSetRingtoneWithPermission with these values.
    pendingRequestCode = requestCode;
    pendingPlaylistIndex = playlistIndex;

    final String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.MELTEREL"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingPlaylistIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingPlaylistIndex = -1;
      }
    });
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    // One listener serves both buttons and tells them apart by the which argument; Back or an
    // outside tap goes to the cancel listener instead.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  private void showToast(String message) {
    // A single Toast is reused, so quick successive mode changes replace its text instead of
    // queueing several toasts. Null or empty messages show nothing.
    if (message == null || message.length() == 0) { return; }
    if (toast == null) {
      toast = Toast.makeText(this, "", TOAST_IS_SHORT);
    }
    if (toast == null) { return; }
    toast.setText(message);
    toast.show();
  }

  private void applyThemeColors(int color) {
    // -1 means derive the accent from the toolbar theme's primary color; when no toolbar theme
    // resolves, the previous accent is kept. The indicator color is the theme's secondary color
    // with the accent as fallback, or the accent itself without a toolbar theme. Transport icons
    // and time texts get the accent, and the shuffle and repeat indicators get the indicator
    // color.
    if (color == -1) {
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
        this.accentColor = color;
      }
    } else {
      this.accentColor = color;
    }
    indicatorColor = this.accentColor;
    int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId), this.accentColor);
    }

    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.accentColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.accentColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(this.accentColor);
    }
  }

  private void updateAdapter() {
    // Creates the adapter on the first call and afterwards only swaps its playlist. Each call then
    // restores the scroll position and starts a cache pass before looking at auto-play.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445429);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    startCacheSync();
    if (playlist == null || audioService == null) { return; } // not ready

    // Example: autoPlayTrack 3 with the service stopped plays track 3. If the service is paused on
    // this same playlist nothing starts, but the request is still consumed. An active auto-play
    // request without a track number plays track 0 under the same conditions.
    if (autoPlayTrack >= 0) {
      boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
        playTrackAt(autoPlayTrack);
      }
      autoPlayTrack = -1;
      autoPlayPending = false;
    } else if (autoPlayPending) {
      boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
        playTrackAt(0);
      }
      autoPlayPending = false;
    }
  }

  private void startRefreshAnimation() {
    // Without a menu item yet, only the flag is set, and onCreateOptionsMenu starts the animation
    // once the item exists.
    boolean shouldAnimate = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      shouldAnimate = false;
    }
    refreshAnimating = shouldAnimate;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private SharedPreferences getPrefs() {
    // Mode 0 is Context.MODE_PRIVATE.
    return getSharedPreferences(PREF_NAME, 0);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Load first saved preference
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

    // If not found, load playlist setting
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        // As a last resort, check the audio service playlist
        repeatMode = audioService.getRepeatMode();
      } else {
        // Mode not configured or saved - use default
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Load first saved preference
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

    // If not found, load playlist setting
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        // As a last resort, check the audio service playlist
        shuffleMode = audioService.getShuffleMode();
      } else {
        // Mode not configured or saved - use default
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode() {
    // The stored text must be a RepeatMode constant name, as written by setRepeatMode; any other
    // value makes valueOf throw.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      return Playlist.RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      return null;
    }
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    // The stored text must be a ShuffleMode constant name, as written by setShuffleMode under
    // "PLAYLIST_MODE".
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      return Playlist.ShuffleMode.valueOf(
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      return null;
    }
  }

  private static final String LIST_INDEX = "listIndex";

  private void restoreListPosition() {
    // Reads the scroll position saved by saveListPosition, 0 when none is stored, and only scrolls
    // once the layout manager exists.
    SharedPreferences prefs = getPreferences(0); // Localized to this Activity - no prefs id needed
    if (prefs != null) {
      int position = prefs.getInt(LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }

    // Returns -1 when no row is fully visible, for example with an empty list, and 0 is stored
    // instead.
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == -1) {
      position = 0;
    }

    SharedPreferences prefs = getPreferences(0); // Localized to this Activity - no prefs id needed
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt(LIST_INDEX, position);

        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are on disk before the activity goes further
        // into the background.
        editor.commit();
      }
    }
  }

  /**
   * Checks if this playlist matches the one the service is playing.
   *
   * @return true if the service's current playlist matches this one.
   */
  private boolean isPlayingCurrentPlaylist() {
    // Used as a guard by the receivers, the seek bar and the prev and next buttons, so the UI only
    // follows the service while it holds the same playlist.
    return audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Text shown in the track info dialog, filled by fillTrackInfo or restored from instance state
   * and read by onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

  /**
   * Non-null from the info menu action until the metadata task reports back, is cancelled, or
   * fails to start; saved in instance state while set.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
   */
  TrackInfoTask infoLoadTask;
  /**
   * True while the info dialog is open; its OK button and cancel clear it, and onSaveInstanceState
   * uses it to read the scroll offset.
   */
  boolean showingTrackInfo;

  private void fillTrackInfo(AudioItem item, StreamInfo info) {
    String shoutcastText;
    // With stream info the song title goes below the item title after a blank line, for example
    // "Show", the platform line separator twice, then "Song". The status line reads online for any
    // non-zero status. Artist, album and year are always blank here.
    if (info != null && info != StreamInfo.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0
          ? item.title + newline + newline + info.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(newline)
          .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
          .append(newline)
          .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
          .append(newline)
          .append(getString(R.string.metadata_max_listeners, info.maxListeners))
          .append(newline)
          .append(getString(R.string.metadata_bitrate, info.bitrate))
          .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    // The task state is cleared on the calling thread, possibly a worker; the dialog work is
    // posted to the UI thread and starts the new info scrolled to the top.
    infoLoadTask = null;
    pendingTrackItem = null;
    if (mainHandler == null) {
      return;
    }

    // Run code in UI thread
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
        fillTrackInfo(item, info);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO_ID);
        hasChangedHtml(item.uri);
      }
    });
  }

  private boolean isCachedFileAvailable(String path) {
    // False when the cache service is not bound or the name is empty; otherwise the name is
    // resolved through the cache service's file path and checked on disk.
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's current track.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service's playlist differs in order from this activity's and is not the same
    // playlist, the method returns and the service keeps its own playlist. When it is the same
    // playlist, the service's current track is found in the new one, first by item and then by
    // URI. For example, a track current at index 2 that moved to index 5 becomes current at 5. The
    // service's player state is copied across in both remaining cases.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.hasSameOrder(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    // The activity playlist is shuffled here. The service playlist is shuffled separately only
    // when its order differs, so a playlist already sharing the order, for example the same
    // object, is not shuffled twice. The choice is saved and, when a message is given, shown in a
    // toast.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // Shuffle the service playlist only if it holds different tracks
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    // Save shuffle mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    // Shuffle on uses the accent tint and sequential the indicator tint; the icon is reset only
    // for the non-shuffle cases.
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator == null) { return; }
    int color;
    switch(shuffleMode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.indicatorColor;
        break;
      case SHUFFLE:
        color = this.accentColor;
        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // Pushes the mode to the service and the playlist, refreshes the indicator, saves it under
    // "REPEAT_MODE", and shows the message when one is given.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    // Save repeat mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    // OFF shows the repeat icon in the indicator tint, ONE_TRACK the repeat-one icon in the accent
    // tint, and ALL_TRACKS the repeat icon in the accent tint applied last.
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator == null) { return; }
    int color;
    switch(repeatMode) {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.indicatorColor;
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.accentColor;
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.accentColor;
        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  private void updateModeIndicators() {
    // Reads the modes through the getters, so the indicators show the saved choices rather than
    // only the playlist's fields.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Saves the playlist as a JSON file.
   */
  private void savePlaylist() {
    // The playlist itself is not in the intent; it is placed in the manager's current-playlist
    // holder just before the save request starts.
    Intent bgIntent = new Intent("com.MELTEREL.Audio445429.PlaylistManager.action.SAVE", null, this, Audio445429_PlaylistManager.class);
    bgIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio445429_PlaylistManager.setCurrentPlaylist(playlist);
    startService(bgIntent);
  }

  /**
   * Expands the playlist from static resources.
   */
  private void expandPlaylist() {
    // The manager is first given a playlist built from the key, the modes and the owner class
    // without any tracks; the resource array ids that follow supply the tracks. The spinner starts
    // here and stops on the EXPANDED or ERROR_EXPANDING broadcast.
    Intent bgIntent = new Intent("com.MELTEREL.Audio445429.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445429_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = PLAYLIST_KEY;
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio445429_PlaylistManager.setCurrentPlaylist(expander.build());

    bgIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445429_track_files);
    bgIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445429_track_titles);
    bgIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445429_track_descriptions);
    bgIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445429_track_types);
    bgIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    bgIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(bgIntent);
    startRefreshAnimation();
  }

  private void loadPlaylist(long ageMaximum) {
    // ageMaximum is sent as the maximum age in milliseconds; callers pass 0 or 86400000, which is
    // 24 hours.
    Intent bgIntent = new Intent("com.MELTEREL.Audio445429.PlaylistManager.action.LOAD", null, this, Audio445429_PlaylistManager.class);
    bgIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    bgIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMaximum);
    startService(bgIntent);
  }

  private String buildNowPlayingText(AudioItem currentItem) {
    // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; album "B"
    // alone gives "Song (B)". A remote item adds a space and its URI, an item without a title uses
    // its URI alone, and the result is always wrapped in the listening_to format.
    String nowPlaying = "";
    if (currentItem != null) {
      String itemTitle = currentItem.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String itemArtist = currentItem.artist;
        String itemAlbum = currentItem.album;
        String itemYear = currentItem.year;
        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
        boolean hasYear = itemYear != null && itemYear.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          itemTitle += " (";
          if (hasArtist) {
            itemTitle += itemArtist;
            if (hasAlbum) {
              itemTitle += ", " + itemAlbum;
            }
            if (hasYear) {
              itemTitle += ", " + itemYear;
            }
          } else if (hasAlbum) {
            itemTitle += itemAlbum;
            if (hasYear) {
              itemTitle += ", " + itemYear;
            }
          } else if (hasYear) {
            itemTitle += itemYear;
          }
          itemTitle += ")";
        }
        nowPlaying = itemTitle;
        if (currentItem.isRemote()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += currentItem.uri;
        }
      } else {
        String itemUri = currentItem.uri;
        if (itemUri != null && itemUri.length() > 0) {
          nowPlaying = currentItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  private void setTotalTime(String totalTime) {
    // The time views are looked up on first use and cached; onStop leaves them in place while it
    // drops the title view and the seek bar.
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void resetSeekBar() {
    // Lookup on demand lets this run before refreshPlaybackUi has cached the seek bar.
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private String getRingtoneTypeName(int ringtoneType) {
    // Callers pass only the three RingtoneManager types used here; any other value throws.
    switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void setRingtone(int playlistIndex, int ringtoneType) {
    // The checks run in order: external storage mounted, item found, not a live stream, and a
    // phone present for the TYPE_RINGTONE case. Each failure shows a toast and stops. On success
    // SetRingtoneService receives the item, the playlist folder and the type.
    AudioItem item = null;

    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      if (playlist.isValidIndex(playlistIndex)) {
        item = playlist.getItem(playlistIndex);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          return;
        }
        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent bgIntent = new Intent(this, SetRingtoneService.class);
        bgIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
        bgIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        bgIntent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(bgIntent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Main service connection.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTitleBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // Add this playlist to the service
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoStart(false); // Do not start playback yet
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoStart(false); // Do not start playback yet
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        if (autoPlayTrack >= 0) {
          boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Cache service connection.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchCache(DOWNLOADS_FILENAME);
      audioCacheService.mergeCache(MAIN_CACHE_FILENAME);
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheServiceBound = false;
      pendingLoader = null;
    }
  };

  /**
   * Plays a track at the specified index in the playlist.
   */
  private void playTrackAt(int playlistIndex) {
    // The current index is set first so the adapter and the service agree on the track. Nothing is
    // sent when the adapter has no item at that index or the service is not bound. Clearing
    // trackTitleView makes the next refresh look the title view up again and rewrite it. If the
    // connection was lost, the same play intent is used to bind again.
    if (playlist != null) {
      playlist.setCurrentIndex(playlistIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(playlistIndex);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoStart(false);
      Intent bgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      bgIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlistIndex);
      startService(bgIntent);
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(bgIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Created while the activity is constructed on the main thread, so runnables posted from task
   * callbacks run on the UI thread.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Overwritten in onStart from the podcast preferences.
   */
  PlayerType playerType = PlayerType.STREAM;

  @Override
  public void onClick(View view) {
    if (view == null) { return; }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent bgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        bgIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        bgIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
        startService(bgIntent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent bgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(bgIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent bgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(bgIntent);
      }
    } else if (id == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        Intent bgIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(bgIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent bgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(bgIntent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch(repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  // Blinks the current time while playback is paused
  Blinker titleBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the current-time view's visibility; nothing happens before the view has
      // been looked up.
      if (currentTimeView == null) { return; }
      if (titleBlinkVisible) {
        currentTimeView.setVisibility(View.VISIBLE);
      } else {
        currentTimeView.setVisibility(View.INVISIBLE);
      }
      titleBlinkVisible = !titleBlinkVisible;
    }
  });

  /**
   * Starts false, so the first tick hides the time and the second shows it again.
   */
  private boolean titleBlinkVisible = false;

  private void startTitleBlink() {
    // Called on pause; the time view keeps blinking until resetTitleBlink or onStop.
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  private void resetTitleBlink() {
    // Stops the blinking and forces the time visible; it does nothing until the time view has been
    // looked up.
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void refreshPlaybackUi() {
    // Looked up again on every call because onStop drops the cached seek bar.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar == null) {
      // Not visible
      return;
    }

    // Without a service playing this playlist, the bar is disabled and zeroed, the title shows
    // no_track and the list redraws.
    if (audioService == null || !isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetTitleBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    } else {
      seekBar.setEnabled(true);

      // The seek bar's maximum is the track duration. A position of -1 shows as 0:00, and while
      // playing progressUpdater begins ticking once a second.
      if (audioService.hasTrack()) {
        int durationMillisecs = audioService.getDuration();
        seekBar.setMax(durationMillisecs);

        // The title is only overwritten when it has not been set yet or still shows the
        // placeholder, so an error message stays visible.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          String text = TimeFormatter.format(currentPosition);
          setCurrentTime(text);
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int totalTimeMillisecs = audioService.getDuration();
        String totalTimeText = totalTimeMillisecs != -1 ? TimeFormatter.format(totalTimeMillisecs) : "0:00";
        setTotalTime(totalTimeText);
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags seek, and only while the service plays this playlist; the time label
          // follows the drag in any case.
          if (fromUser && audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
      });

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void setTrackTitle(String newTitle) {
    // statusText is updated even when the view is missing, so later comparisons see the latest
    // text.
    statusText = newTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(newTitle);
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only when the caller says playing and the service holds this
    // playlist; exactly one of play and pause is visible at a time.
    playing = playing && isPlayingCurrentPlaylist();
    int visibility;
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      visibility = playing ? View.GONE : View.VISIBLE;
      playButton.setVisibility(visibility);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      visibility = playing ? View.VISIBLE : View.GONE;
      pauseButton.setVisibility(visibility);
    }
  }

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Each run reschedules itself one second later while the service is playing, so the chain
      // ends by itself on pause or stop.
      if (audioService == null) { return; }
      if (seekBar == null) { return; }
      int currentPosition = audioService.getPosition();
      if (currentPosition != -1) {
        seekBar.setProgress(currentPosition);
        setCurrentTime(TimeFormatter.format(currentPosition));
      } else {
        seekBar.setProgress(currentPosition);
        setCurrentTime("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share entry is pinned to the toolbar when enabled. The refresh entry is kept and
    // captured only when needRefreshAction is set, and an animation requested earlier starts now.
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(mi, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share:
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String itemTitle = audioService.getNowPlayingText();
          if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, itemTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          nowPlaying = buildNowPlayingText(currentItem);
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent bgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(bgIntent);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (handled) {
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item, child;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          child = sub.findItem(R.id.shuffle_mode_off);
        } else {
          child = sub.findItem(R.id.shuffle_mode_on);
        }
        if (child != null) {
          child.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        repeatMode = getRepeatMode();
        switch(repeatMode) {
          case ALL_TRACKS:
            child = sub.findItem(R.id.repeat_mode_all);
            break;
          case ONE_TRACK:
            child = sub.findItem(R.id.repeat_mode_single);
            break;
          default:
            child = sub.findItem(R.id.repeat_mode_off);
            break;
        }
        if (child != null) {
          child.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  private static final int
      DIALOG_TRACK_INFO_ID = 2,
      DIALOG_GETTING_TRACK_INFO_ID = 3;

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO_ID:
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_TRACK_INFO_ID:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running metadata task and drops the pending
        // item, so its callbacks no longer point at a live request.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoLoadTask != null) {
              infoLoadTask.cancel(true);
              infoLoadTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO_ID: {
        // Chooses the task by track kind: live streams use RemoteInfoTask unless the same stream
        // failed last time, assets open a descriptor under the playlist folder, and everything
        // else uses UrlInfoTask. For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
        AudioItem trackItem = pendingTrackItem;
        if (trackItem != null) {
          if (trackItem.type.isLiveStream()) {
            if (hasChangedHtml(trackItem.uri)) {
              pendingTrackItem = trackItem;
              RemoteInfoTaskCallback callback = new RemoteInfoTaskCallback(trackItem);
              RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
              infoLoadTask = remoteTask;
              remoteTask.execute(new String[]{ trackItem.uri });
            } else {
              showTrackInfo(trackItem, StreamInfo.empty());
            }
          } else {
            pendingTrackItem = trackItem;
            Audio445429TrackInfoCallback callback = new Audio445429TrackInfoCallback(this, trackItem);
            if (trackItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              infoLoadTask = assetTask;
              try {
                String uri = trackItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                String relativeUrl = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(relativeUrl) });
              } catch (IOException e) {
                e.printStackTrace();
                infoLoadTask = null;
                pendingTrackItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                  });
                }
              }
            } else {
              UrlInfoTask urlTask = new UrlInfoTask(callback);
              infoLoadTask = urlTask;
              urlTask.execute(new String[]{ trackItem.uri });
            }
          }
        } else {
          // With no pending item, for example after recreation without a fetch, the progress
          // dialog is removed again.
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
              }
            });
          }
        }
        break;
      }
      case DIALOG_TRACK_INFO_ID: {
        // Each section shows only when its text is non-empty. The scroll offset is restored after
        // layout through a post, and only when a description is present.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            String title = trackInfoTitle;
            if (title != null && title.length() > 0) {
              titleView.setText(trackInfoTitle);
            } else {
              titleView.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // After the system settings screen, the stored ringtone request is retried if the permission
    // is now granted and a request is pending; otherwise it is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingPlaylistIndex != -1) {
          startSetRingtoneWithPermission(pendingRequestCode, pendingPlaylistIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingPlaylistIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDestroy() {
    // Cancelling the metadata task and dropping the service reference keep late callbacks from
    // acting on this destroyed activity.
    if (infoLoadTask != null) {
      infoLoadTask.cancel(true);
      infoLoadTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only manager-backed playlists are refreshed. An EXPANDED status expands again and a SAVED
    // status reloads with a 24-hour age limit.
    if (!playlistExpandable) { return; }
    AdLoader.reset();
    PlaylistStatus status = Audio445429_PlaylistManager.readStatus(this);
    if (status == PlaylistStatus.EXPANDED) {
      // Copy to memory if expanded
      expandPlaylist();
    } else if (status == PlaylistStatus.SAVED) {
      // Refresh if saved
      loadPlaylist(86400000L);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player type is read fresh from preferences on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Start service
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent bgIntent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
      bgIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
      bindService(bgIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    AudioServiceReceiver audioReceiver = this.audioReceiver;
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.MELTEREL.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      this.audioReceiver = audioReceiver;
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }

    SetRingtoneReceiver ringtoneReceiver = this.ringtoneReceiver;
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      this.ringtoneReceiver = ringtoneReceiver;
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }

    PlaylistManagerReceiver playlistReceiver = this.playlistReceiver;
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.MELTEREL.Audio445429.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.MELTEREL.Audio445429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.MELTEREL.Audio445429.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.MELTEREL.Audio445429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.MELTEREL.Audio445429.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      this.playlistReceiver = playlistReceiver;
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
      }
    }

    // Brings the transport bar up to date at once, before any service callback arrives.
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    // A manager-backed playlist is saved unless the manager is already saving or expanding. The
    // sync pass is cancelled, both services unbound and all receivers removed. Blinking stops with
    // the time left visible, and cached title and seek views are dropped so the next start finds
    // them again.
    super.onStop();

    // Save playlist
    if (playlistExpandable && !Audio445429_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    CacheSyncTask cacheSyncTask = this.cacheSyncTask;
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    AudioServiceReceiver audioReceiver = this.audioReceiver;
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      this.audioReceiver = null;
    }

    SetRingtoneReceiver ringtoneReceiver = this.ringtoneReceiver;
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    PlaylistManagerReceiver playlistReceiver = this.playlistReceiver;
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      this.playlistReceiver = null;
    }

    titleBlinker.stop();
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the content ad into the same layout that onCreate uses.
    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Obtained first because onStart registers receivers through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio445429_activity_title);

    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    {
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
        prevButton.setOnClickListener(this);
      }
    }
    {
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
        nextButton.setOnClickListener(this);
      }
    }
    {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
        shuffleIndicator.setOnClickListener(this);
      }
    }

    {
      ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
        repeatIndicator.setOnClickListener(this);
      }
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = ActivityUtils.getThemeColor(this);
    }

    // restartingPlaylist is true when recreation interrupted a metadata fetch; together with an
    // open info dialog it makes the load ignore the stored playlist's age.
    boolean restartingPlaylist;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      metadataFailedHtml = savedInstanceState.getString(METADATA_FAILED_HTML);
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      restartingPlaylist = pendingTrackItem != null;

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(ACTION_BUTTON_READY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    } else {
      restartingPlaylist = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is idle, an expandable playlist is loaded through it, and any other
    // playlist is built at once from the resource arrays and shown. When the manager is busy, only
    // the flags are set on a fresh start and the spinner runs while expanding; the manager's
    // broadcast installs the result.
    if (!Audio445429_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio445429_track_types, R.array.Audio445429_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // 0 asks for a fresh load; 86400000 milliseconds is 24 hours, used on a normal launch.
        long ageLimit = 0;
        if (!showingTrackInfo && !restartingPlaylist) {
          ageLimit = 86400000L;
        }
        loadPlaylist(ageLimit);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander = expander.addTracks(this, R.array.Audio445429_track_files, R.array.Audio445429_track_titles,
            R.array.Audio445429_track_descriptions, R.array.Audio445429_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();

        updateAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        // Not restarting - need to determine if this playlist was saved
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio445429_track_types, R.array.Audio445429_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio445429_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Routes the hardware volume keys to the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 derives the accent color from the toolbar theme; onToolbarSwatchReady may later pass an
    // override.
    applyThemeColors(-1);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int overrideColor) {
    // -1 means no swatch color; the controls background is tinted only for a real color, and the
    // override still goes to applyThemeColors.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout ctrlLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (ctrlLayout != null) {
        ctrlLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(overrideColor);
  }
}
