package com.lordalio.suarahantuseramoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra into a new map and registers it under that
 * name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String action = "com.example.suarahantuseramoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCache(fileName, AudioCacheMap.load(file));
                action = "com.example.suarahantuseramoffline.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.example.suarahantuseramoffline.AudioCacheLoader.broadcast.ERROR";
            }
        }

        AudioCacheSaver.reply(this, action, intent);
    }
}
