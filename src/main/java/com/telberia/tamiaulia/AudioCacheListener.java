package com.telberia.tamiaulia;

/**
 * Implemented by AudioCacheService, the component that keeps the audio cache.
 */
public interface AudioCacheListener {
}
