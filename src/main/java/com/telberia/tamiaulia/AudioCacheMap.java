package com.telberia.tamiaulia;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each URL. It holds at most its capacity of items; past that the
 * least recently used item is dropped and its downloaded file deleted, and deleteListener is told.
 * Every setter creates the item when the URL is not there yet, and statusListener hears of each
 * status change.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String url, String filePath, boolean success);
    }

    /**
     * Stands for "no map yet"; it keeps nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public ItemStatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.filePath.length() > 0) {
                    File file = new File(item.filePath);
                    boolean success = file.delete() || !file.exists();
                    FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null)
                        listener.onFileDeleted(eldest.getKey(), item.filePath, success);
                }
                return true;
            }
        };
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        if (item.status != status) {
            item.status = status;
            ItemStatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setSize(String url, int size) {
        item(url).size = size;
    }

    public synchronized void update(String url, int size, CacheItem.Status status) {
        item(url).size = size;
        setStatus(url, status);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public synchronized void setFilePath(String url, String filePath) {
        item(url).filePath = filePath;
    }

    /**
     * An unknown URL gives an empty item, which is not added.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.createEmpty();
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.filePath : "";
    }

    public String getFileName(String url) {
        return new File(getFilePath(url)).getName();
    }

    /**
     * The folder downloads go to, in the shared music folder.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    /**
     * The path a download of the URL is written to: the hash of the URL and its last path segment.
     */
    public String createFilePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(url.hashCode())
                + (name != null ? "_" + name : "")).getAbsolutePath();
    }

    /**
     * The other map's items come into this one, replacing those of the same URL.
     */
    public synchronized void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Writes a line an item, least recently used first: URL, file path, size, status and whether
     * it is downloaded, separated by tabs.
     */
    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.filePath + "\t" + item.size + "\t"
                    + item.status.name() + "\t" + item.downloaded + "\n");
        }
        writer.flush();
    }

    /**
     * Reads the items that write wrote.
     */
    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            try {
                if (fields.length != 5)
                    throw new IllegalArgumentException("expected 5 fields");
                CacheItem item = new CacheItem();
                item.filePath = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.downloaded = Boolean.parseBoolean(fields[4]);
                items.put(fields[0], item);
            } catch (IllegalArgumentException e) {
                throw new IOException("not an audio cache line: " + line, e);
            }
        }
    }
}
