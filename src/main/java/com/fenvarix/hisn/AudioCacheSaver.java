package com.fenvarix.hisn;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, and
 * broadcasts "com.fenvarix.hisn.AudioCacheSaver.broadcast." SAVED, ERROR, or CANCELLED when it is
 * stopped first. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they work, on AudioCacheService's
     * channel.
     */
    static Notification notification(Context context) {
        // setOngoing(true) keeps the notification from being swiped away while the service is in
        // the foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The service enters the foreground before any work. The updater uses its own notification
        // id with the same notification.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        String filename = intent.getStringExtra("com.fenvarix.hisn.extra.FILENAME");
        // A filename with no registered map leaves the result at ERROR, as a failed save does.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // stopped is checked once, before the save, so a save that has started runs to the end.
        if (stopped) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.fenvarix.hisn.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvarix.hisn.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true also removes the notification.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
