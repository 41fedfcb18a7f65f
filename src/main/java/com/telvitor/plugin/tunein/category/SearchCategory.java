/*
 * Search category for web-radio queries. A search first asks the base class. Only when that finds
 * nothing does it query TuneinAPI online, cache each audio outline element under an id, store
 * those ids as the songs result and save the query. initItems registers the songs category with a
 * command that builds SongsItem instances and resolves track ids through the media DB passed to
 * the constructor. MediaDBException is thrown unchecked because the overridden signatures declare
 * no checked exceptions.
 */
package com.telvitor.plugin.tunein.category;

import android.text.TextUtils;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.BaseSearchCategory;
import com.telvitor.db.BaseSearchCategoryItem;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.PROPERTY_COMPARE_OPERATOR;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin.NotInitializedException;
import com.telvitor.plugin.tunein.Plugin;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.api.Element;
import com.telvitor.plugin.tunein.api.SearchResult;
import com.telvitor.plugin.tunein.api.TuneinAPI;
import com.telvitor.utils.ArrayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.telvitor.db.IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED;
import static com.telvitor.db.MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED;

final class SearchCategory extends BaseSearchCategory {
    private static final String logTag = SearchCategory.class.getSimpleName();

    /**
     * transient keeps the database reference out of any serialized state of the category.
     */
    private transient IMediaDB mediaDb;

    SearchCategory(IMediaDB musicDB) {
        super("WebRadio");
        this.mediaDb = musicDB;
    }

    @Override
    protected void initItems() {
        try {
            final BaseSearchCategoryItem.GetItemCommand getItemCommand = new BaseSearchCategoryItem.GetItemCommand() {
                @Override
                public CategoryItem getCategoryItem(CATEGORY_TYPE category_type, int parentItemId) {
                    // Any songs request gets a fresh SongsItem with parent 0; every other category
                    // type throws NOT_SUPPORTED unchecked.
                    if (category_type == CATEGORY_TYPE_SONGS) {
                        return new SongsItem(0);
                    } else {
                        throw sneakyThrow(new MediaDBException(MEDIADB_EXCEPTION_NOT_SUPPORTED));
                    }
                }

                @Override
                public TrackCategoryItem getTrack(int trackId) throws MediaDBException {
                    // Resolves ids directly through songs item 0 of the stored media DB, not
                    // through SongsItem.
                    final Category category = mediaDb.getCategory(
                            IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            CATEGORY_TYPE_SONGS);
                    return category.getItem(0).getTrack(trackId);
                }
            };
            putItem(
                    mediaDb.getCategory(
                            IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI,
                            CATEGORY_TYPE_SONGS),
                    getItemCommand);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int[] search(String needle, PROPERTY_COMPARE_OPERATOR operator, OPERATION_PRIORITY priority) {
        try {
            // The needle is trimmed before both the base search and the online query, so queries
            // that differ only in surrounding spaces are treated the same.
            needle = needle.trim();

            int[] items = super.search(needle, operator, priority);
            // A non-empty base result is returned without any network call.
            if (items.length > 0) {
                return items;
            }
            try {
                // With no network, a MediaDBException of type INTERNET_NOT_CONNECTED carrying a
                // localized message is raised, and the outer catch rethrows it unchecked.
                if (!Plugin.getInstance().isInternetAvailable()) {
                    throw new MediaDBException(
                            MEDIADB_EXCEPTION_INTERNET_NOT_CONNECTED,
                            App.get().getString(R.string.tunein_error_no_network_connection_available)
                    );
                }
            } catch (NotInitializedException e) {
                throw new MediaDBException(MEDIADB_EXCEPTION_NOT_INITIALIZED);
            }

            SearchResult searchResult = null;
            try {
                searchResult = TuneinAPI.getInstance().search(needle);
            } catch (IOException e) {
                TuneinLogger.error(logTag, "Unable to search for " + needle + ": " + e);
                e.printStackTrace();
            }

            // Empty responses are saved as the last search too, so the buckets emptied for this
            // query are not taken for the previous one.
            if (searchResult == null || searchResult.getElements() == null || searchResult.getElements().size() <= 0) {
                saveSearch(needle);
                return new int[0];
            }
            List<Integer> ids = new ArrayList<>();
            for (Element element : searchResult.getElements()) {
                // Only elements whose element is "outline" and whose type is "audio" are cached;
                // all others are skipped and get no id.
                if (!TextUtils.equals(element.element, "outline") || !TextUtils.equals(element.type, "audio")) {
                    continue;
                }
                final int id = CacheElementUtil.cacheElement(element);
                ids.add(id);
                TuneinLogger.debug(logTag, "FOUND station " + searchResult.getType() + ": " + element.text);
            }
            // The ids keep the order of the response.
            setResult(CATEGORY_TYPE_SONGS, ArrayUtils.toIntArray(ids));
            saveSearch(needle);
            // Returns the stored items as the base class gives them for this priority, not the ids
            // list directly.
            return getItems(priority);
        } catch (MediaDBException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
