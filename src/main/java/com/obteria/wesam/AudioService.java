/*
 * Holds one static playlist reference that both callbacks replace, so a loaded playlist and an
 * expanded one are kept the same way. The field is volatile, which makes each replacement visible
 * to other threads.
 */
package com.obteria.wesam;

/**
 * Stand-in for the app's audio player, which is not part of this code: it only keeps the playlist
 * that the playlist manager tells it of as the player's playlist.
 */
public final class AudioService {

    /** The player's playlist. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
