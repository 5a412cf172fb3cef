/*
 * Serves only SET_DOWNLOADED requests; any other action or a null intent gets no reply. It finds
 * the target map, sets three fields of the item for KEY, writes the whole map to its private file
 * and broadcasts the result.
 */
package com.dorretec.badliar;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. SET_DOWNLOADED marks KEY
 * cached and DOWNLOADED with PATH's file name in the map of AUDIO_CACHE_FILENAME (the registered
 * one, else the one in its file, else a new one), writes that file, and reports SAVED, ERROR or
 * CANCELLED with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends CacheWorker
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !"com.dorretec.badliar.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dorretec.badliar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorretec.badliar.extra.KEY");
        String path = intent.getStringExtra("com.dorretec.badliar.extra.PATH");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so whoever holds it sees the update; otherwise
            // the file is read, and a missing file gives a new map of the default size.
            AudioCacheMap audioCache = AudioCacheService.getCache(fileName);
            if (audioCache == null) {
                try {
                    audioCache = AudioCacheMap.readFrom(this, fileName);
                } catch (FileNotFoundException e) {
                    // Its delete callback is null, so any file evicted through this map is deleted
                    // without notice.
                    audioCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Only the name part of PATH is stored, because getFilePath rebuilds the full path
                // from the map's directory.
                audioCache.setFileName(key, new File(path).getName());
                audioCache.setCached(key, true);
                // A map read from its file has no state listener, so this change notifies nobody.
                audioCache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                audioCache.writeTo(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast(result, intent);
    }
}
