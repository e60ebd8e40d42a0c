package com.ixlelix.laguslankoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap holds for FILENAME to that private file and
 * answers SAVED or ERROR. Started with startForegroundService, so it stays in the foreground
 * while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Apart from the downloads' R.id.audio_download_notification, so a save doesn't replace it.
     */
    private static final int NOTIFICATION_ID = 0x41430053;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Enters the foreground at once on the main thread, as startForegroundService demands, even
     * when the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A plain notification on the "audio_cache" channel that AudioCacheService creates.
     */
    static void enterForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException ex) {
                // Answered as ERROR
            }
        }
        stopForeground(true);
        Intent answer = new Intent("com.ixlelix.laguslankoffline.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixlelix.laguslankoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
