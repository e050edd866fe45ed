/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService. The list is built from resource arrays in onCreate, or is
 * loaded, expanded and saved by a playlist manager service whose answers arrive as local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the player service and registers
 * the receivers, and onStop unbinds, unregisters and saves. Player broadcasts drive the seek bar,
 * time labels and title. Shuffle and repeat modes are kept in shared preferences and applied to
 * both the activity's playlist and the service's one. A long press on a row offers track info,
 * sharing, cache actions and setting the track as a ringtone, notification or alarm sound after a
 * chain of permission checks.
 */
package com.mivorio.dev781143.app1024885;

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

public class Audioplayer_1590728845_614d2c2bc5 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}



	/**
	 * Registered in onStart for five player actions on the local broadcast manager, and
	 * unregistered in onStop. Every broadcast is ignored unless the service's playlist matches
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Returning early keeps broadcasts about a playlist from another screen from moving
			// this screen's seek bar, buttons or title.
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev781143.app1024885.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.STATE");
				intent.getIntExtra("com.mivorio.dev781143.app1024885.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException when the extra names no PlayerState
				// constant, and NullPointerException when the extra is missing.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
				switch (state) {
					// While preparing, the title comes from the service, the pause button shows,
					// any blinking stops and the time starts again at 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayerViews();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					// Paused is the only state that starts the blinking time; each other state
					// calls resetTimeBlink to stop it.
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before the
						// progress is reset.
						if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// statusText holds the last text given to setTrackTitle. A stopped player
						// blanks the title unless the title already shows the no-track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are rebound after every state change. recyclerView is set in onCreate,
				// before any receiver is registered in onStart.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev781143.app1024885.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar, whose maximum
					// updatePlayerViews sets from getDuration. A missing extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev781143.app1024885.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev781143.app1024885.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.NOW_PLAYING_TEXT");
				// Non-empty text is kept, except when the service is stopped and the title is not
				// the placeholder; then the title is blanked. Missing or empty text shows the
				// no-track placeholder.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null) {
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.mivorio.dev781143.app1024885.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev781143.app1024885.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev781143.app1024885.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}


	/**
	 * Handles the playlist manager's answers. LOADED adopts the manager's playlist and saves it.
	 * NOT_LOADED starts an expansion. EXPANDED adopts the playlist without saving and hides the
	 * refresh spinner. ERROR with ERROR_EXPANDING also hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because isSamePlaylist is
				// checked against the old list. The value is also true when the service has no
				// playlist at all.
				boolean playlistInUse = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap so the new playlist keeps the shuffle and
				// repeat choices already in effect.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audioplayer_1590728845_614d2c2bc5_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The field already points at newPlaylist here. syncServicePlaylist therefore
					// carries the service's current track over into the new list when the service
					// held a matching one.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Writes the adopted list back through the manager, which then broadcasts
					// PLAYLIST_SAVED. That action is ignored below.
					savePlaylist();
					if (playlistInUse) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerViews();
					// When the service was left paused on this playlist, the time resumes blinking
					// after the swap.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Paused) {
							if (timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When there is no saved playlist, one is built from the resource arrays through
				// expandPlaylist, which answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistInUse = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audioplayer_1590728845_614d2c2bc5_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (playlistInUse) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager has no playlist, so an expansion
				// never leaves it spinning.
				hideRefreshAction();
			} else if (!"com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws when the STATUS extra is not the name of a PlaylistStatus
					// constant.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
						} break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Also the base of getAnalyticsEventName: "Audio" is lower-cased and "_event" is appended,
	 * which gives "audio_event".
	 */
	private static final String ANALYTICS_EVENT_ACTIVITY_TYPE = "Audio";

	/**
	 * Preferences file that holds only the shuffle and repeat modes. The list position, player
	 * state and track-info flag go to the activity's own getPreferences store instead.
	 */
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev781143.app1024885.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVE_TRACK_GETTING = "GettingTrackInfo";
	private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVE_REFRESH_VISIBLE = "StartProgressWhenActionReady";
	private static final String SAVE_NEED_REFRESH = "NeedRefreshAction";
	private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVE_STATUS_TEXT = "StatusText";

	/**
	 * Static, so every instance of this activity shares it. isToolbarEnabled returns it.
	 */
	private static boolean enabledByDefault = true;
	private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

	/**
	 * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	/**
	 * Mirrors the title text. It is compared with the no-track placeholder to decide when the
	 * title may be replaced, and it is saved in the bundle.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can outlive a disconnect.
	 * Most callers check it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection. When it is null, the cache actions in the context menu start
	 * AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcasts;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;

	/**
	 * Content of the track-info dialog (id 2). It is filled by showTrackInfo and the fetch
	 * callbacks, saved and restored through the bundle, and written into views by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingTrack is the track whose info the progress dialog (id 3) waits on, and pendingTask is
	 * the running fetch. Both are cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	/**
	 * volatile, so a value written on one thread is seen by reads on another thread.
	 */
	volatile String lastFailedStreamUri;

	/**
	 * True when the resource track list must be expanded through the manager. It decides whether
	 * onStop saves and onRestart reloads or expands.
	 */
	private boolean playlistExpandable;
	/**
	 * Set to false in onCreate. When true, onServiceConnected or refreshPlaylistView starts track
	 * 0.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only after onCreateOptionsMenu keeps the refresh item. refreshVisible records a
	 * request to show the spinner that arrived before the menu existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshVisible;
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is open. Its OK button and cancel listener set it back to
	 * false.
	 */
	boolean showingTrackInfo;

	/**
	 * This screen's playlist. After onServiceConnected adopts a matching service list, it is the
	 * same instance the service plays.
	 */
	private Playlist playlist;

	private AudioCacheControl cacheDialogItem;

	/**
	 * The views are looked up lazily. onStop sets seekBar and titleView to null so they are found
	 * again after a restart.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * -1 means not resolved yet. onCreate resolves it once through AppLabel.resolve, and the share
	 * paths use it as fallback text.
	 */
	int fallbackTitleRes = -1;

	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and the row index waiting for a
	 * permission answer. -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingRequestItem = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Both tints start from the same fixed value until applyThemeColors replaces them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound holds from onServiceConnected until a disconnect or onStop. bindRequested holds
	 * from the bindService call until onStop, so onStart does not bind again while a connection is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Each flag gates one context-menu entry and its handler in onContextItemSelected.
	 * shareMenuShown gates the toolbar share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	private boolean timeVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	private int lastRotation = -1;
	/**
	 * Row index from the "AutoPlayTrack" intent extra, or -1. It is used once by
	 * onServiceConnected or refreshPlaylistView, whichever first runs with both a playlist and a
	 * service, and then reset.
	 */
	private int pendingAutoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service. get() may yield null, which is why
			// the code below checks audioService again.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlayerViews();

			// A service that is already paused on this playlist makes the time blink right after
			// binding.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlayerState state = audioService.getState();
				if (state == AudioService.PlayerState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service holds a non-empty list that matches ours, the activity adopts
				// the service's instance so both share one current index and state. A non-matching
				// list is left alone. An empty or missing list is replaced with ours.
				boolean serviceHasNoPlaylistOrItIsEmpty = servicePlaylist == null || servicePlaylist.size() == 0;
				if (!serviceHasNoPlaylistOrItIsEmpty) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Playlists match, adopt the service's playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service has no playlist set, so use ours for it
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Here the autoplay track starts unconditionally. refreshPlaylistView, which
				// handles the case where the playlist arrives after the bind, starts it only when
				// the service is stopped, or paused on another list.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Runs even when the service reference came back null, so the icons always reflect the
			// stored modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Leaves audioService and bindRequested as they are. Only onDestroy and onStop reset
			// those.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Binds the cache service, then selects one cache data file and preloads another by
			// name.
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile("Audioplayer_1590728845_614d2c2bc5_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// A disconnect also drops any cache item the dialog refers to.
			cacheDialogItem = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkController timeBlinker = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null) { return; }
			if (seekBar == null) { return; }
			int pos = audioService.getPosition();
			// -1 means the position is unknown. The bar still receives -1, but the label shows
			// 0:00.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the "listening to" text. Title "Song", album "A" and year "1999" give "Song (A,
	 * 1999)". Artist alone gives "Song (B)". A network track adds a space and its uri. With no
	 * title the uri stands alone, and a null track yields the format with empty text.
	 */
	private String nowPlayingText(AudioItem track) {
		String trackTitle = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				trackTitle = title;
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle = trackTitle + " (";
					if (hasAlbum) {
						trackTitle = trackTitle + album;
						if (hasArtist) {
							trackTitle = trackTitle + ", " + artist;
						}
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (hasArtist) {
						trackTitle = trackTitle + artist;
						if (hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else {
						if (hasYear) {
							trackTitle = trackTitle + year;
						}
					}
					trackTitle = trackTitle + ")";
				}
				// The uri is appended only when the title exists. Untitled tracks already use the
				// uri as their whole text.
				if (track.hasNetworkUri()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + track.uri;
				}
			} else {
				String path = track.uri;
				if (path != null && path.length() > 0) {
					trackTitle = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. With storage
	 * permission already granted, the sound is set at once and the pending values are cleared.
	 * Otherwise the system request goes out, after a rationale dialog when one is due, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestRingtonePermission(int requestCode, final int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingRequestItem = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog passes the same listener to both buttons, so `which`
						// tells OK from Cancel. Any answer other than OK clears the pending
						// request.
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audioplayer_1590728845_614d2c2bc5.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingPermissionRequest);
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingRequestItem = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingRequestItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRequestItem = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingRequestItem = -1;
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it sets refreshVisible
	 * so onCreateOptionsMenu shows the spinner once the menu is built.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshVisible = false;
		} else {
			refreshVisible = true;
		}
	}

	/**
	 * Also clears refreshVisible, so a later onCreateOptionsMenu does not show the spinner again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshVisible = false;
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAge as MAX_AGE_MILLISECS. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent pmIntent = new Intent("com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.action.LOAD",
				null, Audioplayer_1590728845_614d2c2bc5.this, Audioplayer_1590728845_614d2c2bc5_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME", "Audioplayer_1590728845_614d2c2bc5_playlist.json");
		pmIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(pmIntent);
	}

	/**
	 * Ends a fetch. It clears the pending state at once, then on the main thread closes the
	 * progress dialog, fills the track-info fields and opens dialog 2. Artist, album and year are
	 * blanked on this path.
	 */
	void showTrackInfo(final AudioItem track, final DownloadResult result) {
		pendingTask = null;
		pendingTrack = null;
		// Update UI on main thread
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastDescription = "";
					// result is compared with == against DownloadResult.empty(). Any other result
					// adds its description under the title and builds the status text: online or
					// offline, current and unique listeners, peak, maximum and bitrate, one per
					// line.
					if (result != null && result != DownloadResult.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (result.getDescription().length() == 0) {
							trackInfoTitle = track.title;
						} else {
							// With description "Jazz", the title becomes the track title, two line
							// separators, then "Jazz".
							trackInfoTitle = track.title + lineSep + lineSep + result.getDescription();
						}
						int status = result.online;
						if (status != 0) {
							shoutcastDescription = getString(R.string.metadata_status_online);
						} else {
							shoutcastDescription = getString(R.string.metadata_status_offline);
						}
						shoutcastDescription = shoutcastDescription + lineSep;
						shoutcastDescription = shoutcastDescription + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						shoutcastDescription = shoutcastDescription + lineSep;
						shoutcastDescription = shoutcastDescription + getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcastDescription = shoutcastDescription + lineSep;
						shoutcastDescription = shoutcastDescription + getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcastDescription = shoutcastDescription + lineSep;
						shoutcastDescription = shoutcastDescription + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = track.title;
					}
					trackInfoShoutcast = shoutcastDescription;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// An empty result for a uri not yet recorded is stored, so onPrepareDialog
					// skips downloading that uri again and shows the plain info instead.
					if ((result == DownloadResult.empty()) && isNewStreamUri(track.uri)) {
						lastFailedStreamUri = track.uri;
					}
				}
			});
		}
	}

	// Used by the track info callbacks (the TrackTagsListener and ShowPlainTrackInfo pieces) in the order showTrackInfo does the same steps.
	void stopCycleTrackInfoTask() { pendingTask = null; pendingTrack = null; }
	/**
	 * Resets the scroll, so the next info dialog opens at the top.
	 */
	void cleanUpTrackInfo() { trackInfoScrollY = 0; }
	/**
	 * Writes the flag to the activity's own preferences with apply(), which stores it
	 * asynchronously. This is separate from the instance bundle.
	 */
	void saveShowingTrackInfo() { getPreferences(MODE_PRIVATE).edit().putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo).apply(); }

	/**
	 * SEQUENTIAL and any other mode set the shuffle drawable with the dim tint. SHUFFLE only
	 * changes the tint to activeColor and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				} break;
				case SHUFFLE: {
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				} break;
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				} break;
			}
		}
	}

	/**
	 * Applies the mode to this playlist first, shuffling it for SHUFFLE, then to the service's
	 * list. The mode is then stored with a synchronous commit, and a toast appears only when text
	 * is given; the options menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toasterText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// This local shadows the field. this.playlist below still refers to the activity's list.
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled only when there is no activity list or sameOrder
				// reports the two lists in different orders, so a list that already matches is not
				// shuffled a second time.
				if (this.playlist == null || !playlist.sameOrder(this.playlist)) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_PLAYLIST_MODE, mode.name());
				edit.commit();
			}
		}
		if (toasterText != null && toasterText.length() > 0) {
			showToast(toasterText);
		}
	}

	/**
	 * Picks the drawable and tint for the repeat mode. ONE_TRACK uses the repeat-one drawable, and
	 * OFF or unknown modes get the dim tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				} break;
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				} break;
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This call replaces the filter set on the line above, so ALL_TRACKS ends with
					// the activeColor tint.
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				} break;
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				} break;
			}
		}
		
	}

	/**
	 * Sends the mode to the service and the playlist, updates the icon and stores the mode name
	 * with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toasterText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}
		if (toasterText != null && toasterText.length() > 0) {
			showToast(toasterText);
		}
	}

	/**
	 * The same listener serves OK and Cancel. A dismissal by back or an outside touch goes to
	 * onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while the service plays this screen's playlist. Otherwise
		// the play button shows, so exactly one of the two is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updatePlayerViews() {
		// Looks up the seek bar again on every call and does nothing when the layout lacks it.
		// This method is the one place that moves the controls between the idle state and the
		// state tied to the service.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when it was never set or shows the placeholder, so
				// text set by a broadcast is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int pos = audioService.getPosition();
				String curTime;
				// -1 from getPosition or getDuration means unknown and is shown as 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					curTime = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
					curTime = "0:00";
				}

				setCurrentTime(curTime);
				String totTime;
				int dur = audioService.getDuration();
				if (dur != -1) {
					totTime = TimeFormatter.format(dur);
				} else {
					totTime = "0:00";
				}
				setTotalTime(totTime);

				if (audioService.isPlaying()) {
					// Starts the one-second progress chain. Each call made while playing posts
					// another run.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only user drags seek, because the setProgress calls in this class report fromUser as
			// false. The label follows the drag even when the service has switched to another
			// playlist.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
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
		} else {
			// With no service, or a service playing another list, the bar is disabled and every
			// label is reset to its idle value.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();
			// recyclerView is used without a null check. onCreate sets it before onStart first
			// calls this method.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetTimeBlink() {
		// Stopping the blinker can leave the time hidden mid-blink, so the view is made visible
		// again.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * False when there is no cache service or the name is null or empty. Otherwise it checks that
	 * the file exists at the path the cache service reports for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	// Hands the new playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing unless both the service and the new list are present. Without an old list,
		// the service simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// When the service holds the same playlist content, its current track is found in
				// the new list, first by the old list's current index if that still points at the
				// service's item, else by item and then by uri. Example: an item at 4 in the old
				// list and 2 in the new one sets the current index to 2.
				Playlist.prepare();
				// Callers set the playlist field to newPlaylist first, so this is false only when
				// the service already holds that exact instance. A different, non-matching
				// playlist makes the method return without touching the service.
				if (!oldPlaylist.isSameInstance(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) index = newPlaylist.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever an old list existed, before the service is
				// handed the new list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean isNewStreamUri(String uri) {
		// False for null, and for the url kept in lastFailedStreamUri, so a stream's metadata is not
		// fetched again from that url.
		return uri != null && !uri.equals(lastFailedStreamUri);
	}

	/**
	 * One Toast is reused, so quick successive messages replace the shown text instead of queuing
	 * new toasts. Null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the pending request, then asks before opening the system write-settings screen for
	 * this package with request code 50. onActivityResult picks up from there. Declining or
	 * cancelling clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingRequestItem = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev781143.app1024885"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingRequestItem = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingRequestItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingRequestItem = -1;
			}
		});
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * swatchColor -1 means none was given, so the active tint comes from the toolbar theme when
	 * one resolves. Otherwise the swatch is used as given.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeContext(this, themeId));
			}
		} else {
			activeColor = swatchColor;
		}

		// The shuffle and repeat icons use a dimmed tint while off, and switch to activeColor
		// while active.
		inactiveColor = activeColor;
		// Without a toolbar theme, inactiveColor stays equal to activeColor.
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.deriveInactiveColor(ThemeUtils.getThemeContext(this, themeId), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the dim tint here. updateShuffleIcon and updateRepeatIcon
		// switch them to activeColor when their mode is on.
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, an item at a valid index, a non-live
	 * source, and for the ringtone type a phone radio. Each failure shows a long toast. Only when
	 * all pass does SetRingtoneService get the item, folder and type.
	 */
	private void setAsRingtone(int playlistIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
				if (item != null) {
					if (item.source.isLive()) {
						// getRingtoneTypeName throws for any type other than the three
						// RingtoneManager types. Every caller in this class passes one of those.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev781143.app1024885.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev781143.app1024885.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void playTrack(int index) {
		// Moves the playlist's current index before reading the track, which comes from the
		// adapter and not from the playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = recyclerAdapter != null ? (AudioItem)recyclerAdapter.getItem(index) : null;
		if (track != null) {
			// Nothing happens until the service reference exists. Otherwise the service gets the
			// playlist and is started with its play action and the index.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				trackIntent.putExtra("com.mivorio.dev781143.app1024885.extra.TRACK_INDEX", index);
				// The service is started as well as bound, so it keeps playing after onStop
				// unbinds.
				startService(trackIntent);
				// Dropping titleView makes setTrackTitle look the view up again.
				titleView = null;
				// After a disconnect, the service is bound again; onServiceConnected then
				// refreshes the views.
				if (!serviceBound) {
					bindRequested = true;
					bindService(trackIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerViews();
				}
			}
		}
	}

	private static String getAnalyticsEventName() {
		return ANALYTICS_EVENT_ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			// Guards the resource lookup. Only the alarm, notification and ringtone types have a
			// name.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the title view cannot be found.
		statusText = text;
		if (titleView == null) { titleView = (TextView)findViewById(R.id.track_title); }
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Places an empty playlist, built with the same key as the resource playlist in onCreate and
	 * with the current modes, into the manager's shared slot. It then asks the manager to fill it
	 * from the four resource arrays and save it, and shows the spinner. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent pmIntent = new Intent("com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audioplayer_1590728845_614d2c2bc5_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audioplayer_1590728845_614d2c2bc5/playlist_" + 3;
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		// The manager's current playlist is set before the service is started, so the expansion
		// works on this builder's list.
		Audioplayer_1590728845_614d2c2bc5_PlaylistManager.setCurrentPlaylist(builder.build());

		pmIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590728845_614d2c2bc5_track_files);
		pmIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590728845_614d2c2bc5_track_titles);
		pmIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590728845_614d2c2bc5_track_descriptions);
		pmIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590728845_614d2c2bc5_track_types);

		pmIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME", "Audioplayer_1590728845_614d2c2bc5_playlist.json");
		pmIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);
		showRefreshAction();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) { return; }
		// The first call creates the adapter with this activity as row-click and context-menu
		// listener. Later calls only give the adapter the new playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audioplayer_1590728845_614d2c2bc5);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row saved by saveListState.
		restoreListIndex();
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(servicePlaylist);
				boolean serviceIsStopped = audioService.isStopped();
				// && binds tighter than ||, so the track starts when the service is stopped, or
				// when it is paused on another list. Example: a service playing another list
				// starts nothing, yet the pending request is still cleared.
				if (serviceIsStopped || audioService.isPaused() && !sameList) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(servicePlaylist);
				boolean serviceIsStopped = audioService.isStopped();
				if (serviceIsStopped || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode yields null only when getPrefs does. Then the playlist's mode, the service's
	 * mode and OFF are tried in that order.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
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
	 * A missing key defaults to OFF. valueOf throws when the stored string is not a RepeatMode
	 * name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * A missing key defaults to SEQUENTIAL. valueOf throws on a stored name that is not a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Reads "listIndex" from the activity's own preferences, defaulting to 0, and scrolls there.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is stored. NO_POSITION, as with an empty list, is stored
			// as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Player state and current index are stored beside the scroll position,
						// and commit writes them synchronously.
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent pmIntent = new Intent("com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1590728845_614d2c2bc5_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME", "Audioplayer_1590728845_614d2c2bc5_playlist.json");
		// Puts this playlist into the manager's shared slot before starting the SAVE request, so
		// the manager saves this list.
		Audioplayer_1590728845_614d2c2bc5_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pmIntent);
	}

	/**
	 * True whenever the service's list is the same playlist as ours, whatever the player state,
	 * including stopped. False when either side is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist)) {
				playing = true;
			}
		}
		return playing;
	}

	private boolean canWriteSettings() {
		boolean allowWrite = true;
		// Before Android M no special permission is needed, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowWrite = Settings.System.canWrite(this);
		}
		return allowWrite;
	}

	private boolean hasPhone() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
		// phone.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public final void onRowClick(int index) {
		// Negative indexes are ignored, and any other row starts through playTrack.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio. Notification and alarm entries do not.
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1590728845_614d2c2bc5_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_EVENT_ACTIVITY_TYPE;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return enabledByDefault;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads an ad into contentAdLayout again on the delayed callback, after the base class's
		// handling.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(View viewClicked) {
		if (viewClicked != null) {
			int id = viewClicked.getId();
			// Play hands the playlist and its current index to the service, or index 0 without a
			// playlist, and does nothing before the service reference exists.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					svcIntent.putExtra("com.mivorio.dev781143.app1024885.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					svcIntent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYER_TYPE", 0);
					startService(svcIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == R.id.prev) {
				// isPlayingThisPlaylist is true only when audioService is non-null, so the service
				// calls below are guarded. With no service on this list, prev and next only move
				// this playlist's current index and redraw the rows.
				if (isPlayingThisPlaylist()) {
					Intent svcIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(svcIntent);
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
				if (isPlayingThisPlaylist()) {
					Intent svcIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(svcIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat below cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.ShuffleMode mode = getShuffleMode();
				switch (mode) {
					case SEQUENTIAL: {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} break;
					default: {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					} break;
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					} break;
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					} break;
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					} break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request 50 returns from the write-settings screen. If writing is still refused, the
			// pending request is dropped. Otherwise the storage-permission step continues with the
			// saved code and row.
			case 50: {
				if (!canWriteSettings()) {
					pendingPermissionRequest = -1;
					pendingRequestItem = -1;
				} else if (pendingPermissionRequest != -1 && pendingRequestItem != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingRequestItem);
				}
			} break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int itemIndex = item.getItemId();
		// An item id of -1 carries no row, so the base class handles the item.
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (groupId) {
			case 1: {
				// The ringtone, notification and alarm groups first need permission to write
				// system settings, then storage permission. Both steps keep the request code and
				// row in the pending fields.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
			} break;
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
			} break;
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
			} break;
			case 4: {
				if (shareEnabled) {
					String shareText;
					Intent sendIntent = null;
					if (playlist != null) {
						// The index came from a menu built only for valid rows.
						AudioItem track = playlist.getItem(itemIndex);
						if (track != null) {
							shareText = nowPlayingText(track);
							// nowPlayingText wraps its text in the listening-to format, and the
							// app label is the fallback when the result is empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppLabel.resolveName(this, fallbackTitleRes));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
			} break;
			case 6: {
				if (playlist != null) {
					final AudioItem track = playlist.getItem(itemIndex);
					if (track != null) {
						// pendingTrack must be set before showDialog(3), because onPrepareDialog
						// for that dialog reads it to start the fetch.
						pendingTrack = track;
						showDialog(3);
					}
				}
			} break;
			case 12: { // Download
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemIndex);
					// Only cacheable, non-live tracks are downloaded. The bound cache service
					// queues the download directly; otherwise an intent starts the service.
					if (track != null && track.isCacheable() && !track.source.isLive()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(track.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev781143.app1024885.AudioCache.action.DOWNLOAD",
									null, Audioplayer_1590728845_614d2c2bc5.this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			} break;
			case 13: { // Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
			} break;
			case 19: { // Delete
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteFile(track.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev781143.app1024885.AudioCache.action.DELETE",
									null, Audioplayer_1590728845_614d2c2bc5.this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
			} break;
			case 14: { // Play
				playTrack(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} break;
			case 15: { // Play
				playTrack(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} break;
			// Builds a PendingIntent that plays this row through AudioService, with the playlist
			// id, manager key prefix, title and a nested PendingIntent that reloads the saved
			// playlist, and hands it to the download so playback starts afterward.
			case 11: { // Download and play
				if (playlist != null) {
					final AudioItem track = playlist.getItem(itemIndex);
					if (track != null && track.isCacheable() && !track.source.isLive()) {
						// Each PendingIntent gets a fresh request code from NotificationIds, so
						// the two created here do not match each other or earlier ones.
						int requestCode = NotificationIds.nextId();
						Playlist autoPlaylist = playlist;
						String title = track.title;

						Intent playIntent = new Intent("com.mivorio.dev781143.app1024885.audio.action.PLAY", null, Audioplayer_1590728845_614d2c2bc5.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev781143.app1024885.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYER_TYPE", 0);
						if (autoPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYLIST_ID", autoPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590728845_614d2c2bc5_PlaylistManager.getKeyPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev781143.app1024885.extra.TITLE", title);
						}
						Intent playlistIntent = Audioplayer_1590728845_614d2c2bc5_PlaylistManager.createLoadIntent(this, "Audioplayer_1590728845_614d2c2bc5_playlist.json");
						playIntent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), playlistIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(Audioplayer_1590728845_614d2c2bc5.this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, autoPlayIntent);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev781143.app1024885.AudioCache.action.DOWNLOAD",
										null, Audioplayer_1590728845_614d2c2bc5.this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audioplayer_1590728845_614d2c2bc5.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			} break;
			case 17: { // Stop
				if (audioService != null && playlist != null) {
					// Stop, and pause below, act only when the row is the current item of the
					// playlist the service holds.
					boolean currentSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (currentSelected) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1590728845_614d2c2bc5.this, audioService.getClass());
						startService(intent);
					}
				}
			} break;
			case 16: { // Pause
				if (audioService != null && playlist != null) {
					boolean currentSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (currentSelected) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audioplayer_1590728845_614d2c2bc5.this, audioService.getClass());
						startService(intent);
					}
				}
			} break;
			case 18: { // Rewind to start
				if (audioService != null && playlist != null) {
					boolean stopTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					boolean needListRefresh = false;
					// Rewind seeks to 0 only for the current item. With a bound cache service, the
					// row's cached size is set to 0 either way, and the list is then redrawn.
					if (stopTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(itemIndex), 0);
						}
						needListRefresh = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(itemIndex), 0);
						needListRefresh = true;
					}
					if (needListRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} break;
			default: {
				return super.onContextItemSelected(item);
			}
		}
		// Every handled group returns true. Unknown groups went to the base class in the default
		// branch.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and the list, restores the bundle, reads the autoplay row, then
		// builds the playlist from resources or asks the manager, and finally applies theme tints.
		super.onCreate(savedInstanceState);
		localBroadcasts = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1590728845_614d2c2bc5_activity_title);
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID keeps the inflated layout's own ids, which the findViewById
			// calls below rely on.
			musicStub.setInflatedId(View.NO_ID);
			// When the stub cannot be inflated, it is hidden so no empty area shows.
			if (musicStub.inflate() == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) { button.setOnClickListener(this); }
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) { button.setOnClickListener(this); }
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) { button.setOnClickListener(this); }
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) { button.setOnClickListener(this); }
		// recyclerView is looked up without a null check. The rest of the class relies on it being
		// present.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackTitleRes == -1) {
			fallbackTitleRes = AppLabel.resolve(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			// Restores lastFailedStreamUri from the key onSaveInstanceState writes, so a uri
			// recorded as failed stays skipped after recreation.
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVE_TRACK_GETTING);
			// A saved pendingTrack means a fetch was running when the state was saved, which also
			// counts as restoring track info.
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshVisible = savedInstanceState.getBoolean(SAVE_REFRESH_VISIBLE);
			needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 means no autoplay. Otherwise the row starts once both the playlist and the
			// service are ready.
			pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// The manager is not loading or expanding. An expandable playlist is loaded or expanded through
		// the manager, and a fixed one is built from resources right here.
		if (!Audioplayer_1590728845_614d2c2bc5_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590728845_614d2c2bc5_track_types, R.array.Audioplayer_1590728845_614d2c2bc5_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to a day old is used unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
				plBuilder.key = "Audioplayer_1590728845_614d2c2bc5/playlist_" + 3;
				Playlist.PlaylistBuilder resBuilder = plBuilder.withTracks(this, R.array.Audioplayer_1590728845_614d2c2bc5_track_files, R.array.Audioplayer_1590728845_614d2c2bc5_track_titles, R.array.Audioplayer_1590728845_614d2c2bc5_track_descriptions, R.array.Audioplayer_1590728845_614d2c2bc5_track_types);
				resBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				resBuilder.shuffleMode = getShuffleMode();
				resBuilder.repeatMode = getRepeatMode();
				resBuilder.ownerClassName = this.getClass().getName();
				// A fixed playlist is ready at once, so refreshPlaylistView can create the adapter
				// here.
				playlist = resBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh start. On
			// recreation they come from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590728845_614d2c2bc5_track_types, R.array.Audioplayer_1590728845_614d2c2bc5_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1590728845_614d2c2bc5_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		} break;
		case 3: {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
		} break;
		default: {
			dialog = super.onCreateDialog(id);
		} break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is forced into the toolbar with its icon when shareMenuShown is set, and removed
		// otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist can be refreshed. A spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshVisible) { showRefreshAction(); }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDestroy() {
		// Cancels any running fetch and drops the service reference. Unbinding itself happens in
		// onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean retval = false;
		switch (itemId) {
			case R.id.share: {
				String text = null;
				// The share text comes from the service's current track: "listening to" with its
				// title unless the title is the placeholder, plus the uri of a network track.
				// Without a track in the service, it comes from this playlist's current item.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					} else {
						text = "";
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasNetworkUri()) {
						if (text.length() > 0) { text = text + " "; }
						text = text + currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentTrack = playlist.getCurrentItem();
					text = nowPlayingText(currentTrack);
				} else {
					text = "";
				}
				// Empty text falls back to the app label in the listening-to format.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppLabel.resolveName(this, fallbackTitleRes));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
			} retval = true; break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} retval = true; break;
			case R.id.refresh: {
				// The scroll position is saved before expansion replaces the list, and
				// refreshPlaylistView restores it.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} retval = true; break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} retval = true; break;
			// The shuffle items leave retval false, so the base class also sees them.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
			} break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
			} break;
			case R.id.repeat_mode_off: {
				// The repeat items count as handled only when a playlist exists.
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					retval = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					retval = true;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					retval = true;
				}
			} break;
		}
		return retval || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the scroll row, current track and player state each time the screen is paused.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		// Runs on every showing. For dialog 2 each section (heading, rule, text) is shown only
		// when its text is non-empty, and an empty title shows the no-title string.
		super.onPrepareDialog(id, d);
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
						if (artistLine != null) { artistLine.setVisibility(View.GONE); }
						if (artistText != null) { artistText.setVisibility(View.GONE); }
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
						if (albumText != null) { albumText.setVisibility(View.GONE); }
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
						if (yearText != null) { yearText.setVisibility(View.GONE); }
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
						if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the restored
								// offset can apply.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
						if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
					}
				}
			} break;
			case 3: {
				// Starts the fetch that this dialog waits on. It ends in showTrackInfo, TrackTagsListener or ShowPlainTrackInfo.
				final AudioItem track = pendingTrack;
				if (track != null) {
					// For a live stream, the status is downloaded only when its uri is not the
					// last failed one. Otherwise the info opens at once with an empty result.
					if (track.source.isLive()) {
						if (isNewStreamUri(track.uri)) {
							pendingTrack = track;
							TrackInfoResult listener = new Audioplayer_1590728845_614d2c2bc5_StreamStatusListener(this, track);
							Downloader downloader = new Downloader(listener);
							this.pendingTask = downloader;
							downloader.execute(track.uri);
						} else {
							showTrackInfo(track, DownloadResult.empty());
						}
					} else {
						pendingTrack = track;
						final TrackInfoResult listener = new Audioplayer_1590728845_614d2c2bc5_TrackTagsListener(this, track);
						// Asset paths are relative to the playlist folder. Folder "music" and uri
						// "a.mp3" open "music/a.mp3".
						if (track.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							this.pendingTask = assetTask;
							try {
								String name = track.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									name = folder + "/" + name;
								}
								AssetFileDescriptor afd = getAssets().openFd(name);
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								if (mainHandler != null) {
									mainHandler.post(new Audioplayer_1590728845_614d2c2bc5_ShowPlainTrackInfo(this, track));
								}
							}
						} else {
							FileMetadataTask fileTask = new FileMetadataTask(listener);
							this.pendingTask = fileTask;
							fileTask.execute(track.uri);
						}
					}
				} else {
					// With no track to fetch, the progress dialog is removed on the next pass of
					// the main loop.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
			} break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the current shuffle and repeat modes. SEQUENTIAL
		// maps to "off" and any other shuffle mode to "on".
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.ShuffleMode currentMode = getShuffleMode();
				switch (currentMode) {
					case SEQUENTIAL: itemId = R.id.shuffle_mode_off; break;
					default: itemId = R.id.shuffle_mode_on; break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
					default: itemId = R.id.repeat_mode_off; break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int type = 0;
		switch (requestCode) {
			// Codes 1 to 3 come from requestRingtonePermission. When the first grant succeeds, the
			// saved row is set as that type of sound.
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					type = RingtoneManager.TYPE_RINGTONE;
					setAsRingtone(pendingRequestItem, type);
				}
			} break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					type = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtone(pendingRequestItem, type);
				}
			} break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					type = RingtoneManager.TYPE_ALARM;
					setAsRingtone(pendingRequestItem, type);
				}
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every code, granted or not, including codes handed to
		// the base class.
		pendingPermissionRequest = -1;
		pendingRequestItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When coming back, an expanded playlist is expanded again and a saved one is reloaded if
		// it is under a day old.
		if (playlistExpandable) {
			// The ad helper is told of the restart only when the playlist is expandable.
			AdHelper.onActivityRestart();
			PlaylistStatus playlistStatus = Audioplayer_1590728845_614d2c2bc5_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration-change instance is being retained. onPause sets the flag back
		// to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable(SAVE_TRACK_GETTING, pendingTrack);
		}
		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is saved only while the info dialog is open. Otherwise onCreate falls
		// back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVE_REFRESH_VISIBLE, refreshVisible);
		outState.putBoolean(SAVE_NEED_REFRESH, needRefreshAction);
		outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds with the START action only when neither bound nor waiting for a bind. The
		// receivers are each registered once and unregistered as a pair in onStop.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev781143.app1024885.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filters = new IntentFilter("com.mivorio.dev781143.app1024885.broadcast.STATE_CHANGED");
			filters.addAction("com.mivorio.dev781143.app1024885.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filters.addAction("com.mivorio.dev781143.app1024885.broadcast.POSITION_CHANGED");
			filters.addAction("com.mivorio.dev781143.app1024885.broadcast.TRACK_CHANGED");
			filters.addAction("com.mivorio.dev781143.app1024885.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcasts.registerReceiver(audioServiceReceiver, filters);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filters = new IntentFilter("com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_SET");
			filters.addAction("com.mivorio.dev781143.app1024885.SetRingtoneService.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcasts.registerReceiver(ringtoneReceiver, filters);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filters = new IntentFilter("com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filters.addAction("com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filters.addAction("com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filters.addAction("com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filters.addAction("com.mivorio.dev781143.app1024885.Audioplayer_1590728845_614d2c2bc5.PlaylistManager.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcasts.registerReceiver(playlistReceiver, filters);
			}
		}
		// Shows the idle controls until the service connects and onServiceConnected calls this
		// method again.
		updatePlayerViews();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved before the screen goes away unless the manager is
		// already saving or expanding (an expand ends in a save).
		boolean needPlaylistSave =
				playlistExpandable &&
				!Audioplayer_1590728845_614d2c2bc5_PlaylistManager.isSaving(this);
		if (needPlaylistSave) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also cancels a bind still pending. Both flags reset so the next onStart binds
		// again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcasts.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcasts.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcasts.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
		// primaryColor -1 means no swatch color, and the controls keep their background.
		// titleColor -1 makes applyThemeColors fall back to the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	// Brings the cache state of each playlist item in line with the files and the player
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Must be set before execute, because doInBackground uses it without a null check.
		 */
		Audioplayer_1590728845_614d2c2bc5 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean trackingChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// track, giving isSameTrack a non-null value to compare.
					AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistItems = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < playlistItems && !isCancelled(); ++itemIndex) {
						AudioItem item = activity.playlist.getItem(itemIndex);
						if (item != null) {
							String trackUri = item.uri;
							boolean itemIsCurrentTrack = item.isSameTrack(currentTrack);
							if (activity.cacheService.isTracked(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
								boolean cacheFileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.filename);
								// A cached flag with a missing file is cleared. A DOWNLOADED entry
								// without the flag is flagged when its file exists and reset to
								// NONE when it does not.
								if (cacheItem.cached) {
									if (!cacheFileExists) {
										activity.cacheService.setItemFlag(trackUri, false);
										trackingChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheFileExists) {
										activity.cacheService.setItemFlag(trackUri, true);
									} else {
										activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
									trackingChanged = true;
								}
								// The state comes from the entry fetched before the updates above,
								// so it is the state at the start of this pass.
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries are queued again only when auto-download is
								// enabled. PLAYING or STREAMING on any entry other than the
								// service's current track becomes STOPPED.
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.cacheService.enqueueDownload(item.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist ||
										!itemIsCurrentTrack) {
										activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
										trackingChanged = true;
									}
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. In any other state,
							// continue skips the change flag.
							if (playingThisPlaylist && itemIsCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								trackingChanged = true;
							}
						}
					}
				} else {
					// Without a service, only the flag and file reconciliation runs.
					int playlistItems = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < playlistItems && !isCancelled(); ++itemIndex) {
						AudioItem item = activity.playlist.getItem(itemIndex);
						if (item != null) {
							String trackUri = item.uri;
							if (activity.cacheService.isTracked(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filename)) {
										continue;
									}
									activity.cacheService.setItemFlag(trackUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filename)) {
										activity.cacheService.setItemFlag(trackUri, true);
									} else {
										activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								trackingChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return trackingChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object value) {
			Boolean trackingChanged = (Boolean)value;
			if (!isCancelled() && trackingChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// Supplies audio_main as the activity's layout.
		setContentView(R.layout.audio_main);
	}
}
