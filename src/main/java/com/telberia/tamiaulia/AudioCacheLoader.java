package com.telberia.tamiaulia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new audio cache map, registers it under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED; FILE_NOT_FOUND, ERROR, or CANCELLED
 * where the service was stopped while it read. FILENAME and MERGE_AND_DELETE go back with it.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.telberia.tamiaulia.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        String result;
        try (InputStream in = openFileInput(filename)) {
            cache.read(in);
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.telberia.tamiaulia.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.telberia.tamiaulia.extra.FILENAME", filename)
                        .putExtra("com.telberia.tamiaulia.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.telberia.tamiaulia.extra.MERGE_AND_DELETE", false)));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
