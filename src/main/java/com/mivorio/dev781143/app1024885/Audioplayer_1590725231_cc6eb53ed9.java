/*
 * Runs an audio player screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, backed by a bound AudioService that does the actual playback. The playlist is
 * either built at once from resource arrays or loaded and expanded in the background by the
 * PlaylistManager service, which hands the result over through a static slot and announces it by
 * local broadcast to PlaylistManagerReceiver. Player state reaches the screen through
 * AudioServiceReceiver broadcasts and the ServiceConnection, while commands go back to the service
 * as intents. onStart binds the service and registers the receivers, and onStop undoes both and
 * saves an expandable playlist. Shuffle and repeat modes are kept in shared preferences, and a
 * per-row context menu sets tones, shares, downloads and shows track info through managed dialogs
 * 3 (fetching) and 2 (showing).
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

public class Audioplayer_1590725231_cc6eb53ed9
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener
{

    private static boolean debugEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Starting values only; applyToolbarColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces both before the controls are tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady receives a primary color other than -1, and then painted
     * as the background of the music controls bar.
     */
    private int toolbarColor;

    // Service connections
    private boolean serviceBound = false;

    /**
     * Set and cleared only by cacheConnection's callbacks; audioCacheService is the reference the
     * rest of the code actually checks.
     */
    private boolean cacheBound;

    /**
     * The list shown on screen. It is replaced by the service's own instance when both describe
     * the same playlist (onServiceConnected), and by the manager's playlist after a load or an
     * expansion.
     */
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SeekBar seekBar;
    /**
     * Remembers which tone the user asked for (1 ringtone, 2 notification, 3 alarm) across the
     * write-settings screen and the storage-permission prompt; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending tone request applies to; -1 when nothing is pending. Reset together
     * with pendingRequestCode on every way out of the request flow.
     */
    private int pendingTrackIndex = -1;

    /**
     * Only set in onCreateOptionsMenu when a refresh action is wanted; null means the refresh
     * spinner cannot be shown yet or at all.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * one on screen.
     */
    private Toast toast = null;

    // State
    private boolean bindingPending = false;
    /**
     * Set when the framework asks for a retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Asks for the first track to be played once both the playlist and the service are available;
     * consumed by refreshTrackList or onServiceConnected.
     */
    private boolean pendingAutoPlay;
    /**
     * A spinner start requested before the options menu existed; onCreateOptionsMenu honours it.
     * Survives rotation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for an expandable playlist; decides whether the refresh item stays in the options
     * menu.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a playlist that the manager must expand, which in turn
     * decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean expandablePlaylist;

    // Controls
    private ImageButton playButton;
    /**
     * Button views are looked up lazily and cached; updatePlayPauseButtons repeats the lookup
     * while they are still null.
     */
    private ImageButton pauseButton;
    /**
     * Cleared in playTrackAt and onStop so the next setTrackTitle looks the view up again;
     * updateSeekBar also treats null as no title on screen.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Track info dialogs
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The trackInfo* strings are the text of dialog 2; empty or null sections are hidden by
     * onPrepareDialog, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be open; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched while dialog 3 is up; null once the fetch ends, fails or
     * is cancelled. Saved as a parcelable so a recreated screen can restart the fetch.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the fetch callbacks, which hand their UI work to mainHandler, and read by
     * isNewStreamUri; volatile makes such a write visible to the other thread.
     */
    volatile String lastFailedStreamUri;

    // Menu options
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    // Blinking of the current time while paused
    private boolean blinkVisible;
    /**
     * Drives the blink runnable set up in the constructor; started when playback is paused and
     * stopped by stopBlinking.
     */
    private BlinkController blinker;
    /**
     * String resource for the app's name, resolved once in onCreate; share texts fall back to it
     * when no track can be described.
     */
    int fallbackTitleRes = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved with the
     * instance state and compared against the no_track string to decide whether to overwrite the
     * title.
     */
    private String statusText;

    /**
     * Created with the constructing thread's looper, the main thread for an activity, so posted
     * runnables run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row to start playing, taken from the launching intent's AutoPlayTrack extra; -1 means none,
     * and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Only cleared here, when the cache service disconnects.
     */
    private AudioCacheControl pendingTrackLoader;

    public Audioplayer_1590725231_cc6eb53ed9() {
        blinkVisible = false;
        // Each tick flips the current-time view between visible and invisible, giving a blink; it
        // does nothing until the view has been looked up. stopBlinking stops the ticks and forces
        // the view visible again.
        blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    private String describeTrack(AudioItem trackItem) {
        // Builds "title (album, artist, year)" leaving out empty parts and the brackets when all
        // three are empty, then appends the URI for network tracks. Example: title "Song", no
        // album, artist "A", year "1999" gives "Song (A, 1999)". With no title the URI alone is
        // used. The text is then put into the listening_to string.
        String text = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Only network URIs are appended, so a local file path never leaks into shared
                // text.
                if (trackItem.hasNetworkUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            } else {
                String path = trackItem.uri;
                if (path != null && path.length() > 0) {
                    text = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void handleStoragePermission(int requestCode, final int trackIndex) {
        // Recorded before any prompt so the asynchronous answers (rationale dialog, permission
        // result) know which tone and row to set.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage permission is needed before the tone is set; without it the user either sees a
        // rationale first or the system prompt at once, and the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter; they hold the
                                        // same code unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Audioplayer_1590725231_cc6eb53ed9.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The result comes back in onRequestPermissionsResult under the same request code,
                // where pendingTrackIndex still names the row.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the tone is set at once. Codes 1, 2 and 3 map to ringtone,
            // notification and alarm; any other code sets nothing but still clears the pending
            // request.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to read the saved JSON playlist. The outcome arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
        // the latter falls back to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.action.LOAD", null, this, Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME", "Audioplayer_1590725231_cc6eb53ed9_playlist.json");
        // maxAge is passed in milliseconds; onCreate passes one day normally and 0 while the info
        // dialog is open or being restored.
        intent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem trackItem, final DownloadResult result) {
        // Clearing these first means a state save from here on will not restart the fetch, and the
        // progress dialog's cancel handler has nothing left to cancel.
        trackInfoTask = null;
        pendingTrack = null;

        if (mainHandler != null) {
            // Fetch callbacks may arrive off the UI thread, so the dialog swap is posted to the
            // main handler.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so its next
                    // showDialog(3) builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    String shoutcastDescription = "";
                    // Listener statistics are added only for a real result. DownloadResult.empty()
                    // and null leave the shoutcast section empty, and onPrepareDialog then hides
                    // it.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            // A non-empty result description is appended below the title after a
                            // blank line.
                            trackInfoTitle = trackItem.title + newLine + newLine + result.getDescription();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Any non-zero online value counts as online; the following lines add
                        // listener counts, peak, maximum and bitrate, one per line.
                        shoutcastDescription = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastDescription += newLine;
                        shoutcastDescription += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastDescription += newLine;
                        shoutcastDescription += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastDescription += newLine;
                        shoutcastDescription += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastDescription += newLine;
                        shoutcastDescription += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcastDescription;
                    // Artist, album and year are always blanked here, so after a fetch only title,
                    // stream statistics and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from the trackInfo* fields just set.
                    showDialog(2);
                    isNewStreamUri(trackItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE is tinted with the active color and SEQUENTIAL with the inactive color.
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
                // Unlike the other cases, SHUFFLE leaves whatever drawable the button already
                // holds and only changes its tint.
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The mode goes onto both the screen's playlist and the one the service is playing, which
        // may be a different instance.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is only reshuffled when its order differs from the screen's
                // freshly shuffled list, or when there is no screen playlist; same-order lists are
                // left alone.
                if (playlist != null ? !playingPlaylist.sameOrder(playlist) : true) {
                    playingPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Saved under PLAYLIST_MODE in the file from getPrefs, where loadShuffleMode finds it on
        // the next start; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null to change the mode silently; the toolbar button passes a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are tinted with the active color and OFF with the inactive color.
     * Only ONE_TRACK uses the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            int color;
            switch (mode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service gets the mode through its setter while the screen's playlist gets it by
        // direct field write; both are updated so either side reports the same mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under REPEAT_MODE; loadRepeatMode converts it back with
                // valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // dismissing with back or outside goes to the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when something is playing and it is this screen's playlist; otherwise
        // play shows, even while another playlist plays.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is empty, so callers treat the
        // file as missing in those cases.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private boolean isNewStreamUri(String uri) {
        // False for a null URI and for the stream whose last info fetch failed or came back empty,
        // which makes dialog 3 skip the download for it.
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        // The request is remembered so that onActivityResult can resume with the
        // storage-permission step after the user returns from the system screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user lets this package modify
                                // system settings; the return arrives in onActivityResult under
                                // code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev781143.app1024885"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service, the new playlist is simply handed over below with
            // no index or state carried across.
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // When the service already holds the screen's playlist instance, only the player
                // state is copied; otherwise the service must be playing the same playlist, or the
                // method returns without touching the service.
                if (!playingPlaylist.isSameInstance(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playingPlaylist.getCurrentIndex();
                    // The service's index is only trusted if the row there is still the track
                    // being played. Example: index 4 names a different track after a reload, so
                    // the current track is searched in the new list, first as an item and then by
                    // URI, and might be found at 7.
                    if (index == -1 || !AudioItem.areSameTrack(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the list draw the playing row correctly before
                // any new broadcast arrives.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset after each hand-over, as on every other path that gives the
            // service a playlist.
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so repeated messages update a single toast
            // rather than stacking up.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        // The view is looked up lazily and cached; a missing view just means the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * -1 means no color was supplied, and the active color then comes from the toolbar theme. The
     * inactive color is the active one blended with that theme when the theme resolves, otherwise
     * the active color. Shuffle and repeat use the inactive color, the others the active one.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeContext(this, resId));
            }
        } else {
            activeColor = color;
        }
        // Inactive starts equal to active and is only blended when the toolbar theme attribute
        // resolves.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.deriveInactiveColor(ThemeUtils.getThemeContext(this, resId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Live streams can never be set. A ringtone also needs a phone radio (see hasTelephony),
     * while notification and alarm sounds don't. External storage must be mounted, and the index
     * must be valid in the current playlist.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Audioplayer_1590725231_cc6eb53ed9.isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index yields null here, which leads to the could-not-get-item
                // toast rather than an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!hasTelephony()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                    // The actual work is done by SetRingtoneService, which receives the item, the
                    // playlist folder and the tone type; its RINGTONE_SET or ERROR broadcast goes
                    // to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev781143.app1024885.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev781143.app1024885.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void playTrackAt(int index) {
        // The current index moves even when no adapter item exists at that index, but the service
        // is only told to play when an item does exist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The service is given this screen's playlist, without its own autoplay, and then
                // told explicitly which index to play.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev781143.app1024885.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;
                // If playback was started before the connection existed, the same intent is used
                // to bind; onServiceConnected then refreshes the seek bar. When already bound the
                // refresh happens at once.
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private static String getEventName() {
        // Yields "audio_event"; lowercasing is done at run time on a fixed string.
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                // Only the three RingtoneManager types used by the tone menu are accepted;
                // anything else throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void expandPlaylist() {
        // Builds the bare playlist (key, load policy, current modes and owner class) and parks it
        // in the manager's static slot, then asks the manager to fill it from the four resource
        // arrays and save it to the JSON file afterwards.
        Intent intent = new Intent("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audioplayer_1590725231_cc6eb53ed9/playlist_0";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads the parked playlist when handling EXPAND, so it has to be set before
        // startService.
        Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1590725231_cc6eb53ed9_track_files);
        intent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1590725231_cc6eb53ed9_track_titles);
        intent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1590725231_cc6eb53ed9_track_descriptions);
        intent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1590725231_cc6eb53ed9_track_types);
        intent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME", "Audioplayer_1590725231_cc6eb53ed9_playlist.json");
        intent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops this spinner again in
        // PlaylistManagerReceiver.
        startRefreshSpinner();
    }

    /**
     * The adapter is created once and reused afterwards. autoPlayTrack takes priority over
     * pendingAutoPlay. Either one starts playback only if the service is stopped, or paused on a
     * different playlist, and it is consumed whether or not playback starts.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            // The adapter gets this activity as both the row click and the row context-menu
            // listener, so taps come back to onRowClick and onCreateRowContextMenu.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1590725231_cc6eb53ed9));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied each time the list contents change.
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback is only started when it would not interrupt anything: the service is
                // stopped, or it is paused on some other playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (pendingAutoPlay) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                } else {
                    // With no auto-play request nothing further is done.
                    return;
                }
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // per-activity getPreferences file that holds the list position.
        return getSharedPreferences("com.mivorio.dev781143.app1024885.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference normally answers, since loadRepeatMode defaults to OFF when
        // nothing is stored; the playlist, service and OFF fallbacks are only reached when the
        // preferences object is null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored preference, then the screen's playlist, then the
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name,
        // so only enum names may be written under this key.
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same rule as loadRepeatMode: the PLAYLIST_MODE value must be a ShuffleMode name.
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll() {
        // Reads the row saved by saveListState, 0 when nothing is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void saveListState() {
        if (trackLayoutManager != null) {
            // The first fully visible row is stored; when no row is fully visible NO_POSITION
            // comes back and 0 is stored instead.
            int firstVisible = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Player state and current track are saved alongside the scroll position,
                        // but only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares playlists with isSamePlaylist, so an equivalent list counts even when it is a
        // different instance.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no user grant for writing system settings, so it is treated
        // as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        boolean cellNet = false;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            // A device reporting PHONE_TYPE_NONE cannot take calls, so the ringtone entry and
            // ringtone setting are refused there.
            cellNet = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            cellNet = true; // Assume it's cellular if it doesn't have a TelephonyManager
        }
        return cellNet;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        // Without the menu item the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu starts the spinner once the item exists.
        boolean startPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startPending = false;
        }
        startProgressWhenReady = startPending;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also drops any deferred start, so a later menu creation will not start it.
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // Looked up on every call rather than cached, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is only live when the service plays this screen's playlist; otherwise
            // the whole control bar is reset to the no-track state below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is only copied in when no title is on screen yet or the
                    // screen still shows no_track, so a title already shown is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int trackPos = audioService.getPosition();
                    // Position and duration of -1 mean unknown and are shown as 0:00.
                    if (trackPos != -1) {
                        seekBar.setProgress(trackPos);
                        setCurrentTimeText(TimeFormatter.format(trackPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int trackDuration = audioService.getDuration();
                    setTotalTimeText(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater chain, which keeps rescheduling
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code is ignored. A seek is
                        // only sent for this screen's playlist, but the time label follows the
                        // thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so no row keeps showing a playing state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The current playlist goes through the manager's static slot, then SAVE writes it to the
        // same JSON file that loadPlaylist reads.
        Intent intent = new Intent("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.action.SAVE", null, this, Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.FILENAME", "Audioplayer_1590725231_cc6eb53ed9_playlist.json");
        Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // The view is forced visible because the blink may have stopped during an invisible phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRowClick(int index) {
        // Negative indices, such as a row with no position, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int index) {
        // Invalid rows get no menu at all. Every entry carries the row index as its item id and a
        // group id naming the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu) {
                // The ringtone entry is offered only on devices with a phone radio, matching the
                // check in setRingtone.
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1590725231_cc6eb53ed9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from a resource array used by the base
        // activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // write settings request
                if (canWriteSettings()) {
                    // After the user returns from the write-settings screen with the grant, the
                    // flow continues with the storage-permission step for the remembered tone and
                    // row; without the grant the request is dropped.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and plays from its current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev781143.app1024885.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to it as rewind and
                // skip actions; otherwise only the screen's playlist cursor moves and the rows are
                // redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode) {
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
     * The item id is the track index from onCreateRowContextMenu, and -1 means no track. Groups this
     * switch doesn't handle fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Stored before showDialog(3) because onPrepareDialog reads it to
                            // decide which fetch to start.
                            pendingTrack = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // ringtone
                    if (showRingtoneMenu) {
                        // Tone setting needs two grants in turn: write-settings first, which may
                        // send the user to the system screen, then storage, handled by
                        // handleStoragePermission with the same code 1, 2 or 3.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                // The share text is the described track; the fallback to the app
                                // name only applies when the description comes back empty.
                                String text = describeTrack(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabel.resolveName(this, fallbackTitleRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // The play intent is wrapped in a PendingIntent so the cache service
                            // can start playback once the download is done; fresh request codes
                            // from NotificationIds keep this and the load PendingIntent below from
                            // matching earlier ones.
                            int requestCode = NotificationIds.nextId();
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev781143.app1024885.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev781143.app1024885.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev781143.app1024885.extra.TITLE", title);
                            }
                            // A PendingIntent to reload the saved playlist travels with the play
                            // intent, so the player can rebuild the playlist later.
                            Intent loadIntent = Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.createLoadIntent(this, "Audioplayer_1590725231_cc6eb53ed9_playlist.json");
                            intent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service gets the download call directly; otherwise
                                // the cache service is started with a DOWNLOAD intent carrying the
                                // same URI, autoplay flag and play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent dlIntent = new Intent("com.mivorio.dev781143.app1024885.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", audioItem.uri);
                                    dlIntent.putExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(dlIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and items that are not cacheable are never queued for
                        // download.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev781143.app1024885.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev781143.app1024885.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // play
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // back to start
                    if (audioService != null && playlist != null) {
                        // The seek to 0 happens only for the row that is playing, while the cache
                        // entry's size is reset whenever the cache service is bound; rows are
                        // redrawn only if something changed.
                        boolean playingSelectedTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean needsRefresh = false;
                        if (playingSelectedTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting works either way: a DELETE intent starts the cache service
                            // when unbound, or the bound service is called directly.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev781143.app1024885.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev781143.app1024885.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1590725231_cc6eb53ed9_activity_title);

        // Inflates the music control bar into the stub; with NO_ID the inflated view keeps its own
        // id from the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Click listeners must be attached after the stub is inflated, since the buttons live in
        // the inflated layout.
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

        // The recycler comes from the content layout; later code assumes it exists.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppLabel.resolve(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true if the info dialog was showing or a fetch was in
        // progress when the state was saved.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandablePlaylist = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Launchers can ask for a row to be played as soon as the playlist and the service are
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // While the manager is already loading, nothing new is started and the playlist will come
        // from that job's broadcast.
        if (!Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.isLoading(this)) {
            expandablePlaylist =
                    Playlist.isExpandable(this,
                            R.array.Audioplayer_1590725231_cc6eb53ed9_track_types,
                            R.array.Audioplayer_1590725231_cc6eb53ed9_track_files);
            // An expandable playlist is read back from the saved JSON file; the refresh action is
            // offered so the user can rebuild it.
            if (expandablePlaylist) {
                needRefreshAction = true;
                // The maximum age is one day. It drops to 0 while the track info dialog is open
                // or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built at once from the resource arrays with the
                // stored modes, so the list can be shown before the service connects.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audioplayer_1590725231_cc6eb53ed9/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this,
                        R.array.Audioplayer_1590725231_cc6eb53ed9_track_files,
                        R.array.Audioplayer_1590725231_cc6eb53ed9_track_titles,
                        R.array.Audioplayer_1590725231_cc6eb53ed9_track_descriptions,
                        R.array.Audioplayer_1590725231_cc6eb53ed9_track_types);
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start the expandable flag is computed here too; after recreation it was
            // already restored from the saved state.
            if (savedInstanceState == null) {
                expandablePlaylist =
                        Playlist.isExpandable(this,
                                R.array.Audioplayer_1590725231_cc6eb53ed9_track_types,
                                R.array.Audioplayer_1590725231_cc6eb53ed9_track_files);
                needRefreshAction = expandablePlaylist;
            }
            // If the running job is an expansion, the spinner is shown until its broadcast
            // arrives.
            if (Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar color is known yet, so the color comes from the toolbar theme;
        // onToolbarSwatchReady later repaints with the real title color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // These are managed dialogs: onCreateDialog runs once per id until removeDialog, and
        // onPrepareDialog runs before every showing.
        switch (id) {
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the pending
                // track, so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2: // track info
                // Inflated into a field because onPrepareDialog and onSaveInstanceState both reach
                // into this view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // will not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its icon; with sharing off it is removed
        // from the menu.
        if (showShareAction) {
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
        // The refresh item exists only for an expandable playlist; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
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
        // The ad is loaded into the same layout as in onCreate.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its callbacks do not try to show dialogs on a destroyed
        // screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt by the expansion.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(Audioplayer_1590725231_cc6eb53ed9.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.share) {
            handled = true;
            String text = "";
            // With a track loaded in the service, sharing uses the service's title, unless it is
            // the no_track text, followed by the URI when it is a network address; otherwise the
            // screen's current row is described.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasNetworkUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }
            // If nothing could be described, the text names the app instead.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppLabel.resolveName(this, fallbackTitleRes));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items report unhandled, so after the mode changes the superclass also
            // gets the selection.
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items only take effect with a playlist; otherwise they pass to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListScroll can bring it back.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo* fields each time it is shown; an empty title
        // falls back to the track_has_no_title text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                // Each optional section is a heading, a divider line and a text view, shown
                // together when its text is non-empty and hidden together otherwise; album, year,
                // stream statistics and description follow the same pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the description has been laid
                            // out; scrolling earlier would have no height to move through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 chooses its fetch by track kind: live streams are downloaded by URI, assets
            // are read from the APK, and everything else is read as a file.
            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    // lastFailedStreamUri holds the path of the last stream whose info fetch failed or
                    // came back empty. Asking again for the same stream skips the download and
                    // shows the dialog without listener statistics.
                    if (isNewStreamUri(trackItem.uri)) {
                        pendingTrack = trackItem;
                        TrackInfoResult listener = new TrackInfoResult() {
                            @Override
                            public void onError(final String error) {
                                // A failed stream is remembered so asking again for it skips the
                                // download.
                                lastFailedStreamUri = trackItem.uri;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(error);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResult(DownloadResult result) {
                                // An empty result is remembered the same way as an error, but the
                                // dialog is still shown without statistics.
                                if (result == DownloadResult.empty()) {
                                    lastFailedStreamUri = trackItem.uri;
                                }
                                showTrackInfo(trackItem, result);
                            }
                        };
                        Downloader task = new Downloader(listener);
                        // Kept so the progress dialog's cancel handler and onDestroy can cancel
                        // it.
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, DownloadResult.empty());
                    }
                } else {
                    pendingTrack = trackItem;
                    TrackInfoResult downloadListener = new TrackInfoResult() {
                        @Override
                        public void onError(String error) {
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // On failure the toast shows the track's title, not the
                                        // error text.
                                        showToast(trackItem.title);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResult(DownloadResult result) {
                            showTrackInfo(trackItem, result);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(downloadListener);
                        trackInfoTask = task;
                        try {
                            String assetName = trackItem.uri;
                            String assetFolder = playlist.folder;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            assetName = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
                            // openFd can throw IOException, for example for a missing asset; the
                            // catch below then ends the fetch and removes the progress dialog.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(trackItem.title);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(downloadListener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending track, as after a restore without one, the progress dialog is
                // removed once this prepare call has returned.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The checked item follows getShuffleMode, so the menu matches the stored
                // preference.
                MenuItem shuffleItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? subMenu.findItem(R.id.shuffle_mode_off) : subMenu.findItem(R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    // A mode with no menu item of its own checks the off item.
                    default:
                        repeatId = R.id.repeat_mode_off;
                }
                MenuItem repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The permission result reuses the row remembered in pendingTrackIndex; a denial
                // or an empty result array sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the code or result, including codes passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: a status of EXPANDED triggers a new
        // expansion, SAVED a reload from the JSON file, and any other status nothing.
        if (expandablePlaylist) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The framework's managed-dialog restore reopens dialog 3, and onPrepareDialog then
        // restarts the fetch for this saved track.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is open; otherwise the last known value is
        // not written under this key.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", expandablePlaylist);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindingPending stops a second bind while the first has not yet connected; onStop clears
        // both flags.
        if (!serviceBound) {
            if (!bindingPending) {
                bindingPending = true;
                Intent intent = new Intent("com.mivorio.dev781143.app1024885.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev781143.app1024885.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        // Receivers are registered with the local broadcast manager, so they only see broadcasts
        // sent inside this app; each is registered once and dropped in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1024885.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev781143.app1024885.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev781143.app1024885.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev781143.app1024885.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev781143.app1024885.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev781143.app1024885.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Draws the controls right away; if the service is not connected yet, they show the
        // no-track state until onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back on every stop unless the manager is already
        // saving it.
        if (expandablePlaylist && !Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, which is why bindingPending is
        // checked too.
        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These view references are dropped and looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred spinner start.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // -1 means no primary color; the bar background is then left as it is.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The title color becomes the active control color; -1 makes applyToolbarColors fall back
        // to the toolbar theme.
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache service's per-track records in line with the settings and the player in the
     * background, and reports whether anything changed so the rows can be redrawn. The activity
     * field must be set before execute, and the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1590725231_cc6eb53ed9 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // keepPlayed is the cache-enabled setting and autoDownload the queue-enabled
                // setting, both read once per pass.
                boolean keepPlayed = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String path = trackItem.uri;
                            boolean isCurrentTrackInPlaylist = trackItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(path);
                                if (item.cached) {
                                    // A cached flag survives only if caching is on and the file is
                                    // still on disk; otherwise it is cleared.
                                    if (!(keepPlayed && activity.cachedFileExists(item.filename))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepPlayed && activity.cachedFileExists(item.filename)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued items are handed to the download
                                // queue again, except live streams and items that cannot be
                                // cached.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentTrackInPlaylist)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlaylistPlaying && isCurrentTrackInPlaylist) {
                                // Current track; set state to PLAYING, STREAMING or PAUSED
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(path, activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING
                                            :
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached and downloaded records are
                    // reconciled; no playing states are touched.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String path = trackItem.uri;
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(path);
                                if (item.cached) {
                                    if (keepPlayed && activity.cachedFileExists(item.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepPlayed && activity.cachedFileExists(item.filename)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; rows are only redrawn when something changed
            // and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which gives direct calls in
            // addition to the intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service already paused on this playlist starts the blinking time at once.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's playlist without
                // starting playback.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        // When both describe the same playlist, the screen adopts the service's
                        // instance so index and state stay shared, and the adapter is pointed at
                        // it.
                        playlist = playingPlaylist;
                        // Reset starting index so we don't skip ahead in the playlist
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                }

                // Any auto-play request waiting for the connection is served here and then
                // consumed, the launcher's row taking priority over the first-track request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // Icons reflect the stored modes, which the service playlist may have been given.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service object comes from the binder; selectFile and preloadFile are then
            // called on it with their two data files.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Audioplayer_1590725231_cc6eb53ed9_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader reference is dropped with the connection.
            pendingTrackLoader = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops quietly when the service or the seek bar is gone; onStop nulls the seek bar,
            // which ends the chain.
            if (!(audioService == null || seekBar == null)) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reschedules itself only while playing, so pausing or stopping ends the
                // one-second updates.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another playlist's events never change these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev781143.app1024885.broadcast.STATE_CHANGED".equals(action)) {
                    String audioState = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev781143.app1024885.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlayerState constant; valueOf throws otherwise.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(audioState);
                    switch (state) {
                        // Preparing already shows the pause button and resets the time, before the
                        // track has started.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts the blink of the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopped clears a real title but leaves the no_track text or an empty
                            // title alone.
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Every state change redraws the rows so each row's state indicator matches
                    // the player.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev781143.app1024885.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev781143.app1024885.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev781143.app1024885.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track; a real text is blanked while the
                    // player is stopped and a real title is on screen.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }

                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev781143.app1024885.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev781143.app1024885.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1024885.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Errors from the service are shown in the title line rather than as a
                        // toast.
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1024885.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev781143.app1024885.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares against the
                // playlist that was on screen; a service with no playlist counts as on this one.
                boolean serviceOnThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audioplayer_1590725231_cc6eb53ed9.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1590725231_cc6eb53ed9.this.getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the current shuffle and repeat modes, because the
                    // stored preferences override whatever the file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The blink restarts here because the new playlist may be the one the service
                    // has paused.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED but without saving, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean serviceOnThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audioplayer_1590725231_cc6eb53ed9.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audioplayer_1590725231_cc6eb53ed9.this.getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1590725231_cc6eb53ed9_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when no playlist was handed over.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev781143.app1024885.Audioplayer_1590725231_cc6eb53ed9.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev781143.app1024885.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
