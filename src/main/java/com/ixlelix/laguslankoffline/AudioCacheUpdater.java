package com.ixlelix.laguslankoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: signatures only.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
