/*
 * Presents the plugin's category tree to the media database and forwards track insertion, plus any
 * category it does not build itself, to a delegate IMediaDB. The constructor fixes the browse
 * order: stations, then a catalog category for each ModuleType's category type, then your-music.
 * LinkedHashMap keeps that insertion order when getCategories lists them. A signed-in
 * non-subscriber sees only stations. After releaseDelegate, addTrack and getCategory throw
 * NOT_INITIALIZED, while getCategories and getSearchCategories keep working from the prebuilt
 * collections.
 */
package com.telvitor.plugin.pandora;

import android.text.TextUtils;

import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.pandora.category.ModuleType;
import com.telvitor.plugin.pandora.category.PandoraCatalogCategory;
import com.telvitor.plugin.pandora.category.PandoraCategory;
import com.telvitor.plugin.pandora.category.PandoraSearchCategory;
import com.telvitor.plugin.pandora.category.PandoraSearchSongCategory;
import com.telvitor.plugin.pandora.category.PandoraStationsCategory;
import com.telvitor.plugin.pandora.category.PandoraYourMusicCategory;
import com.telvitor.plugin.pandora.storage.AccountsStorage;
import com.telvitor.plugin.pandora.utils.PluginUtils;

import java.util.LinkedHashMap;

import lombok.SneakyThrows;

class MediaDB implements IMediaDB {

    private IMediaDB delegate;
    /**
     * categoriesByType is the full browse list. stationCategories is the reduced list and holds
     * its own separate PandoraStationsCategory instance.
     */
    private final LinkedHashMap<CATEGORY_TYPE, Category> categoriesByType, stationCategories;
    private final Category[] searchCategories;

    MediaDB(IMediaDB delegate) {
        this.delegate = delegate;

        categoriesByType = new LinkedHashMap<CATEGORY_TYPE, Category>();
        categoriesByType.put(CATEGORY_TYPE.CATEGORY_TYPE_STATIONS, new PandoraStationsCategory());
        for (ModuleType type : ModuleType.values()) {
            categoriesByType.put(type.getCategoryType(), new PandoraCatalogCategory(type));
        }
        // If a ModuleType already inserted this key, put replaces the value but the entry keeps
        // its first position in iteration order.
        categoriesByType.put(CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC, new PandoraYourMusicCategory());

        searchCategories = new Category[]{new PandoraSearchSongCategory()};

        stationCategories = new LinkedHashMap<CATEGORY_TYPE, Category>();
        stationCategories.put(CATEGORY_TYPE.CATEGORY_TYPE_STATIONS, new PandoraStationsCategory());
    }

    public void releaseDelegate() {
        delegate = null;
    }

    @SneakyThrows
    @Override
    public TrackCategoryItem addTrack(String name, String artist, String album, String path, String genre, String type, int length, int sampleRate, int bitsPerSample, int channelsCount) {
        if (delegate != null)
            return delegate.addTrack(name, artist, album, path, genre, type, length, sampleRate, bitsPerSample, channelsCount);
        else
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
    }

    @Override
    public Category[] getCategories() {
        // Defaults to the full list. It switches to stations only when a user ID is set and that
        // user is not a subscriber. When no user is signed in, or the accounts lookup throws
        // MediaDBException, the full list is shown.
        boolean showMain = true;
        try {
            AccountsStorage storage = PluginUtils.getPandoraPlugin().getAccountsStorage();
            if (!TextUtils.isEmpty(storage.getCurrentUserId()) && !storage.isSubscriber()) {
                showMain = false;
            }
        } catch (MediaDBException ex) {
            // ignore
        }
        // toArray with a sized array returns a fresh array, so callers cannot alter the maps
        // through it.
        return showMain
                    ? categoriesByType.values().toArray(new Category[categoriesByType.size()])
                    : stationCategories.values().toArray(new Category[stationCategories.size()]);
    }

    @SneakyThrows
    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN media_control_origin, CATEGORY_TYPE category_type) {
        if (delegate != null) {
            // From hardware controls, stations, playlists and remote playlists all map to a new
            // PLAYLISTS category. Other types fall through to the shared lookup below.
            switch (media_control_origin) {
                case MEDIA_CONTROL_ORIGIN_HW: {
                    switch (category_type) {
                        case CATEGORY_TYPE_STATIONS:
                        case CATEGORY_TYPE_PLAYLISTS:
                        case CATEGORY_TYPE_REMOTE_PLAYLISTS: {
                            return new PandoraCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
                        }
                    }
                    break;
                }
                case MEDIA_CONTROL_ORIGIN_GUI: {
                    switch (category_type) {
                        case CATEGORY_TYPE_PLAYLISTS: {
                            // From the GUI, playlists are offered only when the local repository
                            // holds at least one item ID. Otherwise the stations category is
                            // returned in their place.
                            return PluginUtils.getLocalRepository().getItemIds(false).length != 0 ?
                                    new PandoraCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) :
                                    categoriesByType.get(CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
                        }
                    }
                    break;
                }
            }
            // Prebuilt categories are returned as the same instance on every call. The types in
            // the switch below get a new object each time.
            if (categoriesByType.containsKey(category_type)) {
                return categoriesByType.get(category_type);
            } else {
                switch (category_type) {
                    case CATEGORY_TYPE_REMOTE_PLAYLISTS: {
                        return new PandoraCategory(CATEGORY_TYPE.CATEGORY_TYPE_REMOTE_PLAYLISTS);
                    }
                    case CATEGORY_TYPE_YOUR_MUSIC: {
                        return categoriesByType.get(CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC);
                    }
                    case CATEGORY_TYPE_SONGS: {
                        return new PandoraCategory(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
                    }
                    case CATEGORY_TYPE_ARTISTS: {
                        return new PandoraCategory(CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS);
                    }
                    case CATEGORY_TYPE_ALBUMS: {
                        return new PandoraCategory(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS);
                    }
                    case CATEGORY_TYPE_SEARCH: {
                        // The search category receives this instance so it can reach back into
                        // this database.
                        return new PandoraSearchCategory(this);
                    }
                }
            }
            // Any type not handled above goes to the delegate.
            return delegate.getCategory(media_control_origin, category_type);
        } else {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
        }
    }

    @Override
    public Category[] getSearchCategories() {
        // The clone is shallow, so callers get their own array holding the shared category
        // objects.
        return searchCategories.clone();
    }
}
