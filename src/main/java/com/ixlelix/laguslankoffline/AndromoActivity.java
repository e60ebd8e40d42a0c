package com.ixlelix.laguslankoffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base activity. It sets the screen's content view and toolbar, offers Up only when a
 * parent screen can be reached, hands the application context to NetworkChecker and reports each
 * start of the screen to analytics. Subclasses fill in the hooks declared here.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract boolean getHandleCustomWindowColor();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();
    protected abstract void setContentView();

    /**
     * The layout's R.id.toolbar becomes the action bar when isToolbarEnabled(); its Up button
     * shows only when isParentReachable().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventTracker.track(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /**
     * Up (android.R.id.home) finishes the screen; other items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onToolbarSwatchReady(int swatchColor, int primarySwatchColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Without an action bar (toolbar disabled) the title is left alone.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether an activity has a parent screen to go up to.
     */
    public static class ParentChecker {
        /**
         * True when the activity's getParentClassNamesArray() names a class (without package)
         * other than the activity's own. The style doesn't change the answer.
         */
        boolean isReachable(Activity activity, String style) {
            String ownName = activity.getClass().getSimpleName();
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!ownName.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
