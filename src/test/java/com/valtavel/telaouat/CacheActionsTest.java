package com.valtavel.telaouat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The player's cache actions: context menu groups 11 (download and play), 12 (download),
 * 18 (reset the saved position) and 19 (delete) on the remote track, index 3, through the
 * launched activity and the real AudioCacheService and AudioService it binds.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheActionsTest {
    private static final int TRACK = 3;
    private static final String URI = "http://localhost:18626/track4.ogg";

    private Audio626915 activity;
    private AudioCacheService cache;

    @Before
    public void launch() throws Exception {
        activity = AppHost.launch();
        cache = AppHost.service(AudioCacheService.class);
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysIt() throws Exception {
        AudioService audio = AppHost.service(AudioService.class);
        assertFalse(audio.isPlaying());

        select(11);
        await(() -> cache.isCached(URI) && audio.isPlaying());

        assertTrue(new File(cache.getItemPath(URI)).length() > 0);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(URI).status);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(URI, audio.getCurrentItem().uri);
        assertEquals(TRACK, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        select(12);
        await(() -> cache.isCached(URI));
        File file = new File(cache.getItemPath(URI));
        assertTrue(file.exists());

        select(19);
        await(() -> !file.exists() && !cache.isCached(URI));

        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(URI).status);
    }

    @Test
    public void resetSetsTheSavedPositionToZero() throws Exception {
        cache.setItemValue(URI, 1234);
        assertEquals(1234, cache.getItem(URI).value);

        select(18);

        assertEquals(0, cache.getItem(URI).value);
    }

    @Test
    public void aDownloadStaysCachedWhenTheScreenComesBack() throws Exception {
        select(12);
        await(() -> cache.isCached(URI));

        activity.onStop();
        AppHost.deliver();
        activity.onStart();

        // the cache sync task marks a downloaded file that is there as kept
        await(() -> cache.getItem(URI).kept);
        assertTrue(cache.isCached(URI));
    }

    // As a track row's context menu item would: the group is the action, the item id the track.
    private void select(int group) {
        RoboMenuItem item = new RoboMenuItem(TRACK);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        AppHost.deliver();
    }

    // Downloads and deletes finish on other threads and post back to the main looper.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            AppHost.deliver();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out");
    }
}
