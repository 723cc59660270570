/*
 * Holds a playlist in memory and moves it through two helpers. Storage persists the playlist as a
 * binary private file, and Expander builds one track per file from parallel arrays and URI
 * settings. Each helper exposes a volatile state, so another thread can cancel it between tracks
 * and watch its progress. Tracks are immutable and shared between copies, while a Playlist's own
 * fields are public and mutable. PlaylistManager copies a loaded playlist with the
 * Playlist(Storage, Context) constructor and takes the Expander's result from build.
 */
package app.teldarel.a1324445;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, the parts its tracks' URIs are made of, and its tracks.
 */
public class Playlist {
    /**
     * Every field is final, so playlists made by copying can share the same Track objects.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;
        public final String uri;

        Track(String file, String title, String description, String trackType, String uri) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
            this.uri = uri;
        }
    }

    public String id = "";
    public String title = "";
    public String baseUri = "";
    public String extension = "";
    public String suffix = "";
    /**
     * When set, a track's type is its file extension, in place of extension.
     */
    public boolean trackTypeExtension = false;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private, so empty playlists come only from Storage() and Expander.
     */
    private Playlist() {
    }

    /**
     * Copies each field and moves the tracks into a new list, so adding tracks on either side
     * later does not change the other. The Track objects themselves are shared.
     */
    public Playlist(Storage storage, Context context) {
        Playlist source = storage.playlist;
        id = source.id;
        title = source.title;
        baseUri = source.baseUri;
        extension = source.extension;
        suffix = source.suffix;
        trackTypeExtension = source.trackTypeExtension;
        tracks.addAll(source.tracks);
    }

    /**
     * Reads and writes a playlist as an app's private file: the save time, the playlist's fields,
     * then its tracks. A cancel, made by setting state from another thread, stops a load between
     * two tracks.
     */
    public static class Storage {
        public enum State {IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED}

        /**
         * Volatile because a cancelling thread writes it while the load runs on another.
         */
        public volatile State state = State.IDLE;
        /**
         * Milliseconds since the epoch, set by save or read by load; it is 0 before either runs.
         */
        public long timestamp;
        private final Playlist playlist;

        public Storage() {
            this(new Playlist());
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String name) throws IOException {
            // A state already CANCELLED is kept, so a cancel that comes first stops the load
            // before any track is read, though the header fields are still read.
            if (!isCancelled()) {
                state = State.LOADING;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                timestamp = in.readLong();
                playlist.id = in.readUTF();
                playlist.title = in.readUTF();
                playlist.baseUri = in.readUTF();
                playlist.extension = in.readUTF();
                playlist.suffix = in.readUTF();
                playlist.trackTypeExtension = in.readBoolean();
                // Tracks are appended to the playlist's list, so loading twice into one Storage
                // doubles them. A cancel leaves the tracks read so far.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    playlist.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                // This also covers FileNotFoundException from openFileInput, since it is thrown
                // inside the try. The state becomes FAILED before the exception is passed on.
                state = State.FAILED;
                throw e;
            }
            // After a normal return the state is LOADED or CANCELLED, never FAILED.
            if (!isCancelled()) {
                state = State.LOADED;
            }
        }

        public void save(Context context, String name) throws IOException {
            // save never checks state, so setting CANCELLED does not stop a save.
            state = State.SAVING;
            // Taken before writing, so the stored time is when the save started, and load's caller
            // measures the file's age from it.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.title);
                out.writeUTF(playlist.baseUri);
                out.writeUTF(playlist.extension);
                out.writeUTF(playlist.suffix);
                out.writeBoolean(playlist.trackTypeExtension);
                // The count comes before the tracks, because load's loop reads it first.
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.trackType);
                    out.writeUTF(track.uri);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.SAVED;
        }
    }

    /**
     * Builds a playlist with one track a file. A track's URI is baseUri, the file, suffix and the
     * extension (the track's type when trackTypeExtension is set), the extension behind a dot.
     */
    public static class Expander {
        public enum State {LOADING, EXPANDING, EXPANDED, CANCELLED}

        /**
         * LOADING is the initial state even though an Expander reads no file, and
         * PlaylistManager's onDestroy treats it as cancellable.
         */
        public volatile State state = State.LOADING;
        public String baseUri = "";
        public String extension = "";
        public String suffix = "";
        public boolean trackTypeExtension = false;
        private final Playlist playlist = new Playlist();

        public Expander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * The title, description and type of a file stand at its index in the other arrays. A
         * cancel stops it between two tracks.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = State.EXPANDING;
            }
            // Each of titles, descriptions and trackTypes is indexed by i, so each needs at least
            // files.length entries. trackTypes is read even when trackTypeExtension is off.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // With trackTypeExtension set and trackTypes[i] = "ogg", the extension is "ogg"
                // for this track alone, whatever extension holds.
                String trackExtension = trackTypeExtension ? trackTypes[i] : extension;
                String uri = baseUri + files[i] + suffix + (trackExtension.length() > 0 ? "." + trackExtension : "");
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i], uri));
            }
            if (!isCancelled()) {
                state = State.EXPANDED;
            }
            return this;
        }

        /**
         * Returns the same internal instance on every call, with the settings copied at that
         * moment, so set them before calling. Calling expand again appends to the same track list.
         */
        public Playlist build() {
            playlist.baseUri = baseUri;
            playlist.extension = extension;
            playlist.suffix = suffix;
            playlist.trackTypeExtension = trackTypeExtension;
            return playlist;
        }
    }
}
