package com.ixlelix.laguslankoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: signatures only.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
