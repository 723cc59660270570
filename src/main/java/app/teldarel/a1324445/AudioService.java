/*
 * Holds the last playlist that PlaylistManager loaded or expanded in one volatile static field;
 * each call of either hook replaces it.
 */
package app.teldarel.a1324445;

/**
 * Stand-in for the app's audio player, which is not part of this project: only the two hooks that
 * the playlist manager calls. Each keeps the playlist handed in, for the player to pick up.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
