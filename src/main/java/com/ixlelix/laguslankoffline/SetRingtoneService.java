package com.ixlelix.laguslankoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio (a
 * bundled asset, a downloaded file or the remote uri) into the public folder for that type,
 * registers the copy in the media store and sets it as the default. Answers with a RINGTONE_SET
 * or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixlelix.laguslankoffline.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixlelix.laguslankoffline.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.ixlelix.laguslankoffline.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            Uri uri = saveSound(openSource(item, folder), AudioCacheService.fileName(AudioItem.cacheKey(item.uri)),
                    item.title, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(set ? "com.ixlelix.laguslankoffline.SetRingtoneService.RINGTONE_SET"
                : "com.ixlelix.laguslankoffline.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.ixlelix.laguslankoffline.SetRingtoneService.RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A bundled asset is read from folder/uri; a remote track from its downloaded file in the
     * audio_cache.dat cache, else from its uri.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if ((cacheMap != null) && cacheMap.isCached(item.uri)) {
            return new FileInputStream(cacheMap.getPath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Stores the stream, which it closes, as the file name in the public folder for the type and
     * registers it in MediaStore.Audio.Media as a sound of that type. From Android 10 (Q) on, the
     * media store creates the file from RELATIVE_PATH and DISPLAY_NAME and the audio is written
     * through its uri (a media store that follows those rules refuses DATA); before, the file is
     * written there and registered by its path (DATA), replacing an earlier entry for that path.
     * Returns the entry's uri, or null when the insert fails.
     */
    private Uri saveSound(InputStream in, String name, String title, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (InputStream input = in) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(contentUri, values);
                if (uri != null) {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(input, out);
                    } catch (IOException e) {
                        // No entry is left without its audio.
                        resolver.delete(uri, null, null);
                        throw e;
                    }
                }
                return uri;
            }
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            folder.mkdirs();
            File file = new File(folder, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(input, out);
            }
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            return resolver.insert(contentUri, values);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
