/*
 * Keeps the cache's per-URI items in an access-ordered LinkedHashMap capped at cacheSize, evicting
 * from the least recently used end. Every setter reaches its item through item, which adds a
 * missing key with put and can therefore evict another item and delete its file. State changes go
 * through changeState, so the transient listener hears only real transitions. The map is saved and
 * loaded whole with Java serialization, and merge folds a loaded map into this one.
 */
package com.dorretec.badliar;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items, keyed by URI. It holds at most cacheSize items and drops the least recently
 * used first, deleting its file when it was cached. Workers read it on their threads while the
 * service changes it on the main thread, so every access is synchronized. A cache file is this map
 * serialized in the app's private files.
 */
public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Its cacheSize is 0, so every put evicts the item it just added and this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Both callbacks are transient, so a map returned by readFrom has neither until they are
     * assigned again.
     */
    transient AudioCacheOperations.AudioCacheListener stateListener;
    transient DeleteCallback deleteCallback;

    private final int cacheSize;
    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int cacheSize, DeleteCallback deleteCallback)
    {
        this.cacheSize = cacheSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the item for key, adding it when it is not held yet.
     */
    private CacheItem item(String key)
    {
        // get counts as an access and moves an existing key to the most recently used end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(item);
        }
        return item;
    }

    private void put(CacheItem item)
    {
        items.put(item.key, item);
        // The iterator starts at the least recently used entry and is created after the put; with
        // cacheSize 2 and keys a and b held, adding c removes a.
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > cacheSize && eldest.hasNext()) {
            CacheItem evicted = eldest.next().getValue();
            String path = filePath(evicted);
            eldest.remove();
            // An item with no file name gives an empty path and nothing is deleted; the callback
            // hears only about attempted deletions, with the result of File.delete.
            if (evicted.cached && path.length() > 0) {
                boolean success = new File(path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(evicted.key, path, success);
                }
            }
        }
    }

    private void changeState(CacheItem item, CacheItem.CacheItemState state)
    {
        // Setting the state an item already has is silent, so listeners see each transition once.
        if (item.state != state) {
            item.state = state;
            if (stateListener != null) {
                stateListener.onStateChanged(item.key, state);
            }
        }
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A missing key gives a fresh empty item that is not added, so the map is unchanged.
        return item != null ? item : CacheItem.emptyItem();
    }

    public synchronized String getFileName(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The directory and the item's file name, or "" while it has no file name.
     */
    public synchronized String getFilePath(String key)
    {
        return filePath(getItem(key));
    }

    private String filePath(CacheItem item)
    {
        return item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
    }

    public synchronized void setCached(String key, boolean cached)
    {
        // Like the other setters, this adds the key if it is absent, which can evict the least
        // recently used item and delete its file.
        item(key).cached = cached;
    }

    public synchronized void setPosition(String key, int position)
    {
        item(key).position = position;
    }

    public synchronized void setState(String key, CacheItem.CacheItemState state)
    {
        changeState(item(key), state);
    }

    public synchronized void setPositionAndState(String key, int position, CacheItem.CacheItemState state)
    {
        CacheItem item = item(key);
        item.position = position;
        changeState(item, state);
    }

    public synchronized void setFileName(String key, String fileName)
    {
        item(key).fileName = fileName;
    }

    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    /**
     * A new file name for key in the directory, with the extension of the URI's file.
     */
    public String createFileName(String key)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // A URI whose path ends in song.mp3 gives a random UUID plus .mp3; with no extension, only
        // the UUID is returned.
        return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * Adds each item of other that this map does not hold.
     */
    public synchronized void merge(AudioCacheMap other)
    {
        // This map's lock is held first, then other's, so neither map's synchronized setters can
        // change items while they are copied.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                if (!items.containsKey(item.key)) {
                    // The CacheItem objects are put as they are, so both maps then hold the same
                    // items, and each put can evict this map's least recently used items.
                    put(item);
                }
            }
        }
    }

    synchronized void writeTo(Context context, String fileName) throws IOException
    {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            // Runs under the map's lock, so no setter changes the items while they are serialized.
            out.writeObject(this);
        } finally {
            out.close();
        }
    }

    /**
     * Throws FileNotFoundException when the app has no private file of that name.
     */
    static AudioCacheMap readFrom(Context context, String fileName) throws IOException
    {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            // A ClassNotFoundException is rethrown as an IOException, so callers catch only
            // IOException and its FileNotFoundException subclass.
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
