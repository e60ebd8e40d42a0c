package com.ixlelix.laguslankoffline;

import android.util.Log;

/**
 * Stand-in for the analytics service: each event is written to the log, nothing is sent.
 */
final class EventTracker {
    private static final String TAG = "EventTracker";

    private EventTracker() {
    }

    static void track(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    static void trackEvent(String category, String action, String label) {
        track(category, action, label);
    }
}
