/*
 * Runs a screen that lists the tracks of one playlist and drives their playback through a bound
 * audio service. In onCreate the playlist is either built at once from four resource string arrays
 * or requested from the playlist manager service, whose local broadcasts later supply it and
 * trigger a refresh of the RecyclerView adapter. onStart binds the audio and cache services and
 * registers three local receivers, and onStop unbinds and unregisters them, so service calls sit
 * behind null checks on the bound references. The playlist field is shared with the service:
 * isPlayingPlaylist compares the two with isSameAs, and audio service broadcasts reach the
 * controls only while it holds. Shuffle and repeat choices live in shared preferences and are
 * copied onto both playlists, while a background CacheSyncTask reconciles cached-file states with
 * the disk and the player after each cache connection.
 */
package com.valtavel.telaouat;

import android.Manifest;
import android.app.Activity;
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
import java.util.ArrayList;

/**
 * An activity that shows a playlist of audio tracks and controls their playback
 * through the audio service.
 */
public class Audio626915 extends AndromoActivity
        implements
        View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {
    //region Fields

    private static AndromoActivity.NavHelper navHelper = new AndromoActivity.NavHelper();

    //region view
    private TextView titleView;
    /**
     * Reassigned from findViewById on every updateNowPlaying call and set to null in onStop, so
     * code outside updateNowPlaying must allow for it being null between a stop and the next
     * refresh.
     */
    private SeekBar seekBar;
    /**
     * Exactly one of these two buttons is visible at a time; updatePlayPauseVisibility shows pause
     * only while the service is playing this screen's playlist, and both are looked up lazily if
     * still null.
     */
    private android.widget.ImageButton playButton, pauseButton;
    /**
     * Looked up lazily by setCurrentTime and setTotalTime; currentTimeView is also the view the
     * blink timer hides and shows while playback is paused.
     */
    private TextView currentTimeView, totalTimeView;
    /**
     * Inflated by onCreateDialog for the track info dialog (id 2) and read by onPrepareDialog to
     * fill it and by onSaveInstanceState to capture its scroll offset.
     */
    private View trackInfoView;
    /**
     * Used by saveListPosition and restoreListPosition to remember the first fully visible row
     * across pauses and playlist reloads.
     */
    private LinearLayoutManager trackLayoutManager;
    /**
     * Holds the refresh action only when needRefresh was true as the options menu was built; while
     * it is null, startRefreshSpinner records a deferred request instead of expanding the action
     * view.
     */
    private MenuItem refreshMenuItem;
    //endregion

    //region state
    int activityIndex = -1; // -1 until it is looked up in onCreate()
    /**
     * Read from the AutoPlayTrack intent extra in onCreate and reset to -1 by whichever of
     * onServiceConnected or refreshAdapter first finds both the playlist and the service
     * available.
     */
    private int autoPlayTrack = -1; // index of track to automatically start playing after playlist loaded
    /**
     * Saved under StatusText and restored in onCreate; updateNowPlaying and the state receivers
     * compare it with the no_track string to decide whether the visible title may be overwritten.
     */
    private String statusText; // last title text shown
    /**
     * Scroll offset of the track info dialog: captured in onSaveInstanceState, restored by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh track info is shown.
     */
    int trackInfoScrollY;
    /**
     * Filled by fillTrackInfo and rendered by onPrepareDialog; a null or empty field hides its
     * heading, divider and text in the dialog, and all six are saved and restored with the
     * instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Saved as a parcelable in onSaveInstanceState, and when restored in onCreate it counts as
     * track info being shown, which turns off the one-day age limit on reloading the saved
     * playlist.
     */
    AudioItem gettingTrackInfoItem; // set while obtaining metadata, null otherwise
    /**
     * True from showDialog(2) until the dialog's OK button or cancel; onPrepareDialog fills the
     * dialog only while it is true, and onSaveInstanceState reads the live scroll offset only
     * then.
     */
    boolean showingTrackInfo;
    /**
     * Saved and restored across instance state; isNewHtmlSource treats any non-null URI that
     * differs from it as a new source, so while it is null every non-null stream URI counts as
     * new.
     */
    volatile String lastBadHtml; // stream URI whose metadata is not fetched again, or null

    // this is what is shown in the user interface at the moment
    private Playlist playlist;

    // call notifyDataSetChanged on trackList.getAdapter() to refresh the UI
    protected RecyclerView trackList;

    // used to asynchronously fetch metadata when the user requests track info
    BaseMetadataTask metadataTask;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; callers check it
     * for null because the service connects asynchronously after bindService.
     */
    private AudioService audioService;
    /**
     * serviceBinding goes true just before bindService and serviceBound once connected; together
     * they stop onStart and playTrackAt from binding twice and tell onStop whether unbindService
     * is needed.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Set in the cache connection callback; when it is null, context menu download and delete
     * actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart and cleared in onStop after unbinding,
     * so a bind request that is still pending is also unbound.
     */
    private boolean cacheBound;

    // runnable to update media play back progress
    private Runnable progressUpdater;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata callbacks perform their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so rapid shuffle or repeat taps replace the visible text
     * instead of queuing a toast per tap.
     */
    private Toast toast = null;

    /**
     * Color for the active controls; applyThemeColors replaces this initial value with the toolbar
     * theme's primary color or the dark vibrant swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Color for inactive shuffle and repeat indicators, derived from the theme and primaryColor in
     * applyThemeColors and equal to primaryColor when no toolbar theme resolves.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Vibrant swatch from the toolbar image, painted as the background of the music controls once
     * it arrives.
     */
    private int swatchColor;

    /**
     * Created in onCreate; while running it toggles the current time view between visible and
     * invisible, which marks paused playback.
     */
    private BlinkTimer titleBlinker;

    // these are used for re-requesting a permission if it is denied
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    //endregion

    //region menu state
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, alarmEnabled and shareEnabled, gates both adding the matching
     * context menu entry and acting on it in onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;
    //endregion

    //region service receivers and connections
    // use these to receive broadcasts from the audio service
    private AudioServiceReceiver audioServiceReceiver;

    // use this to respond to broadcasts about setting an audio file as a ringtone
    private SetRingtoneReceiver ringtoneReceiver;

    // use this to respond to broadcasts about loading and saving the playlist
    private PlaylistManagerReceiver playlistReceiver;

    // use this to send broadcasts locally within the app
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Started anew on each cache service connection and cancelled in onStop, so a background pass
     * over the playlist does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    //endregion

    //region playback state
    private boolean blinkVisible = false;
    /**
     * When true, track 0 is played once both the service and the playlist are ready; onCreate sets
     * it false, and onServiceConnected or refreshAdapter clear it after use.
     */
    private boolean pendingFirstTrackPlay;
    /**
     * Rotation of the default display as recorded in onCreate.
     */
    private int displayRotation = -1;
    //endregion

    //region loader state
    private boolean playlistExpandable;
    /**
     * Restored from instance state or derived from whether a saved playlist exists;
     * onCreateOptionsMenu keeps the refresh action only while it is true.
     */
    private boolean needRefresh;
    /**
     * True means a spinner was requested before the refresh menu item existed; it is saved across
     * rotation so onCreateOptionsMenu can start the spinner once the menu is built.
     */
    private boolean refreshSpinning;
    //endregion

    private boolean retainingConfig;
    //endregion

    //region Inner classes
    /**
     * this is a receiver to help listen to broadcast communications between this activity
     * and the audio service, so that we can update the UI. this is only supposed to be used
     * from within this activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for broadcasts registered through the local broadcast manager
         * and brings the controls in line with the service's playback state, position, now-playing
         * text or error message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than the one on this screen are ignored, so
            // another screen's progress or title never shows in these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.valtavel.telaouat.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.valtavel.telaouat.extra.STATE");
                // Enum.valueOf throws if the STATE extra is missing or does not name a
                // PlaybackState constant, so the service must send one of the constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title comes straight from the service, the
                            // pause button shows, the time stops blinking and the seek bar and
                            // time start from zero.
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // Preparing counts as playing here, so the user can pause a track that is
                        // still buffering.
                        updatePlayPauseVisibility(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseVisibility(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        // A pause shows the play button and starts the time blinking; the blink
                        // keeps running until a later state calls startTitleBlink.
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // The seek bar reference is cleared in onStop, so a stop broadcast
                        // arriving before updateNowPlaying runs again looks it up here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        startTitleBlink();
                        // The title is blanked only when it shows real track text; if it already
                        // shows the no_track string it stays, so a stop after an empty playlist
                        // keeps that message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Redraws the rows after every state change so per-track playback indicators
                // follow the service; trackList is set in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valtavel.telaouat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position arrives in the same units as getDuration, which updateNowPlaying
                    // set as the seek bar maximum; a missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.valtavel.telaouat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.valtavel.telaouat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valtavel.telaouat.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string; when the service is stopped
                // and the title holds real text, the new text is replaced by a blank title
                // instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.valtavel.telaouat.broadcast.ERROR".equals(action)) {
                // Error text replaces the title until the next state or text broadcast overwrites
                // it; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.valtavel.telaouat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * this is a receiver to help listen to broadcast communications between this activity
     * and the audio cache service. this is only supposed to be used from within this activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * this is a receiver to help listen to broadcast communications between this activity
     * and SetRingtoneService. this is only supposed to be used from within this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valtavel.telaouat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to show
            } else if ("com.valtavel.telaouat.SetRingtoneService.ERROR".equals(action)) {
                // nothing to show
            }
        }
    }

    /**
     * this is a receiver to help listen to broadcast communications between this activity
     * and the playlist manager, so that we can update the UI when the playlist is loaded,
     * expanded or saved. this is only supposed to be used from within this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results: a loaded or expanded playlist replaces the
         * displayed one and is handed to the service, a missing saved file triggers expansion from
         * resources, and an expansion error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valtavel.telaouat.Audio626915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if the audio service is running the current playlist, then after we
                // load its contents, we need to update it with the new contents
                boolean updateService = true;
                // updateService stays true when the service has no playlist or holds the same
                // playlist, and turns false when there is no service or it is playing a different
                // playlist, which must not be replaced.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                // keep the user's repeat and shuffle preferences on the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                // Saved preferences win over the modes stored in the file, so a choice made while
                // the file was loading is not lost.
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // The manager leaves its result in a static slot; a null result leaves the current
                // playlist and UI unchanged.
                Playlist loadedPlaylist = Audio626915_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new playlist to the service while keeping the service's current
                    // track selected if the service holds another copy of the same playlist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    // Writing the playlist back stores the preference modes just applied, so the
                    // next load starts with them.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);

                        // do not start playing automatically
                        audioService.startIndex = 0;
                    }

                    // The title and seek bar are rebuilt against the new object, because
                    // isPlayingPlaylist now compares this playlist with the service's.
                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.valtavel.telaouat.Audio626915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists, so a new one is built from resources; its EXPANDED
                // broadcast returns to this receiver.
                expandPlaylist();
            } else if ("com.valtavel.telaouat.Audio626915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if the audio service is running the current playlist, then after we
                // load its contents, we need to update it with the new contents
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                // keep the user's repeat and shuffle preferences on the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio626915_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Same replacement as for a loaded playlist, except that expansion was
                    // requested with SAVE_AFTER_EXPANDING, so no savePlaylist call is made here.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    if (updateService) {
                        audioService.setPlaylist(playlist);

                        // do not start playing automatically
                        audioService.startIndex = 0;
                    }
                }

                // Expansion is finished whether or not a playlist was returned, so the spinner
                // stops either way.
                stopRefreshSpinner();
            } else if ("com.valtavel.telaouat.Audio626915.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valtavel.telaouat.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws if the STATUS extra does not name a PlaylistStatus
                    // constant; statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // expanding failed, so stop the refresh spinner
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * this is a task that brings the cache service's item states in line with the
     * playlist, the files on external storage and the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, as the cache connection does; doInBackground reads the
         * activity's playlist and services from a worker thread through this reference.
         */
        Audio626915 activity;

        /**
         * updates the cache state of every track in the playlist and returns whether
         * anything was changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Stays false unless an item state is rewritten, so onPostExecute redraws the list
            // only when something changed.
            boolean changesMade = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Read-only external storage still counts, because the checks below only test
                // whether cached files exist.
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Queued downloads are started only when this reports a connection.
                boolean online = ConnectivityCheck.isOnline();
                if (activity.audioService != null) {
                    // make sure we are still playing the same playlist as the service, so that
                    // we know whether to use the service's current item or an empty item.
                    boolean hasPlayingItem = false;
                    // The service's current item is trusted only when it plays this same playlist;
                    // otherwise an empty item stands in and no row counts as current.
                    if (activity.playlist.isSameAs(activity.audioService.getPlaylist())) {
                        hasPlayingItem = true;
                    }

                    AudioItem playingItem;
                    if (hasPlayingItem) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    CacheItem.CacheStatus takeStatus;

                    // Items are read by index for the size taken here; checking isCancelled before
                    // each one lets the cancel in onStop end the pass early.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // Cache entries are keyed by the track URI.
                            String key = item.uri;

                            boolean isCurrentItem = false;
                            if (hasPlayingItem && playingItem != null) {
                                if (!(item == null || item.uri == null || playingItem == null || playingItem.uri == null)) {
                                    // URIs are normalized and compared ignoring case, so
                                    // differently written forms of one address still match the
                                    // playing item.
                                    isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                                }
                            }

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A kept entry whose file has vanished, or cannot be checked
                                // because storage is unavailable, loses its kept flag.
                                if (cacheItem.kept) {
                                    // a kept file that no longer exists is no longer kept
                                    boolean isReallyKept = externalStorageAvailable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(key)).exists();
                                    if (!isReallyKept) {
                                        activity.cacheService.setItemKept(key, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded entry with its file on disk is promoted to
                                    // kept; without the file its status falls back to NONE; both
                                    // branches count as a change.
                                    boolean isReallyDownloaded = externalStorageAvailable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(key)).exists();
                                    if (isReallyDownloaded) {
                                        activity.cacheService.setItemKept(key, true);
                                    } else {
                                        // the file is gone, so reset it to the default state
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }

                                    changesMade = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are started only when online and when the track is
                                // downloadable and not a live stream.
                                if (online && status == CacheItem.CacheStatus.QUEUED) {
                                    // start downloading queued items while we are online
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    // ensure that only the currently playing item is
                                    // set to be playing.
                                    if (!hasPlayingItem || !isCurrentItem) {
                                        // A playing or streaming status left on any other row is
                                        // reset to STOPPED, so at most the current row shows
                                        // playback.
                                        activity.cacheService.setItemStatus(key,
                                                CacheItem.CacheStatus.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }

                            // The current row takes the service's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state its status is
                            // left as it is.
                            if (hasPlayingItem && isCurrentItem) {
                                // show the audio service's state on the current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        takeStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        takeStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    takeStatus = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setItemStatus(key, takeStatus);
                                changesMade = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file existence checks run, since
                    // nothing tells which item is playing.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.kept) {
                                    // a kept file that no longer exists is no longer kept
                                    boolean isReallyKept = externalStorageAvailable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(key)).exists();
                                    if (!isReallyKept) {
                                        activity.cacheService.setItemKept(key, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isReallyDownloaded = externalStorageAvailable &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(key)).exists();
                                    if (isReallyDownloaded) {
                                        activity.cacheService.setItemKept(key, true);
                                    } else {
                                        // the file is gone, so reset it to the default state
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }

                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            }

            return changesMade;
        }

        /**
         * refresh the track list after the cache has been updated, if anything changed.
         */
        @Override
        protected final void onPostExecute(Boolean changesMade) {
            // onPostExecute runs on the main thread, so the adapter can be notified here; a
            // cancelled pass leaves the list as it is.
            if (isCancelled()) {
                return;
            }

            if (changesMade) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    //endregion

    //region Service binding callbacks
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrackAt completes; it shows the service's state,
        // reconciles the two playlists and starts any requested autoplay.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service behind a reference whose get() may give null, which the
            // null checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // update the display immediately now that we can trust the playlist
            updateNowPlaying();
            // A service paused on this playlist resumes the blinking time that marks a pause.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // copy the service's playlist into ours, or ours into the service's
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with tracks keeps them: if it plays the same playlist its instance
                // replaces ours so both share one object, and if it plays another playlist both
                // are left alone; an empty service receives this screen's playlist.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;

                        // do not start playing automatically
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter is pointed at the shared instance so rows follow the
                        // service's current index.
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    // do not start playing automatically
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An AutoPlayTrack index from the launching intent takes precedence over
                // pendingFirstTrackPlay, and both are cleared so the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    // clear this out because it has served its purpose
                    autoPlayTrack = -1;
                    pendingFirstTrackPlay = false;
                } else if (pendingFirstTrackPlay) {
                    playTrackAt(0);
                    pendingFirstTrackPlay = false;
                }
            }

            // Icons follow the saved preferences, not whatever modes the service's playlist
            // carries.
            updateShuffleIcon(getShuffleModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the shared cache file, asks it to merge this activity's own
        // cache file, then starts a CacheSyncTask.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // we need to tell the cache service what its filename should be.
            AudioCacheService localCache = cacheService;
            // Every screen binding this cache uses the shared file name, while idToMerge names the
            // file that held this activity's own entries.
            String cacheFileName = "audio_cache.dat";
            String idToMerge = "Audio626915_cache.dat";

            if (cacheFileName.length() > 0) {
                if (localCache.cacheMap != null) {
                    // When the service already holds another file's map, that map is registered
                    // and saved under its old name before switching, so its states survive; a map
                    // without a current name is switched with the second argument true instead.
                    if (!cacheFileName.equals(localCache.currentFilename)) {
                        if (localCache.currentFilename != null && localCache.currentFilename.length() > 0) {
                            // we have to save the old file before bringing in a new one,
                            // or we could lose state.
                            AudioCacheService.putCacheMap(localCache.currentFilename, localCache.cacheMap);
                            localCache.save(localCache.currentFilename);
                            localCache.setCurrentFile(cacheFileName, false);
                        } else {
                            localCache.setCurrentFile(cacheFileName, true);
                        }
                    }
                } else {
                    // No map is loaded yet, so the service simply opens the shared file.
                    localCache.setCurrentFile(cacheFileName, false);
                }
            }

            // merge this activity's own cache file into the shared one
            if (idToMerge.length() > 0) {
                // The merge is skipped when the file is already known to be absent or when it is
                // the file now in use.
                if (!AudioCacheService.isMarkedNotFound(localCache, idToMerge) &&
                        !idToMerge.equals(localCache.currentFilename)) {
                    Intent cacheIntent = new Intent(localCache, AudioCacheLoader.class);
                    cacheIntent.putExtra("com.valtavel.telaouat.extra.FILENAME", idToMerge);
                    // AudioCacheLoader is told to merge the named file into the current cache and
                    // then delete it.
                    cacheIntent.putExtra("com.valtavel.telaouat.extra.MERGE_AND_DELETE", true);

                    localCache.startService(cacheIntent);
                }
            }

            // A new pass starts on each connection because the cache map may have just changed;
            // onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio626915.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            pendingLoader = null;
        }
    };
    private CacheCallback pendingLoader;
    //endregion

    //region Content view
    /**
     * Set the content view with a layout ID.
     */
    @Override
    protected void setContentView() {
        // Every layout lookup in the class relies on audio_main, which must hold the recycler, the
        // music controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Helper methods

    //region Saved settings
    private SharedPreferences getPrefs() {
        // Holds the PLAYLIST_MODE and REPEAT_MODE keys; list position and playback state go to the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.valtavel.telaouat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator icon and
     * saved preferences, then shows the toast if one was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles the local order each time.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse the local playlist's shuffle if it fits the service's track list
                boolean mustShuffle = true;

                // The service reuses the local shuffled order when its track list is empty or the
                // same size, so the list and the player agree; for example 10 shuffled local
                // tracks and 10 service tracks are copied, but 12 service tracks are shuffled
                // separately.
                Playlist localPlaylist = playlist;
                if (localPlaylist != null) {
                    if (localPlaylist.shuffledTracks != null) {
                        if (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 ||
                                localPlaylist.shuffledTracks.size() == servicePlaylist.tracks.size()) {
                            // A new list is made so that later shuffles of one playlist do not
                            // change the other's order.
                            servicePlaylist.shuffledTracks = new ArrayList<AudioItem>(localPlaylist.shuffledTracks);
                            mustShuffle = false;
                        }
                    }
                }

                if (mustShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleModeOrDefault reads the new value
                // straight away.
                editor.commit();
            }
        }

        // Menu callers pass null so the change happens silently; the toolbar indicator passes a
        // message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and saved
     * preferences, and shows the toast only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Falls back to OFF when nothing is saved; Enum.valueOf throws if the stored string is
            // not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Falls back to SEQUENTIAL when nothing is saved; Enum.valueOf throws if the stored
            // string is not a ShuffleMode name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Looks the mode up in order: saved preferences, the local playlist, the service, then
     * SEQUENTIAL; the later steps apply only when loading from preferences returns null.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * Same order as the shuffle lookup, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private void restoreListPosition() {
        // Stored in the activity's own preference file under listIndex; 0 when nothing was saved
        // yet.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);

            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {
        if (trackLayoutManager != null) {
            // NO_POSITION, for an empty list or when no row is fully visible, is stored as 0.
            int listPosition = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

                    // The playlist's playback state and current index are stored beside the scroll
                    // position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    //endregion

    //region Helper methods
    private boolean isPlayingPlaylist() {
        // The gate for showing service state: true only when the service is bound, a local
        // playlist exists and isSameAs matches the service's playlist.
        return (audioService != null) && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write settings permission is granted at install, so this returns true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE, as on Wi-Fi-only
        // devices, hides the ringtone option.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only read-write mounted storage counts here, unlike CacheSyncTask, which also accepts a
        // read-only mount.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getSoundTypeLabel(int soundType) {
        String label = "";
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager types used by setTrackAsSound are valid; any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return label;
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm; both values are stored
     * first so onRequestPermissionsResult can finish the job after the user answers.
     */
    private void setSoundWithPermission(int requestCode, int menuItemId) {
        // if the app has permission to write to external storage, then call
        // SetRingtoneService. otherwise, we have to ask for a permission grant.

        pendingRequestCode = requestCode;
        pendingTrackIndex = menuItemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, a dialog explains the need first; OK requests the
            // permission and Cancel, or dismissing it, clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // which still holds the value stored above.
                                        ActivityCompat.requestPermissions(Audio626915.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // no user interaction required; just ask for the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // this app already has the necessary permission, so call SetRingtoneService
            switch (requestCode) {
                // With the permission already granted the sound is set at once; for example code 2
                // with index 4 sets track 4 as the notification sound.
                case 1:
                    setTrackAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The pending request is cleared because it is complete.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony for ringtones; only then is SetRingtoneService started with the item, the playlist
     * folder and the sound type.
     */
    private void setTrackAsSound(int menuItemId, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                // An out of range index yields null and the could-not-get-item toast instead of an
                // exception.
                AudioItem item = playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null;
                if (item != null) {
                    // Live streams have no file to set, so the toast names the requested sound
                    // type.
                    if (item.trackType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // a device without telephony has no use for a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item itself is put in the intent together with the playlist's
                        // folder.
                        intent.putExtra("com.valtavel.telaouat.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valtavel.telaouat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valtavel.telaouat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * this utility method builds a consistent string to use for telling others what is
     * playing.
     */
    private String buildTrackLabel(AudioItem item) {
        // Stays empty when the item is null or has neither title nor URI, and the result is then
        // the listening_to text formatted with an empty string.
        String trackName = "";
        if (item != null) {
            String rawTitle = item.title;
            if (rawTitle != null && rawTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // A field counts as present only when it is non-null and non-empty.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // we start with the title, then add the artist, album and year in
                // parentheses, in that order.

                String title = rawTitle;
                // The parenthesized part joins the present fields with commas: title Song, artist
                // A and year 1999 give Song (A, 1999); only album B gives Song (B); only year
                // gives Song (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                if (item.isUriShown()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                trackName = title;
            } else {
                // the title is missing, so use the URI instead as
                // the track name
                String uri = item.uri;
                // Without a title the URI alone names the track, and without either the name stays
                // empty.
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        // this is what we send to other apps.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * shows the given message in a standard dialog with OK and Cancel buttons wired up
     * to the given listeners.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing without a button goes to the cancel listener.
        AlertDialog.Builder
                builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once and reused; null or empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * applies the given color to the music controls.
     *
     * @param color either the color to show, or if -1 is given, then the toolbar theme's color
     */
    private void applyThemeColors(int color) {
        // -1 means take the primary color of the toolbar theme; if that theme attribute resolves
        // to 0, primaryColor keeps its earlier value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                android.content.res.Resources.Theme
                        theme = ThemeUtils.resolveTheme(this, themeResId);

                color = ThemeUtils.getPrimaryColor(theme);
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor defaults to primaryColor and is replaced by the theme's secondary color
        // when the toolbar theme resolves.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            android.content.res.Resources.Theme theme = ThemeUtils.resolveTheme(this, themeResId);
            secondaryColor = ThemeUtils.getSecondaryColor(theme, primaryColor);
        }

        ImageView view;

        // Play, pause, previous, next and both time labels use the primary color; the shuffle and
        // repeat indicators use the secondary color here, and updateShuffleIcon and
        // updateRepeatIcon recolor them for active modes.
        view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Calls reset on the blinker and forces the current time visible; callers use it when playback
     * is no longer paused.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // starts blinking the current time while playback is paused
    private void startBlinking() {
        if (titleBlinker != null) {
            BlinkTimer blinker = titleBlinker;
            // The first tick is posted only when the blinker is not running, so repeated pause
            // broadcasts do not stack extra ticks.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Shows a title and records it in statusText, which is saved for rotation and compared by the
     * broadcast handlers.
     */
    private void setTrackTitle(String title) {
        // internal, for remembering status after restoring from orientation change
        statusText = title;

        if (titleView == null) {
            // The view is looked up lazily because playTrackAt and onStop clear the cached
            // reference.
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the label up lazily and sets its text; nothing happens if the layout has no such view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    //endregion

    //region Play back controls
    private void playOrPause() {
        // Before the bind completes there is no service and the tap does nothing.
        if (audioService != null) {
            // The service is given this screen's playlist first, so the play action starts from
            // its current index, or 0 without a playlist.
            audioService.setPlaylist(playlist);

            // do not start playing automatically
            audioService.startIndex = 0;

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.valtavel.telaouat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            serviceIntent.putExtra("com.valtavel.telaouat.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);

            // Logged after the play intent is sent.
            Analytics.logEvent("Audio", "Play", "Audio626915");
        }
    }

    /**
     * Sends the service its own pause action; does nothing before the bind completes.
     */
    private void pause() {
        if (audioService != null) {
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
    }

    /**
     * Sends the service its own stop action; does nothing before the bind completes.
     */
    private void stop() {
        if (audioService != null) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
    }

    /**
     * Selects the track locally, then, if the adapter has an item at the index and the service is
     * bound, hands the playlist to the service and starts that track through a play intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // trackList is set in onCreate before any call here; a missing adapter leaves item null
        // and sends nothing to the service.
        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // do not start playing automatically
            audioService.startIndex = 0;
            // Auto-start is turned off so that only the explicit play intent below starts
            // playback.
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valtavel.telaouat.extra.TRACK_INDEX", index);
            startService(intent);

            // The cached title view is dropped so setTrackTitle looks it up again.
            titleView = null;

            // If the service is not bound yet, the play intent also serves as the bind intent, and
            // onServiceConnected updates the controls once it connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * When the service plays this playlist it moves to the previous track; otherwise only the
     * local selection moves and the list redraws, and without a playlist an error toast shows.
     */
    private void goToPreviousTrack() {
        if (isPlayingPlaylist()) {
            Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        } else if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Mirrors goToPreviousTrack for the next track; the local step is recorded as a MANUAL
     * advance.
     */
    private void advance() {
        if (isPlayingPlaylist()) {
            Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceCause.MANUAL);

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    //region UI helper methods for updating playback state
    private void updatePlayPauseVisibility(boolean playing) {
        // The pause button shows only when playing is true and the service holds this playlist;
        // for example, playing true while the service plays another playlist still shows play.
        boolean isPlayingAndOurs = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingAndOurs) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingAndOurs) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on paints the indicator in the primary color; sequential, or any other mode, sets
     * the shuffle drawable and the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the single-repeat drawable; both repeat modes use the primary color,
     * while OFF and unknown modes use the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // brings the seek bar, times, title and play/pause buttons in line with the audio service
    private void updateNowPlaying() {
        // Looks the seek bar up again on every call because onStop clears it; when the layout has
        // none, nothing else here runs.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track the bar is reset to 0, but the listener and button visibility
                // are still set below.
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title from the service is used only when no title has been shown or the
                    // no_track string is showing, so an error text from a broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String currentTime;
                    // -1 means the position is unknown, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    // An unknown duration of -1 is shown as 0:00.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop, which repeats by itself while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; only drags by the user seek, and only while
                // the service plays this playlist, though the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            }

            // Any other case resets the controls to an idle state with the no_track title and a
            // steady time.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * With the menu item present, expanding its action view shows the spinner and refreshSpinning
     * ends false; without it, refreshSpinning is set true so onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshSpinner() {
        boolean spinning;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinning = false;
        } else {
            // the menu is not ready yet, so start it once it is created
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    /**
     * Collapses the action view if the menu exists and clears any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
    //endregion

    //region Playlist management
    private void savePlaylist() {
        // The playlist is placed in the manager's static slot before the service starts, so the
        // SAVE action writes this instance to the named file.
        Intent intent = new Intent("com.valtavel.telaouat.Audio626915.PlaylistManager.action.SAVE", null, this, Audio626915_PlaylistManager.class);
        intent.putExtra("com.valtavel.telaouat.PlaylistManager.extra.FILENAME", "Audio626915_playlist.json");
        Audio626915_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved file, passing the maximum age in milliseconds;
     * the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.valtavel.telaouat.Audio626915.PlaylistManager.action.LOAD", null, this, Audio626915_PlaylistManager.class);
        intent.putExtra("com.valtavel.telaouat.PlaylistManager.extra.FILENAME", "Audio626915_playlist.json");
        intent.putExtra("com.valtavel.telaouat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used for this intent, so the request does not depend on this
        // activity instance.
        Intent intent = new Intent("com.valtavel.telaouat.Audio626915.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626915_PlaylistManager.class);

        // An empty playlist carrying the id, type, current modes and class name is placed in the
        // static slot for the manager to fill with tracks from the resource arrays below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio626915/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.className = getClass().getName();
        Audio626915_PlaylistManager.setLoadedPlaylist(builder.build());

        // Resource ids are passed instead of the arrays, so the manager reads the files, titles,
        // descriptions and track types itself.
        intent.putExtra("com.valtavel.telaouat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626915_track_files);
        intent.putExtra("com.valtavel.telaouat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626915_track_titles);
        intent.putExtra("com.valtavel.telaouat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626915_track_descriptions);
        intent.putExtra("com.valtavel.telaouat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626915_track_types);
        intent.putExtra("com.valtavel.telaouat.PlaylistManager.extra.FILENAME", "Audio626915_playlist.json");
        // Saving after expansion writes the new playlist to the same file the LOAD action reads.
        intent.putExtra("com.valtavel.telaouat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the EXPANDED or ERROR broadcast stops it.
        startRefreshSpinner();
    }

    // hands the given playlist to the audio service, keeping the service's current track
    // selected in it when the service was playing a different copy of the same playlist
    private void syncServicePlaylist(Playlist requested) {
        // Nothing happens unless both the service and the requested playlist exist; a service
        // without a playlist simply receives the requested one.
        if (audioService != null && requested != null) {
            Playlist running = audioService.getPlaylist();
            if (running != null) {
                Playlist.logDebug();

                boolean same = true;
                // Identical references count as the same; otherwise the local playlist is compared
                // field by field with the service's, and a null local playlist fails the
                // instanceof test and counts as different.
                if (playlist != running) {
                    if (playlist instanceof Playlist) {
                        Playlist local = playlist;
                        if (!ObjectUtils.equals(running.type, local.type) ||
                                !ObjectUtils.equals(running.id, local.id) ||
                                !ObjectUtils.equals(running.className, local.className) ||
                                !ObjectUtils.equals(running.folder, local.folder) ||
                                !ObjectUtils.equals(running.shuffleMode, local.shuffleMode) ||
                                !ObjectUtils.equals(running.source, local.source) ||
                                !ObjectUtils.equals(running.repeatMode, local.repeatMode) ||
                                !ObjectUtils.equals(running.timestamp, local.timestamp) ||
                                !ObjectUtils.equals(running.tracks, local.tracks) ||
                                !ObjectUtils.equals(running.shuffledTracks, local.shuffledTracks)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    // A running playlist that is not the same as the requested one is left
                    // untouched and the service keeps it.
                    if (!running.isSameAs(requested)) {
                        return;
                    }

                    // The service's own index is kept while requested holds the item being played
                    // there. An index of -1 or a mismatch starts a search through requested.
                    int index = running.getCurrentIndex();
                    // The service's own index is tested first; for example index 1 holding the
                    // playing item keeps 1, while a mismatch or -1 starts a search.
                    if (index == -1 || !AudioItem.isSameItem(requested.getItem(index), audioService.getCurrentItem())) {
                        // the item at this index does not match the one being played,
                        // so look the service's current item up in the new playlist
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        // The search starts from -1, so if nothing matches, isValidIndex fails and
                        // the requested playlist keeps its own current index.
                        index = -1;
                        if (serviceCurrentItem != null) {
                            if (requested.tracks != null) {
                                int count = requested.tracks.size();
                                for (int i = 0; i < count; ++i) {
                                    // Tracks are first matched with equals; for example a playing
                                    // b.mp3 in tracks [a.mp3, c.mp3, b.mp3] matches at index 2.
                                    if (serviceCurrentItem.equals(requested.tracks.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // try matching the URIs, ignoring case
                            if (index == -1) {
                                // If equals finds nothing, URIs are compared ignoring case, so
                                // B.MP3 still matches b.mp3.
                                String currentUri = serviceCurrentItem.uri;
                                if (requested.tracks != null && currentUri != null) {
                                    int count = requested.tracks.size();
                                    for (int i = 0; i < count; ++i) {
                                        if (currentUri.equalsIgnoreCase(requested.tracks.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (requested.isValidIndex(index)) {
                        requested.setCurrentIndex(index);
                    }
                }

                // The requested playlist takes the service's playback state so isPlayingPlaylist
                // and the rows reflect what the service is doing.
                requested.playbackState = audioService.getState();
            }

            // Whenever the earlier return is not taken, the service gets the requested playlist
            // and startIndex is reset to 0.
            audioService.setPlaylist(requested);
            audioService.startIndex = 0;
        }
    }
    //endregion

    //region View.OnClick
    @Override
    public void onClick(View view) {
        // Routes taps from the control buttons and indicators; each one wired in onCreate uses
        // this activity as its listener.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                playOrPause();
            } else if (id == R.id.pause) {
                pause();
            } else if (id == R.id.stop) {
                stop();
            } else if (id == R.id.prev) {
                goToPreviousTrack();
            } else if (id == R.id.next) {
                advance();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles against the saved preference, not the playlist's own mode, and
                // the toast confirms the new state.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode nextMode = Playlist.RepeatMode.OFF;

                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    //endregion

    //region track context menu
    // a track in the list was clicked
    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        // Playback goes through the service, and the analytics event is logged even if no service
        // is bound yet.
        playTrackAt(index);

        Analytics.logEvent("Audio", "Play", "Audio626915");
    }

    // context menu creation, triggered by long clicking a track
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemId) {
        // The group id encodes the action and the item id carries the track index;
        // onContextItemSelected switches on the group.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 opens track info and is offered only when the item exists; otherwise a
                // generic header is shown.
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // only offer the ringtone on devices with telephony
            if (ringtoneEnabled && hasTelephony()) {
                // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound; the
                // ringtone entry also needs telephony.
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                // Group 4 shares a text naming the track.
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // context menu item clicked listener, triggered by one of the context
    // menu items for a track
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads the track index from the item id; -1 means no track and is passed to the
        // superclass.
        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // The three sound groups share one path: without write settings permission the
                    // user is first sent to system settings, otherwise the storage permission
                    // check in setSoundWithPermission runs next.
                    if (ringtoneEnabled) {
                        // setting a sound needs permission to write the system settings
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, menuItemId);
                        } else {
                            requestWriteSettingsPermission(1, menuItemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, menuItemId);
                        } else {
                            requestWriteSettingsPermission(2, menuItemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, menuItemId);
                        } else {
                            requestWriteSettingsPermission(3, menuItemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(menuItemId);
                            if (trackItem != null) {
                                // The share text is built from title, artist, album, year and,
                                // where shown, the URI.
                                String trackName = buildTrackLabel(trackItem);

                                // show a relevant string if there isn't a track name
                                // available
                                String displayTitle;
                                // An empty label is replaced by a text naming this activity.
                                if (trackName.length() == 0) {
                                    displayTitle = getString(R.string.listening_to,
                                            ActivityNames.getActivityName(this, activityIndex));
                                } else {
                                    displayTitle = trackName;
                                }

                                // A plain text ACTION_SEND intent is used; startActivity lets the
                                // user pick the target app.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, displayTitle);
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
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuItemId);
                        if (trackItem != null) {
                            // The item is remembered before showing the progress dialog, because
                            // onPrepareDialog for id 3 reads it to start the metadata fetch.
                            gettingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads a track and plays it once cached, for downloadable items that
                // are not live streams.
                case 11:
                    // download the track and play it once it is cached
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuItemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLive()) {
                            // Separate request codes keep the play and load PendingIntents
                            // distinct from each other and from earlier ones.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;

                            // The play intent carries the track index, playlist id, manager prefix
                            // and title, so the service can start the track after the download
                            // without this activity.
                            Intent playIntent = new Intent("com.valtavel.telaouat.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.valtavel.telaouat.extra.TRACK_INDEX", menuItemId);
                            playIntent.putExtra("com.valtavel.telaouat.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.valtavel.telaouat.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.valtavel.telaouat.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio626915_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.valtavel.telaouat.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio626915_PlaylistManager.createLoadIntent(this, "Audio626915_playlist.json");
                            // A PendingIntent that loads the saved playlist file travels with the
                            // play intent.
                            playIntent.putExtra("com.valtavel.telaouat.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent shows the unable-to-start toast and nothing is
                            // downloaded.
                            if (autoplayIntent != null) {
                                // A bound cache service downloads directly; otherwise the same
                                // request goes to AudioCacheService as an intent with the autoplay
                                // extras.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.valtavel.telaouat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.valtavel.telaouat.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.valtavel.telaouat.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.valtavel.telaouat.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }

                                Analytics.logEvent("Audio", "Play", "Audio626915");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 only downloads, for downloadable items that are not live streams,
                // through the bound service or an intent.
                case 12:
                    // download the track
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuItemId);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLive()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.valtavel.telaouat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.valtavel.telaouat.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.valtavel.telaouat.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.downloadItem(trackItem.uri);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, which needs a bound cache service with a loaded
                // map.
                case 13:
                    // cancel a queued or running download
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(menuItemId);
                        if (trackItem != null) {
                            AudioCacheService localCache = cacheService;
                            String key = trackItem.uri;

                            if (localCache.cacheMap != null && key != null && key.length() > 0) {
                                CacheItem.CacheStatus status = localCache.cacheMap.getStatus(key);
                                // Only queued or running downloads are cancelled; the intent
                                // carries the URI, the current time and the cache file name.
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                            "com.valtavel.telaouat.FileDownloader.action.CANCEL",
                                            null,
                                            localCache.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra("com.valtavel.telaouat.extra.FROM_URI", key);
                                    cancelIntent.putExtra("com.valtavel.telaouat.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.valtavel.telaouat.extra.AUDIO_CACHE_FILENAME", localCache.currentFilename);
                                    localCache.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track directly.
                case 14:
                case 15:
                    // play the track directly
                    playTrackAt(menuItemId);

                    Analytics.logEvent("Audio", "Play", "Audio626915");
                    break;
                // Group 16 pauses, but only when the service holds this playlist and the track is
                // playable.
                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(menuItemId)) {
                            // make sure that no auto-starting will occur
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Group 17 stops under the same conditions as pause.
                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(menuItemId)) {
                            // make sure that no auto-starting will occur
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Group 18 resets the saved playback position: when the service plays this
                // playlist it also seeks to 0, otherwise only the cache's stored value is cleared.
                case 18:
                    // reset the saved playback position
                    if (audioService != null && playlist != null) {
                        boolean performedReset = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(menuItemId)) {
                            // make sure that no auto-starting will occur
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getItemUri(menuItemId), 0);
                            }

                            performedReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemValue(playlist.getItemUri(menuItemId), 0);

                            performedReset = true;
                        }

                        // The list redraws only when one of the two resets actually ran.
                        if (performedReset) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file through the bound cache service or, without
                // one, through a DELETE intent.
                case 19:
                    // delete the cached file
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuItemId);
                        if (trackItem != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.valtavel.telaouat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.valtavel.telaouat.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.delete(trackItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; handled groups return true below.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }
    //endregion

    //region MetadataCallback
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        // clear this out to signal that the metadata task has finished
        metadataTask = null;
        // Clearing both fields marks the fetch as finished, so the progress dialog's cancel
        // listener no longer cancels anything.
        gettingTrackInfoItem = null;

        // The dialog work is posted to the main thread handler because the metadata callback may
        // arrive from elsewhere.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates it anew and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    fillTrackInfo(item, result);

                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // dialog only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtmlSource(item.uri);
                }
            });
        }
    }

    // fills the track info fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, PlaylistResult result) {
        // Builds the dialog fields from the item and the fetched result; artist, album and year
        // are always blanked, so those sections stay hidden.
        String shoutcast;
        // A null or empty result leaves only the item title and an empty stream section.
        if (result != null && result != PlaylistResult.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A genre is appended after a blank line; for example title Radio and genre Jazz give
            // Radio, an empty line, then Jazz.
            if (result.getGenre().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + result.getGenre();
            } else {
                trackInfoTitle = item.title;
            }

            // The stream section lists online status, current and unique listeners, peak and
            // maximum listeners and bitrate, one per line.
            shoutcast = getString(result.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description comes from the item, not from the fetched result.
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null URI other than lastBadHtml.
     */
    private boolean isNewHtmlSource(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    //endregion

    //region Dialog creation
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while metadata loads;
        // other ids go to the superclass.
        Dialog dialog;
        switch (id) {
            case 2:
                // The layout is inflated without a parent and kept in trackInfoView so
                // onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // recording a scroll offset for a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // The progress is indeterminate because the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels a running fetch and removes the
                        // dialog so the next request builds a fresh one; with no task running
                        // nothing happens.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For id 2 it fills the track info views, and for id 3 it starts the metadata fetch whose
        // callback later shows id 2.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are applied only while showingTrackInfo is true, so a dialog rebuilt after it
            // closed stays as it is.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section follows one rule: non-empty text shows its heading, divider and
                // text, and otherwise all three are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                // The description is last so the scroll position can be restored after it is
                // filled.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position of the dialog
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text height
                            // is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == 3) {
            // The item is read once into a final local so the callbacks below keep it after the
            // field is cleared.
            final AudioItem requestedItem = gettingTrackInfoItem;
            if (requestedItem != null) {
                // Live streams are fetched with StreamMetadataTask only for a new source;
                // otherwise the info shows at once with an empty result.
                if (requestedItem.trackType.isLive()) {
                    if (isNewHtmlSource(requestedItem.uri)) {
                        gettingTrackInfoItem = requestedItem;
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadataLoaded(PlaylistResult result) {
                                showTrackInfo(requestedItem, result);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{requestedItem.uri});
                        return;
                    }

                    showTrackInfo(requestedItem, PlaylistResult.empty());
                    return;
                }

                gettingTrackInfoItem = requestedItem;
                MetadataCallback callback = new MetadataCallback() {
                    @Override
                    public void onMetadataLoaded(PlaylistResult result) {
                        showTrackInfo(requestedItem, result);
                    }
                };
                // Tracks packaged as assets are read through an asset file descriptor; other
                // tracks go to FileMetadataTask with their URI.
                if (requestedItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    metadataTask = assetTask;
                    try {
                        String uri = requestedItem.uri;
                        // Before a saved playlist has loaded, e.g. after a rotation, its tracks
                        // are in the folder that the builder gives every playlist.
                        String folder = playlist != null ? playlist.folder : Playlist.PlaylistBuilder.ASSETS_FOLDER;
                        // The asset path is the folder plus the URI; for example folder music and
                        // URI a.mp3 give music/a.mp3, while a null or empty folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor, which leads to the fallback below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // Without metadata the dialog still opens, showing the title and
                        // description from the item alone.
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // show what we know without metadata
                                    removeDialog(3);
                                    fillTrackInfo(requestedItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Files outside the assets are read by URI.
                FileMetadataTask fileTask = new FileMetadataTask(callback);
                metadataTask = fileTask;
                fileTask.execute(new String[]{requestedItem.uri});
                return;
            }

            // With no item to look up, the progress dialog is removed on the next main thread
            // turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }
    //endregion

    //region Menu management and click dispatch
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to analytics, from the same string as the toolbar title.
        return getString(R.string.Audio626915_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names used for navigation, the same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The helper decides reachability of the parent screen for this activity and the material
        // key.
        return navHelper.isReachable(this, "material");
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
    protected void onToolbarSwatchReady(int vibrantSwatch, int darkVibrantSwatch) {
        // A swatch of -1 leaves the controls background unchanged.
        if (vibrantSwatch != -1) {
            swatchColor = vibrantSwatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // The dark vibrant swatch becomes the control color; -1 makes applyThemeColors fall back
        // to the toolbar theme.
        applyThemeColors(darkVibrantSwatch);
    }
    //endregion

    //region Activity lifecycle

    private void requestWriteSettingsPermission(int requestCode, int menuItemId) {
        // permission to write the system settings is granted in the system settings
        // screen, so explain that to the user and then open that screen.

        pendingRequestCode = requestCode;
        // The sound type and track index are stored so onActivityResult can carry on after the
        // settings screen returns.
        pendingTrackIndex = menuItemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen for this package's write settings
                                // permission with request code 50; Cancel or dismissing clears the
                                // pending request.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valtavel.telaouat"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write settings screen opened by
        // requestWriteSettingsPermission.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // permission granted, so continue with the pending request
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // With the permission granted, the pending request goes back through
                        // setSoundWithPermission, which may still have to ask for storage
                        // permission.
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // permission not granted, so drop the pending request
                    pendingRequestCode = -1;
                    // Without the permission the pending request is dropped.
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // whenever the result of a permissions request is determined, this is called, so
    // we can resume the pending operation.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1, 2 and 3 match the request codes used by setSoundWithPermission; a grant sets
        // the pending track as that sound type, and other codes go to the superclass.
        switch (requestCode) {
            case 1:
                // An empty result array, which a cancelled request can give, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //endregion

    //region Activity lifecycle methods

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls, list, saved state and the playlist; binding and receivers wait for
        // onStart.
        super.onCreate(savedInstanceState);

        // used to receive broadcasts from the audio service and playlist manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626915_activity_title);

        // The music controls are inflated into the stub's place; if inflation gives nothing, the
        // stub is hidden.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id of its own root.
            controls.setInflatedId(View.NO_ID);

            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Every control button, once found, sends its taps to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // trackList is dereferenced without checks in several methods, so the layout must contain
        // the recycler view.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // find this activity's index among the app's activity classes
        if (activityIndex == -1) {
            // Entries are class names relative to the package. "Audio626915" matches
            // "com.valtavel.telaouat.Audio626915".
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            int numClasses = activityClassNames.length, i = 0;
            // Linear search for this class; for example an array of Main and Audio626915 stops at
            // i = 1, and a class not listed leaves i equal to the length and activityIndex at -1.
            for (i = 0; i < numClasses; i++) {
                if (activityClassName.equals(packageName + activityClassNames[i])) {
                    break;
                }
            }

            // i equals numClasses exactly when the class name was not found
            if (i == numClasses) {
                activityIndex = -1;
            } else {
                activityIndex = i;
            }
        }

        boolean showingInfo;
        if (savedInstanceState != null) {
            // showingInfo is also true when a fetch was in progress, because the pending item will
            // lead to the info dialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore the text we were showing
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A deferred spinner request survives rotation, so onCreateOptionsMenu starts it
            // again.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should start automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingFirstTrackPlay = false;

        // While the manager is busy the playlist stays null until its broadcast arrives; on a
        // fresh start the flags are derived from whether a saved playlist exists.
        if (Audio626915_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefresh = playlistExpandable;
            }

            // An expansion already in progress shows the spinner straight away.
            if (Audio626915_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.hasSavedPlaylist(this);

            String id = "Audio626915/playlist_0";
            // A saved playlist is loaded from the file; without one the playlist is built from
            // resources and shown at once.
            if (playlistExpandable) {
                needRefresh = true;

                // unless track info is being shown, reload the saved list once it is a day old
                long maxAge = 0;
                // The day limit applies only when no track info is on show, so a rotation with the
                // dialog open passes 0 instead.
                if (!showingTrackInfo && !showingInfo) {
                    // 24 hours in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, the same value
                    // onRestart passes.
                    maxAge = 24 * 60 * 60 * 1000;
                }

                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = id;
                // The playlist comes from the four resource arrays, with modes taken from saved
                // preferences.
                builder.source = Playlist.PlaylistBuilder.PlaylistSource.RESOURCES;

                Resources resources = getResources();
                builder.setResources(
                        resources.getStringArray(R.array.Audio626915_track_files),
                        resources.getStringArray(R.array.Audio626915_track_titles),
                        resources.getStringArray(R.array.Audio626915_track_descriptions),
                        resources.getStringArray(R.array.Audio626915_track_types));

                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.className = getClass().getName();

                playlist = builder.build();

                // Shows the new playlist and handles any autoplay once the service is bound.
                refreshAdapter();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad container; onDelayedAdLoad repeats this call.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Polls the service once per second while it plays, updating the bar and time label, and
        // stops rescheduling itself once playback ends; updateNowPlaying starts it again.
        progressUpdater = new Runnable() {
            public void run() {
                if (audioService != null && seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

        // toggles the visibility of the current time
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips blinkVisible, so the time alternates between visible and
                // invisible.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });

        // The rotation is read once when the activity is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before binding so a second onStart or playTrackAt does not bind
        // again while the connection is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.valtavel.telaouat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valtavel.telaouat.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set once the bind is made, so onStop also unbinds a bind still pending.
        if (!cacheBound) {
            // The result of bindService is kept so onStop unbinds only after a successful request.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means it is not registered; onStop unregisters each receiver and
        // sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valtavel.telaouat.broadcast.STATE_CHANGED");
            filter.addAction("com.valtavel.telaouat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valtavel.telaouat.broadcast.POSITION_CHANGED");
            filter.addAction("com.valtavel.telaouat.broadcast.TRACK_CHANGED");
            filter.addAction("com.valtavel.telaouat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results are received while the screen is started.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valtavel.telaouat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valtavel.telaouat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The filter covers every playlist manager result handled by PlaylistManagerReceiver, plus
        // PLAYLIST_SAVED.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valtavel.telaouat.Audio626915.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valtavel.telaouat.Audio626915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valtavel.telaouat.Audio626915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valtavel.telaouat.Audio626915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valtavel.telaouat.Audio626915.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects this shows the idle state; onServiceConnected refreshes the
        // controls again.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition can reopen at the same
        // row.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it came from a file and the manager is not busy, so a
        // running load or expansion is not overwritten.
        if (playlistExpandable && !Audio626915_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // The sync pass is cancelled so it stops touching this activity's fields from its worker
        // thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is unbound too, so the connection is released even if it never
        // connected.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again after the next start.
        titleView = null;
        seekBar = null;
        // Any visible or deferred spinner is cleared; a running expansion is shown again by the
        // manager's broadcasts.
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Nothing is reloaded on restart unless the playlist came from a saved file.
        if (playlistExpandable) {
            AdManager.refresh();
            // The manager's last status decides the action: after an expansion it expands again,
            // after a save it reloads the file if younger than one day.
            PlaylistStatus status = Audio626915_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved so onCreate can treat track info as being shown after a
        // rotation.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog is showing; otherwise the last
        // stored offset is kept.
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
        // The spinner request, refresh flag and expandable flag are saved so onCreate restores the
        // menu and loading state.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //endregion

    //region Options menu

    // this creates the options menu from its XML spec.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu, pins share if enabled, and keeps refresh only when the playlist
        // can be refreshed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // Keeping the menu item lets startRefreshSpinner and stopRefreshSpinner drive its
            // action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // the spinner may have been requested before the menu existed
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for handled items and otherwise passes the item to the superclass.
        boolean result = false;

        switch (item.getItemId()) {
            // The shuffle entries leave result false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries change the mode only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Stops the service whatever playlist it is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            case R.id.share:
                String displayTitle = "";
                // The share text prefers the service's track title, then adds the URI when the
                // item shows it; for example a title Song and a shown URI give the listening_to
                // text for Song, a space, then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        displayTitle = getString(R.string.listening_to, trackName);
                    }
                    AudioItem itemObject = audioService.getCurrentItem();
                    if (itemObject != null && itemObject.isUriShown()) {
                        if (displayTitle.length() > 0) {
                            displayTitle += " ";
                        }

                        displayTitle += itemObject.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the label comes from the local playlist's current
                    // item.
                    displayTitle = buildTrackLabel(playlist.getCurrentItem());
                }

                // With no text at all the activity's name is shared.
                if (displayTitle.length() == 0) {
                    displayTitle = getString(R.string.listening_to,
                            ActivityNames.getActivityName(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, displayTitle);
                startActivity(intent);

                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before rebuilding so the refreshed list reopens at
                // the same row.
                saveListPosition();

                // ask the playlist manager to rebuild the playlist
                expandPlaylist();

                Analytics.logEvent("Audio", "Refresh", "Audio626915");

                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the options menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleMenu.findItem(id);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                // OFF and unknown modes check the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatMenuItem = repeatMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled so its callback does not show a dialog for a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;
        // The reference is dropped without unbinding, which onStop has already done.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the banner load made in onCreate once ads become available.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates or updates the track list adapter, restores the scroll position and, when the
     * service is bound, starts any requested autoplay.
     */
    private void refreshAdapter() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            // The activity serves as the context and as both the click and context menu listeners
            // for the adapter.
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapterObject = (TrackListAdapter) trackList.getAdapter();
            if (adapterObject != null) {
                adapterObject.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track starts only if the service is idle, or paused on another playlist;
            // either way the request is used up.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // start the requested track unless the service is busy with this playlist
                if (audioService.isIdle() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending first-track request there is nothing more to do.
                if (!pendingFirstTrackPlay) {
                    return;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts under the same rule, so a service already busy with this playlist
                // is left playing.
                if (audioService.isIdle() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }

            // Cleared once the service has been consulted, so the first track is started at most
            // once.
            pendingFirstTrackPlay = false;
        }
    }
    //endregion
}
