/*
 * Runs each request on IntentService's worker thread while holding a foreground notification. It
 * looks up the map that AudioCacheService has registered under FILENAME, writes that map with
 * AudioCacheMap.save to the file of the same name, and answers with a local broadcast.
 * enterForeground is shared with AudioCacheUpdater, so both services show the same notification
 * id.
 */
package com.obteria.wesam;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, in the
 * foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts the service in the foreground, as a service started with startForegroundService must. */
    static void enterForeground(Service service) {
        // The notification uses the audio_cache channel id, takes its title from a string
        // resource, and is ongoing for as long as the service holds the foreground.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        enterForeground(this);
        String filename = intent.getStringExtra("com.example.audio.extra.FILENAME");
        // The map is looked up when the request is handled, so the save writes whatever that map
        // holds at that moment. When no map is registered under the name, nothing is written and
        // the result stays ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.example.audio.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // stopForeground(true) removes the notification only after the broadcast has been sent.
        stopForeground(true);
    }
}
