/*
 * Holds one playlist as parallel per-track arrays and carries two helpers that produce it.
 * PlaylistLoader reads or writes the JSON file, and its volatile state lets the manager cancel it
 * from another thread. PlaylistExpander appends more tracks to existing arrays before build
 * creates the new Playlist. toJson and fromJson convert between the arrays and JSON, turning a
 * null array into an absent key and back.
 */
package com.dorretec.badliar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/**
 * A playlist: one entry a track in each of files, titles, descriptions and trackTypes. Its file in
 * the app's private files is a JSON object of id, title, the time it was saved and the four arrays.
 */
public class Playlist {

    final String id;
    final String title;
    final String[] files;
    final String[] titles;
    final String[] descriptions;
    final String[] trackTypes;

    /**
     * Takes the loader's arrays as they are, without copying.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.title, loader.files, loader.titles, loader.descriptions, loader.trackTypes);
    }

    private Playlist(String id, String title, String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        this.id = id;
        this.title = title;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    private static JSONArray toJson(String[] values) {
        // JSONObject.put with a null value removes the key, so a null array is left out of the
        // file and fromJson gives null back for it.
        if (values == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    private static String[] fromJson(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; ++i) {
            // optString turns a non-string element into its string form instead of failing.
            values[i] = array.optString(i);
        }
        return values;
    }

    /**
     * Reads a playlist from its file, or writes one with the current time.
     */
    static class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        /**
         * PlaylistManager writes this on the main thread to cancel, and load reads it on the
         * worker, hence volatile.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * The saved time in milliseconds, set only by load; save writes the current time instead.
         */
        long timestamp;

        private String id;
        private String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistLoader() {
        }

        /**
         * Shares the playlist's arrays rather than copying them, so save writes them as they are.
         */
        PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            files = playlist.files;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        /**
         * True while the loader is still PENDING, that is, before it has run.
         */
        boolean isReady() {
            return state == LoadState.PENDING;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Stops early once the state is
         * CANCELLED.
         */
        void load(Context context, String fileName) throws IOException {

            // A loader cancelled before it ran stays CANCELLED and never opens the file.
            if (state == LoadState.CANCELLED) {
                return;
            }
            // RUNNING is set before the file is opened, so a missing file leaves the state RUNNING
            // when FileNotFoundException propagates.
            state = LoadState.RUNNING;

            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");

            try {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Checked once per read of up to 4096 characters; an early return leaves every
                    // field, including timestamp, unchanged.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }

            try {
                JSONObject json = new JSONObject(text.toString());
                id = json.optString("id", null);
                title = json.optString("title", null);
                // Unlike the other keys, timestamp is required: getLong throws for a missing or
                // non-numeric value, and the load ends with state FAILED.
                timestamp = json.getLong("timestamp");
                files = fromJson(json.optJSONArray("files"));
                titles = fromJson(json.optJSONArray("titles"));
                descriptions = fromJson(json.optJSONArray("descriptions"));
                trackTypes = fromJson(json.optJSONArray("trackTypes"));
            } catch (JSONException jsonException) {
                state = LoadState.FAILED;
                throw new IOException(jsonException);
            }

            // Only a RUNNING state becomes LOADED, so a cancel that arrives during parsing is
            // kept.
            if (state == LoadState.RUNNING) {
                state = LoadState.LOADED;
            }

        }

        void save(Context context, String fileName) throws IOException {

            String text;

            try {
                // Every save stamps the current time, so a saved playlist's age starts again from
                // zero.
                text = new JSONObject()
                        .put("id", id)
                        .put("title", title)
                        .put("timestamp", System.currentTimeMillis())
                        .put("files", toJson(files))
                        .put("titles", toJson(titles))
                        .put("descriptions", toJson(descriptions))
                        .put("trackTypes", toJson(trackTypes))
                        .toString();
            } catch (JSONException jsonException) {
                throw new IOException(jsonException);
            }

            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }

        }

    }

    /**
     * Builds a playlist from the tracks it was given and the ones added to them.
     */
    static class PlaylistExpander {

        enum ExpandState { PENDING, RUNNING, CANCELLED, EXPANDED }

        /**
         * Volatile because PlaylistManager cancels it from the main thread while the worker
         * builds.
         */
        volatile ExpandState state = ExpandState.PENDING;

        /**
         * Package-visible so the manager can seed them with an existing playlist's arrays before
         * addTracks.
         */
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        private final String id;
        private final String title;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        private static String[] append(String[] values, String[] more) {
            if (values == null || more == null) {
                // If either side is null, the other is returned itself with no copy; for example,
                // [a, b] and [c] give the new array [a, b, c].
                return values == null ? more : values;
            }
            String[] result = new String[values.length + more.length];
            System.arraycopy(values, 0, result, 0, values.length);
            System.arraycopy(more, 0, result, values.length, more.length);
            return result;
        }

        /**
         * Synchronized with build and cancel; only PENDING moves to RUNNING, so a cancelled
         * expander stays cancelled even while tracks are still appended.
         */
        synchronized PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        synchronized Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // EXPANDED is set under the same lock as cancel, so a playlist is built only if no
            // cancel came first.
            state = ExpandState.EXPANDED;
            return new Playlist(id, title, files, titles, descriptions, trackTypes);
        }

        synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

    }

}
