/*
 * Represents a radio station whose items are tracks delivered in pages by SpotifyDB. Each page's
 * track ids are passed as a comma-separated list to updateTrackInformation, then appended to the
 * id list and stored through updateFolder. It always reports the station type, always counts as a
 * track listing and has no cover.
 */
package com.telvitor.plugin.spotify.impl;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.telvitor.plugin.spotify.SpotifyDB;
import com.telvitor.plugin.spotify.SpotifyDBResult;

public class RadioImpl extends FolderImpl{


    public RadioImpl(int id) {
        super(id);
    }

    /**
     * Joins the items' Spotify ids without the "spotify:track:" prefix, separated by commas, so
     * ids ending in a and b give "a,b"; every item must be a TrackImpl.
     */
    private String getIdsString(CategoryItem[] items) {
        String ret = "";
        for(CategoryItem item : items) {
            if(!ret.isEmpty())
                ret += ",";
            ret += ((TrackImpl)item).getSpotifyId().replace("spotify:track:", "");
        }
        return ret;
    }

    @Override
    public void appendItems(CategoryItem[] items) {
        // New ids go right after the loaded ids, dropping any unfilled tail left by load. setItems
        // then sets both counts to the new length.
        int filled = Math.min(loadedCount, itemsIds.length);
        int[] tmp_items = new int[filled + items.length];
        for(int i = 0; i < filled; i++)
            tmp_items[i] = itemsIds[i];
        for(int i = filled; i < tmp_items.length; i++)
            tmp_items[i] = items[i - filled].getID();
        setItems(tmp_items);
    }

    @Override
    public Cover getCover() throws MediaDBException {
       throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    /**
     * Only a null next-page path stops the fetch; track information for the page is updated before
     * its ids are appended.
     */
    @Override
    public CategoryItem[] getMoreItems() throws MediaDBException {
        if(mMoreTracksPath != null) {
            SpotifyDBResult res = SpotifyDB.getInstance().getMoreItems(mMoreTracksPath, this);
            mMoreTracksPath = res.morePath;
            if(res.items != null) {
                String ids = getIdsString(res.items);
                SpotifyDB.getInstance().updateTrackInformation(ids);
                appendItems(res.items);
                SpotifyDB.getInstance().updateFolder(this);
                return res.items;
            }
        }

        return null;
    }

    @Override
    public int[] getMoreItemsIds() throws MediaDBException {
        if(mMoreTracksPath != null) {
            SpotifyDBResult res = SpotifyDB.getInstance().getMoreItems(mMoreTracksPath, this);
            mMoreTracksPath = res.morePath;
            if(res.items != null) {
                appendItems(res.items);
                String ids = getIdsString(res.items);
                SpotifyDB.getInstance().updateTrackInformation(ids);
                int[] ret = new int[res.items.length];
                for(int i = 0; i < ret.length; i++)
                    ret[i] = res.items[i].getID();
                SpotifyDB.getInstance().updateFolder(this);
                return ret;
            }
        }
        return null;
    }

    /**
     * load runs on each call but fetches only once. The returned array is the field itself and can
     * hold 0 slots beyond loadedCount after the first page.
     */
    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE order, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        load();
        return itemsIds;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS;
    }

    @Override
    public boolean isFolderVsTracks() {
        return true;
    }

    /**
     * Here loadedCount is added to rather than set, and the array is sized to the reported total
     * so appendItems can trim the unfilled tail.
     */
    @Override
    public void load() throws MediaDBException {
        if(!loaded) {
            SpotifyDBResult result = SpotifyDB.getInstance().browse(this);
            mMoreTracksPath = result.morePath;
            if(result.items != null) {

                String ids = getIdsString(result.items);
                SpotifyDB.getInstance().updateTrackInformation(ids);
                itemsIds = new int[result.itemsCount];
                itemsCount = result.itemsCount;
                loadedCount += result.items.length;

                for(int i = 0; i < result.items.length; i++)
                    itemsIds[i] = result.items[i].getID();
            }
            loaded = true;
            SpotifyDB.getInstance().updateFolder(this);
        }
    }

    /**
     * Adopts the given array itself as the id list, with both counts set to its length, so later
     * appends start from a full array.
     */
    @Override
    public void setItems(int[] items) {
        itemsCount = items.length;
        loadedCount = items.length;
        itemsIds = items;
    }
}
