/*
 * Tests the PlaylistManager worker end to end under Robolectric. Each test writes playlist files
 * into the app's private files, runs the worker on an intent the way an IntentService is run, and
 * checks the broadcasts sent, the stored status and the static loaded playlist. A receiver
 * registered before each test collects the broadcasts in order, and lastBroadcast idles the main
 * looper so that queued local broadcasts arrive first. The loaded playlist is static, so it is
 * cleared before each test to keep one test's playlist from reaching the next.
 */
package com.fenvarix.hisn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcast names are built from the prefix that getPackagePrefix returns, while
     * the extra keys are written out in full.
     */
    static final String PREFIX = PlaylistManager.getPackagePrefix();
    static final String EXTRA = "com.fenvarix.hisn.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast the worker sent, oldest first. Tests read the last one or count back
     * from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The loaded playlist lives in static state that outlives a test, so it is cleared here.
        // The expansion-error test relies on starting with no playlist.
        PlaylistManager.setPlaylist(null);
    }

    /** Runs the worker on one intent as Android runs an IntentService; returns its last broadcast. */
    private Intent run(Intent intent) {
        // create followed by handleIntent runs onHandleIntent synchronously on the test thread, so
        // the worker has finished before any broadcast is read.
        Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
        return lastBroadcast();
    }

    private Intent lastBroadcast() {
        // LocalBroadcastManager delivers through the main looper, so the receiver sees nothing
        // until the looper is idled. If nothing was broadcast, get(-1) throws and the test fails.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent action(String name) {
        // Builds an explicit intent with the action PREFIX + "action." + name, no data, and
        // PlaylistManager as its component.
        return new Intent(PREFIX + "action." + name, null, app, PlaylistManager.class);
    }

    private void writeFile(String filename, String content) throws Exception {
        // openFileOutput writes into the app's private files and replaces any earlier file of the
        // same name, which is where a load by bare file name finds it.
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    /**
     * The timestamp sets the file's age, so the current time gives a fresh file and two days back
     * gives a stale one. The playlist has the id morning and one track, a.mp3.
     */
    private static String playlistJson(long timestamp) {
        return "{\"timestamp\":" + timestamp + ",\"id\":\"morning\",\"title\":\"Morning\",\"description\":\"\","
                + "\"author\":\"\",\"image\":\"\",\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"\",\"type\":\"audio\"}]}";
    }

    private Intent expandIntent() {
        // The four extras name framework string arrays whose entries serve as the files, titles,
        // descriptions and types of the tracks to add.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
    }

    @Test
    public void loadsASavedPlaylistFile() throws Exception {
        writeFile("playlist.json", playlistJson(System.currentTimeMillis()));

        // A timestamp of the current time keeps the file within the default maximum age, so it
        // loads and the status FRESH is stored.
        Intent result = run(PlaylistManager.createLoadIntent(app, "playlist.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", result.getAction());
        assertEquals("playlist.json", result.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("morning", result.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        Playlist playlist = PlaylistManager.getLoadedPlaylist();
        assertEquals("Morning", playlist.title);
        assertEquals("a.mp3", playlist.tracks.get(0).file);
    }

    @Test
    public void aMissingStaleOrUnreadableFileIsNotLoaded() throws Exception {
        Intent result = run(PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));

        // with no max age given, a file saved two days ago is older than the one-day default
        writeFile("old.json", playlistJson(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));
        // Two days is 172,800,000 ms, well past the one-day default of 86,400,000 ms, so the file
        // is found but reported STALE.
        result = run(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));

        // The JSON is cut off, so it fails to parse and the status is ERROR_LOADING.
        writeFile("broken.json", "{\"timestamp\":");
        result = run(action("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));

        // An empty name is not handled as a missing file: it sends the ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED, with the status ERROR_LOADING.
        result = run(PlaylistManager.createLoadIntent(app, ""));
        assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheLoadedPlaylistFromArraysAndSavesIt() throws Exception {
        writeFile("playlist.json", playlistJson(System.currentTimeMillis()));
        run(PlaylistManager.createLoadIntent(app, "playlist.json"));

        // With SAVE_AFTER_EXPANDING, one run both expands the playlist and saves it to
        // expanded.json, sending two broadcasts.
        run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // The expansion's broadcast is second to last because the save's broadcast follows it.
        Intent expanded = broadcasts.get(broadcasts.size() - 2);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("morning", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        Playlist playlist = PlaylistManager.getLoadedPlaylist();
        // One track from the file plus four from the arrays makes five. Array entry 3 becomes
        // track 4, so the added tracks follow the loaded one in array order.
        assertEquals(5, playlist.tracks.size());
        // Expanding also hands the same playlist object to AudioService's static field.
        assertEquals(playlist, AudioService.playlist);
        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.postalAddressTypes);
        String[] types = app.getResources().getStringArray(android.R.array.imProtocols);
        assertEquals(files[3], playlist.tracks.get(4).file);
        assertEquals(titles[3], playlist.tracks.get(4).title);
        assertEquals(types[3], playlist.tracks.get(4).type);

        // Reloading the saved file gives five tracks again, which shows the save wrote the
        // expanded playlist.
        run(PlaylistManager.createLoadIntent(app, "expanded.json"));
        assertEquals(5, PlaylistManager.getLoadedPlaylist().tracks.size());
    }

    @Test
    public void expandingWithNoLoadedPlaylistIsAnError() {
        // The @Before step cleared the playlist, so there is nothing to expand.
        Intent result = run(expandIntent());
        assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_EXPANDING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savesTheLoadedPlaylistSoItLoadsBack() {
        List<Playlist.Track> tracks = new ArrayList<>();
        tracks.add(new Playlist.Track("b.mp3", "B", "second", "audio"));
        // Setting the playlist directly skips loading. Each field gets its own value so the reload
        // below can show that each one came back from the file.
        PlaylistManager.setPlaylist(new Playlist("evening", "Evening", "d", "me", "e.png", tracks));

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(action("SAVE").putExtra(EXTRA + "FILENAME", "evening.json")).getAction());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));

        // Clearing the playlist first proves the fields checked below come from the file and not
        // from memory.
        PlaylistManager.setPlaylist(null);
        run(PlaylistManager.createLoadIntent(app, "evening.json"));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals("evening", loaded.id);
        assertEquals("me", loaded.author);
        assertEquals("e.png", loaded.image);
        assertEquals("second", loaded.tracks.get(0).description);

        // A SAVE with no FILENAME extra fails with ERROR_SAVING.
        Intent result = run(action("SAVE"));
        assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_SAVING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelEndsTheLoadOrExpansionThatRunsAfterIt() throws Exception {
        writeFile("playlist.json", playlistJson(System.currentTimeMillis()));
        Intent load = PlaylistManager.createLoadIntent(app, "playlist.json");
        PlaylistManager worker =
                Robolectric.buildIntentService(PlaylistManager.class, load).create().get();
        // The cancel goes through onStartCommand and the load goes straight to onHandleIntent, so
        // the cancel is seen before the load begins.
        worker.onStartCommand(action("CANCEL"), 0, 1);
        worker.onHandleIntent(load);
        assertEquals(PREFIX + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // A fresh worker loads the playlist so that the expansion below has one to work on.
        run(load);
        int before = broadcasts.size();
        // This worker gets no new cancel, yet the expansion is cancelled too, so the cancel stays
        // in force on this instance after the cancelled load.
        worker.onHandleIntent(expandIntent());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion sends exactly one broadcast.
        assertEquals(before + 1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // The status queries read the status stored by the last run, which here is NOT_FOUND.
        run(PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));

        // a process killed mid-expansion leaves EXPANDING behind
        app.getSharedPreferences("com.fenvarix.hisn.Audioplayer_1590663017_eaed8d7d13.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // The stored value EXPANDING is written into the worker's preferences file without running
        // an expansion. It counts as expanding, as loading-or-expanding and as
        // saving-or-expanding, so all three queries answer true from that value alone.
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
    }
}
