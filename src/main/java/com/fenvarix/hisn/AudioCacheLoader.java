package com.fenvarix.hisn;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named by FILENAME into a new map, registers it under that
 * name, and broadcasts "com.fenvarix.hisn.AudioCacheLoader.broadcast." LOADED, FILE_NOT_FOUND,
 * ERROR, or CANCELLED when it is stopped first; each echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.fenvarix.hisn.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, filename);
            // A stop during the read drops the map without registering it.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException fnfe) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ioe) {
            ioe.printStackTrace();
            result = "ERROR";
        }
        // The result is the last part of the action name, so receivers register for each full
        // action name.
        Intent broadcast = new Intent("com.fenvarix.hisn.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvarix.hisn.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed through here; the receiver decides what to do with the
        // registered map.
        broadcast.putExtra("com.fenvarix.hisn.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.fenvarix.hisn.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
