package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for a support-library helper that no served support library holds: b shows a menu
 * item's action view (the refresh item's progress) and a hides it again.
 */
public final class g {
    private g() {
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
