package com.ixlelix.laguslankoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: signatures only.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
