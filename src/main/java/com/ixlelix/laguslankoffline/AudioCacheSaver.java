package com.ixlelix.laguslankoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: signatures only.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
