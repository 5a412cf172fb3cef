/*
 * Runs as an Android service that keeps an in-memory map of audio items keyed by source URI,
 * starts downloads into a cache directory, and stores and reloads that map through separate
 * loader, saver and updater services. Callers reach it through the AudioCacheOperations methods
 * when bound, or through start intents handled in onStartCommand. Results come back as local
 * broadcasts, and four inner receivers turn them into cache-state changes and into this service's
 * own AudioCache broadcasts. A static registry shares maps by file name, and the current map is
 * swapped, merged or reloaded when the current file changes. A set of pending URIs and a
 * foreground counter decide when the download notification goes down and when a save of changed
 * state starts.
 */
package com.dorretec.badliar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one AudioCacheMap at a time as the current cache. Every AudioCacheOperations method checks
 * for a null cache, which is the state after onDestroy, and then returns an empty string, false or
 * CacheItem.emptyItem() instead.
 */
@SuppressWarnings("SameParameterValue")
public class AudioCacheService extends Service
        implements AudioCacheOperations
{

    //<editor-fold desc="CONSTANTS">
    private static final String PREFERENCES_NAME = "AudioCacheService";
    /**
     * Prefix for the boolean preference keys that markNotFound writes, one per cache file name; a
     * file named a.cache gets the key notfound_a.cache.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Capacity given, through getDefaultCacheSize, to every new AudioCacheMap this service
     * creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    //</editor-fold>

    //<editor-fold desc="MEMBERS (INCLUDING RECEIVER INNER CLASSES)">
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Local in-process broadcast manager, set in onCreate. Every broadcast helper and receiver
     * registration goes through it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the current cache file. It is stamped into each download intent so
     * FileDownloaderReceiver can tell whether an event belongs to the current map, and SAVE_CACHE
     * and LOAD_CACHE intents fall back to it.
     */
    String currentFileName = "";

    /**
     * Holds at most one load that was put off while a save was running; a later deferral
     * overwrites an earlier one.
     */
    private String pendingLoadFileName = "";
    /**
     * Given to every map this service makes current. It turns a file removal that AudioCacheMap
     * reports into a DELETED broadcast on success, or an ERROR broadcast carrying the formatted
     * path on failure.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fileName, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteCallback above is already set when
     * this map is built. onCreate replaces this map only if it is null or AudioCacheMap.EMPTY, and
     * then attaches the state listener.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download was started here or reported as DOWNLOADING and has not finished. The
     * set is created lazily and set back to null once it is empty, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock milliseconds that hasChangesSinceSave compares. Both start at 0, so nothing
     * counts as changed until a state change or a load stamps lastChangeTime.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Name of the file that a loader or saver run is working on, or empty. Each name blocks a
     * second start for the same file and is matched against the file name in that run's reply
     * broadcast.
     */
    private String loaderFileName, saverFileName;
    
    /**
     * need to track how many simultaneous downloads, so we know when to trigger foreground/background service notifications
     */
    private int foregroundCount;
    /**
     * Each setter forwards to the current map and does nothing once the service has dropped it in
     * onDestroy.
     */
    @Override
    public void setItemSaved(String key, boolean saved)
    {
        if (cache != null) {
            cache.setCached(key, saved);
        }
    }

    @Override
    public void setItemPositionAndState(String key, int position, CacheItem.CacheItemState state)
    {
        if (cache != null) {
            cache.setPositionAndState(key, position, state);
        }
    }

    @Override
    public void setItemPosition(String key, int position)
    {
        if (cache != null) {
            cache.setPosition(key, position);
        }
    }

    @Override
    public void setItemState(String key, CacheItem.CacheItemState state)
    {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public String getItemFileName(String key)
    {
        return (cache != null) ? cache.getFileName(key) : "";
    }

    @Override
    public String getItemFilePath(String key)
    {
        return (cache != null) ? cache.getFilePath(key) : "";
    }

    @Override
    public boolean isCached(String key)
    {
        // Reflects only the map's cached flag; startDownload separately checks that the file still
        // exists on disk.
        return (cache != null) && cache.isCached(key);
    }

    @Override
    public boolean hasItem(String key)
    {
        return (cache != null) && cache.contains(key);
    }

    @Override
    public CacheItem getItem(String key)
    {
        return (cache != null) ? cache.getItem(key) : CacheItem.emptyItem();
    }

    /**
     * Returns true when the delete was accepted, not when it succeeded. The file is removed on a
     * FileDeleteTask, and the outcome arrives later as a DELETED or ERROR broadcast.
     */
    @Override
    public boolean deleteItem(final String fromUri)
    {
        // Besides a non-empty key and an item marked cached, a network connection is required, so
        // offline calls return false and change nothing.
        boolean result = cache != null && fromUri != null && fromUri.length() > 0
                && NetworkUtils.isNetworkAvailable() && cache.isCached(fromUri);
        if (result) {
            final String filePath = cache.getFilePath(fromUri);
            // An item marked cached but with an empty path passes the check above yet changes
            // nothing, and the method still returns true.
            if (filePath != null && filePath.length() > 0) {
                final File destFile = new File(filePath);
                if (destFile.exists()) {
                    // On success the item is set to not cached and READY before DELETED is
                    // broadcast, so listeners reacting to it already see the cleared state.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                cache.setCached(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheItemState.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    // The file is already gone, so the entry is only reset to not cached and
                    // READY, and no broadcast is sent.
                    cache.setCached(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheItemState.READY);
                }
            }
        }
        return result;
    }

    /**
     * Plain download request, with no overwrite and no autoplay.
     */
    @Override
    public boolean requestDownload(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already present on disk, or a download was
     * started. It returns false for a null or empty URI, for a null map, or when a download is
     * needed and there is no network.
     */
    @Override
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result;
        // A pending URI is not started twice and gets no second foreground increment, so
        // foregroundCount keeps matching the downloads that still await a result.
        if (isPendingDownload(fromUri)) {
            result = true;
        } else {
            Notification foregroundNotification;
            result = false;
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // An item marked cached whose file has vanished falls through and is downloaded
                // again; with overwrite set, this check is skipped altogether.
                if (!overwrite && cache.isCached(fromUri)) {
                    final String destPath = cache.getFilePath(fromUri);
                    File destFile = new File(destPath);
                    if (destFile.exists()) {
                        cache.setState(fromUri, CacheItem.CacheItemState.READY);
                        broadcastAlreadyInCache(fromUri, destPath);
                        result = true;
                    }
                }
                if (!result && NetworkUtils.isNetworkAvailable()) {
                    // The foreground notification goes up only for a download that starts, as only
                    // its result takes it down.
                    foregroundNotification = getNotificationBuilder().setContentText("").build();
                    showForegroundNotification(foregroundNotification);
                    // QUEUED is the first state of a new download; FileDownloaderReceiver later
                    // moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                    cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
                    result = true;
                    // Creates the cache directory if it is missing so the downloader has somewhere
                    // to write; the result of mkdirs is not checked.
                    File cacheDirectory = new File(cache.getDirectory());
                    //noinspection ResultOfMethodCallIgnored
                    cacheDirectory.mkdirs();
                    // The relative name is stored on the item first, and the TO_PATH extra below
                    // is read back from the map afterwards.
                    final String relativePath = cache.createFileName(fromUri);
                    cache.setFileName(fromUri, relativePath);
                    final Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.dorretec.badliar.extra.FROM_URI", fromUri);
                    downloaderIntent.putExtra("com.dorretec.badliar.extra.TO_PATH", cache.getFilePath(fromUri));
                    downloaderIntent.putExtra("com.dorretec.badliar.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.dorretec.badliar.extra.AUTOPLAY", autoplay);
                    // Records which cache file this download belongs to. If the current file
                    // changes before the download finishes, FileDownloaderReceiver also hands the
                    // result to AudioCacheUpdater.
                    downloaderIntent.putExtra("com.dorretec.badliar.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloaderIntent.putExtra("com.dorretec.badliar.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("com.dorretec.badliar.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloaderIntent.putExtra("com.dorretec.badliar.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.dorretec.badliar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloaderIntent);
                    // Added after startService. The DOWNLOADING event adds the URI again, and the
                    // set ignores the duplicate.
                    addPendingDownload(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public String getCacheDirectory()
    {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Each call counts one more download awaiting a result. startForeground with the same id only
     * replaces the notification on screen. The receivers' matching decrements call stopForeground
     * once the count reaches zero.
     */
    private void showForegroundNotification(Notification notification)
    {
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes true under NOTFOUND_PREFIX plus the file name into this service's private
     * preferences; apply saves it asynchronously. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under the given name. startSaving ignores a null or empty name, and
     * also a request for a file whose save is still running.
     */
    final void saveCache(String fileName)
    {
        startSaving(fileName, cache);
    }

    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * saverFileName is set before the saver starts and is cleared only by that saver's SAVED,
     * CANCELLED or ERROR reply for the same name, so only one save per name runs at a time. The
     * map is registered under the name first, since the saver intent carries only the file name.
     */
    private void startSaving(final String fileName, AudioCacheMap audioCache)
    {
        if (fileName != null && fileName.length() > 0 && audioCache != null) {
            if (!fileName.equals(saverFileName)) {
                final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, audioCache);
                saverIntent.putExtra("com.dorretec.badliar.extra.FILENAME", fileName);
                saverFileName = fileName;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Static registry shared by every instance in the process, created lazily as a
     * ConcurrentHashMap. A null map removes the entry for the name, a non-null one replaces any
     * earlier map for it, and null or empty names are ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap audioCache)
    {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (audioCache != null) {
                    cacheMaps.put(fileName, audioCache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * If no map is registered for the name, a fresh map becomes current, is registered and gets a
     * load started to fill it. Otherwise the registered map is rewired to this service's callbacks
     * and becomes current. With autoPurge set and a different previous map, the previous map is
     * first passed to the registered map's merge. currentFileName is set last, after the switch.
     */
    final void setCurrentFile(final String fileName, boolean autoPurge)
    {
        AudioCacheMap audioCache = getCache(fileName);
        if (audioCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.stateListener = cacheListener;
            registerCache(fileName, cache);
            loadCache(fileName);
        } else {
            audioCache.deleteCallback = deleteCallback;
            audioCache.stateListener = cacheListener;
            if (autoPurge && cache != null && audioCache != cache) {
                audioCache.merge(cache);
            }
            cache = audioCache;
        }
        currentFileName = fileName;
    }

    /**
     * Starts a save of the current file only when a state change is newer than the last confirmed
     * save.
     */
    private void saveIfChanged()
    {
        if (hasChangesSinceSave()) {
            saveCache(currentFileName);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.badliar.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorretec.badliar.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorretec.badliar.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With lastChangeTime 5000 and lastSaveTime 4000 the result is true; a save confirmed at 6000
     * makes it false until the next change. Equal times count as unchanged.
     */
    private boolean hasChangesSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for every download notification on the audio_cache channel, which
     * onCreate creates on Android O and later. Values set on it, such as the progress bar from
     * PROGRESS events, stay on the builder for later builds; startDownload resets only the content
     * text.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * The broadcast helpers below all use the DEFAULT category and the local broadcast manager, so
     * only receivers in this process that are registered for these AudioCache actions get them.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.badliar.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorretec.badliar.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorretec.badliar.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.badliar.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorretec.badliar.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorretec.badliar.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message. It is sent when a downloader failure
     * carries no message, and on saver errors and on loader errors for non-merge loads.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.badliar.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorretec.badliar.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String key, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.badliar.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorretec.badliar.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dorretec.badliar.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.badliar.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorretec.badliar.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.badliar.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorretec.badliar.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    private AudioCacheOperations.AudioCacheListener listener;

    /**
     * Attached to every map made current. It stamps lastChangeTime so the next saveIfChanged or
     * ONLY_IF_CHANGED save runs, publishes STATUS_CHANGE with the state name and the key, and then
     * forwards the change to listener when one is set.
     */
    private AudioCacheListener cacheListener = new AudioCacheOperations.AudioCacheListener() {
        @Override
        public void onStateChanged(String key, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dorretec.badliar.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.dorretec.badliar.extra.STATUS", state.name());
            intent.putExtra("com.dorretec.badliar.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStateChanged(key, state);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    /**
     * broadcastManager and NetworkUtils are set up first, since receivers, broadcasts and the
     * network checks in startDownload and deleteItem depend on them.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The low-importance channel keeps
        // the download notification silent, with no lights, vibration or badge, and hidden on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a dropped map or the EMPTY placeholder, so the AudioCacheOperations calls have
        // a usable current map after creation.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.stateListener = cacheListener;
        
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorretec.badliar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorretec.badliar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorretec.badliar.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorretec.badliar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorretec.badliar.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorretec.badliar.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorretec.badliar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorretec.badliar.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale name of a save in progress, so the first save after creation is
                // not skipped as a repeat.
                saverFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorretec.badliar.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorretec.badliar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorretec.badliar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorretec.badliar.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            }
        }
        
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorretec.badliar.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorretec.badliar.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorretec.badliar.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Creates the set on first use; adding a URI that is already present has no effect.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Receivers are unregistered first, so no reply arrives during teardown. saverFileName is
     * cleared before saveIfChanged, so startSaving does not skip the final save as a repeat. The
     * map is detached only after that save has started; it stays in the static registry, without
     * this instance's callbacks.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.stateListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    final void loadCache(String fileName)
    {
        // loaderFileName blocks a second load of the same file while one is running. It is cleared
        // on LOADED for the current file, or on CANCELLED, ERROR or FILE_NOT_FOUND. While a save
        // is in flight, the load is put off until the saver replies.
        if (saverFileName != null && saverFileName.length() > 0) {
            // The saver's SAVED, CANCELLED or ERROR reply later calls loadCache with this name.
            pendingLoadFileName = fileName;
        } else if (fileName != null && fileName.length() > 0 && !fileName.equals(loaderFileName)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.dorretec.badliar.extra.FILENAME", fileName);
            loaderFileName = fileName;
            startService(loaderIntent);
            // A deferred load that starts now is cleared from pendingLoadFileName.
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Entry point for start intents. START and SET_ITEM only get the service running, and unknown
     * actions do nothing. START_NOT_STICKY means Android will not recreate the service after
     * killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        switch (intent.getAction()) {
            case "com.dorretec.badliar.AudioCache.action.START":
                break;
            case "com.dorretec.badliar.AudioCache.action.SAVE_CACHE": {
                String fileName = intent.getStringExtra("com.dorretec.badliar.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to currentFileName when one is set.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // With ONLY_IF_CHANGED set, the save is skipped when no state change is newer than
                // the last confirmed save.
                boolean onlyIfChanged = intent.getBooleanExtra("com.dorretec.badliar.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChangesSinceSave()) {
                    saveCache(fileName);
                }
                break;
            }
            case "com.dorretec.badliar.AudioCache.action.LOAD_CACHE": {
                String fileName = intent.getStringExtra("com.dorretec.badliar.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                loadCache(fileName);
                break;
            }
            case "com.dorretec.badliar.AudioCache.action.SET_ITEM":
                break;
            case "com.dorretec.badliar.AudioCache.action.DOWNLOAD": {
                String fromUri = intent.getStringExtra("com.dorretec.badliar.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.dorretec.badliar.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.dorretec.badliar.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorretec.badliar.extra.AUTOPLAY_INTENT");
                startDownload(fromUri, overwrite, autoplay, autoplayIntent);
                break;
            }
            case "com.dorretec.badliar.AudioCache.action.DELETE": {
                String fromUri = intent.getStringExtra("com.dorretec.badliar.extra.FROM_URI");
                deleteItem(fromUri);
                break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Tracks FileDownloader events. isCurrent is true when the download was started while its
     * AUDIO_CACHE_FILENAME was current; otherwise an event touches the current map only if the map
     * already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final String relatedFileName = intent.getStringExtra("com.dorretec.badliar.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = relatedFileName != null && relatedFileName.equals(currentFileName);
            if ("com.dorretec.badliar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorretec.badliar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.dorretec.badliar.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                    // Re-adds the URI; if startDownload already added it, nothing changes.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // Both branches below can run for one event: a download started under another file
            // whose URI is also in the current map updates that map here and is forwarded to
            // AudioCacheUpdater as well.
            if ("com.dorretec.badliar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorretec.badliar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.dorretec.badliar.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dorretec.badliar.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorretec.badliar.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // silently fail
                                }
                            }
                        }
                        // ourDownload is read before the URI leaves pendingDownloads, because
                        // isPendingDownload would return false afterwards.
                        boolean ourDownload = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads counted in foregroundCount decrement it. At zero, clamped
                        // so it never goes negative, a changed map is saved and the notification
                        // is removed. With two downloads running, the first result leaves 1 and
                        // the notification stays up; the second brings it to 0 and ends
                        // foreground.
                        if (ourDownload) {
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download started under another cache file, AudioCacheUpdater gets the
                    // downloader's extras plus the file name, key and path. Its SAVED, CANCELLED
                    // and ERROR broadcasts are handled by AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.dorretec.badliar.extra.TO_PATH");
                        if (relatedFileName != null && relatedFileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            final Intent callbackIntent = new Intent("com.dorretec.badliar.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // copy extras from the FileDownloader callback
                                callbackIntent.putExtras(intent.getExtras());
                            }
                            callbackIntent.putExtra("com.dorretec.badliar.extra.AUDIO_CACHE_FILENAME", relatedFileName);
                            callbackIntent.putExtra("com.dorretec.badliar.extra.KEY", fromUri);
                            callbackIntent.putExtra("com.dorretec.badliar.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, callbackIntent);
                        }
                    }
                }
            }
            if ("com.dorretec.badliar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorretec.badliar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.dorretec.badliar.extra.PROGRESS_BYTES", 0L);
                    long totalLength = intent.getLongExtra("com.dorretec.badliar.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.dorretec.badliar.extra.TO_PATH");
                    // Takes the file name after the last '/', or else after the last '\', or else
                    // the whole path: /data/cache/a.mp3 gives a.mp3, b.mp3 stays b.mp3, and a null
                    // path gives empty text.
                    String filePart = "";
                    if (toPath != null) {
                        int slashIndex = toPath.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = toPath.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            filePart = toPath.substring(slashIndex + 1);
                        } else {
                            filePart = toPath;
                        }
                    }
                    // Updates the shared builder in place and posts it under the foreground
                    // notification id, replacing the notification on screen.
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int)totalLength, (int)progress, false)
                            ;
                    Notification notification = builder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.dorretec.badliar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorretec.badliar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    // CANCELLED is set for any matching event, but the pending set and the
                    // foreground count change only for downloads counted here.
                    cache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                    boolean ourDownload = isCurrent || isPendingDownload(fromUri);
                    if (ourDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    if (ourDownload) {
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dorretec.badliar.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorretec.badliar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra("com.dorretec.badliar.extra.ERROR_MESSAGE");
                    // A non-empty message gives an ERROR broadcast that names the URI; otherwise
                    // the generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean ourDownload = isCurrent || isPendingDownload(fromUri);
                    if (ourDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorretec.badliar.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorretec.badliar.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorretec.badliar.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the saver's replies; only a reply naming the save in progress counts. Only SAVED
     * stamps lastSaveTime. Every matching reply clears saverFileName and then runs a load that
     * loadCache had put off.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorretec.badliar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorretec.badliar.extra.FILENAME");
                if (fileName != null && fileName.equals(saverFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent notice = new Intent();
                    notice.setAction("com.dorretec.badliar.AudioCache.broadcast.SAVED");
                    notice.addCategory("android.intent.category.DEFAULT");
                    notice.putExtra("com.dorretec.badliar.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notice);
                    // Must be cleared before loadCache runs, since loadCache defers again while
                    // saverFileName is non-empty.
                    saverFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.dorretec.badliar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorretec.badliar.extra.FILENAME");
                if (fileName != null && fileName.equals(saverFileName)) {
                    broadcastCancelled(fileName);
                    saverFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.dorretec.badliar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dorretec.badliar.extra.FILENAME");
                if (fileName != null && fileName.equals(saverFileName)) {
                    broadcastError();
                    saverFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles loader replies. A plain LOADED for the current file makes the loaded map current. A
     * MERGE_AND_DELETE LOADED folds another file's map into the current one and retires that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorretec.badliar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dorretec.badliar.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorretec.badliar.extra.MERGE_AND_DELETE", false);
                // Merge path. The map registered under the other name becomes current after the
                // previous current map is passed to its merge, and it is re-registered under
                // currentFileName. The other file is then deleted from app-private storage in the
                // background, marked not found and dropped from the registry. Nothing happens for
                // the current file or when no map was registered under the name.
                if (mergeAndDelete) {
                    boolean mergeOK = false;
                    if (fileName != null && fileName.length() > 0) {
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap sourceCache = AudioCacheService.getCache(fileName);
                            if (sourceCache != null) {
                                if (sourceCache != null) {
                                    sourceCache.deleteCallback = deleteCallback;
                                    sourceCache.stateListener = cacheListener;
                                    if (sourceCache != cache && cache != null) {
                                        sourceCache.merge(cache);
                                    }
                                    cache = sourceCache;
                                    AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                }
                                final File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            /*
                                             * silently fail
                                             */
                                        }
                                    });
                                    fileDeleteTask.execute(filePath);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                                mergeOK = true;
                            }
                        }
                    }
                    if (mergeOK) {
                        // Stamping lastChangeTime makes the merged result count as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // Replies for a file that is no longer current are ignored. setCurrentFile
                    // runs while loaderFileName still names this file, so if it finds no
                    // registered map, its own loadCache call sees a load in progress and starts
                    // none.
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loaderFileName = "";
                    }
                }
            }
            if ("com.dorretec.badliar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorretec.badliar.extra.FILENAME");
                if (fileName != null && fileName.equals(loaderFileName)) {
                    broadcastCancelled(fileName);
                    loaderFileName = "";
                }
            }
            if ("com.dorretec.badliar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dorretec.badliar.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorretec.badliar.extra.MERGE_AND_DELETE", false);
                // For a missing merge source, the name is only marked not found, and no broadcast
                // is sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
            if ("com.dorretec.badliar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dorretec.badliar.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorretec.badliar.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are ignored.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under another cache file,
     * matched by the KEY extra. SAVED fires autoplay and broadcasts DOWNLOADED for any key, but
     * only keys still pending release the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dorretec.badliar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorretec.badliar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.dorretec.badliar.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dorretec.badliar.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorretec.badliar.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // silently fail
                            }
                        }
                    }
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        foregroundCount -= 1;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            // CANCELLED and ERROR only settle the pending set and foreground count for pending
            // keys; no AudioCache broadcast is sent for them.
            if ("com.dorretec.badliar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorretec.badliar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.dorretec.badliar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorretec.badliar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
