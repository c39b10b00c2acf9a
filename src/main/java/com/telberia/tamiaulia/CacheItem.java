package com.telberia.tamiaulia;

/**
 * One cached URL: where its file is, how large it is, its status and whether it is downloaded.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public int size;
    public Status status = Status.READY;
    public boolean downloaded;

    /**
     * An item with no file, size 0, status READY, not downloaded.
     */
    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
