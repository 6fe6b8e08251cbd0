package com.fenvarix.hisn;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one. SET_DOWNLOADED takes the
 * cache named by AUDIO_CACHE_FILENAME (registered, else from its file, else new), pins KEY as
 * DOWNLOADED, saves the file and broadcasts "com.fenvarix.hisn.AudioCacheUpdater.broadcast." SAVED
 * with the extras it was given, ERROR, or CANCELLED when it is stopped first. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns at once, without entering the foreground.
        if ((intent == null) ||
                ! "com.fenvarix.hisn.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.fenvarix.hisn.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenvarix.hisn.extra.KEY");
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                // If the cache is not registered, its saved file is read; a missing file starts a
                // new empty map. The map used here is not registered afterwards.
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException fnfe) {
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // The item is pinned before the state is set, so later puts cannot evict it.
                // setState also tells the map's listener, if there is one.
                cache.setPinned(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.fenvarix.hisn.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All start extras, including KEY and AUDIO_CACHE_FILENAME, are copied whatever the
        // result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
