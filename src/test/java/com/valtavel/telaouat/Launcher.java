package com.valtavel.telaouat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The start: launches the player in its host, Robolectric, the way Android does (created,
 * started, resumed, its services started from the intents it sends) and prints what the screen
 * shows. Run through the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Audio626915 activity = AppHost.launch();

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + texts(list.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls))
                + " | seek bar " + (((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));
    }

    /**
     * The visible texts and button names of a view and its children, in order.
     */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            StringBuilder text = new StringBuilder();
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (child.length() > 0) {
                    text.append(text.length() > 0 ? "  " : "").append(child);
                }
            }
            return text.toString();
        }
        CharSequence name = view.getContentDescription();
        return name != null ? "[" + name + "]" : "";
    }
}
