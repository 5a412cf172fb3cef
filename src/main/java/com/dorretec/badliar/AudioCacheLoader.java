/*
 * Loads a serialized cache map from the app's private files on the worker thread. Unless the
 * service was stopped during the read, it registers the map with AudioCacheService and then
 * replies through CacheWorker.broadcast.
 */
package com.dorretec.badliar;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a map, registers it with AudioCacheService under that
 * name, and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorker
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.dorretec.badliar.extra.FILENAME");
        String result;
        try {
            AudioCacheMap audioCache = AudioCacheMap.readFrom(this, fileName);
            // Checked after the read, so a map read by a worker that was stopped meanwhile is
            // dropped instead of registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, audioCache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Every path through the try ends here, so each non-null request gets exactly one reply.
        broadcast(result, intent);
    }
}
