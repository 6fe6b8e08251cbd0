/*
 * Keeps one cache's items in a LinkedHashMap in access order, so each get or put moves a key to
 * the end and iteration starts at the least recently used. Every setter creates a missing key
 * through item(), which gives it the derived path and inserts it through put. put evicts under the
 * lock, then deletes the evicted files and calls deleteCallback after leaving it. setState calls
 * statusListener outside the lock as well. save writes the items in iteration order, and load
 * replays them through put, which restores the same recency order.
 */
package com.fenvarix.hisn;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache by URL, least recently used first. Past its capacity the least
 * recently used unpinned item leaves, and a file that it has is deleted. save and load keep the map
 * in one of the app's private files as a JSON array of {"key", "path", "tempPath", "size", "state",
 * "pinned"}.
 */
public class AudioCacheMap {

    /**
     * Called once for each evicted item whose file existed, with the result of File.delete; an
     * evicted item with no file on disk is dropped without a call.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String filepath, boolean deleted);
    }

    /**
     * With capacity 0, each put here leaves only the pinned items and the key just put.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile, and put and setState copy them into a local before the null
     * check, so the check and the call see the same value.
     */
    volatile DeleteCallback deleteCallback;
    volatile AudioCacheListener.StatusListener statusListener;
    private final int capacity;
    /**
     * The last argument, true, turns on access order: get and put count as use, containsKey does
     * not, so reads through getItem, isCached or getPath also change which item is evicted next.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    final synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key gives a new default item (READY, unpinned, empty paths) that is not added, so
     * changing it has no effect on the map.
     */
    final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return ((item != null) ? item : CacheItem.empty());
    }

    /**
     * Adds the item when it is new, and tells statusListener.
     */
    final void setState(String key, CacheItem.CacheState state) {
        // Only the write is locked; the listener runs after the monitor is released.
        synchronized (this) {
            item(key).state = state;
        }
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Pinning a key that is absent creates it in state READY with its derived path; pinned items
     * are never evicted by put.
     */
    final synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    final synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * Takes the lock twice, not once, and the listener hears only the state, not the size.
     */
    final void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setState(key, state);
    }

    /**
     * True only for a present, pinned item; its state is not checked.
     */
    final synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return ((item != null) && item.pinned);
    }

    final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio").getPath();
    }

    /**
     * The cache folder and the URL's last path segment, e.g. ".../audio/a.mp3" for
     * "https://host/x/a.mp3".
     */
    final synchronized String getPath(String key) {
        // A known item returns its stored path, which for a loaded map is whatever the file held.
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        // A URL with no path segment has a null last segment, which String.valueOf turns into the
        // file name "null".
        return new File(getDirectory(), String.valueOf(Uri.parse(key).getLastPathSegment())).getPath();
    }

    // FileDownloader writes to the same name
    final String createTempPath(String key) {
        return getPath(key) + ".tmp";
    }

    /**
     * As with the other setters, this creates the item when the key is new.
     */
    final synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    final synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return ((item != null) ? item.tempPath : "");
    }

    /**
     * The other map's items join this one, replacing those with the same key.
     */
    final void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and put under this one afterwards, so the two
        // monitors are never held together, and neither map shares CacheItem objects with the
        // other.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        // Each put can evict, so if other has more unpinned items than this capacity, the earlier
        // copies can be dropped again in the same merge.
        for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Every caller already holds this monitor; put takes it again, which the reentrant lock
     * allows.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.path = getPath(key);
            put(key, item);
        }
        return item;
    }

    /**
     * Worked case, capacity 2 holding A (pinned) and B: put C gives size 3, the walk skips pinned
     * A, removes B, and stops at size 2. If every other item is pinned, the map stays over
     * capacity.
     */
    private void put(String key, CacheItem item) {
        Map<String, CacheItem> evicted = new LinkedHashMap<String, CacheItem>();
        synchronized (this) {
            // An existing key is replaced and moved to the most recent end.
            items.put(key, item);
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while ((items.size() > capacity) && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                if (!entry.getValue().pinned && !entry.getKey().equals(key)) {
                    evicted.put(entry.getKey(), entry.getValue());
                    iterator.remove();
                }
            }
        }
        // A file that no longer exists produces no callback.
        for (Map.Entry<String, CacheItem> entry : evicted.entrySet()) {
            File file = new File(entry.getValue().path);
            DeleteCallback callback = deleteCallback;
            if (file.exists()) {
                boolean deleted = file.delete();
                if (callback != null) {
                    callback.onDeleteResult(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    final synchronized void save(Context context, String filename) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();
            // Iterating entrySet does not reorder an access-ordered map, so the array runs from
            // least to most recently used.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("tempPath", item.tempPath).put("size", item.size)
                        .put("state", item.state.name()).put("pinned", item.pinned));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException je) {
            throw new IOException(je);
        }
    }

    /**
     * Throws FileNotFoundException when the app has no file of that name.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // getFileStreamPath does not check that the file exists; a missing file gives length 0,
        // and FileInputStream then throws FileNotFoundException, which AudioCacheLoader and
        // AudioCacheUpdater handle apart from other IOExceptions.
        File file = context.getFileStreamPath(filename);
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        // No DeleteCallback here, and the capacity is the default size, so if the file holds more
        // unpinned items than that, the oldest are evicted during the load and their files are
        // deleted silently.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = json.getString("path");
                // tempPath, size and pinned are optional and default to "", 0 and false; key, path
                // and state must be present.
                item.tempPath = json.optString("tempPath");
                item.size = json.optInt("size");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // caught below.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.pinned = json.optBoolean("pinned");
                cache.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Wrapped as a plain IOException, so a corrupt file is reported as ERROR, not
            // FILE_NOT_FOUND.
            throw new IOException("unreadable cache file " + filename, e);
        }
        return cache;
    }
}
