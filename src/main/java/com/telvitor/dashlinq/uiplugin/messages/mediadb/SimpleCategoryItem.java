/*
 * A category item with ID 0 that holds three fixed SimpleTrack entries: previous, default and
 * next, with track IDs 0, 1 and 2.
 */
package com.telvitor.dashlinq.uiplugin.messages.mediadb;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;

public class SimpleCategoryItem extends CategoryItem {

    public static final int DEFAULT_ID = 0;
    /**
     * The array order sets the order of the IDs returned by getTracks, here 0, 1, 2.
     */
    private SimpleTrack[] mTracks = {
            new SimpleTrack(SimpleTrack.ID_PREV),
            new SimpleTrack(SimpleTrack.ID_DEFAULT),
            new SimpleTrack(SimpleTrack.ID_NEXT),
    };

    public SimpleCategoryItem() {
        super(DEFAULT_ID);
    }

    /**
     * Linear search by ID; any ID outside 0 to 2 throws invalid-ID.
     */
    @Override
    public TrackCategoryItem getTrack(int id) throws MediaDBException {
        for (SimpleTrack track : mTracks) {
            if (id == track.getID()) {
                return track;
            }
        }

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INVALID_ID);
    }

    /**
     * Retrieve type and priority are ignored, so the same three IDs come back on every call.
     */
    @Override
    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.OPERATION_PRIORITY priority) {
        int[] ids = new int[mTracks.length];
        for (int i = 0; i < mTracks.length; i++) {
            ids[i] = mTracks[i].getID();
        }
        return ids;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS;
    }
}
