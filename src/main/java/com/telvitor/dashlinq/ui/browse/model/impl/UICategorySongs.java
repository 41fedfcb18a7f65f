/*
 * Presents the songs category as a flat track list. Its title comes from an app string resource,
 * and every other property comes from the track-list base class.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;

/**
 * Songs Category
 */
class UICategorySongs extends UICategoryWrapperTracks {

    UICategorySongs(Category category) {
        super(category);
    }


    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        String value;
        switch (property) {
            case CATEGORY_ITEM_PROPERTY_TITLE:
                // Only the title is overridden; descriptions and all other properties fall through
                // to the base class.
                value = App.get().getString(R.string.category_tracks_title);
                break;
            default:
                value = super.getProperty(property);
        }
        return value;
    }
}
