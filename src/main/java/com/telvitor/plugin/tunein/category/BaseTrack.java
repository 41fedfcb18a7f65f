/*
 * Shared behaviour for radio track items: builds the tune URL for a station id and exposes
 * recording, favoriting and deleting to the media layer. Record state is read from and driven
 * through the plugin's stream cache. The favorite and delete capabilities depend on isFavoritable
 * and isOffline2, which both go through getPropertyLong. String properties set on these items are
 * discarded.
 */
package com.telvitor.plugin.tunein.category;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.api.Constants;
import com.telvitor.plugin.tunein.api.TuneinAPI;
import com.telvitor.plugin.tunein.stream.TuneinCache;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTrack extends TrackCategoryItem {

    BaseTrack(int id) {
        super(id);
    }

    /**
     * Example: track_id s24 gives the base URL, then /Tune.ashx?id=s24, followed by partnerId,
     * serial, locale and version taken from Constants, each joined by an ampersand.
     */
    protected String buildTuneUrl(@NonNull String track_id) {
        return String.format("%s%s&%s=%s&%s=%s&%s=%s&%s=%s",
                TuneinAPI.getBaseUrl() + "/Tune.ashx?id=", track_id,
                "partnerId", Constants.PARTNERID,
                "serial", Constants.SERIAL,
                "locale", Constants.DEFAULT_LOCALE,
                "version", Constants.VERSION);
    }

    @Override
    public long getPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property) {
        try {
            // Only RECORD can yield 1; every other property, OFFLINE included, falls through to 0
            // here, so isOffline2 is false unless a subclass overrides this method.
            if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD) {
                // state flag 1: the stream is being recorded
                if ((Plugin.getInstance().getStreamCache().getStateFlags() & 1) == 1) {
                    return 1;
                }
            }
        } catch (IPlugin.NotInitializedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    @NonNull
    public List<IMediaDB.CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        List<IMediaDB.CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>();
        // Favorite and delete are exclusive: an online track with a URL can be favorited, and only
        // an offline one offers delete.
        if (isFavoritable()) {
            capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_FAVORITE);
        } else if (isOffline2()) {
            capabilities.add(IMediaDB.CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_DELETE);
        }
        return capabilities;
    }

    @Override
    @NonNull
    public List<IMediaDB.CATEGORY_ITEM_PROPERTY> getSupportedProperties() throws MediaDBException {
        List<IMediaDB.CATEGORY_ITEM_PROPERTY> properties = new ArrayList<>();
        // Record and favorite are advertised together and only for favoritable tracks; offline
        // tracks expose no properties.
        if (isFavoritable()) {
            properties.add(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD);
            properties.add(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FAVORITE);
        }
        return properties;
    }

    public boolean isOffline2() {
        return getPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_OFFLINE) > 0;
    }

    /**
     * A track must both be online and have a non-empty URL to be favoritable.
     */
    public boolean isFavoritable() {
        return !isOffline2() && !getURL().isEmpty();
    }

    @NonNull
    @Override
    public CategoryItem setProperty(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, @Nullable String value) {
        return this;
    }

    @Override
    public long setPropertyLong(@NonNull IMediaDB.CATEGORY_ITEM_PROPERTY property, long value) {
        try {
            // The value argument is ignored: RECORD starts recording through the stream cache, and
            // DELETE removes the record with this item's id asynchronously; any exception,
            // including an uninitialized plugin, ends with 0 returned.
            if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_RECORD) {
                ((TuneinCache) Plugin.getInstance().getStreamCache()).record();
            } else if (property == IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DELETE) {
                ((TuneinCache) Plugin.getInstance().getStreamCache()).getRecordsManager().deleteRecordAsync(getID());
            }
        } catch (Exception e) {
        }
        return 0;
    }
}
