package com.lordalio.suarahantuseramoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An audio player's playlist and its tracks. The playlist managers save it to and load it from the
 * app's files folder with PlaylistLoader, and add tracks to it with PlaylistBuilder.
 */
final class Playlist {
    String id;
    String name;
    String title;
    String description;
    String author;
    String artist;
    String albumArtist;
    String albumTitle;
    String album;
    String genre;
    String coverImage;
    List<AudioItem> itemList = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Writes a playlist to a file, or reads one back in two steps: open reads the header (the time
     * the file was written) so the caller can judge its age, then read reads the playlist. The file
     * holds that time as a long, then the playlist's strings, the track count and each track's
     * strings. A missing file throws FileNotFoundException, a damaged one IOException. Once
     * cancelled, open, read and write do nothing.
     */
    static final class PlaylistLoader {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the managers cancel from the main thread while the loader works on
         * theirs.
         */
        public volatile State state = State.PENDING;
        /** When the file was written, set by open. */
        public long timestamp;
        private Playlist playlist;
        private String filename;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            this.filename = filename;
            try {
                DataInputStream in = new DataInputStream(context.openFileInput(filename));
                try {
                    timestamp = in.readLong();
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Reads the playlist from the file given to open. Returns null when cancelled.
         */
        Playlist read(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                try {
                    in.readLong();
                    playlist = new Playlist(readString(in), readString(in));
                    playlist.name = readString(in);
                    playlist.description = readString(in);
                    playlist.author = readString(in);
                    playlist.artist = readString(in);
                    playlist.albumArtist = readString(in);
                    playlist.albumTitle = readString(in);
                    playlist.album = readString(in);
                    playlist.genre = readString(in);
                    playlist.coverImage = readString(in);
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        playlist.itemList.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.DONE;
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        void write(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
                try {
                    out.writeLong(System.currentTimeMillis());
                    writeString(out, playlist.id);
                    writeString(out, playlist.title);
                    writeString(out, playlist.name);
                    writeString(out, playlist.description);
                    writeString(out, playlist.author);
                    writeString(out, playlist.artist);
                    writeString(out, playlist.albumArtist);
                    writeString(out, playlist.albumTitle);
                    writeString(out, playlist.album);
                    writeString(out, playlist.genre);
                    writeString(out, playlist.coverImage);
                    out.writeInt(playlist.itemList.size());
                    for (AudioItem item : playlist.itemList) {
                        writeString(out, item.title);
                        writeString(out, item.description);
                        writeString(out, item.location);
                        writeString(out, item.trackType);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.DONE;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Strings may be null, so each is preceded by a flag saying whether it is there. */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }
    }

    /**
     * Builds an expanded playlist: the fields the managers set, plus one track per entry of the
     * arrays given to addTracks. cancel may be called from another thread; addTracks then stops at
     * the next track.
     */
    static final class PlaylistBuilder {
        String id;
        String name;
        String title;
        String description;
        String author;
        String artist;
        String albumArtist;
        String albumTitle;
        String album;
        String genre;
        String coverImage;
        List<AudioItem> itemList = new ArrayList<>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds to itemList one track per file, with the title, description and track type at the
         * same index.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistLoader.State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                itemList.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.artist = artist;
            playlist.albumArtist = albumArtist;
            playlist.albumTitle = albumTitle;
            playlist.album = album;
            playlist.genre = genre;
            playlist.coverImage = coverImage;
            playlist.itemList = itemList;
            if (!isCancelled()) {
                state = PlaylistLoader.State.DONE;
            }
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
