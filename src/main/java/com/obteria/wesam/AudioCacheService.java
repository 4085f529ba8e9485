/*
 * Keeps one in-memory AudioCacheMap as the current cache, named by currentFilename, and hands slow
 * work to separate services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader
 * write and read cache files, and AudioCacheUpdater records downloads that finished for a cache
 * that is not current. Requests arrive through the AudioCacheController methods or through
 * onStartCommand actions. Results come back as local broadcasts to the four inner receivers
 * registered in onCreate; they update the map, the pending-download set and the notification, then
 * send the service's own broadcasts. A static registry maps file names to maps so the saver and
 * loader can find them by name. lastChangeTime against lastSaveTime decides whether a save is due,
 * and activeDownloads pairs each foreground start in download with a finishDownload, which saves
 * and leaves the foreground once it reaches zero.
 */
package com.obteria.wesam;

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

import com.obteria.wesam.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service for managing the audio cache.
 * Coordinates downloads (via FileDownloader), persistence (via AudioCacheSaver/Loader/Updater)
 * and exposes a binder-based API via AudioCacheController.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /** Default capacity of a new {@link AudioCacheMap}. */
    static int defaultCacheSize() { return 1024; }

    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file a save is running for, or empty when none is. startSaving refuses a second
     * save of the same name while it is set, and the saver receiver drops any result whose name
     * does not match it.
     */
    private String savingFilename;
    /**
     * Name of the file a load is running for, or empty. startLoading skips a repeat request for
     * it, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results count only when their name
     * matches it.
     */
    private String loadingFilename;
    /**
     * Name the current map belongs to. It tags each download intent, so downloader events can tell
     * whether they belong to the current cache. While it stays empty, registerCache, startSaving
     * and startLoading all ignore it.
     */
    String currentFilename = "";
    /**
     * A load waiting for the running save to end; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR and then clears it.
     */
    private String pendingFilename = "";
    /**
     * URIs of downloads queued or running. removePendingDownload sets it back to null once it is
     * empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification: raised by
     * showForegroundNotification, lowered by finishDownload and never left below zero.
     */
    private int activeDownloads;
    /**
     * Wall-clock millis of the latest status change or completed load; hasPendingChange compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set on SAVED to the time the save started, not the time it ended. Example: a save starts at
     * 1000, a change comes at 1500 and SAVED arrives at 2000; lastSaveTime becomes 1000, which is
     * below 1500, so the change still counts as unsaved.
     */
    private long lastSaveTime;
    /** When the running save started; a change after it is not in the saved file for certain. */
    private long savingStartTime;

    /** Listener that receives forwarded status events. */
    private StatusListener externalListener;

    /** Receives status updates from AudioCacheMap and notifies the external listener. */
    private StatusListener statusListener = (filename, status) -> {

        // Stamping here makes every status change mark the cache as dirty for saveIfChanged and
        // for the ONLY_IF_CHANGED save action.
        lastChangeTime = System.currentTimeMillis();

        // Receivers get the status as its enum constant name, plus the file name it concerns.
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.STATUS", status.name());
        intent.putExtra("com.example.audio.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
        // The external listener, when one is set, is called after the local broadcast has been
        // sent.
        if (externalListener != null) externalListener.onStatusChanged(filename, status);

    };


    /** Reports the result of a file deletion requested by the cache map. */
    private AudioCacheMap.MapDeleteListener deleteListener = (uri, path, deleted) -> {
        // On success uri and path are passed on; on failure path is named in the error text.
        if (deleted) broadcastDeleted(uri, path);
        else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
    };

    /** Currently active in-memory cache. */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Static, so it is shared by every instance and outlives the service. registerCache creates it
     * on first use as a ConcurrentHashMap; before that, getCacheMap returns null for any name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Returns the last segment of the given path.
     *
     * @param filePath Path to take the file name from.
     * @return The file name, or an empty string for {@code null}.
     */
    private static String fileNameOf(String filePath) {
        // Returns the text after the last '/', or, only when there is no '/', after the last '\'.
        // For example "/data/files/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", and "c.mp3"
        // is returned whole.
        if (filePath == null) return "";
        int pos = filePath.lastIndexOf('/');
        if (pos < 0) pos = filePath.lastIndexOf('\\');
        return pos < 0
                ? filePath :
                filePath.substring(pos + 1);
    }

    /**
     * Flags the given cache file as not found in the preferences.
     */
    private static void markNotFound(Context context, String filename) {
        // Writes the key "notfound_" plus the name, with the value true, into the private
        // "AudioCacheService" preferences; apply() writes in the background. Null or empty names
        // are skipped.
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        String flagKey = "notfound_" + filename;
        editor.putBoolean(flagKey, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver for the map given. The intent carries only the file name, so the map
     * is put in the registry under that name first. A repeat request for the name already saving
     * is dropped. A different name replaces savingFilename, so results that later arrive for the
     * earlier save are ignored by the saver receiver.
     */
    private void startSaving(String filename, AudioCacheMap targetCache) {
        if (filename == null || filename.length() <= 0) return;
        if (targetCache == null) return;
        if (filename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, targetCache);

        intent.putExtra("com.example.audio.extra.FILENAME", filename);

        savingFilename = filename;
        // Taken before the saver starts. SAVED copies this into lastSaveTime, so a change made
        // while the save runs stays newer than it.
        savingStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /** Registers the cache map for the given filename, or removes the entry when the map is null. */
    public static void registerCache(String filename, AudioCacheMap audioCache) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (audioCache != null) {
            cacheRegistry.put(filename, audioCache);
        } else cacheRegistry.remove(filename);
    }

    /**
     * Retrieves a cache map by filename from the registry.
     *
     * @param filename Filename of the target cache.
     * @return The associated {@link AudioCacheMap}, or {@code null} if not found.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Merges the current cache into the cache registered under the given filename,
     * makes it the current cache and deletes its file.
     *
     * @param filename Base filename of the target cache file.
     */
    private boolean mergeCache(String filename) {
        // Returns false, changing nothing, for an empty name, for the current name, or for a name
        // with no registered map. On success the registered map is wired to this service, absorbs
        // the current map and becomes current, and its old name is dropped from the registry.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename))
            return false;

        AudioCacheMap targetCache = getCacheMap(filename);
        if (targetCache == null) return false;

        // Rewires the map's callbacks, so its deletions and status changes reach this service from
        // now on.
        targetCache.deleteListener = deleteListener;
        targetCache.statusListener = statusListener;

        // Skipped when both refer to the same map, so a map is never merged into itself.
        if (targetCache != cache && cache != null)
            targetCache.mergeFrom(cache);
        cache = targetCache;
        // register the merged cache under the current filename
        registerCache(currentFilename, cache);

        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);

        String filePath = file.getAbsolutePath();

        if (file.exists()) {
            // the result of the deletion is ignored
            new AsyncFileDeleter(deleted -> {
            }).execute(filePath);
        }

        // Records the source file in preferences as not found once it is scheduled for deletion.
        markNotFound(this, filename);

        // remove the entry from the registered cache
        if (cacheRegistry != null) {
            // After this, getCacheMap returns null for the source name.
            cacheRegistry.remove(filename);
        }

        return true;
    }

    /** Saves the cache if there are changes not yet saved. */
    private void saveIfChanged() {
        // Saves under currentFilename; when that is empty, startSaving returns without doing
        // anything.
        if (hasPendingChange()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Saves the current map under any name given, so the same null, empty and already-saving
     * checks as startSaving apply.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Tells listeners that a download was not needed because the file is already on disk.
     */
    private void broadcastAlreadyInCache(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FROM_URI", uri);
        intent.putExtra("com.example.audio.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /** Checks if there are modifications not yet saved to disk. */
    private boolean hasPendingChange() {
        // Both are wall-clock millis and the test is strict: a change stamped at 1000 with a save
        // started at 1000 counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Delegates to the current map; after onDestroy sets cache to null, this and the two setters
     * below do nothing.
     */
    public final void setItemStatus(String uri, CacheItemStatus status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }

    public final void setItemProgressStatus(String uri, int progress, CacheItemStatus status) {
        if (cache != null) {
            cache.setItemProgressStatus(uri, progress, status);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cache != null) cache.setItemProgress(uri, progress);
    }

    /**
     * Switches to or creates the cache for the given filename.
     *
     * @param filename  Name of the cache file.
     * @param mergeFrom Carry over items from the current cache into the existing one.
     */
    final void switchToCache(String filename, boolean mergeFrom) {

        // With no map registered under the name, a new empty map becomes current, is registered
        // and starts loading; mergeFrom plays no part in that case. The loader's LOADED result
        // calls this again with mergeFrom true, and since the name is then registered the else
        // branch runs. If the registered map is already the current one, nothing is merged.
        AudioCacheMap targetCache = getCacheMap(filename);

        if (targetCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoading(filename);
        } else {
            targetCache.deleteListener = deleteListener;
            targetCache.statusListener = statusListener;

            if (mergeFrom && cache != null && targetCache != cache)
                targetCache.mergeFrom(cache);
            cache = targetCache;
        }

        // Set on both paths. With an empty name, the registry and the loader both ignore it, so
        // the result is a new unregistered map and an empty currentFilename.
        currentFilename = filename;
    }

    /**
     * Returns {@code true} if a download for the given URI is already queued or running.
     */
    final boolean isPendingDownload(String fromUri) {
        // False for a null URI and while no download is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts AudioCacheLoader as an ordinary service, not a foreground one. A repeat request for
     * the name already loading is skipped.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.audio.extra.FILENAME", filename);

        loadingFilename = filename;
        startService(intent);

        // Clearing the name here stops the saver receiver from starting the same load a second
        // time.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in the cache file named, which may not
     * be the current one. Null or empty arguments skip the request.
     */
    private void startSetDownloaded(String filename, String uri, String path, Intent srcIntent) {
        if (filename == null || filename.isEmpty()) return;
        if (uri == null || uri.isEmpty()) return;
        if (path == null || path.isEmpty()) return;

        Intent intent = new Intent(
                "com.example.audio.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class
        );
        // All extras of the downloader's broadcast are copied first. The three puts below run
        // afterwards, so they win over any extra with the same key.
        if (srcIntent != null) {
            intent.putExtras(srcIntent.getExtras());
        }

        intent.putExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.example.audio.extra.KEY", uri);
        intent.putExtra("com.example.audio.extra.PATH", path);

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the download notification and promotes the service to foreground.
     */
    private void showForegroundNotification(Notification notification) {
        // Every call raises the count, but all downloads share one notification id, so repeated
        // calls only update the single notification.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns (creating if needed) a reusable download notification builder.
     */
    private NotificationCompat.Builder createDownloadNotification() {
        // Built once and reused; progress updates change this same builder. The channel id must
        // match the channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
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
     * Removes a URI from the pending downloads set.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            // Dropping the empty set keeps the rule that null means nothing is pending.
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * Adds a URI to the pending downloads set.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    @Override
    public final void setItemDownloaded(String uri, boolean downloaded) {
        // Delegates to the current map; does nothing while cache is null.
        if (cache != null) cache.setItemDownloaded(uri, downloaded);
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // already pending?
        if (isPendingDownload(uri)) return true;

        // Returns true without a new download when one is already pending. It returns false for a
        // null map, an empty URI or no network, and true when the file already exists or a
        // download is started.
        if (cache == null || uri == null || uri.length() <= 0) return false;

        // already downloaded?
        if (!overwrite && cache.isItemCached(uri)) {
            // A cached item whose file is missing falls through and is downloaded again. With
            // overwrite set, this check is skipped altogether.
            String filePath = cache.getItemPath(uri);
            if (new File(filePath).exists()) {
                cache.setItemStatus(uri, CacheItemStatus.READY);
                // already in cache!
                broadcastAlreadyInCache(uri, filePath);
                return true;
            }
        }

        if (!NetworkChecker.isConnected()) return false;

        // The item is only marked QUEUED once the network check has passed, so a refused request
        // leaves its status as it was.
        cache.setItemStatus(uri, CacheItemStatus.QUEUED);

        // The result of mkdirs is ignored; a directory that already exists is fine.
        new File(cache.getCacheDirectory()).mkdirs();
        
        // The file name is stored before the intent is built, so getItemPath(uri) below resolves
        // to the new file.
        String newFile = cache.generateFileName(uri);

        // assign the file name in the cache
        cache.setItemFileName(uri, newFile);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.audio.extra.FROM_URI", uri);
        intent.putExtra("com.example.audio.extra.TO_PATH", cache.getItemPath(uri));
        intent.putExtra("com.example.audio.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.audio.extra.AUTOPLAY", autoPlay);
        // Tags the download with the current cache name. FileDownloaderReceiver compares this tag
        // with currentFilename when the results come back.
        intent.putExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.example.audio.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.example.audio.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // The downloader always gets the constant false here; the overwrite argument only decides
        // whether the cache check above runs.
        intent.putExtra("com.example.audio.extra.OVERWRITE", false);
        ArrayList<String> types = new ArrayList<>();
        types.add("text/html");
        // Passes text/html as a MIME type the downloader must not accept.
        intent.putStringArrayListExtra("com.example.audio.extra.UNACCEPTABLE_MIME_TYPES", types);

        // keep the service in foreground while downloading; shown only now, so that every return
        // above leaves activeDownloads untouched and the count is matched by finishDownload
        showForegroundNotification(createDownloadNotification().setContentText("").build());

        startService(intent);

        addPendingDownload(uri);

        return true;
    }

    @Override
    public final boolean queueDownload(String uri) {
        // Same as download with no overwrite and no autoplay.
        return download(uri, false, false, null);
    }

    /**
     * Each of these getters falls back to an empty value instead of failing while cache is null.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean isItemTracked(String uri) {
        return cache != null && cache.isItemTracked(uri);
    }

    @Override
    public final boolean isItemCached(String uri) {
        return cache != null && cache.isItemCached(uri);
    }

    @Override
    public final String getItemPath(String uri) {
        return cache != null ? cache.getItemPath(uri) : "";
    }

    @Override
    public final String getItemFileName(String uri) {
        return cache != null ? cache.getItemFileName(uri) : "";
    }

    /**
     * Sent when a load, or a merge-and-delete load, has been applied to the current cache.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FROM_URI", uri);
        intent.putExtra("com.example.audio.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null map, an empty URI or an item not cached, and true for any cached
     * item, even when its path is empty and nothing is done. When the file exists, deletion runs
     * in the background and its outcome is reported by broadcast.
     */
    public final boolean deleteItem(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        if (cache.isItemCached(uri)) {
            final String filePath = cache.getItemPath(uri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The item is marked not downloaded only after the file is actually deleted;
                    // on failure it keeps its state and an error is broadcast. The map is held
                    // here, since onDestroy may clear cache before the deleter answers.
                    final AudioCacheMap map = cache;
                    new AsyncFileDeleter(deleted -> {
                        if (deleted) {
                            map.setItemDownloaded(uri, false);
                            map.setItemStatus(uri, CacheItemStatus.READY);
                            broadcastDeleted(uri, filePath);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                } else {
                    // The file is already gone, so the item is reset at once, with no broadcast.
                    cache.setItemDownloaded(uri, false);
                    cache.setItemStatus(uri, CacheItemStatus.READY);
                }
            }
            return true;
        } else return false;
    }

    /**
     * A generic error with an empty FILE extra and no message text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename parameter fills the FILE extra; deleteListener and deleteItem pass a URI into
     * it.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audio.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a deleted item with its URI and the path that was removed.
     */
    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.extra.FROM_URI", uri);
        intent.putExtra("com.example.audio.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tracks download events from FileDownloader and updates the cache and the notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each branch first checks that the URI is non-empty and that the event concerns the
         * current cache, either by the cache name tag or because the current map tracks the URI.
         * Events that fail the check are left alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing, so untagged events are handled only for URIs the
            // current map tracks.
            boolean isCurrentCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.example.audio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
                // do not consume the download if it is not for us
                if (uri == null || uri.length() <= 0 || (!isCurrentCache && !cache.isItemTracked(uri)))
                    return;

                // The path is only passed on in the DOWNLOADING broadcast below.
                String filePath = intent.getStringExtra("com.example.audio.extra.TO_PATH");

                cache.setItemStatus(uri, CacheItemStatus.DOWNLOADING);

                // The URI is also added for downloads started elsewhere, so that their later
                // DOWNLOADED, CANCELLED or ERROR events release the pending entry.
                addPendingDownload(uri);

                Intent bcIntent = new Intent();
                bcIntent.setAction("com.example.audio.AudioCache.broadcast.DOWNLOADING");
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra("com.example.audio.extra.FROM_URI", uri);
                bcIntent.putExtra("com.example.audio.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(bcIntent);
            }
            if ("com.example.audio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String uri = intent.getStringExtra("com.example.audio.extra.FROM_URI");

                // do not consume the download if it is not for us
                if (uri == null || uri.length() <= 0) return;
                // update the item only if it belongs to the current cache or is tracked by it
                if (isCurrentCache || cache.isItemTracked(uri)) {
                    // Both this block and the one for other caches can run for one event, when the
                    // download is tagged for another cache but the current map also tracks the
                    // URI.
                    String filePath = intent.getStringExtra("com.example.audio.extra.TO_PATH");

                    cache.setItemDownloaded(uri, true);

                    cache.setItemStatus(uri, CacheItemStatus.DOWNLOADED);

                    // auto-play the media if requested
                    final boolean isAutoPlay = intent.getBooleanExtra("com.example.audio.extra.AUTOPLAY", false);
                    if (isAutoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audio.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Must be read before the removal below, since isPendingDownload answers false
                    // afterwards.
                    boolean removingFromPending = (isCurrentCache || isPendingDownload(uri));
                    removePendingDownload(uri);

                    // notify application that the file is ready
                    broadcastDownloaded(uri, filePath);

                    // The DOWNLOADED broadcast goes out before finishDownload, so listeners hear
                    // of the file before any save or stopForeground.
                    if (removingFromPending) {
                        finishDownload();
                    }
                }
                // the download belongs to another cache: let AudioCacheUpdater record it
                if (!isCurrentCache) {
                    // If the tag is null, startSetDownloaded returns without starting the updater.
                    String filePath = intent.getStringExtra("com.example.audio.extra.TO_PATH");

                    startSetDownloaded(audioCacheFilename, uri, filePath, intent);
                }

            } else if ("com.example.audio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
                // do not consume the download if it is not for us
                if (uri == null || uri.length() <= 0 || (!isCurrentCache && !cache.isItemTracked(uri)))
                    return;

                // Both extras default to 0; with a total of 0 the progress bar has a maximum of 0.
                long bytesProcessed = intent.getLongExtra("com.example.audio.extra.PROGRESS_BYTES", 0);
                long bytesTotal = intent.getLongExtra("com.example.audio.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra("com.example.audio.extra.TO_PATH");
                String description = filePath != null ? fileNameOf(filePath) : "";

                Notification notification = createDownloadNotification()
                        .setContentText(description)
                        .setProgress((int) bytesTotal, (int) bytesProcessed, false)
                        .build();
                // Uses the foreground notification's id, so it replaces that notification's text
                // and progress.
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("com.example.audio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audio.extra.FROM_URI");

                // do not consume the download if it is not for us
                if (uri == null || uri.length() <= 0 || (!isCurrentCache && !cache.isItemTracked(uri)))
                    return;

                // The status is set for any matching event, but finishDownload runs only for the
                // current cache or a pending URI.
                cache.setItemStatus(uri, CacheItemStatus.CANCELLED);

                if (isCurrentCache || isPendingDownload(uri)) {
                    removePendingDownload(uri);

                    finishDownload();
                }
            } else if ("com.example.audio.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.audio.extra.FROM_URI");

                // do not consume the download if it is not for us
                if (uri == null || uri.length() <= 0 || (!isCurrentCache && !cache.isItemTracked(uri)))
                    return;

                // A non-empty downloader message is passed on without a FILE extra; otherwise the
                // generic broadcastError is sent.
                cache.setItemStatus(uri, CacheItemStatus.ERROR);

                String errorMessage = intent.getStringExtra("com.example.audio.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {

                    Intent bcIntent = new Intent();
                    bcIntent.setAction("com.example.audio.AudioCache.broadcast.ERROR");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra("com.example.audio.extra.ERROR_MESSAGE", errorMessage);
                    broadcastManager.sendBroadcast(bcIntent);
                } else {
                    broadcastError();
                }
                if (isCurrentCache || isPendingDownload(uri)) {
                    removePendingDownload(uri);

                    finishDownload();
                }
            }
        }
    }

    /**
     * Notifies that a cache save finished, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * All three results are matched against savingFilename and then clear it, which allows a
         * later save of the same name and starts any waiting load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.example.audio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename)) return;

                // Uses the save's start time, not now; see lastSaveTime.
                lastSaveTime = savingStartTime;

                Intent bcIntent = new Intent();
                bcIntent.setAction("com.example.audio.AudioCache.broadcast.SAVED");
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra("com.example.audio.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(bcIntent);
                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoading(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.example.audio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename)) return;

                broadcastCancelled(filename);

                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoading(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.example.audio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename)) return;

                broadcastError();

                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoading(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Notifies that a cache load finished, was cancelled or failed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // A merge-and-delete result merges the named map into the current one through
            // mergeCache. Otherwise the result is applied only when it is for currentFilename.
            if ("com.example.audio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");

                if (filename == null || filename.length() <= 0) return;

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // When mergeCache refuses, no change time is stamped and nothing is broadcast.
                    if (!mergeCache(filename)) return;

                    // A merge changes the current map, so it is stamped as unsaved.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);
                } else {

                    // A load for a name that is no longer current is dropped.
                    if (!filename.equals(currentFilename)) return;

                    switchToCache(filename, true);

                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    loadingFilename = "";

                }
            } else if ("com.example.audio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
                // Cancellations count only for the load now running.
                if (filename == null || !filename.equals(loadingFilename)) return;

                broadcastCancelled(filename);

                loadingFilename = "";
            } else if ("com.example.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete loads only flag the missing file; they send no error and leave
                // loadingFilename alone.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename == null || !filename.equals(loadingFilename)) return;

                broadcastError();

                loadingFilename = "";
            } else if ("com.example.audio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE", false);
                // Failed merge-and-delete loads are ignored without any broadcast.
                if (mergeAndDelete) return;

                if (filename == null || !filename.equals(loadingFilename)) return;

                broadcastError();

                loadingFilename = "";
            }
        }
    }

    /**
     * Handles the results of startSetDownloaded, for downloads recorded into a cache that is not
     * current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Only SAVED sends a DOWNLOADED broadcast. All three results release a pending URI and its
         * foreground slot.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.example.audio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.example.audio.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    final boolean isAutoPlay = intent.getBooleanExtra("com.example.audio.extra.AUTOPLAY", false);
                    final String filePath = intent.getStringExtra("com.example.audio.extra.PATH");

                    // The autoplay flag and intent are read from this broadcast's extras.
                    if (isAutoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audio.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Handle pending download cleanup
                    if (isPendingDownload(uri)) {
                        // Only a URI still pending ends a foreground slot; otherwise DOWNLOADED is
                        // sent without touching activeDownloads.
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, filePath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(uri, filePath);
                    }
                }

            } else if ("com.example.audio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only frees the pending entry; no broadcast is sent.
                String uri = intent.getStringExtra("com.example.audio.extra.KEY");

                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            } else if ("com.example.audio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update only frees the pending entry, in the same way.
                String uri = intent.getStringExtra("com.example.audio.extra.KEY");

                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        // Only defers to the superclass.
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // force onRebind() on next bind request
        return true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Registers broadcast receivers for download/save/load/update events
     * and sets up the notification channel.
     */
    @Override
    public void onCreate() {
        // broadcastManager is assigned before the receivers below register with it, and
        // NetworkChecker gets a context before download can call isConnected.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // create the notification channel (required on API >= 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" is the one createDownloadNotification uses; the low importance,
            // hidden lock-screen entry and the lights, vibration and badge all turned off keep
            // download progress quiet.
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Create an empty cache to avoid null cache crashes
        if (cache == null || cache == AudioCacheMap.emptyCache) {
            // The field initializer has already built a map, so this replaces the cache only when
            // it is null or the shared emptyCache.
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // The field initializer passes only the delete listener, so status events are wired here.
        cache.statusListener = statusListener;

        // Each receiver is registered at most once per instance; the null checks guard against a
        // repeat registration.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.audio.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.audio.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.audio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audio.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audio.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.audio.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audio.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starts with no save running, so startSaving accepts the first request.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audio.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.audio.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audio.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audio.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.audio.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.audio.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters all broadcast receivers and saves pending changes.
     */
    @Override
    public void onDestroy() {
        // The receivers are removed before the final save, and savingFilename is cleared here, so
        // the duplicate check in startSaving cannot block that save.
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

        // if there are modifications to register then flush them before destroy
        saveIfChanged();

        // detach the listeners from the cache
        if (cache != null) {
            // The map stays in the static registry, so its callbacks are cut to stop it calling
            // into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles incoming intents by dispatching to the proper action handler.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only serve to start the service, which runs onCreate. The other
        // actions fall back to currentFilename when no file name is given.
        final String action = intent.getAction();
        if (action.equals("com.example.audio.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.audio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // with ONLY_IF_CHANGED, save only when there are unsaved changes
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audio.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED set, lastChangeTime 500 and lastSaveTime 800, nothing
            // is saved; without the flag the save always runs.
            if (!onlyIfChanged || hasPendingChange()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.audio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // This only starts the loader; currentFilename is unchanged, so a later LOADED is
            // applied only if the name is already the current one.
            startLoading(filename);
        } else if (action.equals("com.example.audio.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.example.audio.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.audio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audio.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.audio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audio.extra.AUTOPLAY_INTENT");

            // The result is ignored; a refused download only shows as no broadcast.
            download(uri, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals("com.example.audio.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.audio.extra.FROM_URI");

            deleteItem(uri);
        }

        // The system does not recreate the service after killing it unless a new start request
        // arrives.
        return android.app.Service.START_NOT_STICKY;
    }

    /**
     * Ends one foreground download; when none are left, saves pending changes
     * and leaves the foreground state.
     */
    private void finishDownload() {
        // Example: with two downloads the count drops to 1 and the notification stays. The second
        // call reaches 0, saves if anything changed and removes the notification. Extra calls are
        // clamped back to 0.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

}
