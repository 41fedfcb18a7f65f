/*
 * Turns media-player track changes into pending changed-track commands for a connected device,
 * using either a WireLinQ or a simpler HW calculation. changedTrack resolves the playing item's
 * category and group index, adds the tracks that come before that group to the track index,
 * decides an OTG flag by comparing with the last reported item, and queues everything on
 * PendingStates. mLastItem, mLastPlayingItem and mLastTrackCount carry state between calls.
 * release clears that state and blocks changedTrack until setAttached runs. Cover reading and
 * connection opening are passed straight to HWCoverLoader.
 */
package com.telvitor.connect;

import com.telvitor.dashlinq.utils.CategoryItemUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.Logger;

import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN;
import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS;
import static com.telvitor.db.IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME;

class HWProtocolHelper {
    public static final String TAG = "HWProtocolHelper";
    private final PendingStates mPendingStates;
    private CategoryItem mLastItem;
    private CategoryItem mLastPlayingItem;
    /**
     * Starts at -1 and is set to -6 after release or when a count throws. The WireLinQ check
     * compares it with the first playlist's track count.
     */
    private int mLastTrackCount;

    /**
     * Volatile, so a release on one thread is seen by changedTrack running on another.
     */
    private volatile boolean mAttached = true;
    private HWCoverLoader mHwCoverLoader = new HWCoverLoader();

    HWProtocolHelper(PendingStates pendingStates) {
        mPendingStates = pendingStates;
        mLastItem = null;
        mLastTrackCount = -1;

    }

    public void release() {
        mLastItem = null;
        mLastPlayingItem = null;
        mLastTrackCount = -6;

        mAttached = false;
        mHwCoverLoader.deactivate();
    }

    void setAttached() {
        mAttached = true;
        mHwCoverLoader.activate();
    }

    /**
     * Sums the track counts of the first positionToMatch playlists, in getItems order, skipping
     * any playlist whose count throws. Example: playlists with 10, 5 and 7 tracks and position 2
     * give 15.
     */
    private static int getTracksBeforeCategoryForHWSimple(IMediaDB mediaDB, int positionToMatch) {
        int tracks = 0;
        try {
            Category category = MediaDBHelper.getCategory(mediaDB, CATEGORY_TYPE_PLAYLISTS);
            int[] itemsIndexes = category.getItems(OPERATION_PRIORITY_REAL_TIME);

            for (int i = 0; i < positionToMatch; i++) {
                CategoryItem item = category.getItem(itemsIndexes[i]);
                try {
                    tracks += item.getCategoryItemsCount(CATEGORY_TYPE_TRACKS);
                } catch (MediaDBException ignore) {
                }
            }
        } catch (MediaDBException e) {
            ProtocolLogger.logE(TAG, e.getMessage(), e);
        }
        return tracks;
    }

    /**
     * Same sum as the HW version, but over the given category instead of always over playlists.
     */
    private static int getTracksBeforeCategoryForWireLinQ(Category category, int positionToMatch) {
        int tracks = 0;
        try {
            int itemsIndexes[] = category.getItems(OPERATION_PRIORITY_REAL_TIME);
            for (int i = 0; i < positionToMatch; i++) {
                CategoryItem item = category.getItem(itemsIndexes[i]);
                try {
                    tracks += item.getCategoryItemsCount(CATEGORY_TYPE_TRACKS);
                } catch (MediaDBException ignore) {
                }
            }
        } catch (MediaDBException e) {
            ProtocolLogger.logE(TAG, e.getMessage(), e);
        }
        return tracks;
    }

    /**
     * Only these types are used as groups; any other type, including UNKNOWN, makes changedTrack
     * fall back to playlist index 0.
     */
    private static boolean isWireLinQSupportedCategoryType(IMediaDB.CATEGORY_TYPE itemType) {
        switch (itemType) {
            case CATEGORY_TYPE_PLAYLISTS:
            case CATEGORY_TYPE_ARTISTS:
            case CATEGORY_TYPE_ALBUMS:
            case CATEGORY_TYPE_GENRES:
            case CATEGORY_TYPE_SONGS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true only for a non-playlist type when an earlier item exists and either its type or
     * its group index differs. The first call after construction or release, when mLastItem is
     * null, always returns false.
     */
    private boolean updateOTGForHWSimple(IMediaDB mediaDB, IMediaDB.CATEGORY_TYPE itemType, CategoryItem fromCategoryItem) {
        boolean needUpdate = false;
        if (itemType != CATEGORY_TYPE_PLAYLISTS) {
            if (mLastItem != null) {
                if (itemType != mLastItem.getType()) {
                    needUpdate = true;
                } else {
                    // Сравним индексы
                    int lastIndex = MediaDBHelper.getGroupIndex(mediaDB, mLastItem);
                    int currentIndex = MediaDBHelper.getGroupIndex(mediaDB, fromCategoryItem);
                    if (lastIndex != currentIndex) {
                        needUpdate = true;
                    }
                }
            }
        }
        return needUpdate;
    }

    /**
     * Sets the flag if any of these holds: the group changed outside the playlists category, the
     * first playlist's track count changed, a new playing item is not the on-the-go playlist, or a
     * your-music-songs item sits at index 0.
     */
    private boolean updateOTGForWireLinQ(IMediaDB mediaDB, Category category, CategoryItem fromCategoryItem, CategoryItem playingItem, int indexUnderSelection) {
        boolean needUpdate = false;

        // -6 matches the value that changedTrack stores when counting fails, so two failed counts
        // compare equal and do not trigger an update.
        int trackCount = -6;
        try {
            trackCount = fromCategoryItem.getCategoryItemsCount(CATEGORY_TYPE_TRACKS);
        } catch (MediaDBException ignore) {
        }
        if ((mLastItem == null || mLastItem.getType() != fromCategoryItem.getType() ||
                MediaDBHelper.getGroupIndex(mediaDB, mLastItem) != indexUnderSelection) && category.getType() != CATEGORY_TYPE_PLAYLISTS) {
            needUpdate = true;
        }

        if (category.getType() == CATEGORY_TYPE_PLAYLISTS && indexUnderSelection == 0) {
            if (mLastTrackCount != trackCount) {
                needUpdate = true;
            }
        }

        if (playingItem != null && !playingItem.itemEquals(mLastPlayingItem)) {
            if (!CategoryItemUtils.isOnTheGoPlaylist(playingItem))
                needUpdate = true;
        }

        if (category.getType() == CATEGORY_TYPE_YOUR_MUSIC_SONGS && fromCategoryItem.getType() == CATEGORY_TYPE_YOUR_MUSIC_SONGS && indexUnderSelection == 0) {
            needUpdate = true;
        }

        return needUpdate;
    }

    void changedTrack(int protocolVersion, IMediaDB mediaDB, IMediaControl.MediaState mediaState, boolean wireLinQProtocol) {
        if (!mAttached) {
            if (ProtocolLogger.DEBUG) Logger.w(TAG, "changedTrack: Plugin not attached");
            return;
        }

        // TODO:: проверить логику для wireLinQProtocol
        CATEGORY_TYPE itemType = CATEGORY_TYPE_UNKNOWN;
        if (mediaState.mCategoryItem != null) {
            itemType = mediaState.mCategoryItem.getType();
        }

        // Called even when the playing item is null. A result of -1, like an unsupported type,
        // triggers the fallback below.
        int indexUnderSelection = MediaDBHelper.getGroupIndex(mediaDB, mediaState.mCategoryItem);
        if (indexUnderSelection == -1 || !isWireLinQSupportedCategoryType(itemType)) {
            if (ProtocolLogger.DEBUG)
                ProtocolLogger.logD(TAG, "changedTrack: change input params" + itemType + " -> CATEGORY_TYPE_PLAYLISTS, index " + indexUnderSelection + " -> 0");

            itemType = CATEGORY_TYPE_PLAYLISTS;
            indexUnderSelection = 0;
        }

        if (ProtocolLogger.DEBUG)
            ProtocolLogger.logD(TAG, "changedTrack: protocolVersion=" + protocolVersion + ", wireLinQAttached= " + wireLinQProtocol + ", category=" + itemType + " : playingItem=" + mediaState.mCategoryItem + ", trackIndex=" + mediaState.mTrackIndex + ", mediaDB=" + mediaDB + " " + mediaState);

        Category category;
        IMediaDB.CATEGORY_TYPE categoryType;
        CategoryItem fromCategoryItem;
        try {
            category = MediaDBHelper.getCategory(mediaDB, itemType);
            categoryType = category.getType();

            int[] itemsIndexes = category.getItems(OPERATION_PRIORITY_REAL_TIME);
            // Any failure while resolving the group item, including an index out of range, ends
            // the call without queuing a command.
            fromCategoryItem = category.getItem(itemsIndexes[indexUnderSelection]);
        } catch (Exception e) {
            ProtocolLogger.logE(TAG, e.getMessage(), e);
            return;
        }

        int trackPositionBeforeCategory = 0;
        boolean otg = false;
        final byte group;
        if (wireLinQProtocol) {
            trackPositionBeforeCategory = getTracksBeforeCategoryForWireLinQ(category, indexUnderSelection);
            otg = updateOTGForWireLinQ(mediaDB, category, fromCategoryItem, mediaState.mCategoryItem, indexUnderSelection);
            group = ProtocolHelper.getGroupIDByCategory(categoryType);
        } else {
            otg = updateOTGForHWSimple(mediaDB, categoryType, fromCategoryItem);
            // In HW mode a non-playlist group is reported as index 0, so no preceding tracks are
            // counted and the group is always playlists.
            if (fromCategoryItem.getType() != CATEGORY_TYPE_PLAYLISTS)
                indexUnderSelection = 0;
            trackPositionBeforeCategory = getTracksBeforeCategoryForHWSimple(mediaDB, indexUnderSelection);
            group = Protocol.GROUP_PLAYLISTS;
        }

        // Example: 15 preceding tracks and track index 3 give 18. Sums above 32767 wrap when cast
        // to short.
        short trackAbsoluteTrackNumber = (short) (trackPositionBeforeCategory + mediaState.mTrackIndex);

        mPendingStates.addPendingCommandChangedTrack(
                group,
                (short) indexUnderSelection,
                (short) mediaState.mTrackIndex,
                trackAbsoluteTrackNumber,
                (byte) (otg ? 1 : 0));

        // Saved only after the command is queued, so the next call compares against the item just
        // reported.
        mLastItem = fromCategoryItem;
        mLastPlayingItem = mediaState.mCategoryItem;
        mHwCoverLoader.setActiveTrack(mediaState.mTrack);

        // Reset before recounting, so a count that throws leaves -6 rather than the previous
        // item's count.
        mLastTrackCount = -6;
        try {
            mLastTrackCount = mLastItem.getCategoryItemsCount(CATEGORY_TYPE_TRACKS);
        } catch (MediaDBException ignore) {
        }

    }

    void onOpenConnection() {
        mHwCoverLoader.onOpenConnection();
    }

    int readCover(int readCmdLen, byte[] readData, int offset, int remaining) {
        return mHwCoverLoader.readCover(readCmdLen, readData, offset, remaining);
    }
}
