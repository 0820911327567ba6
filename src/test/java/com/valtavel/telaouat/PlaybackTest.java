/*
 * Tests playback through the launched player screen and the AudioService it binds: launch builds
 * the activity through AppHost and fetches the service. Each helper that acts on a view then calls
 * settle, so the main looper runs and started intents reach their services before asserting. The
 * tests check the screen's views, the service's state and the values stored in the player's shared
 * preferences. The track at index 0 is Morning Tone, at 1 Evening Tone and at 3 Remote Tone, and 3
 * is the last one.
 */
package com.valtavel.telaouat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback through the launched player screen and the real AudioService: AppHost answers the
 * screen's binds with the service and hands the intents it starts to their services.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The Remote Tone track; anUnplayableTrackReportsAnError makes the media player fail for this
     * source.
     */
    private static final String REMOTE_FILE = "http://localhost:18626/track4.ogg";

    private Application app;
    private AudioService service;
    private Audio626915 activity;

    //region helpers
    private void launch() throws IOException {
        app = RuntimeEnvironment.getApplication();
        activity = AppHost.launch();
        service = AppHost.service(AudioService.class);
    }

    // runs the main looper and hands the started intents to their services
    private void settle() {
        AppHost.deliver();
    }

    // lets the current track play to its end
    private void playToEnd() {
        // Advances the main looper's clock 100 ms past the track length, so completion fires and
        // the next-track logic runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
        settle();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A row that is not laid out has no view holder and fails here with a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapTrack(int position) {
        row(position).performClick();
        settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String stored(String key) {
        // Null when the key has never been stored.
        return app.getSharedPreferences("com.valtavel.telaouat.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private String currentTitle() {
        return service.getCurrentItem().title;
    }
    //endregion

    //region player controls
    @Test
    public void tappingATrackPlaysIt() throws IOException {
        launch();
        assertEquals("No track", text(R.id.track_title));

        tapTrack(0);

        assertTrue(service.isPlaying());
        assertEquals("Morning Tone", text(R.id.track_title));
        // The total time appears only once a track is prepared.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(0).isSelected());
        TextView rowTitle = row(0).findViewById(R.id.track_row_title);
        assertEquals("Morning Tone", rowTitle.getText().toString());
        // The left compound drawable marks the playing row.
        assertNotNull(rowTitle.getCompoundDrawables()[0]);
    }

    @Test
    public void pausePlayAndStopSwitchTheButtons() throws IOException {
        launch();
        tapTrack(0);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));

        // Stop is an options menu item rather than a view, so it is clicked through the activity's
        // shadow.
        shadowOf(activity).clickMenuItem(R.id.stop);
        settle();
        assertTrue(service.isIdle());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Stopping resets the current time display to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() throws IOException {
        launch();
        tapTrack(0);

        click(R.id.next);
        assertEquals("Evening Tone", currentTitle());
        assertEquals("Evening Tone", text(R.id.track_title));

        click(R.id.prev);
        assertEquals("Morning Tone", currentTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWithoutTheService() throws IOException {
        // Binding for START fails, so the buttons act on the list alone.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.valtavel.telaouat.audio.action.START");
        launch();

        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isSelected());

        click(R.id.prev);
        assertTrue(row(0).isSelected());
        assertFalse(row(1).isSelected());
    }

    @Test
    public void seekingMovesTheTime() throws IOException {
        launch();
        tapTrack(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        // fromUser true, as a drag would send it; 1500 ms shows as 0:01 because the display uses
        // whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        settle();

        assertEquals(1500, service.getPosition());
        assertEquals(1500, seekBar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesAndRepeatCycles() throws IOException {
        launch();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            // Each click advances one mode, so for i = 0, 1, 2 it expects values()[1], [2] and
            // then [0], the last matching "Repeat is off".
            Playlist.RepeatMode expected = modes[(i + 1) % 3];
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(expected.name(), stored("REPEAT_MODE"));
            assertEquals(expected, service.getRepeatMode());
        }
    }
    //endregion

    //region rules
    @Test
    public void endOfTrackFollowsTheRepeatMode() throws IOException {
        launch();

        // OFF: the next track follows, and the last one ends playback
        tapTrack(0);
        playToEnd();
        assertEquals("Evening Tone", currentTitle());
        // The last track: with repeat OFF its end leaves the service idle.
        tapTrack(3);
        playToEnd();
        assertTrue(service.isIdle());
        assertTrue(shown(R.id.play));

        // ONE_TRACK replays the track
        click(R.id.indicator_repeat);
        // The repeat mode is ONE_TRACK after one click from OFF.
        tapTrack(1);
        playToEnd();
        assertEquals("Evening Tone", currentTitle());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps to the first
        click(R.id.indicator_repeat);
        tapTrack(3);
        playToEnd();
        assertEquals("Morning Tone", currentTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysTheShuffledOrder() throws IOException {
        launch();
        click(R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        // The list index of the shuffled order's first track, so tapping it starts at the head of
        // that order.
        int first = playlist.tracks.indexOf(playlist.shuffledTracks.get(0));

        tapTrack(first);
        playToEnd();
        // assertSame, since the shuffled list holds the same track objects the service plays.
        assertSame(playlist.shuffledTracks.get(1), service.getCurrentItem());

        click(R.id.next);
        assertSame(playlist.shuffledTracks.get(2), service.getCurrentItem());
    }

    @Test
    public void playWithAnotherPlaylistIdLoadsItFirst() throws IOException {
        // Starts without the player screen, so only the service and the playlist manager take
        // part.
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        service = AppHost.service(AudioService.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio626915/playlist_0";
        builder.setResources(app.getResources().getStringArray(R.array.Audio626915_track_files),
                app.getResources().getStringArray(R.array.Audio626915_track_titles), null, null);
        // Saves a playlist under the id the play request names, so the load can find it.
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audio626915_playlist.json");

        Intent load = Audio626915_PlaylistManager.createLoadIntent(app, "Audio626915_playlist.json");
        Intent play = new Intent("com.valtavel.telaouat.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.valtavel.telaouat.extra.TRACK_INDEX", 1);
        play.putExtra("com.valtavel.telaouat.extra.PLAYLIST_ID", "Audio626915/playlist_0");
        // The service does not hold this playlist, so it sends this pending intent and plays only
        // once the list arrives.
        play.putExtra("com.valtavel.telaouat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        service.onStartCommand(play, 0, 1);
        // Nothing plays until the requested playlist is loaded.
        assertTrue(service.isIdle());

        // the service sent the load intent; the playlist manager loads the list and hands it over
        assertEquals(load.getAction(), shadowOf(app).peekNextStartedService().getAction());
        // Delivers the load intent; the manager loads the list and hands it to the service, which
        // then plays index 1.
        settle();

        assertEquals("Audio626915/playlist_0", service.getPlaylist().id);
        assertEquals("Evening Tone", currentTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void tappingAnotherTrackWhilePausedPlaysThatTrack() throws IOException {
        launch();
        tapTrack(1);
        click(R.id.pause);

        // A tap on another track while paused plays that track instead of resuming the paused one.
        tapTrack(3);

        assertEquals("Remote Tone", currentTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUnplayableTrackReportsAnError() throws IOException {
        // Registered before launch, so preparing this source throws instead of playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE_FILE), new IOException("unreachable"));
        launch();

        tapTrack(3);

        assertTrue(service.isIdle());
        assertEquals("Unable to play Remote Tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }
    //endregion
}
