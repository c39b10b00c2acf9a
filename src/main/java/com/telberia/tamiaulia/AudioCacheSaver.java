package com.telberia.tamiaulia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map registered under FILENAME (AudioCacheService.getCache) to the app
 * file of that name, in the foreground, and broadcasts SAVED or ERROR with FILENAME; CANCELLED
 * where the service was stopped while it wrote.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, so it enters the foreground at once
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.telberia.tamiaulia.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
                result = stopped ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.telberia.tamiaulia.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.telberia.tamiaulia.extra.FILENAME", filename));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
