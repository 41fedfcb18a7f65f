/*
 * A Category of the your-music-songs type holding exactly one item, a SimpleCategoryItem. That
 * item's ID (DEFAULT_ID, 0) is the only one listed or accepted.
 */
package com.telvitor.dashlinq.uiplugin.messages.mediadb;

import com.telvitor.dashlinq.uiplugin.messages.MessagesLogger;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

public class SimpleCategory extends Category {

    private static final String TAG = SimpleCategory.class.getSimpleName();
    private SimpleCategoryItem mSimpleCategoryItem = new SimpleCategoryItem();


    /**
     * Package-private, so only code in this package, such as MediaDb, creates instances.
     */
    SimpleCategory() {
        super(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS);
    }

    /**
     * Logs each call. Any ID other than the single item's ID throws not-supported rather than
     * invalid-ID.
     */
    @Override
    public CategoryItem getItem(int id) throws MediaDBException {
        MessagesLogger.d(TAG, "getItem(): " + id);
        if (id != mSimpleCategoryItem.getID()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }

        return mSimpleCategoryItem;
    }

    @Override
    public int[] getItems(IMediaDB.OPERATION_PRIORITY priority) {
        MessagesLogger.d(TAG, "getItems()");
        return new int[]{ mSimpleCategoryItem.getID() };
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS;
    }
}
