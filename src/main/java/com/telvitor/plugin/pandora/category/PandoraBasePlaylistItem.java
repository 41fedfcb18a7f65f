/*
 * Keeps the token, description, artist name and cover on the item, and the token serves as key,
 * station token and station id at once. The FOLLOW capability and property are answered through
 * the plugin repository's playlist list. getTrackIds goes through getCachedTracks, which gives an
 * empty array here.
 */
package com.telvitor.plugin.pandora.category;

import android.text.TextUtils;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_CAPABILITY;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.pandora.utils.PluginUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What stations and saved playlists share: the station token they play from (also their station
 * id), a cover, a description and an artist line. An item equals another with the same token.
 * FOLLOW tells whether the station is kept as a playlist in Your Music, and setting it keeps or
 * drops that copy.
 */
public abstract class PandoraBasePlaylistItem extends CategoryItem {

    /**
     * Null until setToken; the key, the station token and the station id all read it.
     */
    private String mToken;
    private String mDescription;
    private String mArtistName;
    private PandoraCover mCover;

    PandoraBasePlaylistItem(IMediaDB.CATEGORY_ITEM_TYPE type, int id) {
        super(type, id);
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Stations and playlists are known by their token.
     */
    public String getKey() {
        return mToken;
    }

    public String getStationToken() {
        return mToken;
    }

    public String getStationId() {
        return mToken;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setArtistName(String artistName) {
        mArtistName = artistName;
    }

    @Override
    public CoverCategoryItem getCover() {
        return mCover;
    }

    @Override
    public void setCover(CoverCategoryItem cover) {
        // Any cover other than a PandoraCover fails with ClassCastException, while null is stored
        // as is.
        mCover = (PandoraCover) cover;
    }

    /**
     * Track ids held by the item; a playlist without its own list gives the tracks cached for it.
     */
    public int[] getTrackIds() {
        return getCachedTracks();
    }

    public int[] getCachedTracks() {
        // Empty by default, so getTrackIds is empty unless a subclass overrides this.
        return new int[0];
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        // Always the playlists category, whatever item type the constructor was given.
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
    }

    @Override
    public boolean itemEquals(CategoryItem item) {
        // Items with a null or empty token never equal anything, not even themselves. Otherwise
        // two items with the same token are equal, whatever their ids.
        return item instanceof PandoraBasePlaylistItem
                && !TextUtils.isEmpty(mToken)
                && TextUtils.equals(mToken, ((PandoraBasePlaylistItem) item).getToken());
    }

    @Override
    public List<CATEGORY_ITEM_CAPABILITY> getSupportedCapabilities() throws MediaDBException {
        // A fresh list on each call, holding FOLLOW only.
        List<CATEGORY_ITEM_CAPABILITY> capabilities = new ArrayList<>();
        capabilities.add(CATEGORY_ITEM_CAPABILITY.CATEGORY_ITEM_CAPABILITY_FOLLOW);
        return capabilities;
    }

    @Override
    public long getPropertyLong(CATEGORY_ITEM_PROPERTY property) {
        if (property == CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW) {
            // 1 while the repository holds this item as a playlist, else 0; other properties fall
            // through to CategoryItem.
            return PluginUtils.getRepository().containsPlaylist(this) ? 1 : 0;
        }
        return super.getPropertyLong(property);
    }

    @Override
    public long setPropertyLong(CATEGORY_ITEM_PROPERTY property, long value) throws MediaDBException {
        if (property == CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_FOLLOW) {
            if (value == 1) {
                PluginUtils.getRepository().unselectPlaylist(this);
            } else {
                PluginUtils.getRepository().selectPlaylist(this);
            }
        }
        // Other properties are ignored, and 0 is returned in every case.
        return 0;
    }
}
