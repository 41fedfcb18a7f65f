/*
 * Represents a video as a track category item. Two videos match when their alternative IDs are
 * equal, ignoring case. A second title line is built from the channel name, a compact view count
 * and a relative age. The cached file path is formed from the permanent cache directory plus the
 * video ID. Writes to the favorite flag are dropped, no editable properties are listed, and the
 * only capability offered is adding to a playlist.
 */
package com.telvitor.plugin.youtube.storage;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.youtube.utils.FileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

abstract class BaseVideoItem extends TrackCategoryItem {
    //==============================================================================================
    // TrackCategoryItem
    //==============================================================================================

    BaseVideoItem(final int id) {
        super(id);
    }

    private static String formatCount(final long value) {
        //Thousands, millions, billions, etc..
        final long UNIT = 1000L;
        if (value < UNIT) return "" + value;
        // The exponent counts groups of three digits: 1500 gives log base 1000 of about 1.06, so
        // exp is 1, the value becomes 1500/1000 = 1.5 and the text is "1.5k". 2,300,000 gives exp
        // 2 and "2.3M". Values below 1000 return early as plain digits.
        final int exp = (int) (Math.log(value) / Math.log(UNIT));
        return String.format(Locale.ENGLISH, "%.1f%c", value / Math.pow(UNIT, exp), "kMGTPE".charAt(exp - 1));
    }

    String getFilePath() {
        final String videoId = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
        // No separator is inserted between the directory string and the video ID, so the directory
        // string itself supplies any trailing separator.
        return FileUtils.getPermanentCacheDirectory() + videoId;
    }

    //==============================================================================================
    // CategoryItem
    //==============================================================================================

    @Override
    public long getPropertyLong(final IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        return super.getPropertyLong(property);
    }

    @Override
    public boolean itemEquals(final CategoryItem item) {
        if (item instanceof BaseVideoItem) {
            final String key = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);
            final String newKey = item.getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ALTERNATIVE_ID);

            return key.equalsIgnoreCase(newKey);
        }
        return false;
    }

    @Override
    public String[] getExtendedTitle() {
        final long viewCount = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_NUMBER);
        final long cTime = getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_CREATION_DATE);

        final String channel = getProperty(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_ARTIST);

        final String line2;
        // When either the view count or the creation date is zero, the line holds only the channel
        // name, with no formatted count or date.
        if (viewCount == 0 || cTime == 0) {
            line2 = channel;
        } else {
            final String views = formatCount(viewCount);
            // The creation date is taken as milliseconds since the epoch, and PrettyTime renders
            // it relative to now, for example "3 days ago".
            final String date = new PrettyTime().format(new Date(cTime));
            // The resource string is filled with the channel, the views and the date, in that
            // order.
            line2 = App.get().getString(R.string.video_description, channel, views, date);
        }

        return new String[]{line2};
    }

    @Override
    public long setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) throws MediaDBException {
        // The favorite flag is never stored; the call returns 0 without reaching the superclass.
        if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE) {
            return 0;
        }
        return super.setPropertyLong(property, value);
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_PROPERTY> getSupportedProperties() {
        // A new empty list is returned on each call, so callers can modify it without affecting
        // other calls.
        return new ArrayList<>();
    }

    @Override
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() {
        List<IMediaDB.CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>();
        capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_ADD_TO_PLAYLIST);
        return capabilities;
    }
}
