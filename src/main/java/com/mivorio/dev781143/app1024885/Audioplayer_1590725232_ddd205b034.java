/*
 * Runs an audio-player list screen: a RecyclerView of tracks plus play, pause, skip, shuffle and
 * repeat controls that send intents to a bound playback service, whose local broadcasts then
 * update the seek bar, title and buttons. The playlist is either built from resource arrays or
 * loaded and expanded by the playlist manager service, whose broadcasts hand it back to be
 * reconciled with the service's playlist. The playlist field, the service reference and the modes
 * saved in a named preferences file are shared by most methods. onStart binds and registers
 * receivers, and onStop undoes both. Track info runs in order: context menu, progress dialog,
 * metadata task, then showTrackInfo.
 */
package com.mivorio.dev781143.app1024885;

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
 * Acts as its own click listener for the control buttons and as the row-click and row-context-menu
 * listener of the PlaylistAdapter. refreshAdapter passes this three times when it creates the
 * adapter, so callbacks arrive on onClick, onRowClick and onCreateRowContextMenu.
 */
public class Audioplayer_1590725232_ddd205b034 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
    /**
     * Returned as the analytics activity type and, lowercased with "_event" appended, as the
     * analytics event name: "Audio" becomes "audio_event".
     */
    private static final String activityTag = "Audio";

    /**
     * Ids for the legacy managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. DIALOG_TRACK_INFO shows the fetched details, and DIALOG_GETTING_INFO is the
     * indeterminate progress shown while they are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the permission request codes 1 to 3, which reuse the context-menu group numbers.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Static fields
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable calls it with
     * this activity and "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Instance fields
    private int toolbarColor;
    /**
     * Copy of the last text given to setTrackTitleText, kept even when the view is not found.
     * updatePlayerUi and the broadcast receiver compare it with the no_track string to decide
     * whether to overwrite the title, and it survives rotation through the "StatusText" key.
     */
    private String statusText;
    /**
     * Taken from the binder in playbackConnection and set to null in onDestroy. Each use is
     * guarded by a null check or by isPlayingThisPlaylist, which also tests it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Assigned only by cacheConnection. While it is null, the download and delete menu actions
     * start AudioCacheService with an intent instead, and cancelling a download does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Layout inflated for DIALOG_TRACK_INFO. onPrepareDialog fills its views, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    // Track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the context-menu choice until
     * showTrackInfo, the cancel listener or onDestroy clears it. It is saved as a parcelable, and
     * a restored non-null value makes onCreate treat track info as being restored.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the stream whose status lookup last returned the empty result; isNewStreamUri refuses
     * to query it again. It is written inside a runnable posted by showTrackInfo and read
     * elsewhere, and volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastFailedStreamUri;

    /**
     * True when the track list can be expanded through the playlist manager. It decides whether
     * onRestart reloads the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present. onCreate starts
     * it at false, and the service connection and refreshAdapter clear it when they act on it.
     */
    private boolean autoPlayPending;

    // Lifecycle state
    private boolean isRetaining;

    // UI controls
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Remembers that the refresh indicator should be shown while the menu item does not exist yet;
     * onCreateOptionsMenu checks it and calls showRefreshAction.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and is restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It is replaced when the service already holds the same playlist,
     * when a fixed list is built in onCreate, and when the playlist manager broadcasts a loaded or
     * expanded list.
     */
    private Playlist playlist;
    private AudioCacheControl cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the fallback title resource has not been looked up yet. onCreate resolves it once
     * through AppLabel, and share texts use it when no track text is available.
     */
    int fallbackTitleRes = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row position of a set-as-sound
     * request that is waiting on a permission dialog or the settings screen. -1 in both means
     * nothing is pending, and every outcome of the request resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace the text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white and are replaced by applyThemeColors.
     * Shuffle and repeat icons use activeColor when their mode is on and inactiveColor when it is
     * off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is true from bindService until onStop, and serviceBound from
     * onServiceConnected until disconnect or onStop. onStart binds only when both are false, so
     * only one bind is outstanding at a time, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags that decide which context-menu entries are added. onContextItemSelected checks them
     * again, so choosing an item from groups 1 to 4 whose flag is false does nothing.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is pinned to the action bar with its icon; when false, it is
     * removed from the options menu.
     */
    private boolean shareInActionBar = true;

    /**
     * Visibility the blink runnable applies next to the current-time view; it is flipped after
     * each tick.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built the activity.
     * showTrackInfo and the dialog code post through it so dialog changes happen after the call
     * that triggered them returns.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Row to play once the playlist and service are both ready, read from the "AutoPlayTrack"
     * extra of the launching intent. -1 means no request, and the field is reset to -1 when the
     * request is used.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service binding started in onStart or playTrackAt, and reconciles the
     * activity's playlist with the service's playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. The service comes from its serviceReference, and
            // the checks below guard against that returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // A paused service playing this playlist makes the current-time text blink as soon as
            // the screen reconnects.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }
            // If the service already has a non-empty playlist and it is the same playlist, the
            // activity adopts the service's instance so both share its current index and state. If
            // the service has no playlist or an empty one, it receives the activity's list. A
            // different non-empty playlist is left in place, and the activity keeps its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // recyclerView has no null check here; onCreate sets it before onStart can
                        // bind.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit row from the launching intent takes precedence over the pending
                // request to play row 0. Either request is used once and then cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after the playlist may have been swapped, using the saved modes
            // or, as a fallback, the playlist's own modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives a cache service binding. On connect it selects "audio_cache.dat" and preloads this
     * screen's cache file by name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Audioplayer_1590725232_ddd205b034_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheStatus is dropped together with the binding; cacheService keeps its last
            // reference.
            cacheStatus = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, and nothing happens
     * while the view has not been found. startBlinking starts the controller when playback pauses,
     * and showTimeView stops it and leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second. Each run writes the position to the seek bar and time text,
     * and reposts itself only while the service reports playing. The loop therefore ends on pause
     * or stop, when onStop nulls seekBar, or when audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 means the service has none, so the text reads "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. If the item has a title, any of artist, album and year
     * are added in parentheses, comma-separated in that order: title "Song", artist "A", year
     * "1999" gives "Song (A, 1999)". Network items append their URI after a space. Without a
     * title, the URI alone is used, and with neither the details are empty. The result is always
     * passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String contentDetails = "";
        if (selectedItem != null) {
            String contentTitle = selectedItem.title;
            if (contentTitle != null && contentTitle.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String output = contentTitle + " (";
                    if (hasArtist) {
                        output += artist;
                        if (hasAlbum) {
                            output += ", " + album;
                        }
                        if (hasYear) {
                            output += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            output += year;
                        }
                    } else {
                        output += album;
                        if (hasYear) {
                            output += ", " + year;
                        }
                    }
                    contentTitle = output + ")";
                }

                if (selectedItem.hasNetworkUri()) {
                    contentDetails = (contentTitle.length() > 0 ? contentTitle + " " : contentTitle) + selectedItem.uri;
                } else {
                    contentDetails = contentTitle;
                }
            } else {
                String contentUri = selectedItem.uri;
                if ((contentUri != null) && (contentUri.length() > 0)) {
                    contentDetails = selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, contentDetails);
    }

    /**
     * Second step of the set-as-sound flow, after write-settings access. If storage permission is
     * missing, it shows either a rationale dialog or the system request, using the type as the
     * request code so onRequestPermissionsResult can map the answer back. If permission is already
     * granted, the sound is set at once and the pending request is cleared.
     */
    private void requestSetSoundPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestItem = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code, which is why types are
                                // kept to the group numbers 1 to 3.
                                ActivityCompat.requestPermissions(Audioplayer_1590725232_ddd205b034.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A negative answer, or any other button, drops the pending
                                // request.
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                };

                showChoiceDialog(title, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Context menu groups 1-3 map to the ringtone, notification and alarm types
        switch (type) {
            case 1:
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Cleared only on the direct path; on the dialog and request paths the fields stay set
        // until the answer arrives.
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * Asks the playlist manager to load this screen's playlist file unless it is newer than
     * refreshAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and NOT_LOADED leads to expandPlaylist. Callers pass 0 to force a reload, or DAY_IN_MILLIS
     * (86,400,000 ms) otherwise.
     */
    private void loadPlaylistIfStale(long refreshAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.action.LOAD", null, this, Audioplayer_1590725232_ddd205b034_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME", "Audioplayer_1590725232_ddd205b034_playlist.json");
        loadIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshAgeMillis);
        startService(loadIntent);
    }

    /**
     * Final step of the track-info flow. The task fields are cleared at once, but the dialog swap
     * is posted to the handler, so it runs later on the handler's thread. There the progress
     * dialog is removed, the fields are filled, the scroll resets to the top and the info dialog
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result for a stream not already recorded marks that URI as failed,
                    // so the next request for it skips the network lookup and shows plain details.
                    if ((result == DownloadResult.empty()) && isNewStreamUri(item.uri)) {
                        lastFailedStreamUri = item.uri;
                    }
                }
            });
        }
    }

    // Used by this screen's track-info callback classes in the order showTrackInfo does the same steps.
    void stopCycleTrackInfoTask() { trackInfoTask = null; gettingTrackInfoItem = null; }
    /**
     * Resets only the dialog's saved scroll offset.
     */
    void cleanUpTrackInfo() { trackInfoScrollY = 0; }
    /**
     * Writes the flag to this activity's own preferences under "ShowingTrackInfo", separate from
     * the instance-state bundle that onCreate reads.
     */
    void saveShowingTrackInfo() { getPreferences(MODE_PRIVATE).edit().putBoolean("ShowingTrackInfo", showingTrackInfo).apply(); }

    /**
     * Fills the dialog fields from an item and an optional status result. A non-empty result
     * appends its description to the title after a blank line, so "Radio" and "Jazz" become
     * "Radio", two line breaks, "Jazz". It also builds a five-line status block: online or
     * offline, current and unique listeners, peak, maximum and bitrate. A null or empty result
     * leaves the plain title and an empty block, which hides that section.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastDescription;
        if ((result != null) && (result != DownloadResult.empty())) {
            // Uses the platform line separator between the lines of the title and the status
            // block.
            String crlf = System.getProperty("line.separator");

            trackInfoTitle = (result.getDescription().length() > 0)
                    ? item.title + crlf + crlf + result.getDescription()
                    : item.title;
            shoutcastDescription = new StringBuilder()
                    .append(getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(crlf)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(crlf)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(crlf)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(crlf)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastDescription = "";
        }
        trackInfoShoutcast = shoutcastDescription;
        // Artist, album and year are cleared here, so those sections are hidden in a stream's
        // info dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL sets the default drawable and the inactive tint. SHUFFLE keeps the current
     * drawable and applies the active tint. Any other value gets the default drawable and the
     * inactive tint and returns before the shared tint call.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, saves it
     * under "PLAYLIST_MODE", and shows msg when it is non-empty; menu callers pass null to stay
     * silent. On SHUFFLE, the service list is reshuffled only when there is no activity list or
     * its order differs from the activity list, so a service list that already matches is not
     * shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // If shuffling is being turned on, reorder the play indexes
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist == null) || (servicePlaylist.sameOrder(playlist) == false))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously, before the toast is shown.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK shows the repeat-one icon
     * with the active tint, and ALL_TRACKS shows the plain icon. The shared call after the switch
     * leaves ALL_TRACKS tinted with activeColor. Unknown values get the plain icon and the
     * inactive tint and return early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity playlist, updates the icon,
     * saves it under "REPEAT_MODE" and toasts msg when it is non-empty. getRepeatMode reads the
     * saved value, so the next toggle starts from here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; pressing back
     * or touching outside calls the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when playingMe is true and the service holds this playlist;
     * otherwise it does the reverse. The buttons are looked up once and kept in the fields.
     */
    private void updatePlayPauseButtons(boolean playingMe) {
        boolean playing = playingMe && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is known or the name is null or empty; otherwise it asks the
     * cache service for the file's path and checks that the file exists.
     */
    private boolean isCachedFilePresent(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachedPath(filename)).exists();
    }

    /**
     * False for a null URI; otherwise true unless it equals lastFailedStreamUri. With no recorded
     * failure, every non-null URI counts as new.
     */
    private boolean isNewStreamUri(String uri) {
        return (uri != null) && !uri.equals(lastFailedStreamUri);
    }

    /**
     * First step of the set-as-sound flow when the app may not write system settings. It records
     * the request and asks the user to open the system screen. On OK, that screen opens with
     * REQUEST_CODE_WRITE_SETTINGS, and onActivityResult continues with requestSetSoundPermission
     * once access is granted.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestItem = index;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI targets this app's entry in the write-settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev781143.app1024885"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        };

        showChoiceDialog(title, listener, cancelListener);
    }

    // Points the audio service at the given playlist, keeping the current track where possible
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list. If the service holds a different Playlist
        // object that is not the same playlist, the method returns without touching the service.
        // If it is the same playlist, the current track is carried over. In both other cases the
        // service's player state is copied and the list is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so this asks whether the service
                // already holds the new object; if it does, no index needs carrying over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if its item matches what the
                    // service reports as current. Otherwise the playing item is searched in the
                    // new list, first as an item and then by URI: a track at index 3 in the old
                    // list and index 5 in the new one moves the current index to 5. A result of -1
                    // leaves the index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem servicePlaying = audioService.getCurrentItem();
                        if (servicePlaying != null) {
                            trackIndex = newPlaylist.indexOf(servicePlaying);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(servicePlaying.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colors. -1 means take the active color from the toolbar theme named by the
     * toolbar_theme attribute; any other value is used directly. The inactive color is derived
     * from the active one through that theme, or equals it when the attribute is missing. Playback
     * buttons, title and time texts get the active color, and the shuffle and repeat icons get the
     * inactive one until their update methods retint them.
     */
    private void applyThemeColors(int useColor) {
        if (useColor == -1) {
            int accentThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (accentThemeId != 0) {
                activeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeContext(this, accentThemeId));
            }
        } else {
            activeColor = useColor;
        }

        inactiveColor = activeColor;
        int accentThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            inactiveColor = ThemeUtils.deriveInactiveColor(ThemeUtils.getThemeContext(this, accentThemeId), activeColor);
        }

        ImageView img;
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Checks external storage, the playlist, the row, that the item is not a live stream and, for
     * ringtones, that the device has telephony, in that order, and toasts the first failure. An
     * item that passes goes to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. type must be one of the three RingtoneManager types, or
     * getSoundTypeName throws.
     */
    private void setItemAsSound(int index, int type) {
        String message;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev781143.app1024885.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev781143.app1024885.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes position the current row. When the adapter has an item there and the service is known,
     * it gives the service this playlist and starts playback of that row by intent. If the service
     * is not bound, the same intent also binds it and the UI updates on connection; otherwise the
     * UI updates now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev781143.app1024885.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached view makes updatePlayerUi's title check pass, so the new track's
            // title is read from the service.
            trackTitleView = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        return activityTag.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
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
                // Any other type is rejected.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * intended text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist with
     * this screen's key, load policy, current modes and owner class becomes the manager's current
     * playlist. An EXPAND request then names the files, titles, descriptions and types arrays and
     * the target file, and asks for a save afterwards. The refresh indicator stays up until a
     * PLAYLIST_EXPANDED or expansion-error broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1590725232_ddd205b034_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audioplayer_1590725232_ddd205b034/playlist_2";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1590725232_ddd205b034_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590725232_ddd205b034_track_files);
        expandIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590725232_ddd205b034_track_titles);
        expandIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590725232_ddd205b034_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590725232_ddd205b034_track_types);
        expandIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME", "Audioplayer_1590725232_ddd205b034_playlist.json");
        expandIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Puts the playlist into the adapter, creating the adapter the first time with this activity
     * as all three listeners. It then restores the saved scroll row and handles any auto-play
     * request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1590725232_ddd205b034));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or when it is paused on a
            // different playlist. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit row and no pending request there is nothing to play, and the
                // flag is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file rather than this activity's own; it holds "REPEAT_MODE" and
     * "PLAYLIST_MODE".
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev781143.app1024885.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns a value whenever the preferences object exists, defaulting to
     * OFF, so the fallbacks to the playlist, the service and OFF are used only when it returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws if the stored string is not a constant name; setRepeatMode stores
     * mode.name(), which matches.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same scheme for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Restore the saved scroll position of the track list.
     */
    private void restoreScrollPosition() {
        // Uses this activity's own preferences, where saveScrollPosition writes "listIndex"; the
        // default is 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the scroll position, player state and current track.
     */
    private void saveScrollPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // is stored as 0. When a playlist exists, its player state and current index are stored
        // alongside.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, then sets it and the time text to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its state:
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0, write-settings access needs no user grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Setting sounds requires shared external storage to be mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Show the loading progress indicator
     */
    private void showRefreshAction() {
        // expandActionView on the refresh item shows the indicator.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // The menu item is not available yet; show the indicator once the menu is created
            startProgressPending = true;
        }
    }

    /**
     * Hide the loading progress indicator
     */
    private void hideRefreshAction() {
        // Also drops any pending request, so an indicator requested before the menu existed will
        // not appear later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Re-finds the seek bar and brings the controls in line with the service. When the service
     * holds this playlist, the seek bar is enabled, sized to the duration, set to the position and
     * given a seek listener, and the one-second progress loop starts while playing. Otherwise
     * everything resets to 0:00, the title shows no_track, blinking stops and the rows redraw.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view has been found yet, nothing was set,
                    // or it reads no_track, so other text shown in the title stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown, so "0:00" is shown.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the progress loop and from
                        // broadcasts report fromUser as false and are ignored. The time text
                        // follows the drag even when the service is playing another playlist.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(seekPosition);
                            }
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            showTimeView();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the playlist manager as its current one and asks it to save to
     * this screen's file; the answer comes as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.action.SAVE", null, this, Audioplayer_1590725232_ddd205b034_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME", "Audioplayer_1590725232_ddd205b034_playlist.json");
        Audioplayer_1590725232_ddd205b034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Icons follow the saved modes, with the playlist or the service as fallback.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops blinking and leaves the time visible; this needs the view to have been found.
     */
    private void showTimeView() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; any other
     * position starts that row.
     */
    @Override
    public final void onRowClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes each action as the menu group id and the row position as the item id;
     * onContextItemSelected decodes both. The info entry needs an item, the ringtone entry needs
     * telephony, and each of the others needs its flag.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590725232_ddd205b034_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return activityTag;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a request is
     * pending, it continues to the storage-permission step; otherwise the pending request is
     * dropped. The superclass is called afterwards for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) {
                    requestSetSoundPermission(pendingRequestType, pendingRequestItem);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and starts the current row, or row 0 when there is no
     * playlist. Previous and next go to the service only when it holds this playlist; otherwise
     * they move the playlist's own cursor and redraw. Shuffle toggles between two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // PLAYER_TYPE is sent as 0 here, as in onStart and in the download-and-play
                // intent.
                playIntent.putExtra("com.mivorio.dev781143.app1024885.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /**
     * The group id selects the action, and the item id is the row position set by
     * onCreateRowContextMenu. Item id -1 and unknown groups go to the superclass. Every handled
     * group returns true, even when its flag blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int category = item.getGroupId();

        switch (category) {
            case 1: // Set as ringtone
                // Sound requests first need write-settings access and then storage permission; the
                // type and row travel between the steps through pendingRequestType and
                // pendingRequestItem.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2: // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3: // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case 4: // Share with others
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            // An empty text falls back to the app's label in the same format
                            // string.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabel.resolveName(this, fallbackTitleRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            // Builds a PendingIntent telling AudioService to play this row of this playlist. It
            // carries the playlist id, the manager's action prefix, the title, and a second
            // PendingIntent that reloads the playlist file. It goes to the cache service with the
            // download request, directly when the service is bound or inside a DOWNLOAD intent
            // otherwise.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem downloadPlayItem = playlist.getItem(id);
                    if (downloadPlayItem != null && downloadPlayItem.isCacheable() && !downloadPlayItem.source.isLive()) {
                        // Each PendingIntent gets its own fresh request code. Android treats
                        // PendingIntents that differ only in their extras as the same one, so
                        // distinct codes keep downloads for different rows apart.
                        int autoPlayRequestCode = NotificationIds.nextId();
                        Playlist capturePlaylist = playlist;
                        String trackTitle = downloadPlayItem.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev781143.app1024885.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev781143.app1024885.extra.TRACK_INDEX", id);
                        autoPlayIntent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYER_TYPE", 0);
                        if (capturePlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYLIST_ID", capturePlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590725232_ddd205b034_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev781143.app1024885.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audioplayer_1590725232_ddd205b034_PlaylistManager.newLoadIntent(this, "Audioplayer_1590725232_ddd205b034_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.download(downloadPlayItem.uri, false, true, pi);
                            } else {
                                Intent downloadAndPlayIntent = new Intent("com.mivorio.dev781143.app1024885.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadAndPlayIntent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", downloadPlayItem.uri);
                                downloadAndPlayIntent.putExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY", true);
                                downloadAndPlayIntent.putExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadAndPlayIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download for later
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive()) {
                        // Without a bound cache service the request is sent by intent with
                        // AUTOPLAY false; otherwise it is queued directly.
                        if (cacheService == null) {
                            Intent downloadLaterIntent = new Intent("com.mivorio.dev781143.app1024885.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadLaterIntent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", downloadItem.uri);
                            downloadLaterIntent.putExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY", false);
                            startService(downloadLaterIntent);
                        } else {
                            cacheService.enqueueDownload(downloadItem.uri);
                        }
                    }
                }
                break;

            case 13: // Don't download
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(id);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14: // Play
            case 15:
                playTrackAt(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause and stop act only when the service plays this playlist and the row
                // is its current index.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Resets the row's cached size to 0 in the cache service. When that row is the current
            // track of this playlist in the service, playback first seeks to 0. Rows redraw only
            // when something changed.
            case 18: // Uncache
                if (audioService != null && playlist != null) {
                    boolean dataChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        dataChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(id), 0);
                        dataChanged = true;
                    }
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file, directly through a bound cache service or with a
            // DELETE intent otherwise.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev781143.app1024885.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFile(selectedItem.uri);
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
     * Sets up views and listeners, restores the state saved by onSaveInstanceState, reads any
     * auto-play request, and picks the playlist source: a fixed list built from resource arrays,
     * or a load through the playlist manager. Finally it ties the volume keys to the music stream,
     * loads an ad and applies colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart needs this to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1590725232_ddd205b034_activity_title);

        // Inflate the music controls into their stub, hiding the stub if nothing was inflated
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to View.NO_ID, the inflated layout keeps its own id.
            // onToolbarSwatchReady finds the controls by R.id.music_controls.
            musicStub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view; a null result hides the stub.
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as its click listener; missing views are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not change its own size,
        // which lets it skip some relayouts.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while it is still -1.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppLabel.resolve(this);
        }

        boolean restoringTrackInfo;
        // Restores the fields written by onSaveInstanceState. A fetch that was in progress counts
        // as restoring track info, which forces a reload below when the list is expandable.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key "LastBad7Html" matches the one used in onSaveInstanceState.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Check if we were launched with a request to auto-play a track
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // On creation, only an explicit row from the intent can trigger auto-play.
        autoPlayPending = false;

        // When the manager is not already loading or expanding, this screen starts the work.
        // Otherwise it only computes the flags on a fresh start, and shows the indicator if an
        // expansion is running.
        if (!Audioplayer_1590725232_ddd205b034_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590725232_ddd205b034_track_types, R.array.Audioplayer_1590725232_ddd205b034_track_files);
            if (playlistExpandable) {
                // Expandable lists get the refresh action and are loaded through the playlist
                // manager. The max age is one day, or 0 to force a reload while the
                // track info dialog is showing or being restored.
                needRefreshAction = true;

                // Ask the playlist manager to load the playlist; force a reload if track info is being restored
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The playlist cannot be expanded, it is a fixed playlist built from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audioplayer_1590725232_ddd205b034/playlist_2";
                // The fixed list is built directly from the four resource arrays and handed to the
                // adapter at once.
                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this, R.array.Audioplayer_1590725232_ddd205b034_track_files, R.array.Audioplayer_1590725232_ddd205b034_track_titles, R.array.Audioplayer_1590725232_ddd205b034_track_descriptions, R.array.Audioplayer_1590725232_ddd205b034_track_types);
                tracksBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1590725232_ddd205b034_track_types, R.array.Audioplayer_1590725232_ddd205b034_track_files);
            }
            if (Audioplayer_1590725232_ddd205b034_PlaylistManager.isExpanding(this)) {
                // Show the progress indicator until the expanded broadcast is received
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The framework calls this once per id and keeps the dialog until removeDialog;
     * onPrepareDialog fills it before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later rotation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running task, clears the
                        // fetch state and removes the dialog, so the next request builds a fresh
                        // one. Without a task, nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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

    /**
     * Pins or removes the share item, and keeps the refresh item only for expandable playlists,
     * showing the indicator now if it was requested before the menu existed. Without refresh
     * support the field is cleared, so show and hide calls skip the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only show the refresh menu item if the playlist is able to expand dynamically
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata task with interruption, then drops the fetch item and the service
     * reference before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for items it handles; an item that leaves ok false is passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshAdapter can restore it when
                // the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                ok = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;

            // If the service has a track, the share text is "listening_to" with its title, unless
            // that title is empty or no_track, followed by the network URI when there is one.
            // Without a service track, the playlist's current row goes through
            // buildNowPlayingText. An empty result falls back to the app label.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getTrackTitle();
                    if ((track != null)
                            && (track.length() > 0)
                            && (track.equals(getString(R.string.no_track)) == false)) {
                        message = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasNetworkUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabel.resolveName(this, fallbackTitleRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                ok = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                ok = true;
                break;

            default:
                break;
        }

        return ok || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row whenever the screen leaves the foreground, and clears the retain flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        isRetaining = false;
    }

    /**
     * Called before each showing. For the info dialog it fills the title, falling back to
     * track_has_no_title, and shows each of the artist, album, year, status and description
     * sections only when its text is non-empty. An empty section has its heading, divider and text
     * hidden together.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; it is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_INFO:
                // The dialog being prepared is what starts the metadata fetch. Each path ends in
                // the task's callback or a posted runnable.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream whose URI equals lastFailedStreamUri is not queried again; the
                        // dialog opens with an empty result instead. With lastFailedStreamUri null, every
                        // non-null URI is queried.
                        if (isNewStreamUri(item.uri)) {
                            gettingTrackInfoItem = item;
                            Downloader shoutcastTask = new Downloader(new Audioplayer_1590725232_ddd205b034_StreamStatusListener(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        handler.post(new Audioplayer_1590725232_ddd205b034_ShowPlainTrackInfo(this, item));
                        return;
                    }
                    gettingTrackInfoItem = item;
                    TrackInfoResult result = new Audioplayer_1590725232_ddd205b034_TrackTagsListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(result);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Asset paths join folder and URI: folder "tracks" and "a.mp3" give
                            // "tracks/a.mp3", and a null or empty folder leaves the URI alone.
                            // playlist must be set here.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exception) {
                            // An asset that cannot be opened clears the fetch state and posts the
                            // failure runnable instead of starting a task.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audioplayer_1590725232_ddd205b034_ShowTrackInfoFailure(this));
                            }
                        }
                        return;
                    }
                    // Any other item is read as a file by its URI.
                    FileMetadataTask fileTask = new FileMetadataTask(result);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }
                // Without an item the progress dialog is removed, in a posted runnable that runs
                // after the current preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the shuffle submenu item that matches the current mode, and the repeat item for
     * ONE_TRACK, ALL_TRACKS or, for any other mode, off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark the proper shuffle and repeat mode menu items
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem chosenShuffleMode = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (chosenShuffleMode != null) {
                    chosenShuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem chosenRepeatMode = repeatSubMenu.findItem(repeatResId);
                if (chosenRepeatMode != null) {
                    chosenRepeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingRequestItem is the row recorded before the request was made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes are the context-menu groups; group 3 (alarm) maps to TYPE_ALARM. A
            // denied or empty result does nothing, and the pending fields are cleared below in
            // every case.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * Only expandable playlists react: an EXPANDED manager status expands again, a SAVED one
     * reloads if stale, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audioplayer_1590725232_ddd205b034_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // A saved playlist is reloaded only if it is older than one day.
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's live scroll offset is captured only while the dialog is showing; otherwise no
     * offset is written and onCreate falls back to 0. Every key written here is read back in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once per start, with a START action and PLAYER_TYPE 0;
     * BIND_AUTO_CREATE creates the service if it is not running. Each of the three receivers is
     * registered only when its field is null, matching onStop, which unregisters and nulls them.
     * Then the controls are synced with the service.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev781143.app1024885.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Register to receive audio service broadcasts
        if (audioReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track changes and errors.
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1024885.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1024885.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1024885.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1024885.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1024885.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev781143.app1024885.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register with local broadcast manager to get messages from the playlist manager
        if (playlistReceiver == null) {
            // Results of load, save and expand requests to this screen's playlist manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Put the UI in the right startup state for play / pause / loading, etc.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds, unregisters all receivers and drops the cached views. Nulling
     * seekBar ends the progress loop at its next tick, and the refresh indicator is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1590725232_ddd205b034_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinds even while a bind is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means no toolbar color; otherwise the color becomes the background of the music controls.
     * The title color then drives the control colors, with -1 again meaning take it from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev781143.app1024885.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED take the manager's current
     * playlist, apply the saved modes, reconcile it with the service and redraw. NOT_LOADED starts
     * an expansion, and an ERROR whose status is ERROR_EXPANDING hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Attach the loaded playlist to the service only if the service has no playlist or the same one
                boolean attachToService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep the current repeat and shuffle modes on the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audioplayer_1590725232_ddd205b034_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();
                    // A loaded list is saved back; the expanded one is not, because the expand
                    // request already asked for a save.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    // Resumes the pause blink when the service holds this list.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As in the LOADED branch, this is computed against the old list before the field
                // is replaced. No service gives false, a service with no playlist or the same
                // playlist gives true, and a service playing another playlist gives false.
                boolean attachToService = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audioplayer_1590725232_ddd205b034_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager had no playlist.
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev781143.app1024885.Audioplayer_1590725232_ddd205b034.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // status must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls. Every broadcast is dropped while the service
     * holds another playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless this activity's playlist is the one being played
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev781143.app1024885.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.STATE");
                intent.getIntExtra("com.mivorio.dev781143.app1024885.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant. Preparing shows the new title,
                // the pause button and a zeroed position. Stopped resets progress and blanks the
                // title unless it reads no_track. Playing runs a full updatePlayerUi, which
                // restarts the progress loop. Paused shows play and starts blinking.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeView();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTimeView();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // State changes redraw every row so the row icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev781143.app1024885.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev781143.app1024885.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev781143.app1024885.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A stopped service blanks any other text: "Song"
                // arriving while stopped, with the title reading "Radio", gives an empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitleText(title);
                return;
            }
            // An ERROR broadcast with a message puts the message in the title; other actions,
            // including TRACK_CHANGED, change nothing here.
            if (!"com.mivorio.dev781143.app1024885.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev781143.app1024885.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache status of every playlist track in line with the files and the player state
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the activity's playlist,
         * cache service and audio service through it without a null check.
         */
        Audioplayer_1590725232_ddd205b034 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. Cached entries
         * lose their flag when caching is off or the file is gone. DOWNLOADED entries gain the
         * flag when the file exists and fall back to NONE otherwise. With a service, it also
         * re-queues QUEUED tracks, stops stale PLAYING or STREAMING states and writes the current
         * track's play state.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist trackList = activity.playlist;
            boolean changed = false;
            if (trackList != null && activity.cacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, each track is compared against
                    // AudioItem.empty().
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every row, so cancel(true) in onStop ends the loop
                    // early.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean currentTrack = track.isSameTrack(currentItem);

                            if (activity.cacheService.isTracked(trackUri)) {
                                CacheItem cacheRef = activity.cacheService.getCacheItem(trackUri);
                                if (cacheRef.cached) {
                                    // Not cached any more, clear the pinned flag
                                    if (!(enabled && activity.isCachedFilePresent(cacheRef.filename))) {
                                        activity.cacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheRef.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.isCachedFilePresent(cacheRef.filename)) {
                                        activity.cacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // With auto-queue on, a QUEUED cacheable non-live track is queued
                                // again. Otherwise a PLAYING or STREAMING mark on any row that is
                                // not the current track of this playlist becomes STOPPED.
                                CacheItem.CacheState state = cacheRef.state;
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !currentTrack)) {
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of this list gets STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no write otherwise.
                            if (playingThis && currentTrack) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(trackUri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and DOWNLOADED checks run; rows that need no
                    // change leave the changed flag alone.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (activity.cacheService.isTracked(trackUri)) {
                                CacheItem cacheRef = activity.cacheService.getCacheItem(trackUri);
                                if (cacheRef.cached) {
                                    if (enabled && activity.isCachedFilePresent(cacheRef.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(trackUri, false);
                                } else {
                                    if (cacheRef.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && activity.isCachedFilePresent(cacheRef.filename)) {
                                        activity.cacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheControl = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
