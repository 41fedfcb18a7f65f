/*
 * Represents one artist in the remote catalogue by paging the artist's album IDs in from
 * SpotifyBrowser and keeping them as a cache. loadAlbums fetches the first page of 20 once.
 * loadMoreAlbums fetches later pages at an offset equal to the number already cached, and both
 * methods save the artist back through SpotifyBrowser. At real-time priority, callers get
 * NO_CACHE_DATA instead of a network fetch while data is missing, so a call at another priority
 * must come first. Track IDs are not fetched here: they are collected through addTrack and
 * resolved by index through the shared SpotifyBrowser.
 */
package com.telvitor.plugin.spotify.category;

import android.text.TextUtils;

import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.IMediaDB.OPERATION_PRIORITY;
import com.telvitor.db.IMediaDB.SearchFilter;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.spotify.CategorySpotify;
import com.telvitor.plugin.spotify.api.SpotifyBrowser;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class BrowserArtist extends BaseBrowserCategoryItem {
    private static final long serialVersionUID = 1L;
    private String mUrl = "";           // Url альбомов артиста.
    /**
     * Cleared once a fetch returns no IDs; from then on loadMoreAlbums returns an empty array
     * without making a request.
     */
    private boolean mMoreItems = true;  // Признак наличия альбомов, которые еще не загружены.

    private int[] mAlbums = new int[0];// Индексы альбомов этого артиста
    /**
     * Filled only by addTrack, in call order; duplicate IDs are kept.
     */
    private List<Integer> mTracks = new ArrayList<Integer>();   // Индексы треков этого артиста

    public BrowserArtist(int id, String url, String title) {
        super(id);
        mUrl = url;
        this.title = title;
    }

    /**
     * Fetches the first page only while the artist is not marked loaded, so later calls do
     * nothing. With an empty URL nothing is fetched and the list stays empty, but the artist is
     * still marked loaded and saved.
     */
    private void loadAlbums() throws MediaDBException {
        if (!getLoaded()) {
            if (!TextUtils.isEmpty(mUrl)) {
                mAlbums = SpotifyBrowser.getInstance().getArtistAlbums(mUrl, this, 20, 0);     // Запрашиваем индексы первых 20 альбомов артиста
            }

            if (mAlbums.length == 0)
                mMoreItems = false;                             // Альбомов у артиста больше нет

            setLoaded(true);
            SpotifyBrowser.getInstance().saveArtist(this);
        }
    }

    //  Запрашиваем дополнительные альбомы для этого артиста.
    private int[] loadMoreAlbums() throws MediaDBException {
        if (!mMoreItems)                                        // Кэш-признак о том, что у артиста больше нет альбомов.
            return new int[0];

        // The offset is the number of IDs already cached: with 20 cached, the request asks for 20
        // more from offset 20, and the merged array then holds up to 40.
        int[] newAlbumsId = SpotifyBrowser.getInstance().getArtistAlbums(mUrl, this, 20, mAlbums.length);

        if (newAlbumsId.length == 0)
            mMoreItems = false;                                 // Запрос вернул 0 альбомов: значит, у данного артиста больше нет альбомов.

        mAlbums = ArrayUtils.concat(mAlbums, newAlbumsId);  // Обработка кэша: берем все ID, что были получены ранее, и объединяем с новыми ID
        setLoaded(true);
        SpotifyBrowser.getInstance().saveArtist(this);

        return newAlbumsId;
    }

    public void addTrack(int trackID) {
        mTracks.add(trackID);
    }

    @Override
    public CATEGORY_TYPE getType() {
        return CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
    }

    @Override
    @SneakyThrows
    public CategoryItem setProperty(CATEGORY_ITEM_PROPERTY type, String prop) {
        // A null value is ignored and the previous URL stays; every other property goes to the
        // base class.
        if (type == CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL) {
            if (prop != null)
                mUrl = prop;
            return this;
        } else {
            return super.setProperty(type, prop);
        }
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{
                new CategorySpotify(CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS),
        };
    }

    @Override
    public String getProperty(CATEGORY_ITEM_PROPERTY type) {
        if (type == CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_URL) {
            return mUrl;
        } else {
            return super.getProperty(type);
        }
    }

    @Override
    @SneakyThrows
    public int[] getCategoryItems(CATEGORY_TYPE typeCategory,
                                  CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE typeRetrieve, SearchFilter filter, OPERATION_PRIORITY priority) {
        if (typeCategory == CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            // Refused only when a real-time answer is needed before the first page exists; once
            // loaded, loadAlbums below does nothing and the cached IDs come back.
            if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && !getLoaded())        // Требуется ответ, но кэш альбомов еще не готов
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);

            loadAlbums();
            // A copy is returned so callers cannot alter the cached array.
            return mAlbums.clone();
        } else if (typeCategory == CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS) { //Artists
            // An artist holds no nested artists, so this gives an empty array rather than an
            // error.
            return new int[0];
        } else {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE typeRetrieve, SearchFilter filter, OPERATION_PRIORITY priority) {
        return ArrayUtils.toIntArray(mTracks);
    }

    @Override
    public TrackCategoryItem getTrack(int trackIndex) {
        return SpotifyBrowser.getInstance().getTrack(trackIndex);
    }

    @Override
    @SneakyThrows
    public CategoryItem getCategoryItem(CATEGORY_TYPE typeCategory, int itemIndex) {
        if (typeCategory == CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            // Album IDs from getCategoryItems are resolved through the shared SpotifyBrowser
            // instance.
            return SpotifyBrowser.getInstance().getAlbum(itemIndex);
        } else {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
    }

    @Override
    public int[] getMoreCategoryItems(OPERATION_PRIORITY priority) throws MediaDBException {
        // At real-time priority the call is refused while more albums may remain. Once mMoreItems
        // is false, it returns an empty array without fetching, and other priorities fetch the
        // next page.
        if (priority == OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME && mMoreItems)
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NO_CACHE_DATA);

        return loadMoreAlbums();
    }

    @Override
    public String getTitle() {
        return title;
    }

}
