package com.ixlelix.laguslankoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache file into a new AudioCacheMap, keeps it with AudioCacheService.putCache
 * and answers LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.ixlelix.laguslankoffline.extra.MERGE_AND_DELETE", false);
        String result;
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.load(this, filename);
            // Kept before answering, since the receiver looks the map up by its file name.
            AudioCacheService.putCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.ixlelix.laguslankoffline.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.ixlelix.laguslankoffline.extra.FILENAME", filename);
        answer.putExtra("com.ixlelix.laguslankoffline.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
