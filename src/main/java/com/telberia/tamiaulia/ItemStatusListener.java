package com.telberia.tamiaulia;

/**
 * Told of each status change of a cache item; fileName is the item's URL.
 */
public interface ItemStatusListener {
    void onStatusChanged(String fileName, CacheItem.Status status);
}
