package com.telberia.tamiaulia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and tags, and its tracks. It is saved to and loaded from an app file
 * through PlaylistFile, and built from string arrays through PlaylistExpander.
 */
public class Playlist {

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
    }

    public String id;
    public String name;
    public String title;
    public String artist;
    public String album;
    public String genre;
    public final List<Track> tracks = new ArrayList<Track>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        artist = json.optString("artist", null);
        album = json.optString("album", null);
        genre = json.optString("genre", null);
        JSONArray trackArray = json.optJSONArray("tracks");
        for (int i = 0; i < trackArray.length(); i++) {
            JSONObject track = trackArray.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("trackType", null)));
        }
    }

    /**
     * A playlist in an app file, as JSON with the time it was saved.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Set to CANCELLED from another thread while load runs, it stops the load.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the app file; a content that is not a playlist leaves the state FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            }
            if (isCancelled())
                return;
            try {
                JSONObject loaded = new JSONObject(text.toString());
                timestamp = loaded.getLong("timestamp");
                loaded.getJSONArray("tracks");
                json = loaded;
                state = FileState.FINISHED;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        /**
         * Writes the playlist to the app file, stamped with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                JSONArray trackArray = new JSONArray();
                for (Track track : playlist.tracks) {
                    trackArray.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                JSONObject saved = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("artist", playlist.artist).put("album", playlist.album)
                        .put("genre", playlist.genre).put("tracks", trackArray);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = FileState.FINISHED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist of the given id and name from string arrays, a track for each file.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        /**
         * Set to CANCELLED through cancel() from another thread while expand runs, it stops it.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String title;
        public String artist;
        public String album;
        public String genre;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds a track for each file, with the title, description and track type at its index.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled())
                state = ExpanderState.FINISHED;
            return this;
        }

        public Playlist build() {
            playlist.title = title;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
