package com.telberia.tamiaulia;

/**
 * Stand-in for the app's audio player service, which is not part of this code: it keeps the
 * playlist it is told of, and plays nothing.
 */
public class AudioService {

    static Playlist playlist;

    public static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
