/*
 * Records which category, category item and track a cover texture was built for, taken from a
 * media state, so a later state can be compared with equals to decide whether the cover must
 * change. Any missing part of the state becomes CATEGORY_TYPE_UNKNOWN or -1, and isValid reports
 * whether enough is known to identify a cover.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.support.annotation.NonNull;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;

class CoverTextureInfo
{
    @NonNull
    private final IMediaDB.CATEGORY_TYPE mCategoryType;
    private final IMediaDB.CATEGORY_TYPE mCategoryItemType;
    private final int mCategoryItemID;
    private final int mTrackCategoryItemID;

    /**
     * Empty key: every field holds the unknown marker, so isValid is false and it equals only
     * another key built the same way.
     */
    CoverTextureInfo()
    {
        this.mCategoryType = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN;
        this.mCategoryItemType = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN;
        this.mCategoryItemID = -1;
        this.mTrackCategoryItemID = -1;
    }

    /**
     * Any of the three state references may be null. A null category gives an unknown type, a null
     * item gives an unknown item type and ID -1, and a null track gives track ID -1.
     */
    CoverTextureInfo(@NonNull IMediaControl.MediaState currentState)
    {
        final Category category = currentState.mCategory;
        final CategoryItem catItem = currentState.mCategoryItem;
        final TrackCategoryItem track = currentState.mTrack;
        mCategoryType = category != null ? category.getType() : IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN;
        mCategoryItemType = catItem != null ? catItem.getType() : IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN;
        mCategoryItemID = catItem != null ? catItem.getID() : -1;
        mTrackCategoryItemID = track != null ? track.getID() : -1;
    }

    /**
     * The item type is not checked, so a key with a known category, an item ID and a track ID is
     * valid even when its item type is unknown.
     */
    public boolean isValid()
    {
        return
                this.mCategoryType != IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_UNKNOWN
                        && this.mCategoryItemID != -1
                        && this.mTrackCategoryItemID != -1;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CoverTextureInfo that = (CoverTextureInfo)o;

        return
                mCategoryItemID == that.mCategoryItemID
                        && mTrackCategoryItemID == that.mTrackCategoryItemID
                        && mCategoryType == that.mCategoryType;

    }

    int getCategoryItemID()
    {
        return mCategoryItemID;
    }

    IMediaDB.CATEGORY_TYPE getCategoryItemType()
    {
        return mCategoryItemType;
    }

    IMediaDB.CATEGORY_TYPE getCategoryType()
    {
        return mCategoryType;
    }

    public int getTrackID()
    {
        return mTrackCategoryItemID;
    }

    /**
     * Hashes the same three fields that equals compares, so two keys that differ only in item type
     * are equal and hash alike.
     */
    @Override
    public int hashCode()
    {
        int result = mCategoryType.hashCode();
        result = 31 * result + mCategoryItemID;
        result = 31 * result + mTrackCategoryItemID;
        return result;
    }
}
