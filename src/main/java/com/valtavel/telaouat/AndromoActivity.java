package com.valtavel.telaouat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view, the action bar's title and its up
 * button, and logs the screen to analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class NavHelper {
        /**
         * A parent is reachable when the screen's parent class names name an activity other than
         * itself. The navigation type is not used by the material navigation this app has.
         */
        public boolean isReachable(AndromoActivity activity, String navigationType) {
            String own = activity.getClass().getName();
            String packagePrefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                if (!own.equals(packagePrefix + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /**
     * Receives the colours taken from the toolbar's image; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int vibrantSwatch, int darkVibrantSwatch);

    /**
     * Called when an ad that was held back may be loaded now.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logEvent("Screen", getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The end of a subclass's onCreateOptionsMenu, once it has inflated its own menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
