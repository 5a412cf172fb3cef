/*
 * Holds one cached audio item's mutable fields; AudioCacheMap creates, changes and serializes
 * these objects under its own lock.
 */
package com.dorretec.badliar;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap, keyed by the URI it was downloaded from. fileName is relative to
 * the map's directory and is empty while the item has no file.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum CacheItemState
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String fileName = "";
    public int position;
    public CacheItemState state = CacheItemState.READY;
    /**
     * AudioCacheMap deletes an evicted item's file only when this is true.
     */
    public boolean cached;

    CacheItem(String key)
    {
        this.key = key;
    }

    /**
     * No key, no file, READY and not cached.
     */
    public static CacheItem emptyItem()
    {
        // A new object is returned on each call, so changing it affects no map.
        return new CacheItem(null);
    }
}
