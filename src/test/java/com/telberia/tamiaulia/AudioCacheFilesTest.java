/*
 * Drives AudioCacheService end to end under Robolectric: saving a cache through AudioCacheSaver,
 * reading it back in a fresh service through AudioCacheLoader, merging a loaded file into the
 * current cache, and recording a finished download in another cache file through
 * AudioCacheUpdater. Each step that starts a helper service is followed by runStartedService,
 * whose result the tests check by type, and outcomes are confirmed by waiting for the broadcasts
 * that follow. The static cache registry outlives each test, so forgetCaches drops every filename
 * the tests use.
 */
package com.telberia.tamiaulia;

import static com.telberia.tamiaulia.AudioCacheServiceTest.BROADCAST;
import static com.telberia.tamiaulia.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest extends ServiceHost {

    /**
     * These URLs serve only as cache keys; no test fetches them, and the one DOWNLOADED event is
     * sent by hand.
     */
    private static final String SONG = "http://127.0.0.1:1/song.mp3";
    private static final String OTHER = "http://127.0.0.1:1/other.mp3";

    /**
     * Registering null drops a filename's map, so a cache registered in one test cannot leak into
     * the next.
     */
    @After
    public void forgetCaches() {
        for (String name : new String[]{"a.cache", "b.cache", "c.cache", "none.cache", "bad.cache"})
            AudioCacheService.registerCache(name, null);
    }

    AudioCacheService startCache() {
        return start(AudioCacheService.class, new Intent(AudioCacheServiceTest.ACTION + "START"));
    }

    /**
     * The unchecked cast holds only while onBind returns a ServiceBinder of the service, as a
     * client in the same process gets.
     */
    @SuppressWarnings("unchecked")
    AudioCacheService bind(AudioCacheService service) {
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @Test
    public void aSavedCacheOpensInAnotherService() throws Exception {
        listen(BROADCAST + "SAVED", BROADCAST + "LOADED");
        AudioCacheService first = startCache();
        first.updateItem(SONG, 5, CacheItem.Status.DOWNLOADED);
        first.setItemFlag(SONG, true);
        first.onStartCommand(new Intent(AudioCacheServiceTest.ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "a.cache"), 0, 2);
        // SAVE_CACHE is expected to start AudioCacheSaver, which writes a.cache and broadcasts
        // SAVED with the filename.
        assertTrue(runStartedService() instanceof AudioCacheSaver);
        assertEquals("a.cache", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // a new process knows no cache but its file
        AudioCacheService.registerCache("a.cache", null);
        // With the registration dropped, openCache has no map in memory, and the test expects it
        // to start AudioCacheLoader to read the file back.
        AudioCacheService second = bind(startCache());
        second.openCache("a.cache", false);
        assertTrue(runStartedService() instanceof AudioCacheLoader);
        assertEquals("a.cache", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // Size 5 and DOWNLOADED survive the round trip because write and read carry all five
        // tab-separated fields.
        assertTrue(second.isCached(SONG));
        assertEquals(5, second.getItem(SONG).size);
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(SONG).status);

        // LOAD_CACHE of a file that is not current yet opens it, and may load it again
        AudioCacheService.registerCache("a.cache", null);
        broadcasts.clear();
        AudioCacheService third = start(AudioCacheService.class, new Intent(AudioCacheServiceTest.ACTION + "LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "a.cache"));
        runStartedService();
        await(BROADCAST + "LOADED");
        assertTrue(third.isCached(SONG));
        // Even with the cache already loaded, a LOAD_CACHE without FILENAME is expected to start a
        // loader again.
        third.onStartCommand(new Intent(AudioCacheServiceTest.ACTION + "LOAD_CACHE"), 0, 2);
        assertTrue(runStartedService() instanceof AudioCacheLoader);
    }

    @Test
    public void openingAMissingOrBrokenFileEndsInError() throws Exception {
        listen(BROADCAST + "ERROR", BROADCAST + "LOADED");
        // Both names must end in the same ERROR broadcast: none.cache does not exist, and the one
        // field of the line in bad.cache makes AudioCacheMap.read throw.
        try (OutputStream out = app.openFileOutput("bad.cache", 0)) {
            out.write("not a cache\n".getBytes());
        }
        AudioCacheService service = bind(startCache());
        for (String name : new String[]{"none.cache", "bad.cache"}) {
            broadcasts.clear();
            service.openCache(name, false);
            runStartedService();
            await(BROADCAST + "ERROR");
            // A failed file must not also be reported as loaded.
            assertNull(received(BROADCAST + "LOADED"));
        }
    }

    @Test
    public void mergeAndDeleteBringsAFileIntoTheCurrentCache() throws Exception {
        listen(BROADCAST + "LOADED");
        // Built apart from the service, so before the merge b.cache holds only OTHER and the
        // service holds only SONG.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        saved.setFilePath(OTHER, "/music/other.mp3");
        saved.setDownloaded(OTHER, true);
        try (OutputStream out = app.openFileOutput("b.cache", 0)) {
            saved.write(out);
        }
        AudioCacheService service = startCache();
        service.setItemFlag(SONG, true);

        // The loader is started directly; it passes MERGE_AND_DELETE back in its LOADED broadcast
        // for the service to act on.
        start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "b.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("b.cache", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(SONG));
        assertTrue(service.isCached(OTHER));
        assertEquals("/music/other.mp3", service.getFilePath(OTHER));
        // The file is removed after LOADED, so the test polls until it is gone, then checks that
        // the registration for b.cache was dropped too.
        await(() -> !app.getFileStreamPath("b.cache").exists());
        assertNull(AudioCacheService.getCache("b.cache"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        listen(BROADCAST + "DOWNLOADED");
        AudioCacheService service = startCache();
        // A downloader event is sent by hand; its AUDIO_CACHE_FILENAME extra points the record at
        // c.cache rather than at the current cache.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.telberia.tamiaulia.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "c.cache")
                        .putExtra(EXTRA + "FROM_URI", SONG)
                        .putExtra(EXTRA + "TO_PATH", "/music/song.mp3"));
        // Delivers the local broadcast queued on the main looper, so the service's receiver runs
        // before the test looks for the updater.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(runStartedService() instanceof AudioCacheUpdater);

        assertEquals(SONG, await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The current cache gains no item: the updater found no map for c.cache and no such file,
        // so it began with an empty map and wrote the item there.
        assertFalse(service.containsItem(SONG));
        // Reading c.cache back shows what the updater recorded: the URL from FROM_URI and the path
        // from TO_PATH, as passed on by the service.
        AudioCacheMap recorded = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (InputStream in = app.openFileInput("c.cache")) {
            recorded.read(in);
        }
        assertTrue(recorded.isCached(SONG));
        assertEquals("/music/song.mp3", recorded.getFilePath(SONG));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem(SONG).status);
    }
}
