package com.fenvarix.hisn;

import android.os.Environment;

/**
 * Whether the external storage that holds the audio cache can be used.
 */
public class StorageChecker {

    static boolean isStorageAvailable() {
        // A read-only mount counts as unavailable; only MEDIA_MOUNTED passes.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
