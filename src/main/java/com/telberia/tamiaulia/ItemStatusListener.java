package com.telberia.tamiaulia;

/**
 * Told of each status change of a cache item, by the item's URL.
 */
public interface ItemStatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
