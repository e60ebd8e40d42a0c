package com.ixlelix.laguslankoffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * SKELETON: signatures only.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onToolbarSwatchReady(int swatchColor, int primarySwatchColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare) {
        return super.onCreateOptionsMenu(menu);
    }

    public static class ParentChecker {
        boolean isReachable(Activity activity, String style) {
            return false;
        }
    }
}
