/*
 * Drives AudioCacheService through the AppStart host against a local HttpServer, checking its
 * broadcasts, items, files on disk and saved cache maps. setUp resets the host, serves the test
 * routes on a free port and starts the service once with START, keeping that instance. Each test
 * then issues commands either as start intents built by command or as direct calls on the service,
 * and waits on broadcasts with await, whose deliver step runs the services the app queues. The
 * final test exercises AudioCacheMap on its own, with no service involved.
 */
package com.dorretec.badliar;

import static com.dorretec.badliar.AppStart.await;
import static com.dorretec.badliar.AppStart.broadcasts;
import static com.dorretec.badliar.AppStart.deliver;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.dorretec.badliar.AudioCache.action.";
    private static final String BROADCAST = "com.dorretec.badliar.AudioCache.broadcast.";
    private static final String EXTRA = "com.dorretec.badliar.extra.";
    /**
     * 10 characters times 2000 gives 20,000 bytes, beginning with the ID3 tag an MP3 file can
     * start with.
     */
    private static final byte[] AUDIO = "ID3 audio ".repeat(2000).getBytes();

    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        AppStart.reset();
        // /audio.mp3 is served as audio, /page.mp3 as a web page, anything else is not found.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = path.equals("/audio.mp3") || path.equals("/page.mp3");
            // Both found paths send the same bytes and differ only in Content-Type, so page.mp3
            // can fail on its type alone.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/audio.mp3") ? "audio/mpeg" : "text/html");
            // A length of -1 tells HttpServer that no body follows, which suits the 404 case.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(AUDIO);
                }
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The instance is kept so that tests can call its methods directly; later commands through
        // AppStart.start reach this same object.
        service = AppStart.start(command("START"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent command(String action) {
        // An explicit class is needed because AppStart.start reads the component's class name.
        return new Intent(ACTION + action).setClass(application, AudioCacheService.class);
    }

    /**
     * Makes fileName the current cache file. It has no file yet, so its load ends in ERROR.
     */
    private void useNewCacheFile(String fileName) throws Exception {
        service.setCurrentFile(fileName, false);
        // Awaiting consumes this ERROR, so later awaits for ERROR only see broadcasts that come
        // from the test itself.
        await(BROADCAST + "ERROR");
    }

    private String download(String uri) throws Exception {
        assertTrue(service.requestDownload(uri));
        // await's deliver runs the queued FileDownloader start, which performs the HTTP transfer.
        String path = await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, service.getItemFilePath(uri));
        return path;
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Drains every queued start without running any of them, so the check sees what was
        // requested and nothing executes.
        for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; ) {
            names.add(next.getComponent().getShortClassName());
        }
        return names;
    }

    @Test
    public void downloadCachesTheFileThenSavesTheCache() throws Exception {
        useNewCacheFile("download.cache");
        // The robolectric shadow records the sending of this pending broadcast among the
        // application's broadcast intents, which is checked once the download ends.
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        AppStart.start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url + "audio.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        // Before any delivery the item is only QUEUED, and the service is already in the
        // foreground with the download notification.
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getItem(url + "audio.mp3").state);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        await(BROADCAST + "DOWNLOADING");
        // PROGRESS comes from FileDownloader, so its prefix differs; TOTAL_BYTES must equal the
        // 20,000-byte Content-Length.
        assertEquals(AUDIO.length, await("com.dorretec.badliar.FileDownloader.broadcast.PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        String path = await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The file lies in the cache directory under a name keeping the URI's .mp3 extension.
        assertTrue(path.startsWith(service.getCacheDirectory() + "/") && path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url + "audio.mp3"));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(url + "audio.mp3").state);
        // The autoplay pending intent has been sent, and it is the first broadcast made through
        // the application.
        assertEquals("autoplay", shadowOf(application).getBroadcastIntents().get(0).getAction());

        // Saving follows the download with no further command, and only afterwards does the
        // service leave the foreground.
        assertEquals("download.cache", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The cache file is read back without the service to prove the save reached storage.
        assertTrue(AudioCacheMap.readFrom(application, "download.cache").isCached(url + "audio.mp3"));
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        // missing.mp3 gets a 404 and page.mp3 a 200 served as text/html; both must end in ERROR.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            assertTrue(service.requestDownload(url + name));
            // The path is taken while the download is still pending, so the later check covers any
            // partial file.
            String path = service.getItemFilePath(url + name);
            Intent error = await(BROADCAST + "ERROR");
            assertEquals(url + name, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertFalse(new File(path).exists());
            assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(url + name).state);
            assertFalse(service.isCached(url + name));
        }
    }

    @Test
    public void downloadIsSkippedWhenCachedPendingOrOffline() throws Exception {
        String path = download(url + "audio.mp3");
        // A second request for a cached URI still returns true, but it answers ALREADY_IN_CACHE
        // with the existing path and leaves the foreground.
        assertTrue(service.requestDownload(url + "audio.mp3"));
        assertEquals(path, await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.requestDownload(url + "other.mp3"));
        assertTrue(service.requestDownload(url + "other.mp3"));
        // Two requests for the same uncached URI queue only one FileDownloader start.
        assertEquals(List.of(".FileDownloader"), startedServices());

        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, requestDownload returns false and queues no start.
        assertFalse(service.requestDownload(url + "third.mp3"));
        assertEquals(List.of(), startedServices());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download(url + "audio.mp3");
        AppStart.start(command("DELETE").putExtra(EXTRA + "FROM_URI", url + "audio.mp3"));
        assertEquals(path, await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url + "audio.mp3"));
        // The item stays known but goes back to READY, and a second delete of it returns false, as
        // does a delete of an unknown key.
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(url + "audio.mp3").state);

        assertFalse(service.deleteItem(url + "audio.mp3"));
        assertFalse(service.deleteItem(url + "unknown.mp3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsAndSetsItems() throws Exception {
        // onBind returns a ServiceBinder, and the client uses the service only through the
        // AudioCacheOperations type.
        AudioCacheOperations cache = ((ServiceBinder<AudioCacheService>) service.onBind(command("START"))).getService();
        String key = url + "bound.mp3";
        assertFalse(cache.hasItem(key));
        // Unknown keys give empty strings rather than null.
        assertEquals("", cache.getItemFileName(key));
        assertEquals("", cache.getItemFilePath(key));

        // Setting DOWNLOADED twice, first with a position and then alone, must produce a single
        // STATUS_CHANGE, as the empty-list check at the end confirms.
        cache.setItemPositionAndState(key, 7, CacheItem.CacheItemState.DOWNLOADED);
        cache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
        cache.setItemSaved(key, true);
        assertTrue(cache.hasItem(key) && cache.isCached(key));
        assertEquals(7, cache.getItem(key).position);
        assertTrue(cache.getCacheDirectory().endsWith("/audio_cache"));

        Intent change = await(BROADCAST + "STATUS_CHANGE");
        assertEquals("DOWNLOADED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, change.getStringExtra(EXTRA + "FILE"));
        // One more deliver proves that no second STATUS_CHANGE or other broadcast follows.
        deliver();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        useNewCacheFile("saved.cache");
        service.setItemState(url + "a.mp3", CacheItem.CacheItemState.DOWNLOADED);
        service.setItemSaved(url + "a.mp3", true);
        // Without a FILENAME extra, SAVE_CACHE saves the current file, here saved.cache.
        AppStart.start(command("SAVE_CACHE"));
        assertEquals("saved.cache", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // With nothing changed since the last save, ONLY_IF_CHANGED starts no saver.
        AppStart.start(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(List.of(), startedServices());

        // Once null is registered under the name, setCurrentFile has no map in memory and must
        // load one; until LOADED arrives, the item reads as not cached.
        AudioCacheService.registerCache("saved.cache", null);
        service.setCurrentFile("saved.cache", false);
        assertFalse(service.isCached(url + "a.mp3"));
        assertEquals("saved.cache", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(url + "a.mp3"));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(url + "a.mp3").state);
    }

    @Test
    public void loadIsPutOffWhileSaving() throws Exception {
        useNewCacheFile("busy.cache");
        AppStart.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "busy.cache"));
        AppStart.start(command("LOAD_CACHE"));
        // The saver's start is taken off the queue to be run by hand, after checking that
        // LOAD_CACHE queued nothing meanwhile.
        Intent saver = shadowOf(application).getNextStartedService();
        assertEquals(List.of(), startedServices());

        // Running the saver produces SAVED, after which the put-off load runs through await's
        // deliver.
        AppStart.start(saver);
        await(BROADCAST + "SAVED");
        assertEquals("busy.cache", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        useNewCacheFile("first.cache");
        assertTrue(service.requestDownload(url + "audio.mp3"));
        // The current file changes before the queued download runs, so its result must go to
        // first.cache and not to second.cache.
        service.setCurrentFile("second.cache", false);

        String path = await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertFalse(service.hasItem(url + "audio.mp3"));
        // first.cache is read from storage, where the finished download was written.
        AudioCacheMap first = AudioCacheMap.readFrom(application, "first.cache");
        assertTrue(first.isCached(url + "audio.mp3"));
        assertEquals(path, first.getFilePath(url + "audio.mp3"));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, first.getItem(url + "audio.mp3").state);
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCached(url + "old.mp3", true);
        old.writeTo(application, "old.cache");
        useNewCacheFile("current.cache");
        service.setItemSaved(url + "new.mp3", true);

        // AudioCacheLoader is started directly, with MERGE_AND_DELETE naming old.cache.
        AppStart.start(new Intent(application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old.cache", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(url + "old.mp3") && service.isCached(url + "new.mp3"));
        // The merged item lands in current.cache's registered map, old.cache's entry is gone, and
        // a notfound_ flag is set for it in the preferences.
        assertTrue(AudioCacheService.getCache("current.cache").isCached(url + "old.mp3"));
        assertNull(AudioCacheService.getCache("old.cache"));
        assertTrue(application.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
        File file = application.getFileStreamPath("old.cache");
        // The file is removed outside the broadcast, so this polls for up to 500 times 10 ms,
        // which is 5 s.
        for (int i = 0; i < 500 && file.exists(); ++i) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }

    @Test
    public void leastRecentlyUsedCachedFileIsEvicted() throws Exception {
        // A map created with 2 here holds two items, so adding a third evicts the least recently
        // used.
        AudioCacheService.registerCache("small.cache", new AudioCacheMap(2, null));
        service.setCurrentFile("small.cache", false);
        File directory = new File(service.getCacheDirectory());
        directory.mkdirs();
        // Only a.mp3 exists on disk, so evicting b.mp3 fails to delete its file.
        assertTrue(new File(directory, "a.mp3").createNewFile());
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            service.cache.setFileName(url + name, name);
            service.setItemSaved(url + name, true);
        }
        // Reading a makes b the least recently used item.
        service.getItem(url + "a.mp3");

        // c is the third item, so b is evicted, and its missing file yields ERROR with the full
        // path.
        service.setItemSaved(url + "c.mp3", true);
        Intent error = await(BROADCAST + "ERROR");
        assertEquals(url + "b.mp3", error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unable to delete " + directory + "/b.mp3", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // The map now holds a then c, so d evicts a, whose file exists and is deleted.
        service.setItemSaved(url + "d.mp3", true);
        assertEquals(url + "a.mp3", await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(directory, "a.mp3").exists());
        assertFalse(service.hasItem(url + "a.mp3") || service.hasItem(url + "b.mp3"));
    }

    @Test
    public void mapMergesNamesFilesAndReportsChanges() {
        AudioCacheMap map = new AudioCacheMap(10, null), other = new AudioCacheMap(10, null);
        List<String> changes = new ArrayList<>();
        // The listener fires only on an actual state change, so repeating QUEUED, with or without
        // a new position, adds nothing.
        map.stateListener = (key, state) -> changes.add(key + " " + state);
        map.setPositionAndState("a", 1, CacheItem.CacheItemState.QUEUED);
        map.setState("a", CacheItem.CacheItemState.QUEUED);
        map.setPositionAndState("a", 2, CacheItem.CacheItemState.QUEUED);
        assertEquals(List.of("a QUEUED"), changes);

        other.setPosition("a", 9);
        other.setCached("b", true);
        // merge keeps map's own position for a (2, not 9) and takes the cached flag for b from
        // other.
        map.merge(other);
        assertEquals(2, map.getItem("a").position);
        assertTrue(map.isCached("b"));

        // The extension comes from the path with the query ignored, and two calls on the same URI
        // give different names.
        String name = map.createFileName("http://host/dir/song.ogg?x=1");
        assertTrue(name.endsWith(".ogg"));
        assertNotEquals(name, map.createFileName("http://host/dir/song.ogg?x=1"));
    }

}
