/*
 * Checks the player screen right after launch. It checks the action bar title and that the list
 * shows one row per entry of the track titles array, in the same order. With no track chosen, the
 * track name reads "No track", both times read "0:00", the seek bar is disabled and only the play
 * button is visible.
 */
package com.valtavel.telaouat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Test
    public void opensWithTheTracksOfTheArraysAndNoTrackControls() throws Exception {
        Audio626915 activity = AppHost.launch();

        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio626915_track_titles);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter count is checked before any rows are read. Rows are then read by child
        // index, which matches adapter position only while the list is unscrolled and every row is
        // laid out.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], Launcher.texts(list.getChildAt(i)));
        }

        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}
