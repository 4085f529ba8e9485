/*
 * Runs on IntentService's worker thread while in the foreground. It updates the map registered
 * under AUDIO_CACHE_FILENAME in place. When none is registered, it loads the file into a fresh map
 * that is saved back but never registered. Either way, only the item for KEY changes before the
 * whole map is written back to its file.
 */
package com.obteria.wesam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than the current one: marks KEY downloaded
 * with PATH's file in the cache AUDIO_CACHE_FILENAME, writes that cache's file, in the foreground,
 * and broadcasts SAVED with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioCacheSaver.enterForeground(this);
        String filename = intent.getStringExtra("com.example.audio.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.example.audio.extra.KEY");
        String path = intent.getStringExtra("com.example.audio.extra.PATH");
        Intent broadcast = new Intent("com.example.audio.AudioCacheUpdater.broadcast.SAVED");
        // The SAVED broadcast copies every extra of the request, so its receivers get KEY, PATH
        // and AUDIO_CACHE_FILENAME back.
        broadcast.putExtras(intent);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A missing cache file throws FileNotFoundException, which is an IOException, so that
            // case also ends in ERROR.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                map.load(file);
            }
            // Only the file's name is stored, because the map rebuilds every path from its cache
            // directory.
            map.setItemFileName(uri, new File(path).getName());
            map.setItemDownloaded(uri, true);
            map.save(file);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The error broadcast is a new intent that carries only KEY, not the other extras of
            // the request.
            broadcast = new Intent("com.example.audio.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.example.audio.extra.KEY", uri);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
