/*
 * Wraps an access-ordered LinkedHashMap of CacheItem objects behind synchronized methods, and
 * every setter creates the item on first use. Putting one item past capacity drops the least
 * recently used item. When that item was downloaded, its file is deleted on an AsyncFileDeleter,
 * and deleteListener hears the outcome on the main thread. Paths are always rebuilt from the cache
 * directory plus the item's file name. save and load round-trip only the uri, file name and
 * downloaded flag as a JSON array.
 */
package com.obteria.wesam;

import android.net.Uri;
import android.os.Environment;

import com.obteria.wesam.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items, keyed by uri, holding at most {@code capacity} of them: adding one more drops
 * the least recently used item and deletes its file when it was downloaded.
 */
public class AudioCacheMap {

    /** Told of the deletion of a dropped item's file. */
    public interface MapDeleteListener {
        void onItemDeleted(String uri, String path, boolean deleted);
    }

    /** One shared map that stays empty. */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile because they are read outside the map's lock: deleteListener
     * when a deletion reports back, and statusListener after setItemStatus has released the lock.
     */
    volatile MapDeleteListener deleteListener;
    volatile StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every put. With capacity 2, adding a third distinct uri makes
                // size 3, which is more than 2, so the eldest item is dropped. With capacity 0, as
                // in emptyCache, an item is removed by the very put that added it, which keeps the
                // map empty.
                if (size() <= AudioCacheMap.this.capacity) return false;
                // This is called in the middle of a put, so it runs inside whichever synchronized
                // method caused that put.
                dropped(eldest.getValue());
                return true;
            }
        };
    }

    private void dropped(CacheItem item) {
        // Only a downloaded item has a file to delete; any other item simply leaves the map.
        if (!item.downloaded) return;
        final String uri = item.uri;
        // The uri and path are captured now, because the item is already out of the map by the
        // time the deletion reports.
        final String path = pathOf(item);
        new AsyncFileDeleter(deleted -> {
            // The listener is read when the deletion finishes, not when it starts, so a listener
            // set in between is the one told.
            MapDeleteListener listener = deleteListener;
            if (listener != null) listener.onItemDeleted(uri, path, deleted);
        }).execute(path);
    }

    /** The item for the uri, created when the uri is not yet tracked. */
    private CacheItem item(String uri) {
        // Callers hold the map lock. The get here counts as an access and moves the item to the
        // most recent end. A put of a new item can drop the eldest item through removeEldestEntry.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    public void setItemStatus(String uri, CacheItemStatus status) {
        // The status is written under the lock, but the listener is called after the lock is
        // released. The listener therefore runs without holding this map's lock, and it receives
        // the status passed in here.
        synchronized (this) {
            item(uri).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    public synchronized void setItemProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * These are two separately locked steps. Only the status change reaches the listener; the
     * progress change does not.
     */
    public void setItemProgressStatus(String uri, int progress, CacheItemStatus status) {
        setItemProgress(uri, progress);
        setItemStatus(uri, status);
    }

    public synchronized void setItemDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setItemFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    public synchronized boolean isItemTracked(String uri) {
        // containsKey does not change the access order, so checking whether an item is tracked
        // leaves its place in line unchanged.
        return items.containsKey(uri);
    }

    public synchronized boolean isItemCached(String uri) {
        // get refreshes recency, so asking whether an item is cached also moves it away from being
        // the next one dropped.
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The result is never null. An untracked uri gets the one shared empty item, whose uri and
        // file name are both empty; any change made to that item would show for every untracked
        // uri.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized String getItemPath(String uri) {
        return pathOf(getItem(uri));
    }

    private String pathOf(CacheItem item) {
        // An empty file name gives an empty path rather than the cache directory itself, so
        // untracked items and items without a file both yield an empty path.
        return item.fileName.isEmpty() ? "" : new File(getCacheDirectory(), item.fileName).getAbsolutePath();
    }

    /** The folder downloads go to: this app's own folder inside the public Music folder. */
    public String getCacheDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getAbsolutePath();
    }

    /**
     * A new file name for the uri, with the uri's extension, that no item uses and no file in the
     * cache directory has.
     */
    public synchronized String generateFileName(String uri) {
        // For a last segment of song.mp3, the dot is at index 4 and the extension is .mp3, so the
        // name is a random UUID followed by .mp3. A segment with no dot, or a uri with no path,
        // gives no extension.
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        String name;
        // The loop repeats until the name clashes neither with a tracked item nor with an existing
        // file.
        do {
            name = UUID.randomUUID() + extension;
        } while (isFileNameUsed(name));
        return name;
    }

    private boolean isFileNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) return true;
        }
        return new File(getCacheDirectory(), name).exists();
    }

    /** Carries every item of other into this map, replacing the items with the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's items are copied under its lock and then inserted under this map's lock,
        // so the two locks are never held at the same time. Both maps afterwards share the same
        // CacheItem objects. The items are inserted least recently used first, so in this map they
        // keep their relative recency, and inserting past capacity drops this map's oldest items.
        List<CacheItem> merged;
        synchronized (other) {
            merged = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : merged) items.put(item.uri, item);
        }
    }

    /** Writes each item's uri, file name and downloaded flag, least recently used first. */
    synchronized void save(File file) throws IOException {
        // values() runs from least to most recently used, so the file keeps the recency order, and
        // load re-adds new uris in that same order. Status and progress are not written, so
        // reloaded items start as READY with progress 0.
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("file", item.fileName)
                        .put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /** Adds the items that {@link #save} wrote; FileNotFoundException when there is no file. */
    synchronized void load(File file) throws IOException {
        // The buffer is sized from the file's length. For a missing file the FileInputStream
        // constructor throws FileNotFoundException before anything is read.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Loading merges into what the map already holds. A uri that is already tracked
                // keeps its status and progress, and only its file name and downloaded flag are
                // overwritten. Items read before a JSON error stay in the map.
                CacheItem item = item(object.getString("uri"));
                item.fileName = object.getString("file");
                item.downloaded = object.getBoolean("downloaded");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
