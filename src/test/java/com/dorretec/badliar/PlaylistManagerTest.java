/*
 * Drives PlaylistManager with intents started through AppStart, then checks the broadcasts it
 * sends back (collected with await), the current playlist, the status read from the application,
 * and the playlist handed to AudioService. Actions and broadcasts are named by the manager's
 * action prefix plus a word, and extras by a fixed key prefix plus a name. The tests cover saving
 * then loading, missing and stale files, failed saves and expands, an expand followed by a save,
 * and cancelling a load or an expand.
 */
package com.dorretec.badliar;

import static com.dorretec.badliar.AppStart.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * Every extra key is this prefix plus a name, both when the tests put extras and when they
     * read STATUS, FILENAME or PLAYLIST_ID from broadcasts.
     */
    private static final String EXTRA = "com.example.badliar.PlaylistManager.extra.";

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test: it resets AppStart and installs a one-track playlist with id list
        // and title Songs, which the later assertions on ids, titles and array lengths depend on.
        AppStart.reset();
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("list", "Songs")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"song"})
                .build());
    }

    private Intent request(String action) {
        // setClass makes the intent explicit, so it goes to PlaylistManager itself.
        return new Intent(PREFIX + "action." + action).setClass(application, PlaylistManager.class);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private Intent expandRequest() {
        // All four arrays point at the same platform string array, so the added tracks match it
        // entry for entry, and the one starting track plus these gives 1 + types.length.
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        AppStart.start(request("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals("list.json", await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(application));

        // Clears the current playlist, so the assertions below can only pass if the load rebuilt
        // it from the saved file.
        PlaylistManager.setCurrentPlaylist(null);
        AppStart.start(PlaylistManager.buildLoadIntent(application, "list.json"));
        assertEquals("list", await(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Songs", playlist.title);
        assertArrayEquals(new String[] {"a.mp3"}, playlist.files);
        assertArrayEquals(new String[] {"song"}, playlist.trackTypes);
        // A successful load hands the same instance to AudioService, sets the status to FRESH, and
        // leaves the loading flag off.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(application));
        assertFalse(PlaylistManager.isLoading(application));
    }

    @Test
    public void missingOrStalePlaylistIsNotLoaded() throws Exception {
        AppStart.start(PlaylistManager.buildLoadIntent(application, "none.json"));
        assertEquals("NOT_FOUND", status(await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")));

        AppStart.start(request("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        await(PREFIX + "broadcast.PLAYLIST_SAVED");
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age passed next, so the
        // load must report STALE instead of loading it.
        Thread.sleep(5);
        AppStart.start(PlaylistManager.buildLoadIntent(application, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status(await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void saveWithoutFilenameFails() throws Exception {
        AppStart.start(request("SAVE"));
        assertEquals("ERROR_SAVING", status(await(PREFIX + "broadcast.ERROR")));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(application));
    }

    @Test
    public void expandAppendsTracksThenSaves() throws Exception {
        String[] types = application.getResources().getStringArray(android.R.array.emailAddressTypes);
        AppStart.start(expandRequest()
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));
        assertEquals("list", await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // With SAVE_AFTER_EXPANDING set, the expand broadcast is followed by a save broadcast, and
        // the named file exists afterwards.
        await(PREFIX + "broadcast.PLAYLIST_SAVED");

        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals(1 + types.length, playlist.files.length);
        // The first added title sits at index 1, after the original track at index 0.
        assertEquals(types[0], playlist.titles[1]);
        assertEquals(playlist.files.length, playlist.trackTypes.length);
        assertSame(playlist, AudioService.playlist);
        assertFalse(PlaylistManager.isSavingOrExpanding(application));
        assertTrue(application.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandWithoutPlaylistFails() throws Exception {
        PlaylistManager.setCurrentPlaylist(null);
        AppStart.start(expandRequest());
        assertEquals("ERROR_EXPANDING", status(await(PREFIX + "broadcast.ERROR")));
        // A failed expand leaves the current playlist null instead of creating one.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        AppStart.start(request("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        await(PREFIX + "broadcast.PLAYLIST_SAVED");
        AppStart.start(PlaylistManager.buildLoadIntent(application, "list.json"));
        // The cancel is sent right after the load, without awaiting it, so the expected result is
        // an ERROR broadcast with CANCELLED_LOADING instead of PLAYLIST_LOADED.
        AppStart.start(request("CANCEL"));
        assertEquals("CANCELLED_LOADING", status(await(PREFIX + "broadcast.ERROR")));
    }

    @Test
    public void cancelStopsAnExpand() throws Exception {
        AppStart.start(expandRequest());
        // Sent the same way, the cancel turns the expand into an ERROR broadcast with
        // CANCELLED_EXPANDING.
        AppStart.start(request("CANCEL"));
        assertEquals("CANCELLED_EXPANDING", status(await(PREFIX + "broadcast.ERROR")));
    }

}
