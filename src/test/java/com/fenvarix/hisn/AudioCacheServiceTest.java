/*
 * Tests AudioCacheService under Robolectric. Each test creates the service, takes it from the
 * binder that onBind returns, and drives it through direct calls or ACTION intents. It then hands
 * a count to Example.runStartedServices and checks item states, files on disk and the AudioCache
 * broadcasts that the receiver records. A local HttpServer on a free port serves AUDIO as
 * "audio/mpeg", an HTML page for paths ending in ".html", and status 404 for paths starting with
 * "/missing".
 */
package com.fenvarix.hisn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The receiver's filter is built from BROADCAST only, so the loader's, saver's and
     * downloader's own broadcasts are not recorded.
     */
    static final String ACTION = "com.fenvarix.hisn.AudioCache.action.";
    static final String BROADCAST = "com.fenvarix.hisn.AudioCache.broadcast.";
    static final String EXTRA = "com.fenvarix.hisn.extra.";
    /**
     * 100000 zero bytes, more than one 64 KiB buffer of FileDownloader, so a download reads at
     * least twice.
     */
    static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper, so readers idle it first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Reset for each test, because downloadBranches switches it to MEDIA_REMOVED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For example, "/page.html" gets 200 with "text/html; charset=utf-8", "/missing.mp3"
            // gets 404 with the AUDIO body, and "/audio/a.mp3" gets 200 with AUDIO.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Only these eight names are recorded, so CANCELLED or PROGRESS never reach the list.
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // a bound client reaches the service through the binder that onBind hands out
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The cast is unchecked because onBind is declared to return IBinder.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
    }

    /** LocalBroadcastManager is one for the whole run: what a test registered leaves with it. */
    @After
    public void tearDown() {
        // Each test gets a fresh server, service and receiver.
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Intent intent) {
        // Delivers the intent to onStartCommand of the already-created service, with flags 0 and
        // start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void runStartedServices(int most) throws Exception {
        Example.runStartedServices(app, most);
    }

    private List<String> actions() {
        // Idling delivers pending local broadcasts before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    /**
     * The latest broadcast with that name, or null if none came.
     */
    private Intent last(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 seconds, idling the main looper on each
     * pass, then asserts; it is used for work that finishes off the test thread.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Writes a file holding one pinned DOWNLOADED item, the record AudioCacheUpdater writes.
     */
    private void saveCacheFile(String filename, String key) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.setPinned(key, true);
        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
        cache.save(app, filename);
    }

    @Test
    public void downloadsAnAudioUrlIntoANamedCache() throws Exception {
        service.selectCache("downloads", false);
        runStartedServices(1);
        String url = url("/audio/first.mp3");
        // The AUTOPLAY intent; the check further down expects its "test.PLAY" to be the first
        // broadcast the app sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        // 10 is only a bound on how many started services run.
        runStartedServices(10);

        File file = new File(service.getItemPath(url));
        assertEquals("first.mp3", file.getName());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isItemCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        // The temp path is the file's path plus ".tmp", as createTempPath builds it.
        assertEquals(file.getPath() + ".tmp", service.getItemTempPath(url));
        assertTrue(actions().containsAll(List.of("DOWNLOADING", "DOWNLOADED", "SAVED")));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheMap.load(app, "downloads").isCached(url));
    }

    @Test
    public void downloadBranches() throws Exception {
        String url = url("/audio/second.mp3");
        // Queues three downloads: good audio, an HTML page answered with 200, and a 404.
        assertTrue(service.downloadItem(url));
        assertTrue(service.downloadItem(url("/page.html")));
        assertTrue(service.downloadItem(url("/missing.mp3")));

        // while another download is outstanding, progress shows and the service stays in the foreground
        runStartedServices(1);
        // After one service has run, two downloads are still outstanding, and the notification
        // names the first file.
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals("Downloading", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(service).isForegroundStopped());

        runStartedServices(2);
        // The page answers 200, unlike the 404 of "/missing.mp3", and FileDownloader cuts its type
        // to "text/html" before the unacceptable-type check.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("/page.html")).state);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("/missing.mp3")).state);
        // FileDownloader deletes the temp file on ERROR and never renames it, so no file is left
        // at the item path.
        assertFalse(new File(service.getItemPath(url("/page.html"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a downloaded URL yields ALREADY_IN_CACHE, and the item is expected
        // back in READY.
        assertTrue(service.downloadItem(url));
        assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage not mounted, and for an empty URL, downloadItem is expected to return
        // false.
        assertFalse(service.downloadItem(url("/audio/third.mp3")));
        assertFalse(service.downloadItem(""));
        // none of these holds the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String url = url("/audio/gone.mp3");
        service.setItemPinned(url, true);
        File file = new File(service.getItemPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);

        // The file exists and the item is pinned, so the DELETE request has something to remove.
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url));

        // Waits because the deletion finishes after start returns.
        await(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isItemCached(url));
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);

        // a folder that holds a file can't be deleted as a file
        String stuck = url("/audio/stuck");
        service.setItemPinned(stuck, true);
        // A non-empty folder at the item path makes File.delete return false.
        new File(service.getItemPath(stuck), "inside").mkdirs();
        assertTrue(service.deleteItem(stuck));
        await(() -> last("ERROR") != null);
        assertEquals("Unable to delete " + service.getItemPath(stuck), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete is expected to keep the item pinned.
        assertTrue(service.isItemCached(stuck));
    }

    @Test
    public void savesTheCurrentCacheOnlyIfChanged() throws Exception {
        service.setItemState("https://example.org/a.mp3", CacheItem.CacheState.READY);

        // The item set just above counts as a change, so this save runs and writes "saved".
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runStartedServices(1);

        assertEquals("saved", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(app, "saved").contains("https://example.org/a.mp3"));

        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // With nothing changed since, the second request is expected to start no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectsAndLoadsASavedCache() throws Exception {
        // No "library" file exists yet, so this load is expected to end in ERROR.
        service.selectCache("library", true);
        runStartedServices(1);
        assertNotNull(last("ERROR"));

        service.setItemState("https://example.org/meanwhile.mp3", CacheItem.CacheState.READY);
        saveCacheFile("library", "https://example.org/saved.mp3");
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "library"));
        runStartedServices(1);

        assertEquals("library", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("https://example.org/saved.mp3"));
        // An item set before the load is still there, so loading adds the file's items and does
        // not replace the map.
        assertTrue(service.hasItem("https://example.org/meanwhile.mp3"));
    }

    @Test
    public void mergesAnotherSavedCacheAndDeletesItsFile() throws Exception {
        service.setItemState("https://example.org/mine.mp3", CacheItem.CacheState.READY);
        saveCacheFile("other", "https://example.org/theirs.mp3");

        // Starts the loader directly; it echoes MERGE_AND_DELETE in its broadcast.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices(1);

        assertEquals("other", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasItem("https://example.org/mine.mp3"));
        assertTrue(service.isItemCached("https://example.org/theirs.mp3"));
        // Waits because the file is deleted after LOADED is sent.
        await(() -> !app.getFileStreamPath("other").exists());
    }

    @Test
    public void recordsADownloadOfAnotherCacheInThatCachesFile() throws Exception {
        service.selectCache("first", false);
        String url = url("/audio/elsewhere.mp3");
        service.downloadItem(url);
        // The cache changes before the download runs, so its result must go to "first".
        service.selectCache("second", false);

        runStartedServices(10);

        assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The download is expected in "first"'s file as a pinned DOWNLOADED item, the record
        // AudioCacheUpdater writes, and not in the current cache.
        AudioCacheMap first = AudioCacheMap.load(app, "first");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getItem(url).state);
        assertFalse(service.hasItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemAccessReportsEachStateChange() {
        List<String> heard = new ArrayList<>();
        service.setStatusListener((key, state) -> heard.add(key + " " + state));
        String key = "https://example.org/x/item.mp3";

        service.setItemState(key, CacheItem.CacheState.QUEUED);
        service.setItemSizeAndState(key, 100, CacheItem.CacheState.DOWNLOADING);
        service.setItemSize(key, 200);
        service.setItemPinned(key, true);

        // Only state changes reach the listener: setItemSizeAndState calls it once, and
        // setItemSize and setItemPinned don't call it.
        assertEquals(List.of(key + " QUEUED", key + " DOWNLOADING"), heard);
        // Called only to idle the main looper so that last() sees STATUS_CHANGE.
        actions();
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals(200, service.getItem(key).size);
        assertTrue(service.hasItem(key) && service.isItemCached(key));
        // The path is the cache folder plus the URL's last segment, "item.mp3".
        assertEquals(new File(service.getCacheDirectory(), "item.mp3").getPath(), service.getItemPath(key));
    }

    @Test
    public void aFullCacheDropsItsLeastRecentlyUsedUnpinnedItem() throws Exception {
        // Created first, so it is the least recently used item, but pinned items are skipped.
        service.setItemPinned("https://example.org/pinned.mp3", true);
        String oldest = "https://example.org/oldest.mp3";
        service.setItemState(oldest, CacheItem.CacheState.READY);
        File file = new File(service.getItemPath(oldest));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);

        // The pinned item, oldest and these keys make one more than getDefaultCacheSize(), so the
        // last put evicts once. With a size of 3: pinned, oldest, 0 and 1 give four items, the
        // walk skips pinned and drops oldest.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++) {
            service.setItemState("https://example.org/" + i + ".mp3", CacheItem.CacheState.READY);
        }

        assertFalse(service.hasItem(oldest));
        // The file existed, so eviction deletes it and the delete callback fires, which the
        // DELETED check below relies on.
        assertFalse(file.exists());
        assertTrue(service.hasItem("https://example.org/pinned.mp3"));
        actions();
        assertEquals(oldest, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
