/*
 * Prints, rather than asserts, what the layout manager, the checkbox preference, the playlist
 * worker and the audio cache service do when they are driven by hand. The playlist and download
 * steps run only when their system property is set. Each of those steps registers PRINTER first,
 * so every broadcast with a listened-for action is printed. Services run synchronously on the test
 * thread, and the main looper is idled after each step because layout and local broadcasts are
 * delivered through it.
 */
package com.fenvarix.hisn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start under Robolectric, run by `mvn -B test -Dtest=Example`. Robolectric plays
 * Android's part: a large screen 1200 px wide, an Activity, the main looper, and running the
 * services that the app starts. -Dplaylist=PATH loads that playlist file through the playlist worker;
 * -Durl=URL downloads that URL through AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h800dp-large-mdpi")
public class Example {

    /** Prints every local broadcast of the app's services, as a listening component would see it. */
    static final BroadcastReceiver PRINTER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras can be null for a broadcast with no extras, and string concatenation then
            // prints null.
            System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
        }
    };

    /**
     * Registers PRINTER for prefix + name for each given name. The same receiver can be registered
     * again under another filter, so the playlist and download steps can both listen in one run.
     */
    static void listen(Context context, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(PRINTER, filter);
    }

    /** Runs at most that many of the services that were started, one after another, as Android would. */
    static void runStartedServices(Application app, int most) throws Exception {
        // Idling first delivers whatever the caller has already posted, before the queue of
        // started services is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // most is tested before a service is taken off the queue, so once the limit is reached the
        // remaining started services stay queued. With most 10, at most ten of them run.
        while ((most-- > 0) && ((next = shadowOf(app).getNextStartedService()) != null)) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
            Robolectric.buildIntentService(type, next).create().handleIntent();
            // Idling after each service delivers its broadcasts before the next one runs, which
            // keeps the printed output in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // setContentView without params makes the list fill the window, so it takes the full 1200
        // px width set by the class's qualifiers.
        activity.setContentView(list);
        // The width and span count mean something only after this idle has run layout.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ColumnGridLayoutManager: " + manager.getSpanCount() + " spans for a list "
                + list.getWidth() + " px wide");

        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        row.addView(title);
        CheckBox checkbox = new CheckBox(activity);
        checkbox.setId(android.R.id.checkbox);
        row.addView(checkbox);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Keep downloaded audio files on this device after they have been played");
        // setChecked is never called here, so the printed checked state is whatever the preference
        // holds by default.
        preference.onBindViewHolder(new PreferenceViewHolder(row));
        System.out.println("CustomCheckboxPreference: title \"" + title.getText() + "\", single-line "
                + title.isSingleLine() + ", checked " + checkbox.isChecked());

        String playlistPath = System.getProperty("playlist");
        if (playlistPath != null) {
            // the file lies among the app's private files, as a device would hold it
            Application app = RuntimeEnvironment.getApplication();
            String name = new File(playlistPath).getName();
            // Only the file name goes into the load intent, so the copy must sit under that name
            // in the app's files. REPLACE_EXISTING lets a repeated run overwrite the copy left by
            // an earlier one.
            Files.copy(new File(playlistPath).toPath(), app.getFileStreamPath(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            listen(app, PlaylistManager.getPackagePrefix() + "broadcast.",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
            // The load runs synchronously, but its broadcasts stay queued until the looper is
            // idled on the next line.
            Robolectric.buildIntentService(PlaylistManager.class,
                    PlaylistManager.createLoadIntent(app, name)).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            // The loaded playlist is read from PlaylistManager's static state. When the load
            // failed it stays null, and then only the printed broadcasts show why.
            Playlist playlist = PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                System.out.println("Playlist \"" + playlist.title + "\" by " + playlist.author + ", " + playlist.tracks.size() + " tracks:");
                for (Playlist.Track track : playlist.tracks) {
                    System.out.println("  " + track.file + "  " + track.title + " (" + track.type + ") " + track.description);
                }
            }
        }

        String url = System.getProperty("url");
        if (url != null) {
            Application app = RuntimeEnvironment.getApplication();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // This prefix is written out in full, unlike the playlist prefix, which is taken from
            // PlaylistManager.
            listen(app, "com.fenvarix.hisn.AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR");
            @SuppressWarnings("unchecked")
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)
                    Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent());
            AudioCacheService service = binder.getService();
            // The value that downloadItem returns is printed as whether the download started. Any
            // services it starts are run by the next line.
            System.out.println("AudioCacheService: download " + url + " started: " + service.downloadItem(url));
            // The cap of ten keeps a service that keeps starting others from looping without end.
            runStartedServices(app, 10);
            // File.length returns 0 when nothing exists at the path, so a failed download shows as
            // 0 bytes.
            System.out.println("AudioCacheService: " + service.getItem(url).state + ", " + service.getItemPath(url)
                    + " (" + new File(service.getItemPath(url)).length() + " bytes)");
        }
    }
}
