package com.ixlelix.laguslankoffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: signatures only.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
