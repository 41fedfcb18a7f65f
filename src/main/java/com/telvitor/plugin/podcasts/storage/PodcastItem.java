/*
 * Represents one podcast to the media database as a remote playlist, holding its metadata and an
 * array of episode track ids that is filled on demand. The first getTracks call below real-time
 * priority searches the podcasts repository for episodes and then stores this item in the local
 * repository. getCategoryItemsCount reports the loaded count, or throws to signal that the count
 * is unknown or outdated. A FOLLOW value of 1 passed to setPropertyLong adds the local copy, and
 * any other value removes it.
 */
package com.telvitor.plugin.podcasts.storage;

import androidx.annotation.Keep;

import com.telvitor.db.Category;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.podcasts.repository.IPodcastsRepository;
import com.telvitor.plugin.podcasts.utils.PluginUtils;

import lombok.SneakyThrows;

class PodcastItem extends BasePodcastItem {

    private String mCoverUrl;
    private String mPodcastId;
    private long mReleaseDate;
    private String mArtist;
    /**
     * An empty array means "not loaded" to hasTracks. If a search returns no episodes, the item
     * stays unloaded and is searched again on the next getTracks call.
     */
    private int[] mItems = new int[0];
    /**
     * Set only through setPropertyLong. The copy constructor does not copy it, so a copy starts at
     * 0.
     */
    private long mLastModified;

    PodcastItem(int id, String podcastId, String title, long releaseDate, String artist, String coverUrl) {
        super(id);
        this.mPodcastId = podcastId;
        this.title = title;
        this.mReleaseDate = releaseDate;
        this.mArtist = artist;
        this.mCoverUrl = coverUrl;
    }

    private boolean hasTracks() {
        return mItems.length > 0;
    }

    @Override
    public Category[] getCategories() throws MediaDBException {
        try {
            // Any failure here, including the plugin or database lookup, becomes NOT_SUPPORTED. On
            // success the item reports the single songs category.
            return new Category[]{PluginUtils.getPlugin().getMediaDB().getCategory(
                    IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                    IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)};
        } catch (Exception e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    @Override
    @SneakyThrows
    public int getCategoryItemsCount(IMediaDB.CATEGORY_TYPE category, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) {
        // For tracks there are four outcomes. If nothing is loaded, UnknownCountException is
        // thrown. If the repository cannot be obtained, the result is 0. If the repository still
        // holds this id, OutdatedCountException is thrown. Otherwise the loaded length is
        // returned, for example 12 loaded episodes give 12.
        if (category == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS) {
            if (hasTracks()) {
                IPodcastsRepository podcastsRepository;
                try {
                    podcastsRepository = PluginUtils.getPodcastsRepository();
                } catch (MediaDBException e) {
                    // This check runs before the outdated check, so an unavailable repository
                    // yields 0 even if the data is stale.
                    return 0;
                }
                if (podcastsRepository.hasPodcast(getID())) {
                    throw new OutdatedCountException();
                }
                return mItems.length;
            } else {
                throw new UnknownCountException();
            }
        }

        return super.getCategoryItemsCount(category, retrieveType);
    }

    @Override
    public CoverCategoryItem getCover() {
        return PodcastCover.create(mCoverUrl);
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID:
                return mPodcastId;
            case CATEGORY_ITEM_PROPERTY_COVER_URL:
                // Cover URL and artist turn null into "", but ALTERNATIVE_ID returns mPodcastId
                // unchanged, which may be null.
                return mCoverUrl == null ? "" : mCoverUrl;
            case CATEGORY_ITEM_PROPERTY_ARTIST:
                return mArtist == null ? "" : mArtist;
            default:
                return super.getProperty(property);
        }
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_CREATION_DATE:
                return mReleaseDate;
            case CATEGORY_ITEM_PROPERTY_LAST_MODIFIED:
                return mLastModified;
            default:
                return super.getPropertyLong(property);
        }
    }

    @Override
    @SneakyThrows
    public TrackCategoryItem getTrack(int i) {
        // Passes i straight to the local repository without consulting mItems.
        return PluginUtils.getLocalRepository()
                .getTrack(i);
    }

    @Override
    @SneakyThrows
    public int[] getTracks(
            IMediaDB.CATEGORY_SORT_TYPE sort,
            IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType,
            IMediaDB.SearchFilter token,
            IMediaDB.OPERATION_PRIORITY priority) {
        if (!hasTracks()) {
            // At real-time priority an unloaded item fails with NO_CACHE_DATA instead of
            // searching. Only a call at another priority triggers the load.
            if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
            }

            // The search replaces the array reference rather than writing into the old array.
            mItems = PluginUtils.getPodcastsRepository()
                    .searchEpisodes(getID(), mPodcastId, priority, false, false);
            updateCreationDate(mItems);

            // After loading, the item is cached again together with its episode ids. Setting
            // FOLLOW to 1 stores it locally.
            PluginUtils.getLocalRepository().addCategoryItem(this, false);
        }

        // Returns a copy, so callers cannot change the cached ids.
        return mItems.clone();
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS;
    }


    @Override
    @SneakyThrows
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) {
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW) {
            // Any FOLLOW value other than 1 removes the local copy of this podcast. Both branches
            // return 0.
            if (value == 1) {
                PluginUtils.getLocalRepository().addCategoryItem(this, true);
            } else {
                PluginUtils.getLocalRepository().removeCategory(getID());
            }

            return 0;
        } else if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_MODIFIED) {
            // Kept only in memory on this instance.
            mLastModified = value;
            return 0;
        }

        return super.setPropertyLong(property, value);
    }

    @Keep
    public PodcastItem(int id, PodcastItem source) {
        super(id);

        mPodcastId = source.mPodcastId;
        title = source.title;
        mReleaseDate = source.mReleaseDate;
        mArtist = source.mArtist;
        mCoverUrl = source.mCoverUrl;
        // The array is shared with source. Neither object writes into its elements; each only
        // replaces the reference, so a later load on one leaves the other unchanged.
        mItems = source.mItems;
    }
}
