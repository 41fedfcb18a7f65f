package mediadb;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native side (library "aalinqmediadb", not in the tree) of db.localdb.MediaDB: Robolectric, the
 * host here, calls these in place of MediaDB's native methods (registered in src/test/resources/robolectric.properties,
 * which also instruments the package). Each handle is one MediaLibrary; as JNI would, nativeGetItem writes the
 * item's fields into the CategoryItem it is given.
 */
@Implements(className = "com.telvitor.db.localdb.MediaDB", isInAndroidSdk = false)
public class ShadowMediaDB {

    private static final Map<Long, MediaLibrary> OPEN = new HashMap<>();
    private static long sNextHandle = 1;

    /** Field of the item class and the property code it comes from, per item type. */
    private static final Object[] TRACK_FIELDS = {"duration", 8, "trackNum", 11, "favorite", 3, "like", 27, "size", 9,
            "rating", 10, "coverID", 31, "lastTimeListened", 15, "timeAdded", 18, "mimeType", 16, "bitRate", 4,
            "sampleRate", 6, "channels", 7, "year", 5, "folderID", 17, "offline", 29, "coverSize", 25, "coverOffset", 26};
    private static final Object[] PLAYLIST_FIELDS = {"folderID", 17, "lastTrack", 47, "lastTrackPosition", 15,
            "offline", 29, "needsParsing", 19, "coverID", 31};

    private static synchronized MediaLibrary db(long instance) {
        return OPEN.get(instance);
    }

    @Implementation
    protected static synchronized long nativeOpen(String dbPath, String encoding) {
        long handle = sNextHandle++;
        OPEN.put(handle, new MediaLibrary(dbPath, encoding));
        return handle;
    }

    @Implementation
    protected static int nativeClose(long instance) {
        MediaLibrary db;
        synchronized (ShadowMediaDB.class) {
            db = OPEN.remove(instance);
        }
        if (db == null) return -1;
        db.sync();
        return 1;
    }

    @Implementation
    protected static int nativeSync(long instance) {
        MediaLibrary db = db(instance);
        if (db == null) return -1;
        db.sync();
        return 1;
    }

    @Implementation
    protected static int nativeScanDirectory(long instance, String path) {
        MediaLibrary db = db(instance);
        return db == null || path == null ? -1 : db.scan(path);
    }

    @Implementation
    protected static int[] nativeGetItemsByParent(long instance, int parentId) {
        MediaLibrary db = db(instance);
        return db == null ? null : db.cacheChildren(parentId);
    }

    @Implementation
    protected static int[] nativeGetItemsByParent(long instance, int type, int parentId, int childType, int sortType,
                                                  int retrieveType, IMediaDB.SearchFilter filter) {
        MediaLibrary db = db(instance);
        return db == null ? null : db.children(type, parentId, childType, sortType, retrieveType != 0, filter(filter));
    }

    @Implementation
    protected static int[] nativeGetItems(long instance, int type, int sortType, IMediaDB.SearchFilter filter) {
        MediaLibrary db = db(instance);
        return db == null ? null : db.items(type, sortType, filter(filter));
    }

    @Implementation
    protected static void nativeRemoveTrack(long instance, int id) {
        MediaLibrary db = db(instance);
        if (db != null) db.removeItem(MediaLibrary.TRACKS, id);
    }

    @Implementation
    protected static void nativeRemovePlaylist(long instance, int id) {
        MediaLibrary db = db(instance);
        if (db != null) db.removeItem(MediaLibrary.PLAYLISTS, id);
    }

    @Implementation
    protected static void nativeRemoveCacheItem(long instance, int id) {
        MediaLibrary db = db(instance);
        if (db != null) db.removeItem(MediaLibrary.CACHE_ITEMS, id);
    }

    @Implementation
    protected static int nativeAddCacheItem(long instance, String filename, int length, int parentDirID, int type) {
        MediaLibrary db = db(instance);
        return db == null || filename == null ? -1 : db.addCacheItem(filename, length, parentDirID, type);
    }

    @Implementation
    protected static int nativeAddPlaylist(long instance, String caption, String description) {
        MediaLibrary db = db(instance);
        return db == null ? -1 : db.addPlaylist(caption, description);
    }

    @Implementation
    protected static int nativeAddCover(long instance, String cover) {
        MediaLibrary db = db(instance);
        return db == null ? -1 : db.addCover(cover);
    }

    /**
     * What the callers pass in these slots (MediaDBLocal and the plugins hand them through by position): the
     * folder, the file name in it (the caller's key), title, artist, album, genre, year, track number, duration
     * and size.
     */
    @Implementation
    protected static int nativeAddTrack(long instance, String url, String title, String artist, String album,
                                        String genre, String composer, int length, int year, int bookmark, int rate) {
        MediaLibrary db = db(instance);
        return db == null ? -1 : db.addTrack(url, title, artist, album, genre, composer, length, year, bookmark, rate);
    }

    @Implementation
    protected static int nativeSetItemPropertyString(long instance, int type, int id, int property, String value) {
        MediaLibrary db = db(instance);
        return db == null ? -1 : db.setProperty(type, id, property, value);
    }

    @Implementation
    protected static int nativeSetItemMeta(long instance, int type, int id, String meta) {
        MediaLibrary db = db(instance);
        return db == null ? -1 : db.setProperty(type, id, MediaLibrary.P_META, meta);
    }

    @Implementation
    protected static int nativeSetItemProperty(long instance, int type, int id, int property, int value) {
        MediaLibrary db = db(instance);
        return db == null ? -1 : db.setProperty(type, id, property, value);
    }

    @Implementation
    protected static int nativeSetPlaylistTracks(long instance, int playlistID, int[] tracksID) {
        MediaLibrary db = db(instance);
        return db == null || tracksID == null ? -1 : db.setPlaylistTracks(playlistID, tracksID);
    }

    @Implementation
    protected static int nativeFindTrackID(long instance, String artist, String title) {
        MediaLibrary db = db(instance);
        return db == null ? -1 : db.findTrack(artist, title);
    }

    @Implementation
    protected static int[] nativeSearch(long instance, int type, String pattern, int flags) {
        MediaLibrary db = db(instance);
        return db == null ? null : db.search(type, pattern, flags);
    }

    @Implementation
    protected static int[] nativeAlphabetIndex(long instance, int type) {
        MediaLibrary db = db(instance);
        return db == null ? null : db.alphabetIndex(type);
    }

    @Implementation
    protected static byte[] nativeGetEmbeddedCover(long instance, int trackId) {
        MediaLibrary db = db(instance);
        return db == null ? null : db.embeddedCover(trackId);
    }

    @Implementation
    protected static int nativeGetItem(long instance, int type, int id, CategoryItem item) {
        MediaLibrary db = db(instance);
        MediaLibrary.Row row = db == null || item == null ? null : db.get(type, id);
        if (row == null) return -1;
        set(item, "title", row.title);
        set(item, "meta", row.meta);
        switch (type) {
            case MediaLibrary.TRACKS:
                set(item, "albumID", row.albumId);
                set(item, "artistID", row.artistId);
                set(item, "artist", row.artist);
                set(item, "album", row.album);
                set(item, "genre", row.genre);
                set(item, "fileName", row.file);
                set(item, "path", row.path);
                setNumbers(item, row, TRACK_FIELDS);
                break;
            case MediaLibrary.ALBUMS:
                set(item, "artist", row.artist);
                set(item, "artistID", row.artistId);
                set(item, "coverID", row.num(MediaLibrary.P_COVER_ID, -1));
                set(item, "coverTrackID", db.coverTrack(id));
                break;
            case MediaLibrary.FOLDERS:
                set(item, "parent", row.parent);
                set(item, "path", row.path);
                break;
            case MediaLibrary.COVERS:
                set(item, "path", row.path);
                break;
            case MediaLibrary.PLAYLISTS:
                set(item, "path", row.path);
                setNumbers(item, row, PLAYLIST_FIELDS);
                set(item, "creationDate", new Date(row.num(MediaLibrary.P_CREATION_DATE, 0) * 1000));
                break;
            case MediaLibrary.CACHE_ITEMS:
                // addCacheItem's slots: the name is the key, "length" the item's type, "type" the parent's type
                set(item, "key", row.title);
                set(item, "parent", row.parent);
                set(item, "cacheItemType", row.num(MediaLibrary.P_SIZE, 0));
                set(item, "parentType", row.num(MediaLibrary.P_NUMBER, 0));
                break;
        }
        return 1;
    }

    /** The filter's {property, operator, value}, or null. */
    private static int[] filter(IMediaDB.SearchFilter filter) {
        if (filter == null) return null;
        return new int[]{(Integer) read(filter, "name"), (Integer) read(filter, "operator"), (Integer) read(filter, "value")};
    }

    private static void setNumbers(Object item, MediaLibrary.Row row, Object[] fields) {
        for (int i = 0; i < fields.length; i += 2) {
            int property = (Integer) fields[i + 1];
            boolean reference = property == MediaLibrary.P_COVER_ID || property == MediaLibrary.P_FOLDER_ID;
            set(item, (String) fields[i], row.num(property, reference ? -1 : 0));
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static Object read(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field as JNI would, converting numbers to the field's type; an item without the field is left alone. */
    private static void set(Object item, String name, Object value) {
        Field field = field(item.getClass(), name);
        if (field == null) return;
        Class<?> type = field.getType();
        try {
            if (type == int.class) field.setInt(item, ((Number) value).intValue());
            else if (type == long.class) field.setLong(item, ((Number) value).longValue());
            else if (type == boolean.class) field.setBoolean(item, ((Number) value).longValue() != 0);
            else field.set(item, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
