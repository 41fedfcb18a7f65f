/*
 * Keeps every item in one map keyed by type in the upper 32 bits and id in the lower. The map is
 * loaded from the JSON file when the library is built, and written back only when sync is called:
 * first to a temporary file, which is then renamed over the old one, so changes made since the
 * last sync are lost without that call. scan walks the folder tree recursively and matches files
 * to existing rows through a Scan index keyed by type and full path; it reads a file's tags again
 * only when the file's modification time or size has changed. Rows taken from disk that the walk
 * did not meet are then removed, and prune drops the albums, artists and genres that no track
 * refers to any more. Tracks point by id to their album, artist, genre and folder rows, and
 * children, items and search follow these links, sorting by the native sort codes and filtering on
 * one numeric property. Every method MediaLibrary offers its callers is synchronized on the
 * instance.
 */
package mediadb;

import com.google.gson.Gson;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Stand-in for the native media database library "aalinqmediadb" (not in the tree): one database opened on a
 * folder (dbPath). It scans a music folder, reading each audio file's tags with the jaudiotagger library (ID3,
 * RIFF INFO, Vorbis, MP4 ...), groups tracks into albums, artists, genres and folders, keeps playlists, covers and
 * the plugins' cache items, answers the queries of db.localdb.MediaDB and keeps its data as JSON under dbPath.
 * Types and property numbers are the codes of IMediaDB.CATEGORY_TYPE and CATEGORY_ITEM_PROPERTY.
 */
final class MediaLibrary {

    static final int SONGS = 2, ALBUMS = 3, ARTISTS = 4, GENRES = 5, FOLDERS = 6, COVERS = 7, PLAYLISTS = 8,
            TRACKS = 10, CACHE_ITEMS = 100;
    static final int P_ARTIST = 0, P_GENRE = 1, P_ALBUM = 2, P_BIT_RATE = 4, P_YEAR = 5, P_SAMPLE_RATE = 6,
            P_CHANNELS = 7, P_DURATION = 8, P_SIZE = 9, P_RATING = 10, P_NUMBER = 11, P_URL = 12, P_FILENAME = 13,
            P_LAST_TIME_LISTENED = 15, P_MIME_TYPE = 16, P_FOLDER_ID = 17, P_CREATION_DATE = 18,
            P_NEEDS_PARSING = 19, P_TITLE = 21, P_META = 22, P_COVER_SIZE = 25, P_COVER_OFFSET = 26, P_COVER_ID = 31;
    /** Native sort codes (see MediaDB.getNativeSortType). */
    private static final int SORT_TITLE = 0, SORT_FILENAME = 1, SORT_TRACKNUM = 2, SORT_ALBUM = 3,
            SORT_LAST_TIME_LISTEN = 4, SORT_RATE = 6;
    private static final int COMPARE_EQUAL = 1;
    private static final String DATA_FILE = "mediadb.json";
    /** Extensions and codes of IMediaStream.StreamMimeType, as MediaStream maps them. */
    private static final Map<String, Integer> AUDIO = new HashMap<>();
    private static final Set<String> PLAYLIST_FILES = new HashSet<>(Arrays.asList("m3u", "m3u8", "pls", "asx", "wpl"));
    private static final Set<String> IMAGES = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "gif"));

    static {
        String[] names = {"wav", "mp3", "wma", "ogg", "flac", "fla", "aac", "m4a", "m4b", "m4c"};
        int[] codes = {2, 3, 4, 5, 6, 6, 7, 7, 7, 7};
        for (int i = 0; i < names.length; i++) AUDIO.put(names[i], codes[i]);
        java.util.logging.Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    /** One item of any type. num holds the numeric properties by property code. */
    static final class Row {
        int id;
        int type;
        String title = "";
        String meta = "";
        /** Folder holding the file (tracks, covers, playlists, folders); the key of a cache item is its title. */
        String path = "";
        String file = "";
        String artist = "";
        String album = "";
        String genre = "";
        /** Parent folder of a folder or cover, parent of a cache item. */
        int parent = -1;
        int albumId = -1;
        int artistId = -1;
        int genreId = -1;
        long modified;
        TreeMap<Integer, Long> num = new TreeMap<>();
        int[] tracks = new int[0];

        long num(int property, long def) {
            Long value = num.get(property);
            return value == null ? def : value;
        }

        String fullPath() {
            return new File(path, type == TRACKS ? file : title).getPath();
        }
    }

    /** What is kept on disk. */
    private static final class Data {
        int nextId = 1;
        /** Playlists are numbered on their own: 0 is "On The Go", the ones added follow from 1. */
        int nextPlaylistId = 1;
        int nextCacheId = 0x80000;
        List<Row> rows = new ArrayList<>();
    }

    private final File dataFile;
    private final Charset tagCharset;
    private final Data data;
    /** Rows by type and id (playlist ids overlap the others'). */
    private final Map<Long, Row> rows = new LinkedHashMap<>();

    MediaLibrary(String dbPath, String encoding) {
        dataFile = new File(dbPath, DATA_FILE);
        Charset charset = null;
        try {
            charset = encoding == null ? null : Charset.forName(encoding);
        } catch (RuntimeException ignored) {
        }
        tagCharset = charset;
        Data loaded = null;
        if (dataFile.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), "UTF-8")) {
                loaded = new Gson().fromJson(reader, Data.class);
            } catch (IOException | RuntimeException ignored) {
            }
        }
        data = loaded != null ? loaded : new Data();
        for (Row row : data.rows) rows.put(key(row.type, row.id), row);
        if (loaded == null) {
            // playlist 0, "On The Go": the playing-now list StreamService fills and plays by default
            Row onTheGo = new Row();
            onTheGo.type = PLAYLISTS;
            onTheGo.title = "On The Go";
            rows.put(key(PLAYLISTS, 0), onTheGo);
        }
    }

    private static long key(int type, int id) {
        return (long) type << 32 | id & 0xFFFFFFFFL;
    }

    synchronized void sync() {
        data.rows = new ArrayList<>(rows.values());
        File tmp = new File(dataFile.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")) {
            new Gson().toJson(data, writer);
        } catch (IOException e) {
            return;
        }
        tmp.renameTo(dataFile);
    }

    synchronized Row get(int type, int id) {
        return rows.get(key(type, id));
    }

    private List<Row> all(int type) {
        List<Row> list = new ArrayList<>();
        for (Row row : rows.values()) if (row.type == type) list.add(row);
        return list;
    }

    private Row add(int type, String title) {
        Row row = new Row();
        row.type = type;
        row.id = type == CACHE_ITEMS ? data.nextCacheId++ : type == PLAYLISTS ? data.nextPlaylistId++ : data.nextId++;
        row.title = title == null ? "" : title;
        rows.put(key(type, row.id), row);
        return row;
    }

    // ---- scanning ----

    /** Makes the database mirror the folder: new and changed files are read, vanished ones dropped. */
    synchronized int scan(String path) {
        File root = new File(path);
        if (!root.isDirectory()) return -1;
        Scan scan = new Scan();
        int tracks = walk(scan, root.getAbsoluteFile(), -1);
        for (Row row : new ArrayList<>(rows.values())) {
            boolean fromDisk = row.type == TRACKS || row.type == FOLDERS || row.type == COVERS
                    || row.type == PLAYLISTS && row.num(P_FOLDER_ID, -1) != -1;
            if (fromDisk && !scan.seen.contains(row)) remove(row);
        }
        prune();
        return tracks;
    }

    private final class Scan {
        final Set<Row> seen = new HashSet<>();
        final Map<String, Row> byPath = new HashMap<>();

        Scan() {
            for (Row row : rows.values()) {
                if (row.type == TRACKS || row.type == FOLDERS || row.type == COVERS || row.type == PLAYLISTS)
                    byPath.put(row.type + ":" + row.fullPath(), row);
            }
        }

        Row find(int type, File file) {
            Row row = byPath.get(type + ":" + file.getPath());
            if (row != null) seen.add(row);
            return row;
        }
    }

    /** Returns the number of tracks under dir; folders without tracks are dropped. */
    private int walk(Scan scan, File dir, int parentId) {
        Row folder = scan.find(FOLDERS, dir);
        if (folder == null) {
            folder = add(FOLDERS, dir.getName());
            folder.path = dir.getParent() == null ? "" : dir.getParent();
            scan.seen.add(folder);
        }
        folder.parent = parentId;
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        int count = 0;
        List<Row> covers = new ArrayList<>();
        for (File file : files) {
            String ext = extension(file.getName());
            if (file.isDirectory()) {
                count += walk(scan, file, folder.id);
            } else if (AUDIO.containsKey(ext)) {
                Row track = scan.find(TRACKS, file);
                if (track == null) {
                    track = add(TRACKS, "");
                    track.path = dir.getPath();
                    track.file = file.getName();
                    track.num.put(P_CREATION_DATE, System.currentTimeMillis() / 1000);
                    scan.seen.add(track);
                }
                if (track.modified != file.lastModified() || track.num(P_SIZE, -1) != file.length()) {
                    readTags(track, file);
                }
                track.num.put(P_FOLDER_ID, (long) folder.id);
                count++;
            } else if (PLAYLIST_FILES.contains(ext)) {
                Row playlist = scan.find(PLAYLISTS, file);
                if (playlist == null) {
                    playlist = add(PLAYLISTS, file.getName());
                    playlist.path = dir.getPath();
                    playlist.num.put(P_CREATION_DATE, file.lastModified() / 1000);
                    scan.seen.add(playlist);
                }
                if (playlist.modified != file.lastModified()) {
                    // a new or changed file is parsed again (PlaylistItemLocal.parse)
                    playlist.modified = file.lastModified();
                    playlist.tracks = new int[0];
                    playlist.num.put(P_NEEDS_PARSING, 1L);
                }
                playlist.num.put(P_FOLDER_ID, (long) folder.id);
            } else if (IMAGES.contains(ext)) {
                Row cover = scan.find(COVERS, file);
                if (cover == null) {
                    cover = add(COVERS, file.getName());
                    cover.path = dir.getPath();
                    scan.seen.add(cover);
                }
                cover.parent = folder.id;
                covers.add(cover);
            }
        }
        if (count == 0 && parentId != -1) {
            scan.seen.remove(folder);
            for (Row cover : covers) scan.seen.remove(cover);
        }
        return count;
    }

    private void readTags(Row track, File file) {
        track.modified = file.lastModified();
        track.num.put(P_SIZE, file.length());
        track.num.put(P_MIME_TYPE, (long) AUDIO.get(extension(file.getName())));
        String title = "", artist = "", albumArtist = "", album = "", genre = "";
        try {
            AudioFile audio = AudioFileIO.read(file);
            AudioHeader header = audio.getAudioHeader();
            if (header != null) {
                track.num.put(P_DURATION, Math.round(header.getPreciseTrackLength() * 1000));
                track.num.put(P_BIT_RATE, header.getBitRateAsNumber());
                track.num.put(P_SAMPLE_RATE, (long) header.getSampleRateAsNumber());
                track.num.put(P_CHANNELS, (long) channels(header.getChannels()));
            }
            Tag tag = audio.getTag();
            if (tag != null) {
                title = text(tag, FieldKey.TITLE);
                artist = text(tag, FieldKey.ARTIST);
                albumArtist = text(tag, FieldKey.ALBUM_ARTIST);
                album = text(tag, FieldKey.ALBUM);
                genre = text(tag, FieldKey.GENRE);
                track.num.put(P_NUMBER, (long) leadingNumber(text(tag, FieldKey.TRACK)));
                track.num.put(P_YEAR, (long) leadingNumber(text(tag, FieldKey.YEAR)));
                Artwork artwork = tag.getFirstArtwork();
                byte[] picture = artwork != null ? artwork.getBinaryData() : null;
                track.num.put(P_COVER_SIZE, (long) (picture != null ? picture.length : 0));
                track.num.put(P_COVER_OFFSET, 0L);
            }
        } catch (Exception | LinkageError ignored) {
            // unreadable tags: the file name stands for the title
        }
        track.title = title.isEmpty() ? stripExtension(file.getName()) : title;
        track.artist = artist;
        track.album = album;
        track.genre = genre;
        track.artistId = group(ARTISTS, artist, null).id;
        track.genreId = group(GENRES, genre, null).id;
        Row albumRow = group(ALBUMS, album, albumArtist.isEmpty() ? artist : albumArtist);
        track.albumId = albumRow.id;
        if (albumRow.artistId == -1) albumRow.artistId = track.artistId;
    }

    /** The album, artist or genre row of that name (and album artist), made if missing. */
    private Row group(int type, String title, String artist) {
        for (Row row : rows.values()) {
            if (row.type == type && row.title.equals(title) && (artist == null || artist.equals(row.artist))) return row;
        }
        Row row = add(type, title);
        if (artist != null) row.artist = artist;
        return row;
    }

    /** Text of a tag field; 8-bit text (ID3v1, ID3v2 ISO-8859-1 frames, RIFF INFO) is read in the DB's encoding. */
    private String text(Tag tag, FieldKey key) {
        String value;
        TagField field;
        try {
            value = tag.getFirst(key);
            field = tag.getFirstField(key);
        } catch (RuntimeException e) {
            return "";
        }
        value = value == null ? "" : value.replace('\0', ' ').trim();
        String format = tag.getClass().getSimpleName();
        boolean unicode = format.contains("Vorbis") || format.contains("Flac") || format.contains("Mp4")
                || format.contains("Asf") || format.contains("Aiff")
                || field instanceof AbstractID3v2Frame && ((AbstractID3v2Frame) field).getBody().getTextEncoding() != 0;
        if (unicode || tagCharset == null) return value;
        boolean high = false;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 0xFF) return value;
            high |= value.charAt(i) >= 0x80;
        }
        return high ? new String(value.getBytes(Charset.forName("ISO-8859-1")), tagCharset) : value;
    }

    synchronized byte[] embeddedCover(int trackId) {
        Row track = get(TRACKS, trackId);
        if (track == null) return null;
        try {
            Tag tag = AudioFileIO.read(new File(track.path, track.file)).getTag();
            Artwork artwork = tag != null ? tag.getFirstArtwork() : null;
            return artwork != null ? artwork.getBinaryData() : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    private static int channels(String channels) {
        if (channels == null) return 0;
        String lower = channels.toLowerCase(Locale.US);
        if (lower.contains("mono")) return 1;
        if (lower.contains("stereo") || lower.contains("dual")) return 2;
        return leadingNumber(channels);
    }

    private static int leadingNumber(String text) {
        int i = 0;
        while (i < text.length() && Character.isDigit(text.charAt(i)) && i < 9) i++;
        return i == 0 ? 0 : Integer.parseInt(text.substring(0, i));
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    // ---- changes ----

    private void remove(Row row) {
        rows.remove(key(row.type, row.id));
        if (row.type == TRACKS) {
            for (Row playlist : all(PLAYLISTS)) {
                int[] kept = new int[playlist.tracks.length];
                int n = 0;
                for (int id : playlist.tracks) if (id != row.id) kept[n++] = id;
                playlist.tracks = Arrays.copyOf(kept, n);
            }
        }
    }

    /** Drops albums, artists and genres left without tracks, and covers of dropped folders. */
    private void prune() {
        Set<Integer> used = new HashSet<>();
        for (Row track : all(TRACKS)) {
            used.add(track.albumId);
            used.add(track.artistId);
            used.add(track.genreId);
        }
        for (Row row : new ArrayList<>(rows.values())) {
            boolean group = row.type == ALBUMS || row.type == ARTISTS || row.type == GENRES;
            if (group && !used.contains(row.id) || row.type == COVERS && row.parent != -1 && get(FOLDERS, row.parent) == null) {
                rows.remove(key(row.type, row.id));
            }
        }
    }

    synchronized void removeItem(int type, int id) {
        Row row = get(type, id);
        if (row != null) {
            remove(row);
            if (type == TRACKS) prune();
        }
    }

    /**
     * A track the callers name by folder and file name (their key: a song id, track URL, video id ...), with
     * its tags and then year, track number, duration and size, as every caller passes them. The same folder
     * and file name again updates that track. The folder gets a row of its own, made if missing: callers find
     * their tracks by folder, then file name.
     */
    synchronized int addTrack(String folder, String file, String title, String artist, String album, String genre,
                              int year, int number, int duration, int size) {
        Row track = null;
        for (Row row : all(TRACKS)) if (row.file.equals(file) && samePath(row.path, folder)) track = row;
        if (track == null) {
            track = add(TRACKS, title);
            track.num.put(P_CREATION_DATE, System.currentTimeMillis() / 1000);
        }
        track.title = title;
        track.path = folder;
        track.file = file;
        track.artist = artist;
        track.album = album;
        track.genre = genre;
        track.num.put(P_YEAR, (long) year);
        track.num.put(P_NUMBER, (long) number);
        track.num.put(P_DURATION, (long) duration);
        track.num.put(P_SIZE, (long) size);
        Row dir = null;
        for (Row row : all(FOLDERS)) if (samePath(row.fullPath(), folder)) dir = row;
        if (dir == null) {
            File path = new File(absolute(folder));
            dir = add(FOLDERS, path.getName());
            dir.path = path.getParent() == null ? "" : path.getParent();
        }
        track.num.put(P_FOLDER_ID, (long) dir.id);
        Integer mime = AUDIO.get(extension(file));
        track.num.put(P_MIME_TYPE, (long) (mime == null ? 0 : mime));
        track.artistId = group(ARTISTS, artist, null).id;
        track.genreId = group(GENRES, genre, null).id;
        Row albumRow = group(ALBUMS, album, artist);
        track.albumId = albumRow.id;
        if (albumRow.artistId == -1) albumRow.artistId = track.artistId;
        prune();
        return track.id;
    }

    /** A folder as FolderItemLocal gives its full path: a relative one ("root_folder") from the root. */
    private static String absolute(String folder) {
        return new File("", folder).toPath().normalize().toString();
    }

    private static boolean samePath(String a, String b) {
        return absolute(a).equals(absolute(b));
    }

    /** A playlist: caption is the folder of its file (may be null), description its title (file name). */
    synchronized int addPlaylist(String caption, String description) {
        Row row = add(PLAYLISTS, description);
        row.path = caption == null ? "" : caption;
        row.num.put(P_CREATION_DATE, System.currentTimeMillis() / 1000);
        return row.id;
    }

    /** A cover file or address; an address is kept as a path ("/http:/host/a.jpg"), as CoverItemLocal reads it. */
    synchronized int addCover(String cover) {
        File file = new File(cover);
        String path = file.getParent() == null ? "" : file.getParent();
        if (!file.isAbsolute()) path = File.separator + path;
        for (Row row : all(COVERS)) {
            if (row.path.equals(path) && row.title.equals(file.getName())) return row.id;
        }
        Row row = add(COVERS, file.getName());
        row.path = path;
        return row.id;
    }

    /** A cache item keyed by its name; the same key again updates it. */
    synchronized int addCacheItem(String key, int length, int parent, int type) {
        Row row = null;
        for (Row item : all(CACHE_ITEMS)) if (item.title.equals(key)) row = item;
        if (row == null) row = add(CACHE_ITEMS, key);
        row.parent = parent;
        row.num.put(P_SIZE, (long) length);
        row.num.put(P_NUMBER, (long) type);
        return row.id;
    }

    synchronized int setProperty(int type, int id, int property, long value) {
        Row row = get(type, id);
        if (row == null) return -1;
        row.num.put(property, value);
        return 1;
    }

    synchronized int setProperty(int type, int id, int property, String value) {
        Row row = get(type, id);
        if (row == null || value == null) return -1;
        switch (property) {
            case P_TITLE: row.title = value; break;
            case P_META: row.meta = value; break;
            case P_ARTIST: row.artist = value; break;
            case P_ALBUM: row.album = value; break;
            case P_GENRE: row.genre = value; break;
            case P_URL: row.path = value; break;
            case P_FILENAME: row.file = value; break;
            default: return -1;
        }
        return 1;
    }

    synchronized int setPlaylistTracks(int id, int[] tracks) {
        Row row = get(PLAYLISTS, id);
        if (row == null) return -1;
        row.tracks = tracks.clone();
        row.num.put(P_NEEDS_PARSING, 0L);
        return 1;
    }

    // ---- queries ----

    /** The track in that folder with that file name (FolderItemLocal.search, a playlist's entries); -1 if none. */
    synchronized int findTrack(String folder, String file) {
        for (Row track : all(TRACKS)) {
            if (track.file.equals(file) && samePath(track.path, folder)) return track.id;
        }
        return -1;
    }

    /** Playlist 0 comes first, ahead of the sorted rest. */
    synchronized int[] items(int type, int sort, int[] filter) {
        List<Row> list = sorted(type == SONGS ? all(TRACKS) : all(type), sort);
        Row onTheGo = type == PLAYLISTS ? get(PLAYLISTS, 0) : null;
        if (onTheGo != null && list.remove(onTheGo)) list.add(0, onTheGo);
        return ids(list, filter);
    }

    /** Items of childType under a parent item; folders give their subtree's tracks when all is set. */
    synchronized int[] children(int type, int parentId, int childType, int sort, boolean all, int[] filter) {
        Row parent = get(type, parentId);
        if (parent == null) return null;
        List<Row> list = new ArrayList<>();
        if (type == PLAYLISTS) {
            for (int id : parent.tracks) if (get(TRACKS, id) != null) list.add(get(TRACKS, id));
            return ids(sort == -1 ? list : sorted(list, sort), filter);
        }
        Set<Integer> folders = new HashSet<>(Collections.singleton(parentId));
        if (type == FOLDERS && all) {
            for (boolean grown = true; grown; ) {
                grown = false;
                for (Row folder : all(FOLDERS)) grown |= folders.contains(folder.parent) && folders.add(folder.id);
            }
        }
        Set<Integer> albums = new HashSet<>();
        for (Row track : all(TRACKS)) if (type == ARTISTS && track.artistId == parentId) albums.add(track.albumId);
        for (Row row : rows.values()) {
            if (row.type != (childType == SONGS ? TRACKS : childType)) continue;
            boolean in;
            switch (type) {
                case ALBUMS: in = row.albumId == parentId; break;
                case ARTISTS: in = childType == ALBUMS ? albums.contains(row.id) : row.artistId == parentId; break;
                case GENRES: in = row.genreId == parentId; break;
                case FOLDERS: in = folders.contains(row.type == TRACKS ? (int) row.num(P_FOLDER_ID, -1) : row.parent); break;
                default: in = false;
            }
            if (in) list.add(row);
        }
        return ids(sorted(list, sort), filter);
    }

    /** Cache items of a parent. */
    synchronized int[] cacheChildren(int parentId) {
        List<Row> list = new ArrayList<>();
        for (Row row : all(CACHE_ITEMS)) if (row.parent == parentId) list.add(row);
        return ids(sorted(list, SORT_TITLE), null);
    }

    /** LIKE: the text holds the pattern (a '%' stands for anything), ignoring case; EQUAL and others: the same text. */
    synchronized int[] search(int type, String pattern, int operator) {
        List<Row> found = new ArrayList<>();
        String like = pattern == null ? "" : pattern.toLowerCase(Locale.ROOT);
        for (Row row : sorted(type == SONGS ? all(TRACKS) : all(type), SORT_TITLE)) {
            String title = row.title.toLowerCase(Locale.ROOT);
            boolean hit = operator == COMPARE_EQUAL || like.isEmpty() ? row.title.equals(pattern) : matches(title, like.split("%", -1));
            if (hit) found.add(row);
        }
        return ids(found, null);
    }

    private static boolean matches(String text, String[] parts) {
        int from = 0;
        for (String part : parts) {
            int at = text.indexOf(part, from);
            if (at < 0) return false;
            from = at + part.length();
        }
        return true;
    }

    /** For each first letter of the titles in title order: the letter in the upper 16 bits, its first position below. */
    synchronized int[] alphabetIndex(int type) {
        List<Row> list = sorted(type == SONGS ? all(TRACKS) : all(type), SORT_TITLE);
        List<Integer> index = new ArrayList<>();
        int last = -1;
        for (int i = 0; i < list.size() && i <= 0xFFFF; i++) {
            String title = list.get(i).title;
            int letter = title.isEmpty() ? '#' : Character.toUpperCase(title.codePointAt(0));
            if (!Character.isLetter(letter) || letter > 0xFFFF) letter = '#';
            if (letter != last) index.add(letter << 16 | i);
            last = letter;
        }
        int[] result = new int[index.size()];
        for (int i = 0; i < result.length; i++) result[i] = index.get(i);
        return result;
    }

    /** The first track of an album with a cover of its own or a picture in its folder, else -1. */
    synchronized int coverTrack(int albumId) {
        for (Row track : all(TRACKS)) {
            if (track.albumId != albumId) continue;
            if (track.num(P_COVER_SIZE, 0) > 0 || track.num(P_COVER_ID, -1) != -1) return track.id;
            for (Row cover : all(COVERS)) if (cover.parent == track.num(P_FOLDER_ID, -1)) return track.id;
        }
        return -1;
    }

    private List<Row> sorted(List<Row> list, final int sort) {
        Comparator<Row> order;
        switch (sort) {
            case SORT_TITLE:
                order = new Comparator<Row>() {
                    @Override
                    public int compare(Row a, Row b) {
                        // cache items go by key as String.compareTo orders them (Cache.getInfo searches them so)
                        return a.type == CACHE_ITEMS ? a.title.compareTo(b.title) : String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title);
                    }
                };
                break;
            case SORT_FILENAME:
                order = new Comparator<Row>() {
                    @Override
                    public int compare(Row a, Row b) {
                        return String.CASE_INSENSITIVE_ORDER.compare(a.file.isEmpty() ? a.title : a.file, b.file.isEmpty() ? b.title : b.file);
                    }
                };
                break;
            case SORT_TRACKNUM:
            case SORT_ALBUM:
                order = new Comparator<Row>() {
                    @Override
                    public int compare(Row a, Row b) {
                        int byAlbum = sort == SORT_ALBUM ? String.CASE_INSENSITIVE_ORDER.compare(a.album, b.album) : 0;
                        return byAlbum != 0 ? byAlbum : Long.compare(a.num(P_NUMBER, 0), b.num(P_NUMBER, 0));
                    }
                };
                break;
            case SORT_LAST_TIME_LISTEN:
            case SORT_RATE:
                final int property = sort == SORT_RATE ? P_RATING : P_LAST_TIME_LISTENED;
                order = new Comparator<Row>() {
                    @Override
                    public int compare(Row a, Row b) {
                        return Long.compare(b.num(property, 0), a.num(property, 0));
                    }
                };
                break;
            default:
                return list;
        }
        List<Row> copy = new ArrayList<>(list);
        Collections.sort(copy, order);
        return copy;
    }

    /** filter: {property, operator, value}, or null; numeric properties are compared for equality. */
    private static int[] ids(List<Row> list, int[] filter) {
        int[] result = new int[list.size()];
        int n = 0;
        for (Row row : list) {
            if (filter == null || row.num(filter[0], 0) == filter[2]) result[n++] = row.id;
        }
        return Arrays.copyOf(result, n);
    }
}
