/*
 * Tests the audio cache service under Robolectric against a local HTTP server. The server serves a
 * 20000-byte song, a slow copy of it held back by a latch, a 404 and an HTML page. Each test
 * starts the service with an intent built from the ACTION prefix, runs any service it starts in
 * turn through the ServiceHost helpers, and waits for local broadcasts named from the BROADCAST
 * prefix. A fresh server is made before each test and stopped after it, and the latch is released
 * first so a blocked handler can finish.
 */
package com.telberia.tamiaulia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends ServiceHost {

    /**
     * Prefixes that the tests complete with the last part of a name, so intent("START") carries
     * this prefix followed by START.
     */
    static final String ACTION = "com.telberia.tamiaulia.AudioCache.action.";
    static final String BROADCAST = "com.telberia.tamiaulia.AudioCache.broadcast.";
    static final String EXTRA = "com.telberia.tamiaulia.extra.";
    /**
     * Filled by startServer with the byte pattern 0..127, -128..-1, repeating every 256 bytes, so
     * a truncated or shifted copy fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[20000];

    private HttpServer server;
    /**
     * Holds the slow song's handler after its first 100 bytes until a test or stopServer counts it
     * down; JUnit makes a new instance per test, so each test gets its own latch.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) i;
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Both /song.mp3 and /slowsong.mp3 end in song.mp3 and get the song as audio/mpeg; any
            // other path gets a short HTML page, so /page.html is a 200 of the wrong type and
            // /missing.mp3 is a 404 that still has the HTML body.
            byte[] body = path.endsWith("song.mp3") ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith("song.mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // The full body length is sent as the content length, so even for the slow song the
            // client knows 20000 bytes are due.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slowsong.mp3")) {
                    // the first bytes, then the rest once the test lets it go
                    out.write(body, 0, 100);
                    out.flush();
                    // Blocks this server thread mid-transfer, leaving 19900 bytes still owed to
                    // the client.
                    slowRest.await();
                    out.write(body, 100, body.length - 100);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the body is then left short of its declared
                // length.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Counted down before stopping so a handler blocked in await can write and return rather
        // than hold a server thread.
        slowRest.countDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent intent(String action) {
        // The intent names AudioCacheService explicitly, so it reaches the service by class and
        // not by action matching.
        return new Intent(ACTION + action).setClass(app, AudioCacheService.class);
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheFourReceivers() throws Exception {
        // Registered before starting, so no answer sent during start is missed.
        listen(BROADCAST + "DOWNLOADING", BROADCAST + "SAVED", BROADCAST + "ERROR", BROADCAST + "DOWNLOADED");
        start(AudioCacheService.class, intent("START"));

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // each receiver answers a broadcast of the service it listens to
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        // Each row gives the broadcast action after the package prefix, the extra it carries, and
        // the service broadcast expected in answer; FILENAME extras get an empty string, the
        // others the song URL.
        String[][] events = {
                {"FileDownloader.broadcast.DOWNLOADING", "FROM_URI", "DOWNLOADING"},
                {"AudioCacheSaver.broadcast.SAVED", "FILENAME", "SAVED"},
                {"AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FILENAME", "ERROR"},
                {"AudioCacheUpdater.broadcast.SAVED", "KEY", "DOWNLOADED"}};
        for (String[] event : events) {
            manager.sendBroadcast(new Intent("com.telberia.tamiaulia." + event[0])
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "")
                    .putExtra(EXTRA + event[1], event[1].equals("FILENAME") ? "" : url("/song.mp3")));
            // The broadcast list is not cleared between rows, which works because each row waits
            // for a different answer.
            assertNotNull(await(BROADCAST + event[2]));
        }
    }

    @Test
    public void downloadFetchesTheUrlIntoTheCache() throws Exception {
        listen(BROADCAST + "DOWNLOADED", BROADCAST + "STATUS_CHANGE", BROADCAST + "ALREADY_IN_CACHE");
        String song = url("/song.mp3");
        AudioCacheService service = start(AudioCacheService.class, intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song));
        // Robolectric only records the service that the DOWNLOAD start asks for, so
        // runStartedService creates and starts it, and it must be a FileDownloader.
        assertTrue(runStartedService() instanceof FileDownloader);

        Intent downloaded = await(BROADCAST + "DOWNLOADED");
        // The DOWNLOADED broadcast must carry this path as TO_PATH, and the file there must hold
        // the song byte for byte.
        String path = service.getFilePath(song);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(song));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(song).status);
        // received rather than await: a STATUS_CHANGE must already be recorded by the time
        // DOWNLOADED has arrived.
        assertNotNull(received(BROADCAST + "STATUS_CHANGE"));

        // Start id 2 is a second start of the running service; with the song cached, the expected
        // answer is ALREADY_IN_CACHE with the same path.
        service.onStartCommand(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", song), 0, 2);
        assertEquals(path, await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // no download runs, so the service is out of the foreground again
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aFailedDownloadEndsInErrorWithNoFile() throws Exception {
        listen(BROADCAST + "ERROR");
        AudioCacheService service = start(AudioCacheService.class, intent("START"));
        // A 404 and a 200 text/html response must each end in ERROR, with nothing cached and no
        // file left.
        for (String failing : new String[]{url("/missing.mp3"), url("/page.html")}) {
            // Cleared so await sees this URL's ERROR and not the one recorded for the previous
            // URL.
            broadcasts.clear();
            service.onStartCommand(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", failing), 0, 2);
            runStartedService();
            await(BROADCAST + "ERROR");
            assertEquals(CacheItem.Status.ERROR, service.getItem(failing).status);
            assertFalse(service.isCached(failing));
            assertFalse(new File(service.getFilePath(failing)).exists());
        }
    }

    @Test
    public void aDownloadStoppedWhileItRunsIsCancelledWithNoFile() throws Exception {
        listen(BROADCAST + "DOWNLOADING");
        String slow = url("/slowsong.mp3");
        AudioCacheService service = start(AudioCacheService.class, intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", slow));
        // Kept so the test can destroy this downloader while its transfer is held by the server.
        Service downloader = runStartedService();
        await(BROADCAST + "DOWNLOADING");

        // Destroyed while the server still holds back all but the first 100 bytes.
        downloader.onDestroy();
        // Released only after onDestroy, so the stop comes before the rest of the body can arrive.
        slowRest.countDown();
        // Polled while the main looper runs, since no single broadcast marks the cancel.
        await(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        listen(BROADCAST + "DELETED");
        String song = url("/song.mp3");
        AudioCacheService service = start(AudioCacheService.class, intent("START"));
        File file = File.createTempFile("song", ".mp3");
        // Puts an existing temp file under the song's key through the cache field and flags it
        // cached, so DELETE has a real file to remove without a download.
        service.cache.setFilePath(song, file.getPath());
        service.setItemFlag(song, true);

        service.onStartCommand(intent("DELETE").putExtra(EXTRA + "FROM_URI", song), 0, 2);
        assertEquals(file.getPath(), await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(song));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientReadsAndSetsItems() throws Exception {
        listen(BROADCAST + "STATUS_CHANGE");
        AudioCacheService started = start(AudioCacheService.class, intent("START"));
        // The binder from onBind gives the service itself, which the rest of the test calls as a
        // bound client would.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) started.onBind(new Intent())).getService();
        String song = url("/song.mp3");

        // Size 10 with QUEUED; the STATUS_CHANGE that follows carries the status name and the URL
        // as FILE.
        service.updateItem(song, 10, CacheItem.Status.QUEUED);
        Intent change = await(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(song, change.getStringExtra(EXTRA + "FILE"));
        service.setItemSize(song, 20);
        service.setItemStatus(song, CacheItem.Status.DOWNLOADING);
        service.setItemFlag(song, true);
        assertTrue(service.containsItem(song));
        assertTrue(service.isCached(song));
        assertEquals(20, service.getItem(song).size);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(song).status);

        String other = url("/other.mp3");
        assertFalse(service.containsItem(other));
        // getItem on an unknown URL answers with a READY item without adding it, as the
        // containsItem checks on either side show.
        assertEquals(CacheItem.Status.READY, service.getItem(other).status);
        assertFalse(service.containsItem(other));
        // download returns true, and the path it uses lies inside the cache directory and ends
        // with _other.mp3, taken from the URL's last segment.
        assertTrue(service.download(other));
        String path = service.getFilePath(other);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals(new File(path).getName(), service.getFileName(other));
        assertTrue(path.endsWith("_other.mp3"));
        // The service started for the download gets the same path as its TO_PATH extra.
        assertEquals(path, shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void pastItsCapacityTheCacheDropsTheLeastRecentlyUsedItem() throws Exception {
        listen(BROADCAST + "DELETED", BROADCAST + "ERROR");
        AudioCacheService service = start(AudioCacheService.class, intent("START"));
        File file = File.createTempFile("old", ".mp3");
        // a folder that is not empty can't be deleted
        File folder = Files.createTempDirectory("old").toFile();
        // The file inside keeps the folder non-empty, so removing u1 fails.
        new File(folder, "inside").createNewFile();
        service.cache.setFilePath("u0", file.getPath());
        service.setItemFlag("u0", true);
        service.cache.setFilePath("u1", folder.getPath());
        service.setItemFlag("u1", true);
        // Reading u0 makes it more recently used than u1, so u1 is the least recently used entry.
        service.getItem("u0");

        // Adds u2..uN where N is the capacity, giving N+1 items; with a capacity of 10, u0..u10
        // make 11, so one item, u1, is dropped and its failed delete comes back as ERROR with the
        // path in the message.
        for (int i = 2; i <= AudioCacheService.getCacheCapacity(); i++)
            service.setItemStatus("u" + i, CacheItem.Status.QUEUED);
        assertTrue(service.containsItem("u0"));
        assertFalse(service.containsItem("u1"));
        assertEquals("Unable to delete file " + folder.getPath(),
                await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // One more item pushes out the next least recently used entry, u0, whose plain file
        // deletes and is reported as DELETED with its path.
        service.setItemStatus("u" + (AudioCacheService.getCacheCapacity() + 1), CacheItem.Status.QUEUED);
        assertFalse(service.containsItem("u0"));
        assertEquals(file.getPath(), await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
    }
}
