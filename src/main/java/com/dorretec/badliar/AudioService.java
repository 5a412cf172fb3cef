/*
 * Holds in a static field the last playlist that PlaylistManager loaded or expanded; both entry
 * points simply replace it.
 */
package com.dorretec.badliar;

/**
 * Stand-in for the player, which is not part of this audio layer: the playlist manager hands it
 * each playlist that it loads or expands, and it keeps that one as the playlist it plays.
 */
public class AudioService {

    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

}
