/*
 * Wraps a search result as a category item that stands in for a repository playlist, loaded only
 * when needed. mPlaylistId stays -1 until getTracks resolves a playlist. When the id is known,
 * getTracks loads it from the cache. Otherwise it searches the repository with the token, type and
 * id, stores the result's ID and registers this item as a source. Track, count and
 * listening-position calls then go to the loaded playlist; before that they throw, return an empty
 * array or fall back to CategoryItem. Because playlist is transient, a deserialized item reloads
 * it through mPlaylistId.
 */
package com.telvitor.plugin.pandora.category;

import androidx.annotation.Keep;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.repository.IPandoraRepository;
import com.telvitor.plugin.pandora.utils.PluginUtils;

import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX;
import static com.telvitor.db.IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN;

public class PandoraSourceItem extends CategoryItem implements CacheModel {

    private static final String TAG = PandoraSourceItem.class.getSimpleName();

    /**
     * Shared with any copy made by the copy constructor, which assigns the same reference.
     */
    private final PandoraCover mCover;
    private ModuleType mModuleType;
    private PandoraSearchItem.Type mMusicType;
    private String mMusicToken;
    private String mPandoraId;
    private String mDescription;
    private long mListenerCount;
    private int mNumOfTracks;
    /**
     * -1 means no repository playlist is known; getTracks sets it after a search, and any failed
     * cache load resets it to -1 so the next non-real-time getTracks searches again.
     */
    private int mPlaylistId = -1;
    /**
     * Loaded playlist the calls below delegate to; transient, so it is not serialized and must be
     * reloaded through mPlaylistId.
     */
    private transient PandoraBasePlaylistItem playlist;
    /**
     * Null means getParent returns this item; being transient, the link is lost on serialization.
     */
    private transient CategoryItem parentItem = null;
    private long mLastModified;

    /**
     * Starts with no playlist (mPlaylistId -1) and no parent, so the first getTracks call has to
     * search the repository.
     */
    public PandoraSourceItem(int id, ModuleType moduleType, PandoraSearchItem.Type musicType, String musicToken, String pandoraId,
                             String name, String description, long listenerCount, PandoraCover cover, int numOfTracks) {
        super(CATEGORY_ITEM_TYPE_PLAYLIST, id);

        this.title = name;
        this.mModuleType = moduleType;
        this.mMusicType = musicType;
        this.mMusicToken = musicToken;
        this.mPandoraId = pandoraId;
        this.mListenerCount = listenerCount;
        this.mCover = cover;
        this.mDescription = description;
        mNumOfTracks = numOfTracks;
    }

    @Keep
    public PandoraSourceItem(int ID, PandoraSourceItem source) {
        super(CATEGORY_ITEM_TYPE_PLAYLIST, ID);

        this.title = source.title;
        this.mModuleType = source.mModuleType;
        this.mMusicType = source.mMusicType;
        this.mMusicToken = source.mMusicToken;
        this.mPandoraId = source.mPandoraId;
        this.mDescription = source.mDescription;
        this.mListenerCount = source.mListenerCount;
        this.mCover = source.mCover;
        this.mNumOfTracks = source.mNumOfTracks;
        this.parentItem = source.parentItem;
        this.mPlaylistId = source.mPlaylistId;
        this.mLastModified = source.mLastModified;
    }

    /**
     * Shows the track count when there are no listeners, else a listener count shortened by
     * integer division with strict thresholds: 2,500,000 gives "Listeners: 2M", 1,500 gives
     * "Listeners: 1K", and exactly 1,000 stays "Listeners: 1000".
     */
    private String getListenersText() {
        String listeners;
        if (mListenerCount == 0) {
            listeners = "Tracks: " + mNumOfTracks;
        } else {
            listeners = "Listeners: ";
            if (mListenerCount > 1000000L) {
                listeners += (mListenerCount / 1000000L) + "M";
            } else if (mListenerCount > 1000L) {
                listeners += (mListenerCount / 1000L) + "K";
            } else {
                listeners += Long.toString(mListenerCount);
            }
        }
        return listeners;
    }

    /**
     * Callers check mPlaylistId != -1 first. Does nothing once a playlist is loaded; a failed
     * lookup clears mPlaylistId, and the debug line is logged whether or not the load succeeded.
     */
    private void loadPlaylistFromCache() {
        if (playlist == null) {
            try {
                // the repository may throw MediaDBException without declaring it
                if (false) {
                    throw (MediaDBException) null;
                }
                playlist = PluginUtils.getRepository().getPlaylistAt(mPlaylistId);
            } catch (MediaDBException e) {
                mPlaylistId = -1;
            }
            PandoraLogger.logDebug(TAG, "Load playlist from cache");
        }
    }

    public String getMusicToken() {
        return mMusicToken;
    }

    @Override
    public Category[] getCategories() {
        // Only a songs category is offered, the one type getCategoryItemsCount answers itself.
        return new Category[]{
                new PandoraCategory(CATEGORY_TYPE_SONGS)
        };
    }

    @Override
    public int getCategoryItemsCount(CATEGORY_TYPE type, CATEGORY_RETRIEVE_TYPE retrieveType) {
        try {
            // Songs counts come from the playlist, loaded from the cache here if the id is known;
            // unlike getTracks this never searches, so an unresolved item reports an unknown
            // count.
            if (type == CATEGORY_TYPE_SONGS) {
                if (playlist == null && mPlaylistId != -1) {
                    try {
                        // the repository may throw MediaDBException without declaring it
                        if (false) {
                            throw (MediaDBException) null;
                        }
                        playlist = PluginUtils.getRepository().getPlaylistAt(mPlaylistId);
                    } catch (MediaDBException e) {
                        mPlaylistId = -1;
                    }
                }
                if (playlist != null) {
                    return playlist.getCategoryItemsCount(type, retrieveType);
                } else {
                    // Rethrown unchanged by the catch below through sneakyThrow.
                    throw new UnknownCountException();
                }
            }
            // Any other type uses the base class count.
            return super.getCategoryItemsCount(type, retrieveType);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public CoverCategoryItem getCover() {
        return mCover;
    }

    @Override
    public String[] getExtendedTitle() {
        // Always returns a one-element array: the listener text, or the description for the -6
        // marker.
        String text;
        // a listener count of -6 marks items that show their description instead
        if (mListenerCount != -6L) {
            text = getListenersText();
        } else {
            text = mDescription;
        }
        return new String[]{text};
    }

    @Override
    public String getKey() {
        // The music token serves as the key, so items built from the same token share a key.
        return getMusicToken();
    }

    @Override
    public int[] getMoreTracks(CATEGORY_SORT_TYPE type, CATEGORY_RETRIEVE_TYPE retrieveType, OPERATION_PRIORITY priority) throws MediaDBException {
        // Does not load the playlist itself; until another call has loaded it, there are no more
        // tracks to give.
        if (playlist != null) {
            return playlist.getMoreTracks(type, retrieveType, priority);
        }
        return new int[0];
    }

    @Override
    public CategoryItem getParent() {
        // An item with no parent set reports itself as its own parent.
        return parentItem != null ? parentItem : this;
    }

    @Override
    public long getPropertyLong(CATEGORY_ITEM_PROPERTY property) {
        // Only the two listening-position properties are read from the playlist; any other
        // property, or any property while no playlist is loaded, comes from the base class.
        if (mPlaylistId != -1) {
            loadPlaylistFromCache();
        }
        if (playlist != null &&
                (property == CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED
                        || property == CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX)) {
            return playlist.getPropertyLong(property);
        }
        return super.getPropertyLong(property);
    }

    @Override
    public TrackCategoryItem getTrack(int index) {
        try {
            // Only a playlist already in memory is used; without one the lookup fails with
            // NO_ITEM_FOUND rather than loading.
            if (playlist != null) {
                return playlist.getTrack(index);
            }

            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_ITEM_FOUND);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public int[] getTracks(CATEGORY_RETRIEVE_TYPE type, OPERATION_PRIORITY priority) {
        try {
            // A real-time request for an item never resolved fails at once with NO_CACHE_DATA
            // instead of searching.
            if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && mPlaylistId == -1) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
            }

            if (mPlaylistId != -1) {
                loadPlaylistFromCache();
            } else {
                // Search by token, type and id, then record the result's ID so later calls load
                // from the cache instead.
                playlist = PluginUtils.getRepository().searchPlaylist(mMusicToken, mMusicType, mPandoraId);
                PandoraLogger.logDebug(TAG, "Load playlist from network");

                mPlaylistId = playlist.getID();

                // Registered after mPlaylistId is set, so the stored source already carries its
                // playlist id; skipped when the plugin has no repository.
                final IPandoraRepository repository = PluginUtils.getPandoraPlugin().getPandoraRepository();
                if (repository != null) {
                    repository.addSource(this);
                }
            }

            // Null here only after a failed cache load; mPlaylistId is then -1 again and the next
            // non-real-time call searches.
            if (playlist != null) {
                return playlist.getTracks(type, priority);
            }

            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_ITEM_FOUND);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public CATEGORY_TYPE getType() {
        // A module type takes precedence, so with both set the item is a remote playlist; a music
        // type alone maps to the genres category type; neither gives unknown.
        if (mModuleType != null) {
            return CATEGORY_TYPE_REMOTE_PLAYLISTS;
        } else if (mMusicType != null) {
            return ModuleType.GENRES.getCategoryType();
        }
        return CATEGORY_TYPE_UNKNOWN;
    }

    @Override
    public long setPropertyLong(CATEGORY_ITEM_PROPERTY property, long value) throws MediaDBException {
        // Mirrors getPropertyLong: the two listening-position properties are written to the
        // playlist, everything else to the base class.
        if (mPlaylistId != -1) {
            loadPlaylistFromCache();
        }
        if (playlist != null &&
                (property == CATEGORY_ITEM_PROPERTY_LAST_TIME_LISTENED
                        || property == CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX)) {
            return playlist.setPropertyLong(property, value);
        }
        return super.setPropertyLong(property, value);
    }

    @Override
    public void setTracks(int[] tracks) throws MediaDBException {
        // Tracks go to the loaded playlist, or to the base class when none is loaded; this does
        // not trigger a load.
        if (playlist != null) {
            playlist.setTracks(tracks);
        } else {
            super.setTracks(tracks);
        }
    }

    @Override
    public String toString() {
        // Title and description are left out of the text.
        return "PandoraSourceItem{" +
                "mModuleType=" + mModuleType +
                ", mMusicType=" + mMusicType +
                ", mMusicToken='" + mMusicToken + '\'' +
                ", mPandoraId='" + mPandoraId + '\'' +
                ", mID=" + mID +
                '}';
    }

    public void setParent(CategoryItem parentItem) {
        this.parentItem = parentItem;
    }

    @Override
    public void setLastModified(long mLastModified) {
        this.mLastModified = mLastModified;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
