package com.ixlelix.laguslankoffline;

import android.os.AsyncTask;

/**
 * SKELETON: the base of the tasks that fetch track info.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
