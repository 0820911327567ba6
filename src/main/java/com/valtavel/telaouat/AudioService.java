package com.valtavel.telaouat;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer. Clients bind to it through ServiceBinder and drive
 * it with the action intents; it reports back through local broadcasts.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.valtavel.telaouat.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String BROADCAST_PREFIX = "com.valtavel.telaouat.broadcast.";
    private static final String EXTRA_PREFIX = "com.valtavel.telaouat.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    /**
     * The running service, which the playlist manager's static callbacks reach.
     */
    private static volatile AudioService instance;

    /**
     * The track to start once the awaited playlist arrives, if autoStart is set.
     */
    public int startIndex;
    private boolean autoStart;
    /**
     * The id of the playlist that a PLAY intent asked for and the service is waiting to be given.
     */
    private String awaitedPlaylistId;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;

    //region Service lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // START needs nothing beyond the player type: it is the action clients bind with
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceCause.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
    //endregion

    //region Playlist hand-over
    /**
     * Called by the playlist manager, on its worker thread, with a playlist it loaded.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist manager, on its worker thread, with the playlist it expanded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    // the running service takes the playlist on its own thread
    private static void handOver(final Playlist arrived) {
        final AudioService service = instance;
        if (service != null && arrived != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.startAwaitedPlaylist(arrived);
                }
            });
        }
    }

    /**
     * Starts startIndex of the awaited playlist when it arrives with that track, unless a client
     * has turned autoStart off since.
     */
    private void startAwaitedPlaylist(Playlist arrived) {
        if (autoStart && arrived.id != null && arrived.id.equals(awaitedPlaylistId) && arrived.isValidIndex(startIndex)) {
            awaitedPlaylistId = null;
            autoStart = false;
            setPlaylist(arrived);
            playTrack(startIndex);
        }
    }
    //endregion

    //region Playback
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // wait for that playlist: ask for it to be loaded and start the track when it arrives
            awaitedPlaylistId = playlistId;
            startIndex = index;
            autoStart = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoStart = false;
                    awaitedPlaylistId = null;
                    broadcastError(getString(R.string.error_unable_to_play_track, playlistId));
                }
            }
            return;
        }

        if (playlist == null) {
            return;
        }

        // the Play button resumes a paused track
        if (state == PlaybackState.Paused && (index == -1 || AudioItem.isSameItem(playlist.getItem(index), currentItem))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // without a track, the first one in play order starts
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            if (!playlist.advance(Playlist.AdvanceCause.MANUAL)) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        playTrack(index);
    }

    /**
     * Prepares the track at the index; it starts once prepared. An asset is read from the
     * playlist's folder, anything else from its URI.
     */
    private void playTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        setState(PlaybackState.Preparing);
        Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        Intent nowPlaying = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle());
        broadcastManager.sendBroadcast(nowPlaying);

        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        player.setDataSource(asset);
                    } else {
                        player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                    }
                } finally {
                    asset.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist decides what follows: the same track under ONE_TRACK, the first again after the
     * last under ALL_TRACKS, otherwise the next one in play order until the last has played.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceCause.END_OF_TRACK)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failTrack();
        return true;
    }

    // stops and reports the current track as unplayable; the error comes last, so the message
    // stays where the stop has blanked the title
    private void failTrack() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play_track, getTrackTitle()));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(int position) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }
    //endregion

    //region Broadcasts
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
    //endregion

    //region Accessors
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist to play from; it keeps the service's play state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /**
     * Turning this off cancels the start that an awaited playlist would make.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * The current track's title, its URI when it has none, or "" without a track.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /**
     * In milliseconds; -1 unless a track is playing or paused.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 unless a track is playing or paused.
     */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the current track is played from a remote address.
     */
    public boolean isStreaming() {
        return hasTrack() && currentItem.isRemote();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
    //endregion
}
