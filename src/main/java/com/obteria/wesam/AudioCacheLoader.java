/*
 * Handles one request at a time on IntentService's worker thread. It builds a fresh map sized by
 * the service's default, fills it from the named file in the app's files folder, and hands it to
 * AudioCacheService.registerCache. It then reports the outcome with a local broadcast whose action
 * ends in the result name.
 */
package com.obteria.wesam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.load(getFileStreamPath(filename));
            // Registration comes only after load returns, so a file that fails partway leaves no
            // partly filled map registered.
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.audio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audio.extra.FILENAME", filename);
        // MERGE_AND_DELETE is echoed unchanged, false when absent, so the receiver of the
        // broadcast learns what the request asked to be done with the loaded map.
        broadcast.putExtra("com.example.audio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
