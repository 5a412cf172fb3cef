/*
 * Gives each cache worker a queue of requests handled in order on one thread, a cancelled flag
 * raised by onDestroy, a foreground notification helper and a broadcast helper that names replies
 * after the worker.
 */
package com.dorretec.badliar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache workers share: each runs its requests one at a time on its own thread, answers
 * CANCELLED once stopped mid-request, and replies with local broadcasts that carry the request's
 * extras.
 */
abstract class CacheWorker extends IntentService
{
    /**
     * Set on the main thread in onDestroy and read by the worker thread, hence volatile; it is
     * never reset.
     */
    volatile boolean cancelled;
    private final String broadcastPrefix;

    CacheWorker(String name)
    {
        super(name);
        // A result name is appended to this prefix, so FileDownloader's DOWNLOADED reply ends in
        // FileDownloader.broadcast.DOWNLOADED.
        broadcastPrefix = "com.dorretec.badliar." + name + ".broadcast.";
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A worker started as a foreground service calls this first, in onCreate.
     */
    final void startForeground(int notificationId)
    {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    final void broadcast(String name, Intent request)
    {
        Intent intent = new Intent(broadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match each reply to its request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
