/*
 * Holds a playlist and its tracks, and compares playlists by value, tracks included. PlaylistFile
 * reads and writes one playlist as JSON in the app's files folder along with a saved time. It
 * tracks its progress in a volatile state that another thread may set to CANCELLED.
 * PlaylistExpander builds a new playlist from parallel arrays and stops adding tracks once it is
 * cancelled. The expanded result is what AudioService.onPlaylistExpanded receives.
 */
package com.obteria.wesam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A playlist: its description and its tracks. */
public class Playlist {

    public String id;
    public String title;
    public String author;
    public String genre;
    public String album;
    public String artwork;
    /**
     * The list reference is final but the list itself is mutable, and it is compared in order by
     * equals.
     */
    public final List<Track> tracks = new ArrayList<>();

    /** One track: its file, title, description and track type. */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }

        @Override
        public boolean equals(Object o) {
            // Two tracks are equal when all four fields match, with two nulls counting as equal.
            if (!(o instanceof Track)) return false;
            Track other = (Track) o;
            return Objects.equals(file, other.file) && Objects.equals(title, other.title)
                    && Objects.equals(description, other.description)
                    && Objects.equals(trackType, other.trackType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(file, title, description, trackType);
        }
    }

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** The playlist that the file has loaded. */
    public Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.title);
        author = file.playlist.author;
        genre = file.playlist.genre;
        album = file.playlist.album;
        artwork = file.playlist.artwork;
        tracks.addAll(file.playlist.tracks);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist)) return false;
        Playlist other = (Playlist) o;
        return Objects.equals(id, other.id) && Objects.equals(title, other.title)
                && Objects.equals(author, other.author) && Objects.equals(genre, other.genre)
                && Objects.equals(album, other.album) && Objects.equals(artwork, other.artwork)
                && tracks.equals(other.tracks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, author, genre, album, artwork, tracks);
    }

    /**
     * A playlist file in the app's files folder: the playlist as JSON and the time it was saved.
     */
    public static class PlaylistFile {

        public enum FileState { NEW, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * The state is volatile so that a CANCELLED set by another thread is seen by a load that
         * is in progress.
         */
        public volatile FileState state = FileState.NEW;
        /** When the file was saved, in ms. */
        public long timestamp;
        /**
         * This stays null until a load completes, unless the PlaylistFile(Playlist) constructor
         * set it.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Reads the file; FileNotFoundException when it is missing, IOException when unreadable. */
        public void load(Context context, String filename) throws IOException {
            // A file that was cancelled before loading began returns at once and stays CANCELLED.
            if (isCancelled()) return;
            state = FileState.RUNNING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                // The buffer is sized from the file's length on disk, and readFully then fills
                // exactly that many bytes.
                byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
                in.readFully(data);
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                // save leaves out keys whose value is null, because put with a null value removes
                // the key. optString with a null fallback then turns a missing key back into null,
                // so null fields survive the round trip.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null));
                loaded.author = json.optString("author", null);
                loaded.genre = json.optString("genre", null);
                loaded.album = json.optString("album", null);
                loaded.artwork = json.optString("artwork", null);
                // The tracks key is required. getJSONArray throws when it is missing, and the
                // catch turns that into an IOException.
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // A cancel during parsing returns normally and leaves playlist, timestamp and the
                // CANCELLED state untouched.
                if (isCancelled()) return;
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = FileState.DONE;
            } catch (IOException | JSONException e) {
                // A cancel keeps CANCELLED even when the load also failed, and the exception is
                // still thrown. A JSONException is wrapped so callers handle IOException only,
                // while FileNotFoundException from openFileInput passes through as it is.
                if (!isCancelled()) state = FileState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Writes the playlist and the time of saving. */
        public void save(Context context, String filename) throws IOException {
            // save does not check for cancellation and sets RUNNING even over CANCELLED. It needs
            // playlist to be set, or it throws NullPointerException.
            state = FileState.RUNNING;
            // MODE_PRIVATE replaces any earlier content of the file.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // The same time is kept in the field and written into the JSON.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("genre", playlist.genre)
                        .put("album", playlist.album).put("artwork", playlist.artwork)
                        .put("tracks", array);
                out.write(json.toString().getBytes("UTF-8"));
                state = FileState.DONE;
            } catch (IOException | JSONException e) {
                state = FileState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /** Builds an expanded playlist with one track for each entry of the files array. */
    public static class PlaylistExpander {

        public enum ExpanderState { NEW, RUNNING, CANCELLED, DONE }

        /**
         * The state is volatile so that cancel from another thread stops a running expand at its
         * next check.
         */
        public volatile ExpanderState state = ExpanderState.NEW;
        public String author;
        public String genre;
        public String album;
        public String artwork;
        /**
         * This one playlist is created in the constructor and filled by every expand, and build
         * returns it each time.
         */
        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Adds a track for each file, with the entries at the same index of the other arrays. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel that comes before the start leaves the playlist untouched and the state
            // CANCELLED.
            if (isCancelled()) return this;
            state = ExpanderState.RUNNING;
            // The cancel check runs before each track, so a cancel partway through keeps the
            // tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The files array sets the track count, and a shorter array gives null for the
                // missing entries. For example, three files with two titles give the third track a
                // null title.
                playlist.tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            // DONE is set only when no cancel happened, so a cancelled expander stays CANCELLED.
            if (!isCancelled()) state = ExpanderState.DONE;
            // It returns this so calls can be chained; another call to expand appends more tracks
            // to the same playlist.
            return this;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : null;
        }

        /**
         * The four description fields are copied at build time, so values set after expand still
         * count, and a later build overwrites them on the same Playlist object.
         */
        public Playlist build() {
            playlist.author = author;
            playlist.genre = genre;
            playlist.album = album;
            playlist.artwork = artwork;
            return playlist;
        }
    }
}
