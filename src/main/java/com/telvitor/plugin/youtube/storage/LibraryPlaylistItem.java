/*
 * Wraps a stored library playlist, a CategoryItem, so the plugin can show it as a playlist; most
 * properties, the title and stored tracks are passed to the wrapped item, and a few properties are
 * overridden. Artist, alternative id and mutability come from the item's META property, parsed on
 * first use into PlaylistMeta and kept in a transient field. When an alternative id is present,
 * non-real-time track requests load ids through the YouTube repository, merge them after the
 * stored leaf tracks and write the result back through setTracks. setTracks saves cache tracks
 * locally and bumps the creation date when the list changes. Checked exceptions in overrides that
 * declare none are passed on through sneakyThrow.
 */
package com.telvitor.plugin.youtube.storage;

import android.text.TextUtils;

import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.youtube.utils.PluginUtils;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class LibraryPlaylistItem extends BasePlaylistItem {

    private final CategoryItem mItem;
    /**
     * Stays null until the first loadPlaylistMeta call, and stays null if parsing fails, so each
     * later call parses again.
     */
    private transient PlaylistMeta playlistMeta;

    LibraryPlaylistItem(CategoryItem item) {
        super(item.getID());
        mItem = item;
    }

    private boolean isAlternativeIdEmpty() {
        // Reading this property goes through getProperty and so loads the meta; when there is no
        // meta the value is "" and counts as empty.
        return TextUtils.isEmpty(getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID));
    }

    private void loadPlaylistMeta() {
        try {
            if (playlistMeta == null) {
                // The raw META value comes from the wrapped item through the default branch of
                // getProperty; any parsing exception is printed and swallowed, leaving the field
                // null.
                playlistMeta = MetaUtils.fromJson(getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Category[] getCategories() throws MediaDBException {
        try {
            // Any failure to get the songs category is swallowed and reported as NOT_SUPPORTED
            // below.
            return new Category[]{PluginUtils.getPlugin().getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
        } catch (Exception ignored) {
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) {
        try {
            try {
                // Counts only tracks already stored in the wrapped item, read at real-time
                // priority.
                int count = mItem.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, retrieveType, null, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length;
                if (isAlternativeIdEmpty()) {
                    return count;
                } else if (count == 0) {
                    throw new UnknownCountException();
                } else {
                    return count;
                }
            } catch (MediaDBException ignored) {
                throw new UnknownCountException();
            }
        } catch (Throwable t) {
            // Lets UnknownCountException or any other throwable escape unchanged, even though the
            // method declares no exceptions; sneakyThrow always throws, so nothing is returned
            // here.
            throw sneakyThrow(t);
        }
    }

    @Override
    public com.telvitor.db.CoverCategoryItem getCover() throws MediaDBException {
        CoverCategoryItem cover = null;
        try {
            // The wrapped item's own cover is tried first.
            cover = mItem.getCover();
        } catch (Exception e) {
            // MediaDBException may reach here without being declared
            if (!(e instanceof MediaDBException)) {
                // Only a MediaDBException is absorbed; it leaves cover null so the fallback below
                // runs.
                throw e;
            }
        }
        if (cover == null) {
            // Falls back to the cover of the first track; with no tracks the result stays null.
            int[] tracks = getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            if (tracks.length > 0) {
                cover = getTrack(tracks[0]).getCover();
            }
        }
        return cover;
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        // The base class supplies the next batch; stored state changes only when the batch is not
        // empty.
        int[] ids = super.getMoreTracks(type, retrieve_type, priority);
        if (ids.length != 0) {
            updateCreationDate(ids);
            int tracks[] = mItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
            // The new ids are merged after the stored leaf tracks and saved, so later reads
            // include them.
            setTracks(ArrayUtils.merge(tracks, ids));
        }
        return ids;
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY name) {
        switch (name) {
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                loadPlaylistMeta();
                // Missing or unparseable meta yields "" rather than null.
                return playlistMeta != null ? playlistMeta.getArtist() : "";

            case CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID:
                loadPlaylistMeta();
                return playlistMeta != null ? playlistMeta.getAlternativeId() : "";

            case CATEGORY_ITEM_PROPERTY_COVER_URL:
                try {
                    // A null cover throws here; the catch below turns that, and any other failure,
                    // into "".
                    return getCover().getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH);
                } catch (Exception ignored) {
                }
                return "";

            default:
                return mItem.getProperty(name);
        }

    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY name) {
        switch (name) {
            case CATEGORY_ITEM_PROPERTY_SAVE:
            case CATEGORY_ITEM_PROPERTY_DELETE:
            case CATEGORY_ITEM_PROPERTY_FOLLOW:
                return super.getPropertyLong(name);

            case CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS:
                try {
                    // Cache progress is reported as the repository's item timestamp, or 0 when the
                    // repository fails.
                    return PluginUtils.getYoutubeRepository().getItemTimestamp(getID());
                } catch (MediaDBException e) {
                    return 0;
                }

            case CATEGORY_ITEM_PROPERTY_DOWNLOAD:
                // The download state is read from the wrapped item's OFFLINE flag.
                return mItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE);

            case CATEGORY_ITEM_PROPERTY_MUTABLE:
                loadPlaylistMeta();
                if (playlistMeta != null) {
                    // The meta's mutability takes precedence; without meta, the stored property is
                    // used.
                    return playlistMeta.isMutable() ? 1 : 0;
                }
                return mItem.getPropertyLong(name);

            case CATEGORY_ITEM_PROPERTY_LAST_MODIFIED:
                return 0;

            default:
                return mItem.getPropertyLong(name);
        }

    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        // Download is the only capability, and a new list is built on each call.
        ArrayList<IMediaDB.CATEGORY_ITEM_CAPABILITY> arrayList = new ArrayList<>();
        arrayList.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_DOWNLOAD);
        return arrayList;
    }

    @Override
    public String getTitle() {
        return mItem.getTitle();
    }

    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        // Tracks are resolved through the local repository by id, not through the wrapped item.
        return PluginUtils.getLocalRepository().getTrackItem(id);
    }

    @Override
    public int[] getTracks(final IMediaDB.CATEGORY_SORT_TYPE type, final IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve_type, IMediaDB.SearchFilter filter, IMediaDB.OPERATION_PRIORITY priority) {
        try {
            try {
                // A playlist with no alternative id is read only from the wrapped item.
                if (isAlternativeIdEmpty()) {
                    return mItem.getTracks(type, retrieve_type, filter, priority);
                }

                // Real-time requests read only stored tracks; an empty result is raised as
                // NO_CACHE_DATA instead of being returned as empty.
                if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
                    int[] ids = mItem.getTracks(type, retrieve_type, filter, priority);
                    if (ids.length == 0) {
                        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
                    }
                    return ids;
                }
                // Other priorities load ids for the alternative id through the YouTube repository,
                // then merge them after the stored leaf tracks, save them and return the merged
                // list.
                int ids[] = PluginUtils.getYoutubeRepository().loadCategoryItems(getID(), getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID), "", priority, true, false);
                updateCreationDate(ids);
                int tracks[] = mItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
                tracks = ArrayUtils.merge(tracks, ids);
                setTracks(tracks);
                return tracks;
            } catch (MediaDBException e) {
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
    }

    @Override
    public com.telvitor.db.CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY name, String value) throws MediaDBException {
        return mItem.setProperty(name, value);
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY name, long value) throws MediaDBException {
        switch (name) {
            case CATEGORY_ITEM_PROPERTY_SAVE:
            case CATEGORY_ITEM_PROPERTY_DELETE:
                // Save and delete both turn offline off, refresh the local item and re-select the
                // playlists category; the value passed is ignored.
                PluginUtils.getYoutubeRepository().setItemOffline(getID(), false);
                PluginUtils.getLocalRepository().refreshItem(getID());
                PluginUtils.getPlugin().onCategorySelected(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                return 0;

            case CATEGORY_ITEM_PROPERTY_DOWNLOAD:
                // Only 1 requests a download; any other value turns offline off. The toast appears
                // only when the repository reports that the download started.
                boolean isDownload = value == 1;
                boolean started = PluginUtils.getYoutubeRepository().setItemOffline(getID(), isDownload);
                if (isDownload && started) {
                    PluginUtils.showToast(R.string.download_started);
                }
                PluginUtils.getPlugin().onCategorySelected(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                return 0;

            default:
                return mItem.setPropertyLong(name, value);
        }
    }

    @Override
    public void setTitle(final String title) throws MediaDBException {
        try {
            mItem.setTitle(title);
        } catch (Exception e) {
            // MediaDBException may reach here without being declared
            if (!(e instanceof MediaDBException)) {
                throw e;
            }
            // A MediaDBException from renaming is printed and swallowed, so the caller sees no
            // failure.
            e.printStackTrace();
        }
    }

    @Override
    public void setTracks(int[] ids) throws MediaDBException {
        if (ids == null)
            return;

        for (int i = 0; i < ids.length; i++) {
            int trackId = ids[i];
            // Cache ids are replaced in place by the ids of their locally saved copies, so the
            // caller's array is changed too.
            if (PluginUtils.isCacheId(trackId)) {
                TrackCategoryItem track = PluginUtils.getLocalRepository().getTrackItem(trackId);
                trackId = PluginUtils.getLocalRepository().saveTrackItem(track, true);
                ids[i] = trackId;
            }
        }

        // Arrays.equals is order-sensitive: stored [1,2] and new [2,1] count as a change and
        // update the creation date to now.
        if (!Arrays.equals(mItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME), ids)) {
            mItem.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, System.currentTimeMillis());
        }
        mItem.setTracks(ids);
    }

    // Rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is unchecked because of erasure, so the throwable leaves unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) throwable;
    }

    /**
     * Holds the fields parsed from the META property; the constructor replaces null or empty
     * strings with "".
     */
    public static final class PlaylistMeta {
        private String alternativeId;
        private String artist;
        private boolean mutable;

        PlaylistMeta(String alternativeId, String artist, boolean mutable) {
            this.alternativeId = TextUtils.isEmpty(alternativeId) ? "" : alternativeId;
            this.artist = TextUtils.isEmpty(artist) ? "" : artist;
            this.mutable = mutable;
        }

        public String getArtist() {
            return artist;
        }

        public String getAlternativeId() {
            return alternativeId;
        }

        public boolean isMutable() {
            return mutable;
        }
    }

}
