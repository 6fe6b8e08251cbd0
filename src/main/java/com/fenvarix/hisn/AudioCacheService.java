/*
 * Keeps a map of audio items for the currently selected cache file, starts downloads into it,
 * deletes items, and asks separate saver and loader services to write or read cache files by name.
 * Four local broadcast receivers turn progress and result broadcasts from the downloader, saver,
 * loader and updater services into item state changes, updates to the foreground notification and
 * the service's own AudioCache broadcasts. Every item state change stamps lastChangeTime through
 * statusCallback. When the last active download ends, the current cache is saved if it changed and
 * the service leaves the foreground. Cache maps are kept in a static map keyed by filename that
 * registerCache and getCache expose. broadcastManager and notificationManager are only set in
 * onCreate, which Android runs before onStartCommand or onBind.
 */
package com.fenvarix.hisn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// The `AudioCacheService` class manages audio file caching within an Android application.

public class AudioCacheService extends Service
                               implements AudioCacheListener {

    /**
     * Each receiver field stays null until onCreate registers it, and onDestroy sets it back to
     * null after unregistering, so the null checks in both methods register and unregister each
     * receiver once per lifetime.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so the maps outlive any one service instance. It is created lazily by registerCache
     * and stays null until the first registration with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    /**
     * URLs whose downloads this service counts in activeDownloads. The field goes back to null
     * whenever the set empties, so every reader must handle null, as isPending does.
     */
    private Set<String> pendingUrls;
    /**
     * Incremented once per startForegroundNotification call and decremented when a tracked
     * download ends. Every decrement is clamped at zero, so extra end events cannot drive it
     * negative.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Compared with lastSaveTime by hasUnsavedChanges; set by statusCallback and by the loader
     * receiver after a load or a merge.
     */
    private long lastChangeTime;
    /**
     * Only ever set from savingTime, when a save succeeds.
     */
    private long lastSaveTime;
    /**
     * An empty name means no cache file is selected. SAVE_CACHE and LOAD_CACHE fall back to it
     * only when it is non-empty, and registerCache ignores empty names.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight. Saver broadcasts for any other name are ignored, and startSaver
     * skips a request for the same name until this is cleared.
     */
    private String savingFilename;
    /**
     * Start time of the save in flight. It becomes lastSaveTime only if that save succeeds.
     */
    private long savingTime;
    /**
     * Name of the load in flight, used the same way as savingFilename but for loader broadcasts
     * and loadCache.
     */
    private String loadingFilename;
    /**
     * A cache file to load once the running save ends. The saver receiver and loadCache reset it
     * to empty once that load starts.
     */
    private String queuedFilename = "";

    /**
     * One external listener at most; statusCallback forwards each change to it after broadcasting.
     */
    private AudioCacheListener.StatusListener statusListener;
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String filepath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file,
                        filepath));
            }
        }
    };
    /**
     * Built at construction with the delete callback only. statusCallback is initialized further
     * down, so onCreate attaches it. selectCache and the merge branch of the loader receiver
     * replace this map, and onDestroy sets it to null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Stamps lastChangeTime before anything else, so each state change makes hasUnsavedChanges
     * true until a save that started later succeeds. The broadcast goes out before the external
     * listener is called.
     */
    private AudioCacheListener.StatusListener statusCallback = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, state);
            // Read into a local so the null check and the call use the same reference even if
            // setStatusListener replaces the field in between.
            StatusListener listener = AudioCacheService.this.statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Handles the FileDownloader broadcasts. Each action updates the item state in currentCache.
     * The terminal actions (DOWNLOADED, CANCELLED, ERROR) also release the URL from pendingUrls
     * and count the download out of activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename = intent.getStringExtra("com.fenvarix.hisn.extra.AUDIO_CACHE_FILENAME");
            // True when the downloader tagged the broadcast with the cache file that is selected
            // now. A download started under an earlier selection yields false here.
            boolean isCurrentFile = ((filename != null) &&
                    filename.equals(currentFilename));

            if ("com.fenvarix.hisn.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvarix.hisn.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // A download is handled here only if it was started for the current cache file
                    // or its URL already has an entry in the current map. Broadcasts for other
                    // URLs change nothing.
                    if (isCurrentFile ||
                            currentCache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.fenvarix.hisn.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // ArraySet ignores the duplicate when download() has already added this
                        // URL.
                        addPendingUrl(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("com.fenvarix.hisn.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvarix.hisn.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile ||
                            currentCache.contains(fromUri)) {
                        final String path = intent.getStringExtra("com.fenvarix.hisn.extra.TO_PATH");
                        // The item is pinned before its state changes. The setState call goes
                        // through statusCallback, which marks the cache as changed.
                        currentCache.setPinned(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Must be computed before pendingUrls is cleared below. Computed
                        // afterwards, isPending would return false and activeDownloads would never
                        // be decremented for this download.
                        boolean markIdle = ((isCurrentFile) || isPending(fromUri));
                        // The autoplay PendingIntent travels with the download intent and is fired
                        // here once the file is in place. A cancelled PendingIntent is skipped
                        // without an error broadcast.
                        if (intent.getBooleanExtra("com.fenvarix.hisn.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.fenvarix.hisn.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // ignore
                                }
                            }
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                        // Only downloads this service counted are counted out. Once none remain,
                        // unsaved changes are saved and stopForeground(true) removes the progress
                        // notification.
                        if (markIdle) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the URL also has an entry in the current map, as long as the
                    // broadcast names a different cache file.
                    if (!isCurrentFile) {
                        // Another cache file owns this download: let the updater record it there
                        final String path = intent.getStringExtra("com.fenvarix.hisn.extra.TO_PATH");
                        // All three values must be non-empty, because the updater needs the cache
                        // file name, the key and the stored path.
                        if ((filename != null) && !filename.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (path != null) && !path.isEmpty()) {
                            Intent setDownloadIntent = new Intent("com.fenvarix.hisn.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every incoming extra, such as the autoplay flag and
                                // PendingIntent, then sets the filename, key and path under the
                                // extra names the updater action uses.
                                setDownloadIntent.putExtras(intent.getExtras());
                            }
                            setDownloadIntent.putExtra("com.fenvarix.hisn.extra.AUDIO_CACHE_FILENAME", filename);
                            setDownloadIntent.putExtra("com.fenvarix.hisn.extra.KEY", fromUri);
                            setDownloadIntent.putExtra("com.fenvarix.hisn.extra.PATH", path);
                            // ContextCompat starts a foreground service on Android O and later,
                            // and a plain service on older releases.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadIntent);
                        }
                    }
                }
                return;
            }

            if ("com.fenvarix.hisn.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvarix.hisn.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile ||
                            currentCache.contains(fromUri)) {
                        // Missing byte counts default to 0, so setProgress gets a max of 0 when
                        // the total is unknown.
                        long progressBytes = intent.getLongExtra("com.fenvarix.hisn.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.fenvarix.hisn.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra("com.fenvarix.hisn.extra.TO_PATH");
                        // Reduces the target path to its last segment. For example,
                        // "/data/files/audio/a1.mp3" gives slash 16 and shows "a1.mp3". A path
                        // with no '/' is searched for '\\', and one with neither is shown whole.
                        String displayPath = ((filepath != null) ? filepath : "");
                        int slash = displayPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = displayPath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            displayPath = displayPath.substring(slash + 1);
                        }
                        // The builder is shared, so the content text and progress set here stay on
                        // it for later builds. It posts under the same id as the foreground
                        // notification, so each update replaces that notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.fenvarix.hisn.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvarix.hisn.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile ||
                            currentCache.contains(fromUri)) {
                        // The item is always marked CANCELLED, but activeDownloads is only
                        // decremented when this service counted the download.
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.fenvarix.hisn.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvarix.hisn.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile ||
                            currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                        // A downloader message is sent in the FILE extra with no ERROR_MESSAGE
                        // extra, which differs from the layout of broadcastErrorFor. Without a
                        // message, broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.fenvarix.hisn.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.fenvarix.hisn.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.fenvarix.hisn.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a broadcast whose FILENAME matches savingFilename
     * counts. Each of the three outcomes clears savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvarix.hisn.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.hisn.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, to the time the save started, so a
                    // change made while it ran stays unsaved. After a cancel or error,
                    // hasUnsavedChanges stays true and the next trigger saves again.
                    lastSaveTime = savingTime;
                    AudioCacheService.this.broadcastSaved(filename);
                    // Clearing the name lets startSaver accept a save request for the same file
                    // again.
                    savingFilename = "";
                    // A load queued during the save starts only now, so it reads the file after
                    // the save has ended.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.fenvarix.hisn.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.hisn.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.fenvarix.hisn.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.hisn.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A normal LOADED switches to the named map. A LOADED with
     * MERGE_AND_DELETE folds the current map into the loaded one and retires the loaded file's
     * name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvarix.hisn.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.hisn.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // Merge-and-delete requires a name other than the current one and a map
                    // already registered under it. Otherwise nothing changes and no LOADED
                    // broadcast is sent.
                    if (intent.getBooleanExtra("com.fenvarix.hisn.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if ((filename.length() > 0) &&
                                (! filename.equals(currentFilename))) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                // The loaded map takes over this service's callbacks, so its
                                // deletes and state changes reach this instance.
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = statusCallback;
                                // Entries of the old current map are merged into the loaded map,
                                // which then becomes current.
                                if ((cache != currentCache) &&
                                        (currentCache != null)) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                // Registered under the current name, not the loaded one, so the
                                // merged map replaces the current file's entry in cacheMaps.
                                registerCache(currentFilename, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background and the
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                final String filepath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        public void onDeleted(boolean deleted) {
                                        }
                                    }).execute(filepath);
                                }
                                // The loaded name is flagged as not found in preferences and
                                // dropped from cacheMaps, so later lookups of that name return
                                // null.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // save trigger writes it under currentFilename.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A LOADED broadcast for any other name changes nothing, not even
                    // loadingFilename.
                    if (filename.equals(currentFilename)) {
                        // Passing merge=true folds the entries of the map in use into the
                        // registered one before it becomes current.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.fenvarix.hisn.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.hisn.extra.FILENAME");
                // Only the load in flight is reported cancelled; clearing loadingFilename lets
                // loadCache start it again.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.fenvarix.hisn.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.hisn.extra.FILENAME");
                // For merge-and-delete the missing file is only recorded in preferences. No error
                // is broadcast and loadingFilename is left alone.
                if (intent.getBooleanExtra("com.fenvarix.hisn.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if ((filename != null) && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.fenvarix.hisn.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvarix.hisn.extra.FILENAME");
                // Errors during a merge-and-delete are dropped without a broadcast.
                if (! intent.getBooleanExtra("com.fenvarix.hisn.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded from the downloader receiver.
     * These do not touch currentCache, and they count a download out only when its URL is in
     * pendingUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvarix.hisn.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fenvarix.hisn.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String path = intent.getStringExtra("com.fenvarix.hisn.extra.PATH");

                    // Taken before the URL is removed from pendingUrls below, for the same reason
                    // as in the downloader receiver.
                    boolean markIdle = AudioCacheService.this.isPending(fromUri);
                    if (intent.getBooleanExtra("com.fenvarix.hisn.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.fenvarix.hisn.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // ignore
                            }
                        }
                    }
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, path);
                    if (markIdle) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.fenvarix.hisn.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fenvarix.hisn.extra.KEY");
                // Cancelled and failed updates are acted on only for pending URLs; no CANCELLED or
                // ERROR broadcast is sent for them.
                if (fromUri != null && fromUri.length() > 0 &&
                        AudioCacheService.this.isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.fenvarix.hisn.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.fenvarix.hisn.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 &&
                        AudioCacheService.this.isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }


    // Service interface and callbacks
    @Override
    public IBinder onBind(Intent intent) {

        // Gives binding clients a binder built around this instance, so they can call its public
        // methods directly.
        return (new ServiceBinder<AudioCacheService>(this));
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O (API 26) and later. The id "audio_cache"
        // must match the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel has low importance and is kept off the lock screen, without badge,
            // lights or vibration, so progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the AudioCacheMap.EMPTY value is replaced with a fresh map before the
        // status listener is attached.
        if ((currentCache == null) ||
                (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
        }
        // statusCallback is attached here because it is initialized after currentCache.
        currentCache.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            // Every receiver goes through LocalBroadcastManager, so it only hears broadcasts sent
            // within this app process.
            IntentFilter filter = new IntentFilter("com.fenvarix.hisn.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenvarix.hisn.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvarix.hisn.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenvarix.hisn.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvarix.hisn.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.hisn.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenvarix.hisn.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenvarix.hisn.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the save-in-flight marker so no save appears to be running after a
                // restart of the receivers.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.hisn.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenvarix.hisn.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenvarix.hisn.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenvarix.hisn.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.hisn.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenvarix.hisn.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenvarix.hisn.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast reaches the service while it tears
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentCache is set to null, because startSaver needs the map to register it
        // for the save.
        saveCurrentIfChanged();
        if (currentCache != null) {
            // The map may stay in the static cacheMaps, so its callbacks are detached to stop it
            // calling into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // getAction is called on the intent with no null check, so every start must pass an intent
        // with an action.
        String action = intent.getAction();

        // START and SET_ITEM only bring the service up; their branches do nothing more.
        if (action.equals("com.fenvarix.hisn.AudioCache.action.START")) {

        } else if (action.equals("com.fenvarix.hisn.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fenvarix.hisn.extra.FILENAME");
            // An empty or missing FILENAME falls back to the selected cache file. If neither is
            // set, saveCache gets an empty name and startSaver returns without saving.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) &&
                    (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when a
            // change is newer than the last successful save.
            if (! intent.getBooleanExtra("com.fenvarix.hisn.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.fenvarix.hisn.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fenvarix.hisn.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) &&
                    (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // loadCache returns without action if both the extra and currentFilename are empty.
            loadCache(filename);

        } else if (action.equals("com.fenvarix.hisn.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.fenvarix.hisn.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.fenvarix.hisn.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenvarix.hisn.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenvarix.hisn.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvarix.hisn.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.fenvarix.hisn.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.fenvarix.hisn.extra.FROM_URI");
            deleteItem(key);
        }

        // START_NOT_STICKY tells Android not to recreate the service on its own after killing it.
        return START_NOT_STICKY;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    // Notifications
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so any setting applied by a caller persists into later builds
        // unless it is overwritten. download() resets the content text to "" for that reason.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download, and the notification shares its id with the
     * progress updates from the downloader receiver.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    // Caching
    static private void markNotFound(Context context, String filename) {
        // Static so it can be called with any Context. apply() writes the "notfound_" flag in the
        // background, and an empty name is ignored.
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Passing null for cache removes the name instead of storing null, because ConcurrentHashMap
     * accepts no null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    static public AudioCacheMap getCache(String filename ) {
        if ((filename == null) || (filename.length() <= 0) ||
                (cacheMaps == null)) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Registers the map under the filename before the saver starts, because the intent carries
     * only the filename. The save start time is taken at the same moment.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() <= 0) ||
                (cache == null)) {
            return;
        }
        // A second request for the file already being saved is dropped until the saver reports
        // back; a request for a different file replaces savingFilename.
        if (! filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cache);
            saveIntent.putExtra("com.fenvarix.hisn.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * Called when downloads go idle and in onDestroy. It saves only when hasUnsavedChanges holds.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 1000 ms, a save started at 1500 ms and another change at 1600 ms.
        // Success sets lastSaveTime to 1500, and 1600 > 1500 keeps this true.
        return (lastChangeTime > lastSaveTime);
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Saves the current map under any given name, with no change check.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    final boolean isPending(String url) {
        return ((pendingUrls != null) && (url != null) &&
                pendingUrls.contains(url));
    }

    /**
     * Returns true when the item is already pending, already on disk, or queued for download now.
     * It returns false for an empty URL, a missing cache or missing storage.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URL that is already downloading is not started twice, and the count of active
        // downloads does not grow.
        if (isPending(url)) {
            return true;
        }
        String path;
        if ((currentCache == null) ||
                (url == null) || (url.length() <= 0)) {
            return false;
        }
        // A cache entry whose file has vanished falls through to a fresh download. With overwrite
        // set, the existing file is never checked.
        if (!overwrite && currentCache.isCached(url)) {
            path = currentCache.getPath(url);
            File file = new File(path);
            if ((file != null) && file.exists()) {
                currentCache.setState(url, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }
        if (StorageChecker.isStorageAvailable()) {
            // The foreground notification starts only for a download that will be released.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            // Set before the downloader starts, so QUEUED is broadcast through statusCallback
            // ahead of any DOWNLOADING broadcast.
            currentCache.setState(url, CacheItem.CacheState.QUEUED);
            File dir = new File(currentCache.getDirectory());
            dir.mkdirs();
            // The temp path is stored in the map, while the downloader gets the final path as
            // TO_PATH.
            String tempPath = currentCache.createTempPath(url);
            currentCache.setTempPath(url, tempPath);
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.fenvarix.hisn.extra.FROM_URI", url);
            intent.putExtra("com.fenvarix.hisn.extra.TO_PATH", currentCache.getPath(url));
            intent.putExtra("com.fenvarix.hisn.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.fenvarix.hisn.extra.AUTOPLAY", autoplay);
            // The current filename travels with the download so the receiver can later tell
            // whether the selection changed while it ran.
            intent.putExtra("com.fenvarix.hisn.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.fenvarix.hisn.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.fenvarix.hisn.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            // OVERWRITE is sent as false whatever the caller asked; overwrite only decides whether
            // the cached copy is checked above.
            intent.putExtra("com.fenvarix.hisn.extra.OVERWRITE", false);
            // A text/html response is listed as unacceptable, which keeps an HTML page from being
            // saved as audio.
            ArrayList<String> wrongTypes = new ArrayList<String>();
            wrongTypes.add("text/html");
            intent.putStringArrayListExtra("com.fenvarix.hisn.extra.UNACCEPTABLE_MIME_TYPES", wrongTypes);
            startService(intent);
            // Added after startService, and the foreground count was raised above, so each
            // terminal broadcast for the URL can decrement the count once.
            addPendingUrl(url);
            return true;
        }
        // Without storage, nothing is queued and the foreground notification is never started.
        return false;
    }

    public final boolean downloadItem(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns false without change when there is no cache, the URL is empty, storage is missing,
     * or the item is not cached. An item with an empty path returns true without change.
     */
    public final boolean deleteItem(String url) {
        if ((currentCache == null) ||
                (url == null) || (url.length() <= 0) ||
                ! StorageChecker.isStorageAvailable() ||
                ! currentCache.isCached(url)) {
            return false;
        }
        final String key = url;
        final String filepath = currentCache.getPath(key);
        if ((filepath == null) || (filepath.length() <= 0)) {
            return true;
        }
        File file = new File(filepath);
        if (file.exists()) {
            // The delete runs in the background. Its listener unpins the item, sets it READY and
            // broadcasts DELETED, or sends an error naming the path.
            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                public void onDeleted(boolean deleted) {
                    if (deleted) {
                        currentCache.setPinned(key, false);
                        currentCache.setState(key, CacheItem.CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(key, filepath);
                    } else {
                        AudioCacheService.this.broadcastErrorFor(key, getString(R.string.unable_to_delete_file,
                                filepath));
                    }
                }
            }).execute(filepath);
        } else {
            // When the file is already gone, the item is unpinned and set READY at once, and no
            // DELETED broadcast is sent.
            currentCache.setPinned(key, false);
            currentCache.setState(key, CacheItem.CacheState.READY);
        }
        return true;
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Each broadcast helper sends a local broadcast in category DEFAULT, matching the category
        // the receivers in this class add to their filters.
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.hisn.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.hisn.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvarix.hisn.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.hisn.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.hisn.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvarix.hisn.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.hisn.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.hisn.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvarix.hisn.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.hisn.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.hisn.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvarix.hisn.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.hisn.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.hisn.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.hisn.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.hisn.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.hisn.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.hisn.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE, under the same action as broadcastError.
     */
    final void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.hisn.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.hisn.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.fenvarix.hisn.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.hisn.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvarix.hisn.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String fromUri, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.fenvarix.hisn.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // state.name() is called without a null check, so state must be non-null.
        intent.putExtra("com.fenvarix.hisn.extra.STATUS", state.name());
        intent.putExtra("com.fenvarix.hisn.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * After onDestroy sets currentCache to null, this and the item accessors below return "",
     * false or CacheItem.empty() instead of throwing.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * This and the setters below delegate to the current map, and they do nothing once
     * currentCache is null.
     */
    public final void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    public final void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setSizeAndState(key, size, state);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    public final void setItemPinned(String key, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(key, pinned);
        }
    }

    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return (currentCache.getItem(key));
        }
        return (CacheItem.empty());
    }

    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return (currentCache.contains(key));
        }
        return (false);
    }

    public final boolean isItemCached(String key) {
        if (currentCache != null) {
            return (currentCache.isCached(key));
        }
        return (false);
    }

    public final String getItemPath(String key) {
        if (currentCache != null) {
            return (currentCache.getPath(key));
        }
        return ("");
    }

    public final String getItemTempPath(String key) {
        if (currentCache != null) {
            return (currentCache.getTempPath(key));
        }
        return ("");
    }

    @Override
    public final void setStatusListener(AudioCacheListener.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Starts the loader only for a name that is not loading already. A repeated request for the
     * same name waits for the first load's result.
     */
    final void loadCache(String filename) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (! filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.fenvarix.hisn.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            // If the name was queued for after a save, starting it here removes it from the queue.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * If a map is registered under the name, it becomes current with this service's callbacks,
     * merging the old current entries into it when merge is set. Otherwise a fresh empty map is
     * registered and a load of the file starts.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusCallback;
            AudioCacheService.registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusCallback;
            if (merge &&
                    (currentCache != null) &&
                    (cache != currentCache)) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // currentFilename changes only after the map is chosen. loadCache has already started by
        // then, so its LOADED broadcast is checked against the new name.
        currentFilename = filename;
    }

}
