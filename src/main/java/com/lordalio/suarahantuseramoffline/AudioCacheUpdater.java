package com.lordalio.suarahantuseramoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not selected: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the cache named by AUDIO_CACHE_FILENAME and saves that file. The reply,
 * SAVED or ERROR, carries every extra of the request.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.example.suarahantuseramoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.example.suarahantuseramoffline.extra.KEY");
            File file = getFileStreamPath(fileName);
            String action = "com.example.suarahantuseramoffline.AudioCacheUpdater.broadcast.SAVED";
            try {
                // The registered map is the one AudioCacheService would save later, so it is
                // updated in place. A map read from the file is not registered.
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                if (cache == null) {
                    cache = AudioCacheMap.load(file);
                }

                cache.setPath(key, intent.getStringExtra("com.example.suarahantuseramoffline.extra.PATH"));
                cache.setDownloaded(key, true);
                cache.save(file);
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.example.suarahantuseramoffline.AudioCacheUpdater.broadcast.ERROR";
            }

            AudioCacheSaver.reply(this, action, intent);
        }
    }
}
