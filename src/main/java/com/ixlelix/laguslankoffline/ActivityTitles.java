package com.ixlelix.laguslankoffline;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in activity_000_classes.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The "<name>_activity_title" string of the activity at index, or the app's label when the
     * index names none.
     */
    static String titleFor(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if ((index >= 0) && (index < names.length)) {
            int id = context.getResources().getIdentifier(names[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
