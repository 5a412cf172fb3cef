/*
 * Coordinates playlist work: each LOAD, EXPAND or SAVE intent runs on the IntentService worker
 * thread through a fresh Playlist.PlaylistLoader or PlaylistExpander held in a volatile field.
 * Meanwhile onStartCommand and onDestroy run on the main thread and cancel those helpers through
 * their state. Every step calls setStatus, which updates both the in-memory status used by the
 * broadcast helpers and the persisted copy read by readStatus. A successful load or expand
 * replaces the static current playlist, which later EXPAND and SAVE requests take as input, and
 * hands it to AudioService.
 */
package com.dorretec.badliar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread and
 * reports each outcome as a local broadcast. Every status change is also written to
 * SharedPreferences, so the static readStatus helpers can query it from other components.
 */
public class PlaylistManager extends IntentService {

    /**
     * These are the actions this service accepts; only LOAD has a builder here, so the others need
     * an explicit intent to this class carrying the same action string.
     */
    private static final String ACTION_LOAD = "com.example.badliar.Audioplayer_1583030676_02e07ddabe.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.badliar.Audioplayer_1583030676_02e07ddabe.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.example.badliar.Audioplayer_1583030676_02e07ddabe.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example.badliar.Audioplayer_1583030676_02e07ddabe.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local broadcasts sent back: success arrives as LOADED, NOT_LOADED, SAVED or
     * EXPANDED, and every failure or cancel arrives as ERROR with the status in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.example.badliar.Audioplayer_1583030676_02e07ddabe.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.badliar.Audioplayer_1583030676_02e07ddabe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.example.badliar.Audioplayer_1583030676_02e07ddabe.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.badliar.Audioplayer_1583030676_02e07ddabe.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.example.badliar.Audioplayer_1583030676_02e07ddabe.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions, so they must be used through these
     * constants and not built from getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.example.badliar.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.badliar.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.badliar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.badliar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.badliar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.example.badliar.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.badliar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.badliar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.example.badliar.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This is static, so it outlives any one service instance. It is replaced only when a load or
     * expand succeeds, and it is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand sets them on the main thread while
     * onHandleIntent reads them on the worker thread. Once cancelled is set to true, nothing
     * resets it, so every later load or expand in this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate, so the broadcast helpers work only once the service has been created.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each load or save replaces the loader and each expand replaces the expander; onStartCommand
     * and onDestroy read them on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String fileName) {

        // Naming the class makes the intent explicit, so it reaches only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, because maxAge <= 0
        // accepts any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;

    }

    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // While a save is running, its loader is left alone so the save can finish. The expander
        // is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {

            // Only a loader that has not finished is cancelled; a LOADED or FAILED state is left
            // as it is.
            if (loader != null &&
                    (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                            || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

        }

        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }

        // The IntentService teardown comes last, after the helpers have been told to stop.
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            // A null intent changes no status and sends nothing.
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Written before the filename check, so readers see LOADING even for a request that
            // fails at once.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of one day applies only when the extra is absent. buildLoadIntent always
            // sends 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                // The filename may be empty here, and an empty string is still put as the extra
                // because only null is left out.
                broadcastError(filename, null);
                return;

            }

            // When loadPlaylist returns normally, it has already set FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING.
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Any of these three conditions makes the load count as cancelled, even if a playlist
            // was built.
            if (cancelled || (loader != null && loader.isReady()) ||
                    (expander != null && expander.isCancelled())) {

                // This overwrites whatever status loadPlaylist set, so a cancelled load reports
                // CANCELLED_LOADING even after FRESH.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (playlist != null) {

                // The status stays FRESH from loadPlaylist; broadcastPlaylistLoaded also makes
                // this the current playlist.
                broadcastPlaylistLoaded(filename, playlist);

            } else {

                broadcastPlaylistNotLoaded(filename);

            }

        } else if (ACTION_EXPAND.equals(action)) {

            // Set before checking for a current playlist, so even an expand with no input shows
            // EXPANDING first.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Resources resources;

            // Expanding requires a current playlist set by an earlier successful load or expand.
            // Without one, the result is ERROR_EXPANDING.
            Playlist inputPlaylist = getCurrentPlaylist();

            if (inputPlaylist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;

            }

            // A missing extra gives resource id 0, which is passed straight to getStringArray.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // The same FILENAME extra names the output file when saving after expansion.
            final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test. savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !("".equals(outputFilename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that came before this request started is reported before any resources are
            // read.
            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                playlist = null;

            } else if (inputPlaylist != null && (resources = getResources()) != null) {

                // A new expander per request replaces the previous one, so a later CANCEL reaches
                // this one.
                expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);

                if (expander != null) {

                    final String [] fileNames = resources.getStringArray(filesResId);
                    final String [] titleValues = resources.getStringArray(titlesResId);
                    final String [] descriptionValues = resources.getStringArray(descriptionsResId);
                    final String [] trackTypeValues = resources.getStringArray(trackTypesResId);

                    // The expander starts with the input playlist's track arrays, and then the
                    // resource arrays are handed to addTracks.
                    expander.files = inputPlaylist.files;
                    expander.titles = inputPlaylist.titles;
                    expander.descriptions = inputPlaylist.descriptions;
                    expander.trackTypes = inputPlaylist.trackTypes;

                    // build returns null if a cancel arrived after addTracks, and the check below
                    // then reports the request as cancelled.
                    playlist = expander
                            .addTracks(fileNames, titleValues, descriptionValues, trackTypeValues)
                            .build();

                }

            }

            // A CANCEL handled by onStartCommand during expansion is detected here, before success
            // is reported.
            if (expander != null && expander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                return;

            }

            if (playlist != null) {

                // broadcastPlaylistExpanded then makes the expanded playlist current, so a later
                // EXPAND builds on it.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);

                // The save runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
                // before PLAYLIST_SAVED or the save error.
                if (saveAfterExpanding) {
                    // savePlaylist moves the status on to SAVING and then to SAVED or
                    // ERROR_SAVING, so EXPANDED does not stay persisted.
                    savePlaylist(playlist, outputFilename);
                }

            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, inputPlaylist.id);

            }

        } else if (ACTION_SAVE.equals(action)) {

            // Readers of isSavingOrExpanding see SAVING from here until SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            // If the current playlist is null, or the filename is null or empty, the result is
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {

            // Nothing to do here; cancellation is handled in onStartCommand.

        }

    }

    /**
     * This runs on the main thread before the intent is queued. CANCEL must be handled here to
     * reach a request that is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // Raised before the intent is queued, so the request running now sees it at its next
            // check.
            cancelled = true;

            if (loader != null) {
                // Cancels whatever loader is held, even one made for saving; save itself never
                // reads the state.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf destroys the service, and IntentService's onDestroy quits its looper, so
            // requests still queued are dropped.
            stopSelf();

        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * The field and the persisted value are updated together. Broadcasts read the field, and other
     * components read the persisted value.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        // Both values are written together, under the single key STATUS.
        persistStatus("STATUS", newStatus);

    }

    private void savePlaylist(Playlist playlist, String filename) {

        // The flag starts true, so every path that does not finish the try block, including a
        // rejected argument, reports ERROR_SAVING.
        boolean error = true;

        // Example: a SAVE with no current playlist skips this block and reports ERROR_SAVING with
        // the given filename.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Stored in the field, so onDestroy sees it; onDestroy skips cancelling the loader
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Cleared only after SAVED is broadcast, so no path reports both SAVED and
                // ERROR_SAVING.
                error = false;

            } catch (IOException ioException) {

                // The exception is only logged; the ERROR_SAVING broadcast below is the only
                // signal receivers get.
                ioException.printStackTrace();

            }

        }

        if (error) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }

    }

    /**
     * Returns null when the playlist is stale, missing, failed or unreadable, and the recorded
     * status says which. The time is taken before load, so age is measured from the request.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        // Each load gets a new loader, so a CANCEL before this line marks the previous loader, not
        // this one; the cancelled flag still catches it in onHandleIntent.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {

            final long now = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isReady() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {

                long age = now - loader.timestamp;

                // Example: with maxAge 86400000 and a timestamp two hours old, age is 7200000, so
                // the playlist is FRESH. A timestamp in the future gives a negative age, which
                // counts as STALE unless maxAge <= 0.
                if (!(maxAge <= 0 || (age >= 0 && age <= maxAge))) {

                    // No playlist is built for a stale file, and the current playlist is left as
                    // it was.
                    setStatus(PlaylistStatus.STALE);

                } else {

                    // Built from the loader's fields, so the new playlist shares the arrays parsed
                    // from the file.
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);

                }

            }

        } catch (FileNotFoundException fileNotFoundException) {

            // This catch must come before IOException, because FileNotFoundException is a subclass
            // of it.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException ioException) {

            ioException.printStackTrace();
            // Covers both read errors and JSON errors, which load rethrows as IOException.
            setStatus(PlaylistStatus.ERROR_LOADING);

        }

        return playlist;

    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Static and shared by every instance, so a service started again after a stop still
        // expands and saves the last playlist.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        // The common start of every ACTION_ constant above; appending broadcast.PLAYLIST_LOADED,
        // for example, gives ACTION_PLAYLIST_LOADED.
        return "com.example.badliar.Audioplayer_1583030676_02e07ddabe.PlaylistManager.";
    }

    private void persistStatus(String statusField, PlaylistStatus status) {

        // The preferences file name must match the one in readStatus.
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.badliar.Audioplayer_1583030676_02e07ddabe.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {

                // The enum's name is stored so readStatus can turn it back with valueOf.
                editor.putString(statusField, status.name());
                // commit() writes synchronously, which is acceptable on the worker thread and
                // means the value is on disk before the broadcast.
                editor.commit();

            }

        }

    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This is the same private preferences file persistStatus writes, opened through any
        // ContextWrapper such as an activity.
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences("com.example.badliar.Audioplayer_1583030676_02e07ddabe.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;

    }

    static boolean isLoading(ContextWrapper contextWrapper) {

        // Reads the persisted value, which keeps the last status set by any instance until the
        // next setStatus.
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING counts as loading here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        // SAVING covers both a SAVE request and the save that follows an expansion.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);

    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        // A null playlist sends nothing and leaves the current playlist unchanged.
        if (playlist != null) {

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending, so receivers calling
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            // The playlist's id may be null, in which case a null extra is stored.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(intent);

        }

    }

    private void broadcastPlaylistNotLoaded(String filename) {

        // Unlike broadcastPlaylistLoaded, this does not touch the current playlist, so the
        // previous one stays.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status gives the reason the load failed, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);

    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);

    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the current playlist is replaced before the broadcast is sent.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(intent);

        }

    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The filename and playlist id are added only when they are non-null, so receivers must
        // handle them being absent.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);

    }

}
