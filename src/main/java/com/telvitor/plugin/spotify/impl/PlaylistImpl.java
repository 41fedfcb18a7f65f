/*
 * Models a Spotify folder, playlist or album whose children are kept as an array of integer ids,
 * filled page by page from SpotifyDB. load fetches the first page through browse and sizes the id
 * array to the total count reported. getMoreItems, getMoreItemsIds and loadAllData follow
 * mMoreTracksPath to fetch later pages and write them into the reserved slots through appendItems.
 * itemsCount is the number of slots and loadedCount how many hold fetched ids, so unfilled slots
 * read as 0. Each change to the id list is written back with SpotifyDB.updateFolder.
 */
package com.telvitor.plugin.spotify.impl;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Playlist;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.spotify.SpotifyDB;
import com.telvitor.plugin.spotify.SpotifyDBResult;

public class PlaylistImpl extends Playlist {

    /**
     * Id of the containing folder, looked up by getParent; -1 until set.
     */
    public int parent = -1;
    /**
     * Number of leading slots in itemsIds that hold fetched ids.
     */
    public int loadedCount = 0;
    /**
     * Total number of children the folder reports, which is the size load gives itemsIds; slots
     * from loadedCount up to itemsCount stay 0 until later pages arrive.
     */
    public int itemsCount = 0;
    /**
     * Set by load and loadAllData after the first browse, even when it returned no items, so the
     * first page is fetched only once.
     */
    public boolean loaded = false;
    protected int[] itemsIds;
    /**
     * Scratch copy of the loaded ids, rebuilt and returned by getTracks and getItemsIds; callers
     * share this array until the next rebuild.
     */
    protected int[] trackIds;

    /**
     * Path of the next page to fetch; a null or empty value means no further pages.
     */
    public String mMoreTracksPath;

    private String description = "";
    private String spotifyId = "";
    private String coverUrl;
    private int coverResource;
    protected int albumId = -1;
    private String ownerId = "";
    /**
     * String resource id for the title; -1 means the plain title string is used instead.
     */
    private int titleResourses = -1;
    private IMediaDB.CATEGORY_TYPE mType = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
    private String path;

    public PlaylistImpl(int id) {
        super(id);
    }

    /**
     * Grows the array by one and puts the new id after the loaded ids. Both counts become the new
     * length, so unfilled slots beyond loadedCount are dropped; for example loadedCount 3 of
     * itemsCount 10 gives an array of 4.
     */
    public void addItem(CategoryItem item) {
        int[] tmpItems = new int[loadedCount + 1];
        for (int i = 0; i < loadedCount; i++) {
            tmpItems[i] = itemsIds[i];
        }
        tmpItems[loadedCount] = item.getID();
        loadedCount = tmpItems.length;
        itemsCount = loadedCount;
        itemsIds = tmpItems;
        SpotifyDB.getInstance().updateFolder(this);
    }

    public void appendItems(CategoryItem[] items) {
        // Grows the array only when every slot is already filled; otherwise the new ids go into
        // the reserved slots after loadedCount, which must have room for all of them. Example:
        // itemsCount 100 and loadedCount 50, a page of 50 fills slots 50 to 99 without growing.
        if (loadedCount == itemsCount) {
            int[] tmpItems = new int[itemsCount + items.length];
            for (int i = 0; i < itemsCount; i++) {
                tmpItems[i] = itemsIds[i];
            }
            itemsIds = tmpItems;
            itemsCount = tmpItems.length;
        }

        for (int i = loadedCount; i < loadedCount + items.length; i++) {
            itemsIds[i] = items[i - loadedCount].getID();
        }
        loadedCount += items.length;
        SpotifyDB.getInstance().updateFolder(this);
    }

    /**
     * Same as the CategoryItem overload, but the ids are given directly.
     */
    public void appendItems(int[] items) {
        if (loadedCount == itemsCount) {
            int[] tmpItems = new int[itemsCount + items.length];
            for (int i = 0; i < itemsCount; i++) {
                tmpItems[i] = itemsIds[i];
            }
            itemsIds = tmpItems;
            itemsCount = tmpItems.length;
        }

        for (int i = loadedCount; i < loadedCount + items.length; i++) {
            itemsIds[i] = items[i - loadedCount];
        }
        loadedCount += items.length;
        SpotifyDB.getInstance().updateFolder(this);
    }

    /**
     * Paging for sub-folders: a track listing path yields null here and pages through
     * getMoreTracks instead.
     */
    @Override
    public int[] geMoreCategoryItems() throws MediaDBException {
        if(isFolderVsTracks())
            return null;
        return getMoreItemsIds();
    }

    public int getAlbumId() {
        return albumId;
    }

    /**
     * Returns the loaded ids only when the first child's type matches the requested type, so the
     * first item stands for the whole list; null for track listings or when no ids are held.
     */
    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        if(isFolderVsTracks())
            return null;

        if(itemsIds == null || itemsIds.length == 0)
            return null;

        CategoryItem item = (CategoryItem)getItem(0);

        if(item != null && item.getType() == type)
            return getTracks();

        return null;
    }

    /**
     * The cover id is the hash of the Spotify id and its path is the stored cover URL; folders
     * without a Spotify id report the cover as not supported.
     */
    @Override
    public Cover getCover() throws MediaDBException {

        if(spotifyId.isEmpty())
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);

        CoverImpl mCover = new CoverImpl(spotifyId.hashCode());
        mCover.setPath(coverUrl);
        return mCover;
    }

    public int getCoverResource() {
        return coverResource;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getDescription() {

        String ret;

        // Albums return the raw text. Otherwise a description made only of digits is taken as a
        // song count and shown through the Nsongs plural, so "12" becomes the plural text for 12;
        // any other text is returned as is.
        if(getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS)
            ret = description;
        else if (!description.isEmpty() && description.matches("[0-9]+"))
            ret = App.get().getResources().getQuantityString(R.plurals.Nsongs, Integer.parseInt(description), Integer.parseInt(description)) + "";
        else
            ret = description;
        return ret;
    }

    /**
     * Builds a single-line subtitle from itemsCount, the total reported, not the number loaded so
     * far.
     */
    @Override
    public String[] getExtendedTitle() {
        String[] ret = new String[1];

        ret[0] = App.get().getResources().getQuantityString(R.plurals.Nsongs, itemsCount, itemsCount) + "";
        return ret;
    }

    /**
     * Resolves a slot to a folder first and falls back to a track; a failed track lookup is
     * swallowed and gives null, as does an id that matches neither.
     */
    public Object getItem(int index) {
        CategoryItem item = null;

        item = SpotifyDB.getInstance().getFolder(itemsIds[index]);

        if(item == null)
            try {
                item = SpotifyDB.getInstance().getTrack(itemsIds[index]);
            } catch (MediaDBException mdbe) {

            }

        return item;
    }

    /**
     * Copies the first loadedCount ids into trackIds and returns it, or null when nothing is
     * loaded; synchronized on this object while it rebuilds the shared trackIds field.
     */
    public synchronized int[] getItemsIds() {
        int[] ret = null;
        if(loadedCount != 0) {
            trackIds = new int[loadedCount];
            for(int i = 0; i < trackIds.length; i++) {
                if(itemsIds[i] != 0)
                    trackIds[i] = itemsIds[i];
            }
            ret =  trackIds;
        }
        return ret;
    }

    public CategoryItem[] getMoreItems() throws MediaDBException {

        // Fetches one more page only when a non-empty next-page path is known; the returned path
        // replaces it, so a null or empty one ends paging. The page is appended to the id list and
        // returned; null means no page was fetched or it held no items.
        if(mMoreTracksPath != null && !mMoreTracksPath.isEmpty()) {
            SpotifyDBResult res = SpotifyDB.getInstance().getMoreItems(mMoreTracksPath, this);
            mMoreTracksPath = res.morePath;
            if(res.items != null) {
                appendItems(res.items);
                return res.items;
            }
        }

        return null;
    }

    /**
     * Like getMoreItems but returns only the new page's ids; here only a null path stops the
     * fetch.
     */
    public int[] getMoreItemsIds() throws MediaDBException {

        if(mMoreTracksPath != null) {
            SpotifyDBResult res = SpotifyDB.getInstance().getMoreItems(mMoreTracksPath, this);
            mMoreTracksPath = res.morePath;
            if(res.items != null) {
                appendItems(res.items);
                int[] ints = new int[res.items.length];
                for(int i = 0; i < ints.length; i++)
                    ints[i] = res.items[i].getID();
                return ints;
            }
        }

        return null;
    }

    /**
     * Pages tracks only for track listing paths; sub-folder listings return null and page through
     * geMoreCategoryItems.
     */
    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE type, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        if(isFolderVsTracks())
            return getMoreItemsIds();
        else
            return null;

    }

    public String getOriginDescription() {
        return description;
    }

    public String getOwnerId() {
        return ownerId;
    }

    /**
     * Looks up the parent by id, so the default of -1 is passed to SpotifyDB as is.
     */
    @Override
    public Folder getParent() throws MediaDBException {
        return SpotifyDB.getInstance().getFolder(parent);
    }

    public int getParentId() {
        return parent;
    }

    public String getPath() {
        return path;
    }

    public int getRecouresTitle() {
        return titleResourses;
    }

    public String getSpotifyId() {
        return spotifyId;
    }

    /**
     * A title resource set through setTitle(int) wins over the plain title string.
     */
    @Override
    public String getTitle() {
        if(titleResourses != -1)
            return App.get().getResources().getString(titleResourses);
        return title;
    }

    /**
     * The argument is passed to SpotifyDB.getTrack as a track id, not as a position in itemsIds.
     */
    @Override
    public Track getTrack(int index) throws MediaDBException {
        return SpotifyDB.getInstance().getTrack(index);
    }

    @Override
    public int getTrackIndexByTrackID(int trackId) throws MediaDBException {
        return 0;
    }

    /**
     * Loads the first page on first use, then returns a copy of the loaded ids in the shared
     * trackIds array; reserved slots past loadedCount are not included.
     */
    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE order, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        if(!loaded)
            load();

        trackIds = new int[loadedCount];
        for(int i = 0; i < trackIds.length; i++) {
            if(itemsIds[i]!=0)
                trackIds[i] = itemsIds[i];
        }
        return trackIds;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mType;
    }

    @Override
    public String getURL() {
        return null;
    }

    // Paths pointing at a track listing hold tracks rather than sub-folders.
    public boolean isFolderVsTracks() {
        return path.contains("/tracks");
    }

    /**
     * Fetches only the first page. The array is sized to the reported total so later pages can
     * fill it, and loaded is set even when browse returns no items, which leaves itemsIds as it
     * was.
     */
    public void load() throws MediaDBException {
        if(!loaded) {
            SpotifyDBResult result = SpotifyDB.getInstance().browse(this);
            mMoreTracksPath = result.morePath;
            if(result.items != null) {
                itemsIds = new int[result.itemsCount];
                itemsCount = result.itemsCount;
                loadedCount = result.items.length;

                for(int i = 0; i < result.items.length; i++)
                    itemsIds[i] = result.items[i].getID();
            }
            loaded = true;
            SpotifyDB.getInstance().updateFolder(this);
        }
    }

    /**
     * Does the same first fetch as load, then keeps calling getMoreItems until the next-page path
     * is null or empty, so every page is loaded before it returns.
     */
    public void loadAllData() throws MediaDBException {
        if(!loaded) {
            SpotifyDBResult result = SpotifyDB.getInstance().browse(this);
            mMoreTracksPath = result.morePath;
            if(result.items != null) {
                itemsIds = new int[result.itemsCount];
                itemsCount = result.itemsCount;
                loadedCount = result.items.length;

                for(int i = 0; i < result.items.length; i++)
                    itemsIds[i] = result.items[i].getID();
            }
            loaded = true;
            SpotifyDB.getInstance().updateFolder(this);
        }

        while(mMoreTracksPath != null && !mMoreTracksPath.isEmpty())
            getMoreItems();
    }

    /**
     * Rebuilds the loaded ids without the item's id into an array one shorter, so the item must be
     * present exactly once among the loaded ids. Both counts become the new length, and a local
     * broadcast tells the UI to update.
     */
    public void removeItem(CategoryItem item) {

        int[] tmp = new int[loadedCount - 1];
        int counter = 0;
        for(int i = 0; i < loadedCount; i++ ) {
            if(itemsIds[i] != item.getID()) {
                tmp[counter] = itemsIds[i];
                counter++;
            }
        }

        loadedCount = tmp.length;
        itemsCount = loadedCount;
        itemsIds = tmp;
        SpotifyDB.getInstance().updateFolder(this);

        Intent intent = new Intent("spotify_update_ui");
        LocalBroadcastManager.getInstance(App.get()).sendBroadcast(intent);

    }

    public void setAlbumId(int id) {
        albumId = id;
    }

    /**
     * Derives the album id from the hash of the Spotify id; a null or empty id leaves the current
     * album id unchanged.
     */
    public void setAlbumId(String spotfyId) {
        if(spotfyId != null && !spotfyId.isEmpty())
            albumId = spotfyId.hashCode();
    }

    public void setCover(int coverResource) {
        this.coverResource = coverResource;
    }

    @Override
    public void setCover(Cover cover) throws MediaDBException {
    }

    public void setCover(String url) {
        coverUrl = url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sizes the array to the current itemsCount and copies the ids in; the counts are unchanged,
     * so items must not be longer than itemsCount.
     */
    public void setItems(int[] items) {
        itemsIds = new int[itemsCount];
        for(int i = 0; i < items.length; i++) {
            itemsIds[i] = items[i];
        }
    }

    /**
     * Sets itemsCount to the new length but leaves loadedCount as it is.
     */
    public void setItems(CategoryItem[] items) {
        itemsCount = items.length;
        itemsIds = new int[items.length];
        for(int i = 0; i < items.length; i++)
            itemsIds[i] = items[i].getID();
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSpotifyId(String spotifyId) {
        this.spotifyId = spotifyId;
    }

    public void setTitle(int resource) {
        titleResourses = resource;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setTracks(int[] tracks) throws MediaDBException {
    }

    public void setmType(IMediaDB.CATEGORY_TYPE type) {
        mType = type;
    }

    /**
     * Shows the total count, not the loaded count.
     */
    @Override
    public String toString() {
        return "playlist #" + getID() + "(" + itemsCount + ") " + getTitle();
    }
}
