/*
 * Declares the calls a bound client makes on the cache: per-URI item setters and getters,
 * deletion, download requests and the cache directory, plus AudioCacheListener for per-item state
 * changes.
 */
package com.dorretec.badliar;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache. AudioCacheService implements it, and
 * ServiceBinder hands the service to the client.
 */
public interface AudioCacheOperations
{
    interface AudioCacheListener
    {
        /**
         * AudioCacheMap.changeState calls this only when an item's new state differs from its old
         * one.
         */
        void onStateChanged(String key, CacheItem.CacheItemState state);
    }

    void setItemSaved(String key, boolean saved);

    void setItemPositionAndState(String key, int position, CacheItem.CacheItemState state);

    void setItemPosition(String key, int position);

    void setItemState(String key, CacheItem.CacheItemState state);

    String getItemFileName(String key);

    String getItemFilePath(String key);

    boolean isCached(String key);

    boolean hasItem(String key);

    CacheItem getItem(String key);

    boolean deleteItem(String fromUri);

    boolean requestDownload(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();
}
