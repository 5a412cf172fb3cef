/*
 * Serializes the map that AudioCacheService has registered under the request's file name into the
 * private file of the same name, one request at a time, and replies through CacheWorker.broadcast.
 */
package com.dorretec.badliar;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, and reports
 * SAVED, ERROR or CANCELLED with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends CacheWorker
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs before any request is handled, so the service is in the foreground before the first
        // write starts.
        startForeground(R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.dorretec.badliar.extra.FILENAME");
        AudioCacheMap audioCache = AudioCacheService.getCache(fileName);
        // ERROR is the default, so both a missing registered map and a failed write reply ERROR.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (audioCache != null) {
            try {
                audioCache.writeTo(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(result, intent);
    }
}
