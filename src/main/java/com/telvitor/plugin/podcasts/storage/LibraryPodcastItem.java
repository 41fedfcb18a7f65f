/*
 * Wraps a stored playlist item so it behaves as a followed podcast. Most reads and writes go
 * straight to the wrapped item, but a few properties are redirected. The alternative id and artist
 * come from a JSON meta property that is parsed lazily on first use. Download and follow writes go
 * to the podcasts repository and then refresh the following category. Track reads either return
 * the stored track list or, at non-real-time priorities, fetch episodes from the repository and
 * store the merged list back on the item.
 */
package com.telvitor.plugin.podcasts.storage;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.podcasts.utils.PluginUtils;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

final class LibraryPodcastItem extends BasePodcastItem {

    /**
     * The playlist item being wrapped; its id is the one passed to the base class, so getID() and
     * the wrapped item agree.
     */
    private final CategoryItem mItem;
    /**
     * Parsed meta, kept transient so it is not serialized with this object; it stays null until
     * loadMeta parses something.
     */
    private transient PodcastMeta meta;

    LibraryPodcastItem(CategoryItem item) {
        super(item.getID());
        mItem = item;
    }

    /**
     * Parses the META property only while meta is null. If reading or parsing throws, the error is
     * printed and meta stays null, so the next call tries again and callers fall back to the
     * wrapped item's own property.
     */
    private void loadMeta(){
        try {
            if(this.meta == null){
                final String meta = mItem.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_META);
                this.meta = MetaUtils.deserialize(meta);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports the songs category of the plugin's media database as the only parent category; any
     * failure is turned into a NOT_SUPPORTED database exception.
     */
    @Override
    public Category[] getCategories() throws MediaDBException {
        try {
            IMediaControl.MEDIA_CONTROL_ORIGIN origin = IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;

            Category category = PluginUtils.getPlugin()
                    .getMediaDB()
                    .getCategory(origin, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);

            return new Category[]{category};
        } catch (Exception e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    /**
     * Counts the stored tracks at real-time priority; the type argument is not used. A count of
     * zero and a database error both raise UnknownCountException, so 0 is never returned as a
     * count.
     */
    @Override
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws UnknownCountException {
        try {
            final int count = mItem.getTracks(IMediaDB.CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, retrieveType, null,
                    IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length;
            if (count == 0) {
                throw new UnknownCountException();
            }
            return count;
        } catch (MediaDBException e) {
            throw new UnknownCountException();
        }
    }

    @Override
    @SneakyThrows
    public CoverCategoryItem getCover() {
        return mItem.getCover();
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID:
                loadMeta();
                // Falls back to the wrapped item when meta could not be loaded; a parsed meta
                // always wins, even if its value is empty.
                return meta != null ? meta.getAlternativeId() : mItem.getProperty(property);
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                loadMeta();
                return meta != null ? meta.getArtist() : mItem.getProperty(property);
            case CATEGORY_ITEM_PROPERTY_COVER_URL:
                // If the cover cannot be read, the exception is swallowed and control falls
                // through to the default case, which returns the wrapped item's own property.
                try {
                    return getCover().getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FULL_PATH);
                } catch (Exception e) {
                }
            default:
                return mItem.getProperty(property);
        }
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            // The download state is read from the wrapped item's OFFLINE value.
            case CATEGORY_ITEM_PROPERTY_DOWNLOAD:
                return mItem.getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE);
            // Cache progress is the repository's last-update value for this podcast id, or 0 when
            // that lookup fails.
            case CATEGORY_ITEM_PROPERTY_CACHE_PROGRESS:
                try {
                    return PluginUtils.getPodcastsRepository().getLastUpdate(getID());
                } catch (MediaDBException e) {
                    return 0;
                }
            case CATEGORY_ITEM_PROPERTY_LAST_MODIFIED:
                return 0;
            case CATEGORY_ITEM_PROPERTY_FOLLOW:
                return super.getPropertyLong(property);
            default:
                return mItem.getPropertyLong(property);
        }
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        // Copies the base list before adding DOWNLOAD, so the list returned by the base class is
        // left as it was.
        final List<IMediaDB.CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>(super.getSupportedCapabilities());
        capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_DOWNLOAD);
        return capabilities;
    }

    @Override
    public String getTitle() {
        return mItem.getTitle();
    }

    @Override
    @SneakyThrows
    public TrackCategoryItem getTrack(int position) {
        return PluginUtils.getLocalRepository().getTrack(position);
    }

    @Override
    @SneakyThrows
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType,
            IMediaDB.SearchFilter searchFilter, IMediaDB.OPERATION_PRIORITY priority) {
        try {
            // Real-time callers get only what is already stored; an empty list raises
            // NO_CACHE_DATA, so they can tell an empty cache from a real result.
            if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
                final int[] tracks = mItem.getTracks(sortType, retrieveType, searchFilter, priority);
                if (tracks.length == 0) {
                    throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
                }
                return tracks;
            }

            // Other priorities ask the repository for this podcast's episodes by id and
            // alternative id. The item's track list is then rewritten as those episodes merged
            // with the leaf tracks already on it, but only the fetched episode ids are returned.
            final int[] episodeIds = PluginUtils.getPodcastsRepository()
                    .searchEpisodes(getID(), getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID), priority, true, false);

            updateCreationDate(episodeIds);

            final int[] songsIds =
                    mItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);

            setTracks(ArrayUtils.merge(episodeIds, songsIds));

            return episodeIds;
        } catch (MediaDBException e) {
            throw e;
        }
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        // Reported as a playlist, the same category LocalStorage.addPodcast creates podcasts in.
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
    }

    @Override
    @SneakyThrows
    public CategoryItem setProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property, String value) {
        return mItem.setProperty(property, value);
    }

    @Override
    @SneakyThrows
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_DOWNLOAD:
                // Only a value of exactly 1 enables; 0, 2 or -1 all disable. The toast appears
                // only when enabling actually changed the subscription, and the following category
                // is refreshed in every case.
                final boolean enable = value == 1;
                final boolean changed = PluginUtils.getPodcastsRepository().setSubscribed(getID(), enable);
                if (enable && changed) {
                    PluginUtils.showToast(R.string.download_started);
                }
                PluginUtils.getPlugin().updateCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLLOWING);
                return 0;
            // Ignores the value. Any write turns download off and removes this podcast.
            case CATEGORY_ITEM_PROPERTY_FOLLOW:
                PluginUtils.getPodcastsRepository().setSubscribed(getID(), false);
                PluginUtils.getLocalRepository().removeCategory(getID());
                PluginUtils.getPlugin().updateCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLLOWING);
                return 0;
            default:
                return mItem.setPropertyLong(property, value);
        }
    }

    @Override
    public void setTitle(String title) {
        try {
            // A failed rename is printed and otherwise ignored.
            mItem.setTitle(title);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    @SneakyThrows
    public void setTracks(int[] tracks) {
        mItem.setTracks(tracks);
    }

    /**
     * Meta stored in the playlist's META property; MetaUtils.serialize writes it as
     * {"a":alternativeId,"b":artist}.
     */
    public static final class PodcastMeta {
        // keys of the stored JSON
        @SerializedName("a")
        private String alternativeId;
        @SerializedName("b")
        private String artist;

        /**
         * Null or empty inputs become "", so serialized meta always carries both keys. Gson
         * deserialization does not run this constructor, so a key missing from stored JSON reads
         * back as null.
         */
        PodcastMeta(String alternativeId, String artist) {
            this.alternativeId = TextUtils.isEmpty(alternativeId) ? "" : alternativeId;
            this.artist = TextUtils.isEmpty(artist) ? "" : artist;
        }

        public String getArtist() {
            return artist;
        }

        public String getAlternativeId() {
            return alternativeId;
        }
    }
}
