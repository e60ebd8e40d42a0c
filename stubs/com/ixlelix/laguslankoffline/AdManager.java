package com.ixlelix.laguslankoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad is loaded, and the ad layout stays empty and gone.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
