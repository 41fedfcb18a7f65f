/*
 * Builds description text for playlist and podcast items, choosing a format from the item type and
 * from the root category. Each path that cannot produce text falls back to the base class
 * property, except the podcast description, which returns null when it has nothing. Database
 * errors are swallowed, so a failure also ends in the fallback.
 */
package com.telvitor.dashlinq.ui.browse.model.impl;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.utils.DateUtils;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;

class UICategoryItemPlaylist extends UICategoryItem {

    UICategoryItemPlaylist(IUICategory rootCategory, IUICategoryItem parent, CategoryItem item) {
        super(rootCategory, parent, item);
    }

    @Override
    public String getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION) {
            if (getItemType() == IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PODCAST) {
                // For podcasts the creation date is shown as the "updated" time.
                long updated_time = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE);
                StringBuilder builder = new StringBuilder();
                // A date of 0 or less is treated as absent, so the text may hold only the track
                // count.
                if (updated_time > 0) {
                    builder.append(App.get().getString(R.string.updated)).append(DateUtils.formatLocal(updated_time));
                }
                try {
                    int count = mItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                    if (count > 0) {
                        String items_count = Category.getDescription(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PODCASTS, IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_TRACK, count);

                        // The separator is added only when a date precedes the count, giving
                        // "updated <date> - <count>" or the count alone.
                        if (builder.length() != 0) {
                            builder.append(" - ");
                        }

                        builder.append(items_count);
                    }
                } catch (MediaDBException ignored) {
                }

                // Returns null instead of falling back to super when neither date nor count is
                // available.
                return builder.length() > 0 ? builder.toString() : null;
            } else {
                // Chart playlists show the first extended-title line; without one, control falls
                // to the base property at the end.
                if (mRootCategory.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_CHARTS) {
                    String[] descriptions = null;
                    try {
                        descriptions = mItem.getExtendedTitle();
                    } catch (MediaDBException ignore) {
                    }
                    if (descriptions != null && descriptions.length > 0)
                        return descriptions[0];
                } else {
                    try {
                        long last_track_played = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_LAST_TRACK_LISTENED_INDEX);
                        // -1 means no track was listened to; an ID of 0 also skips this
                        // description.
                        if (last_track_played != -1 && mItem.getID() != 0) {
                            Category[] categories = mItem.getCategories();
                            boolean found = false;
                            // The song count is only queried if the item actually exposes a songs
                            // category.
                            for (Category category : categories) {
                                if (category.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
                                    found = true;
                                    break;
                                }
                            }

                            if (found) {
                                int count = mItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                                if (count > 0) {
                                    // The stored index is zero-based and is shown one-based: a
                                    // stored index of 4 shows as track 5 in the last-played text.
                                    return Category.getDescription(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, count) + " " +
                                            String.format(String.valueOf(App.get().getString(R.string.last_played_track)), last_track_played + 1);
                                }
                            }
                        }
                    } catch (MediaDBException ignore) {
                    }
                }
            }
        } else if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_EXTENDED_DESCRIPTION) {
            try {
                int count = mItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                if (count > 0) {
                    // A podcast's extended description reuses its own description ("updated <date>
                    // - <count>"); other playlists show only the song count, and a count of 0
                    // falls back to super.
                    return getItemType() == IMediaDB.CATEGORY_ITEM_TYPE.CATEGORY_ITEM_TYPE_PODCAST ?
                            getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DESCRIPTION) :
                            Category.getDescription(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS, count);
                }
            } catch (Exception ignore) {
            }
        }

        return super.getProperty(property);
    }
}
