/*
 * Represents a playlist as a media-database category item of the playlist type. Two playlists
 * match when their alternative IDs are equal, ignoring case. The playlist's creation date can be
 * moved forward to that of its first track. For radio playlists, further tracks are fetched from
 * the remote repository, seeded by the first stored track's alternative ID. The save property is
 * not read from stored properties; it is computed by asking the local repository to refresh this
 * item.
 */
package com.telvitor.plugin.youtube.storage;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.youtube.utils.PluginUtils;

abstract class BasePlaylistItem extends CategoryItem {
    //==============================================================================================
    // CategoryItem
    //==============================================================================================

    BasePlaylistItem(int id) {
        super(IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST, id);
    }

    //==============================================================================================
    // Methods
    //==============================================================================================

    void updateCreationDate(int[] trackIds) {
        // Only the first ID is read, and the date only moves forward: a stored 100 with a
        // first-track date of 150 becomes 150, while a first-track date of 90 leaves 100. Any
        // MediaDBException from the lookup or the write is swallowed, so the date stays as it was.
        try {
            if (trackIds.length > 0) {
                final long newPlaylistCDate = getTrack(trackIds[0])
                        .getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE);
                final long playlistCDate = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE);
                if(newPlaylistCDate > playlistCDate) {
                    setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE, newPlaylistCDate);
                }
            }
        } catch (final MediaDBException ignore) {
        }
    }

    //==============================================================================================
    // CategoryItem
    //==============================================================================================

    @Override
    public IMediaDB.CATEGORY_ITEM_TYPE getItemType() {
        return IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PLAYLIST;
    }

    @Override
    public boolean itemEquals(CategoryItem item) {
        if (item instanceof BasePlaylistItem) {
            final String key = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
            final String newKey = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);

            // The comparison ignores case, so alternative IDs that differ only in letter case
            // count as the same playlist.
            return key.equalsIgnoreCase(newKey);
        }
        return false;
    }

    @Override
    public int[] getMoreTracks(
            final IMediaDB.CATEGORY_SORT_TYPE sortType,
            final IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType,
            final IMediaDB.OPERATION_PRIORITY priority)
            throws MediaDBException {
        final String plId = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
        // A non-radio playlist yields no further tracks beyond those already stored.
        if (!PluginUtils.isPlaylistRadio(plId)) {
            return new int[0];
        }

        // Getting more tracks needs a remote query, so a real-time request is refused with a
        // no-cache-data error and callers must use another priority.
        if (priority == IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);
        }

        // The current tracks are read at real-time priority; if there are none, there is no seed
        // track, so an empty result is returned.
        final int[] trackIds = getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_ALL, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME);
        if (trackIds.length == 0) {
            return new int[0];
        }

        // The seed for the remote query is the alternative ID of the first stored track, passed
        // along with this playlist's numeric ID and alternative ID.
        final String trackId = PluginUtils.getLocalRepository().getTrackItem(trackIds[0])
                .getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);

        return PluginUtils.getYoutubeRepository().getCategoryTracks(getID(), plId, trackId);
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) throws MediaDBException {
        return super.setPropertyLong(property, value);
    }

    @Override
    public long getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY propId) {
        // Only the save property is computed here: it is 1 when the local repository's refresh of
        // this ID returns true and 0 otherwise. If the refresh throws, control falls through to
        // the stored value from the superclass.
        switch (propId) {
            case CATEGORY_ITEM_PROPERTY_SAVE:
                try {
                    return PluginUtils.getLocalRepository().refreshItem(getID()) ? 1 : 0;
                } catch (MediaDBException ignored) {
                }
                break;
        }
        return super.getPropertyLong(propId);
    }
}
