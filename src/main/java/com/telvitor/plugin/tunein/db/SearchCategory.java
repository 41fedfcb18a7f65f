/*
 * Search-only category that holds no browsable items and turns a text query into cached track ids.
 * search trims the query, requires an initialized plugin with internet, and only for the SONGS
 * type calls the remote search API. Each matching audio element is saved as a cached track through
 * CacheElementUtil and the ids are returned in result order. Other types, an IOException or an
 * empty result all give an empty array.
 */
package com.telvitor.plugin.tunein.db;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telvitor.dashlinq.R;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.api.Element;
import com.telvitor.plugin.tunein.api.SearchResult;
import com.telvitor.plugin.tunein.api.TuneinAPI;
import com.telvitor.utils.ArrayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class SearchCategory extends BaseCategory {

    private static final String TAG = SearchCategory.class.getSimpleName();

    SearchCategory(@NonNull IMediaDB.CATEGORY_TYPE type) {
        super(type);
    }

    @Override
    @NonNull
    public CategoryItem getItem(int ID) throws MediaDBException {
        // Only the SONGS type has an item: a fresh SongsItem with ID 0 on every call.
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
            return new SongsItem(0);

        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    @NonNull
    public int[] getItems(IMediaDB.OPERATION_PRIORITY operation_priority) throws MediaDBException {
        // Always empty; tracks in this category are reached only through search.
        return new int[0];
    }

    @Override
    @NonNull
    public int[] search(@NonNull String searchString, @NonNull IMediaDB.PROPERTY_COMPARE_OPERATOR compareOperator, @NonNull IMediaDB.OPERATION_PRIORITY operationPriority) throws MediaDBException {
        final String searchPattern = searchString.trim();
        try {
            // Connectivity is checked before any request, with separate exception types for no
            // network and an uninitialized plugin.
            if (!Plugin.getInstance().isInternetAvailable()) {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED,
                        TuneinUtils.getString(R.string.tunein_error_no_network_connection_available));
            }
        } catch (IPlugin.NotInitializedException e) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }

        SearchResult searchResult = null;
        try {

            // For any other category type searchResult stays null and the method returns an empty
            // array below.
            if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
                searchResult = TuneinAPI.getInstance().search(searchPattern);

        } catch (IOException e) {
            // A network failure is logged and treated as no results instead of being thrown.
            TuneinLogger.e(TAG, "Unable to search for " + searchPattern + ": " + e);
            e.printStackTrace();
        }

        if (searchResult == null
                || searchResult.getElements() == null || searchResult.getElements().size() <= 0) {
            return new int[0];
        }

        List<Integer> tracks = new ArrayList<>();
        for (Element element : searchResult.getElements()) {
            // Only elements of kind "outline" with type "audio" become tracks; the rest are
            // skipped, and ids are not de-duplicated.
            if (TextUtils.equals(element.element, "outline") && TextUtils.equals(element.type, "audio")) {
                tracks.add(CacheElementUtil.saveTrack(element));
                TuneinLogger.d(TAG, "FOUND station " + searchResult.getType() + ": " + element.text);
            }
        }
        return ArrayUtils.toIntArray(tracks);
    }
}
