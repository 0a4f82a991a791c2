package com.lordalio.suarahantuseramoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under the FILENAME extra to the file of that name in the app's files
 * folder, then broadcasts SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Saver and updater are started with startForegroundService, so from Android O they must go to
     * the foreground at once. The notification has its own id, so ending it leaves the download
     * notification of AudioCacheService alone.
     */
    static void startForeground(Service service) {
        Notification notification =
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    /** Broadcasts a helper's result locally, carrying every extra of the request. */
    static void reply(Context context, String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.suarahantuseramoffline.extra.FILENAME");
        String action = "com.example.suarahantuseramoffline.AudioCacheSaver.broadcast.SAVED";
        try {
            AudioCacheService.findCache(fileName).save(getFileStreamPath(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.example.suarahantuseramoffline.AudioCacheSaver.broadcast.ERROR";
        }

        reply(this, action, intent);
    }
}
