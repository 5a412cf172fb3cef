package com.dorretec.badliar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. SET_DOWNLOADED marks KEY
 * cached and DOWNLOADED with PATH's file name in the map of AUDIO_CACHE_FILENAME (the registered
 * one, else the one in its file, else a new one), writes that file, and reports SAVED, ERROR or
 * CANCELLED with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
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
            AudioCacheMap audioCache = AudioCacheService.getCache(fileName);
            if (audioCache == null) {
                try {
                    audioCache = AudioCacheMap.readFrom(this, fileName);
                } catch (FileNotFoundException e) {
                    audioCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                audioCache.setFileName(key, new File(path).getName());
                audioCache.setCached(key, true);
                audioCache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                audioCache.writeTo(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.dorretec.badliar.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
