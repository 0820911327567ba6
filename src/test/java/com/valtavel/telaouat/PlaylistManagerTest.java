/*
 * Drives the playlist manager service with LOAD, SAVE, EXPAND and CANCEL intents. Each test checks
 * three things: the status the manager records, the playlist it holds as loaded, and the local
 * broadcasts it sends. Most intents go through send, which starts the service and calls
 * AppHost.deliver before anything is checked. The receiver registered in setUp records every
 * broadcast in order. The loaded playlist is static on the manager and shared across calls, so
 * save sets it only around the SAVE. The last tests check how the audio service and the player
 * screen react to loads, expansions and refreshes.
 */
package com.valtavel.telaouat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name. Extras use
     * the shorter EXTRA prefix, which has no screen class name in it.
     */
    private static final String PREFIX = "com.valtavel.telaouat.Audio626915.PlaylistManager.";
    private static final String EXTRA = "com.valtavel.telaouat.PlaylistManager.extra.";
    private static final String FILE = "Audio626915_playlist.json";
    /**
     * One day in milliseconds, the maximum age most LOAD intents pass.
     */
    private static final long DAY = 86400000L;

    private Context context;
    /**
     * Each broadcast in arrival order, as its name or as "name:status" when it carries a STATUS
     * extra. Tests compare its toString with a bracketed list.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp() throws IOException {
        AppHost.start();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // A filter with categories still matches intents that carry none. Adding DEFAULT also lets
        // broadcasts that do carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the shared part, so ".../broadcast.PLAYLIST_LOADED" is stored as
                // "PLAYLIST_LOADED".
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(status != null ? name + ":" + status : name);
            }
        }, filter);
    }

    /**
     * A two-track playlist under the id the screen uses. Index 0 is a file track titled "A", and
     * index 1 is a live track titled "Radio" at a local URL. The four parallel arrays give each
     * track's file, title, description and type.
     */
    private Playlist built() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio626915/playlist_0";
        builder.className = Audio626915.class.getName();
        builder.setResources(new String[]{"a.ogg", "http://localhost:18626/stream"}, new String[]{"A", "Radio"},
                new String[]{"first", "live"}, new String[]{"file", "live"});
        return builder.build();
    }

    /**
     * Takes extras as name/value pairs, and each name gets the EXTRA prefix. The value is put by
     * its boxed type, and anything else is cast to String. An odd count fails on extras[i + 1].
     * For example, ("FILENAME", FILE, "MAX_AGE_MILLISECS", DAY) puts a String extra and a long
     * extra.
     */
    private void send(String action, Object... extras) {
        Intent intent = new Intent(PREFIX + "action." + action, null, context, Audio626915_PlaylistManager.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) {
                intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            }
        }
        // The intent names the manager class, so startService reaches it. AppHost.deliver runs
        // before send returns, so the checks that follow see the service's results.
        context.startService(intent);
        AppHost.deliver();
    }

    /**
     * SAVE writes the playlist held as loaded, so the playlist is set only for that call. Clearing
     * it afterwards means a later LOAD is what brings a playlist back.
     */
    private void save(Playlist playlist) {
        Audio626915_PlaylistManager.setLoadedPlaylist(playlist);
        send("SAVE", "FILENAME", FILE);
        Audio626915_PlaylistManager.setLoadedPlaylist(null);
    }

    private PlaylistStatus status() {
        // Reads the status the manager last stored for this application.
        return Audio626915_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    /** Rewrites the saved file's timestamp. */
    private void stamp(long timestamp) throws Exception {
        // Only "timestamp" is replaced in the saved JSON. This lets the age rules be tested
        // without waiting.
        File file = new File(context.getFilesDir(), FILE);
        org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", timestamp);
        try (FileWriter out = new FileWriter(file)) {
            out.write(json.toString());
        }
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistFresh() {
        Playlist playlist = built();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        save(playlist);
        assertEquals(PlaylistStatus.SAVED, status());
        // An activity that is built but not created is passed here just as the context for the
        // file lookup.
        assertTrue(Playlist.hasSavedPlaylist(Robolectric.buildActivity(Audio626915.class).get()));

        // The file was written just now, so a one-day limit finds it FRESH.
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", broadcasts.get(broadcasts.size() - 1));
        Playlist loaded = Audio626915_PlaylistManager.getLoadedPlaylist();
        assertEquals(playlist.id, loaded.id);
        assertEquals(playlist.tracks, loaded.tracks);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Index 1 is the "Radio" track, whose type entry is "live".
        assertTrue(loaded.getItem(1).trackType.isLive());
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        // EXPAND works on the loaded playlist using the four array resource ids. With
        // SAVE_AFTER_EXPANDING true it also saves to FILENAME, so the expected broadcasts are
        // exactly EXPANDED then SAVED.
        Audio626915_PlaylistManager.setLoadedPlaylist(built());
        send("EXPAND", "FILES_RES_ID", R.array.Audio626915_track_files, "TITLES_RES_ID", R.array.Audio626915_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio626915_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio626915_track_types,
                "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio626915_PlaylistManager.getLoadedPlaylist();
        // The built playlist had 2 tracks and the result has 4, with "Local Radio" at index 2. So
        // expanding leaves the track list the resource arrays give, not the built tracks with more
        // added.
        assertEquals(4, expanded.size());
        assertEquals("Local Radio", expanded.getItem(2).title);
        assertTrue(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadRulesForAgeMissingAndBadFiles() throws Exception {
        // No file has been written yet, so the first load reports NOT_FOUND.
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY);
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        save(built());
        // One day and one minute old, just past the DAY limit.
        stamp(System.currentTimeMillis() - DAY - 60000);
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY);
        assertEquals(PlaylistStatus.STALE, status());
        // 0L keeps the extra a Long. A bare 0 would box to Integer and be put as an int extra.
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);
        assertEquals("an age check of 0 takes any age", PlaylistStatus.FRESH, status());

        // One hour ahead. A negative age counts as stale, not fresh.
        stamp(System.currentTimeMillis() + 3600000);
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY);
        assertEquals("a timestamp in the future is stale", PlaylistStatus.STALE, status());

        // An unparsable file gives ERROR_LOADING, which is kept apart from a missing file.
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), FILE))) {
            out.write("{not json");
        }
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // Failed loads send PLAYLIST_NOT_LOADED with their status, and a good load sends
        // PLAYLIST_LOADED with none. The save in the middle adds PLAYLIST_SAVED, giving six in
        // all.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_SAVED, PLAYLIST_NOT_LOADED:STALE, PLAYLIST_LOADED, "
                + "PLAYLIST_NOT_LOADED:STALE, PLAYLIST_NOT_LOADED:ERROR_LOADING]", broadcasts.toString());
    }

    @Test
    public void expandAndSaveWithoutWhatTheyNeedReportErrors() {
        // EXPAND with no loaded playlist and no array ids ends in ERROR_EXPANDING.
        send("EXPAND", "FILENAME", FILE);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        Audio626915_PlaylistManager.setLoadedPlaylist(built());
        // SAVE with a loaded playlist but no FILENAME ends in ERROR_SAVING.
        send("SAVE");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("[ERROR:ERROR_EXPANDING, ERROR:ERROR_SAVING]", broadcasts.toString());
        // Both failures go out as ERROR with their status, and no file is written.
        assertFalse(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelStopsTheNextLoad() {
        save(built());
        Audio626915_PlaylistManager manager = AppHost.service(Audio626915_PlaylistManager.class);
        // CANCEL goes straight to onStartCommand on the instance AppHost.service returns, with
        // start id 1 and no AppHost.deliver. The LOAD after it then ends CANCELLED_LOADING with
        // nothing loaded, even though the file exists.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context, Audio626915_PlaylistManager.class), 0, 1);
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", DAY);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(Audio626915_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandStartsTheTrackTheServiceWaitsFor() {
        AudioService service = AppHost.service(AudioService.class);
        // Asks the audio service to play index 1 of the screen's playlist. It passes a
        // PendingIntent that starts the manager's load intent for FILE.
        Intent play = new Intent("com.valtavel.telaouat.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.valtavel.telaouat.extra.TRACK_INDEX", 1);
        play.putExtra("com.valtavel.telaouat.extra.PLAYLIST_ID", "Audio626915/playlist_0");
        play.putExtra("com.valtavel.telaouat.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 7, Audio626915_PlaylistManager.createLoadIntent(context, FILE), 0));
        context.startService(play);
        AppHost.deliver();
        // No file was saved, so the load the service triggered reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // as the player does on PLAYLIST_NOT_LOADED: an empty playlist of that id is expanded
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio626915/playlist_0";
        Audio626915_PlaylistManager.setLoadedPlaylist(builder.build());
        // With no FILENAME or SAVE_AFTER_EXPANDING, only the expansion runs. The service then
        // plays the track it was waiting for: index 1 of the expanded list, "Evening Tone".
        send("EXPAND", "FILES_RES_ID", R.array.Audio626915_track_files, "TITLES_RES_ID", R.array.Audio626915_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio626915_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio626915_track_types);

        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().title);
    }

    @Test
    public void refreshKeepsThePlayingTrackCurrent() throws Exception {
        // Saved first, so the launched screen loads these two tracks.
        save(built());
        Audio626915 activity = AppHost.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Row 1 is "Radio", the live track.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.deliver();
        AudioService service = AppHost.service(AudioService.class);
        assertEquals("Radio", service.getCurrentItem().title);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHost.deliver();

        assertTrue(service.isPlaying());
        // "Radio" was index 1 before the refresh. After the refresh the current index is 2, the
        // slot of "Local Radio", and playback has not stopped.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Local Radio", service.getPlaylist().getItem(2).title);
    }

    @Test
    public void playerLoadsItsSavedPlaylistAndRefreshExpandsIt() throws Exception {
        Playlist saved = built();
        // Renamed so the list shows whether the screen read the saved file rather than the arrays.
        saved.tracks.get(0).title = "Saved Track";
        save(saved);
        // Drops the PLAYLIST_SAVED from the save above.
        broadcasts.clear();

        Audio626915 activity = AppHost.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Saved Track", Launcher.texts(list.getChildAt(0)));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHost.deliver();
        // Refresh replaces the two saved tracks with the four array tracks, first "Morning Tone".
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Morning Tone", Launcher.texts(list.getChildAt(0)));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // No track was chosen, so going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        broadcasts.clear();
        Robolectric.buildActivity(Audio626915.class).get();
        // Stopping the screen saves its playlist, so the only broadcast after the clear is
        // PLAYLIST_SAVED.
        activity.onStop();
        AppHost.deliver();
        assertEquals("[PLAYLIST_SAVED]", broadcasts.toString());
    }
}
