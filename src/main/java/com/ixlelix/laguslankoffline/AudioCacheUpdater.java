package com.ixlelix.laguslankoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that may not be the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the cache named AUDIO_CACHE_FILENAME, loading its file when no map is
 * held for it, saves the file and answers SAVED (with all the extras it was given) or ERROR.
 * Started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Apart from the downloads' and the saver's notifications.
     */
    private static final int NOTIFICATION_ID = 0x41430055;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    /**
     * Enters the foreground at once on the main thread, as startForegroundService demands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.ixlelix.laguslankoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.KEY");
            String path = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.PATH");
            boolean saved = false;
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        map.load(this, filename);
                    } catch (FileNotFoundException ex) {
                        // No file yet: the cache starts empty
                    }
                    AudioCacheService.putCache(filename, map);
                }
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, filename);
                saved = true;
            } catch (IOException ex) {
                // Answered as ERROR
            }
            Intent answer;
            if (saved) {
                answer = new Intent("com.ixlelix.laguslankoffline.AudioCacheUpdater.broadcast.SAVED");
                answer.putExtras(intent);
            } else {
                answer = new Intent("com.ixlelix.laguslankoffline.AudioCacheUpdater.broadcast.ERROR");
                answer.putExtra("com.ixlelix.laguslankoffline.extra.KEY", key);
            }
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        }
        stopForeground(true);
    }
}
