/*
 * An artist folder for the Spotify plugin that keeps the ids of its child items, which may be
 * folders or tracks, in an int array filled page by page from SpotifyDB. load() or loadAllData()
 * fetches the first page through browse and keeps the next-page path in mMoreTracksPath.
 * getMoreItems and getMoreItemsIds fetch later pages and add them through appendItems. The array
 * is sized to the total the backend reports (itemsCount), and loadedCount marks how many of its
 * slots are filled. Each change to the list is written back with SpotifyDB.updateFolder, and
 * removeItem also broadcasts "spotify_update_ui".
 */
package com.telvitor.plugin.spotify.impl;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Artist;
import com.telvitor.db.models.Cover;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Track;
import com.telvitor.plugin.spotify.SpotifyDB;
import com.telvitor.plugin.spotify.SpotifyDBResult;

/**
 * Folder impl for Artist
 */
public class ArtistImpl extends Artist {

    public ArtistImpl(int id) {
        super(id);
    }

    /**
     * Child ids. Length is normally itemsCount, and only the first loadedCount entries are filled.
     */
    protected int[] itemsIds;
    /**
     * Rebuilt and returned by getCategoryItems and getItemsIds on each call, so callers get a
     * fresh array of length loadedCount.
     */
    protected int[] trackIds;
    /**
     * Id of the parent folder. getParent resolves it through SpotifyDB.getFolder, and -1 means
     * none was set.
     */
    public int parent = -1;
    /**
     * Number of ids actually fetched so far. It is never larger than itemsCount.
     */
    public int loadedCount = 0;
    /**
     * Total number of children the backend reported. Used as the array capacity and shown in
     * getExtendedTitle.
     */
    public int itemsCount = 0;

    public boolean loaded = false;

    private String path;
    private String description = "";

    private String spotifyId = "";

    protected int albumId = -1;

    private int coverResource;

    /**
     * A value of -1 means no string resource is set, so getTitle falls back to the plain title.
     */
    private int titleResourses = -1;

    private String ownerId = "";

    private String coverUrl;

    private IMediaDB.CATEGORY_TYPE mType = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;

    /**
     * Path of the next page. Null means there are no more pages, and it is also what ends the loop
     * in loadAllData.
     */
    public String mMoreTracksPath;

    /**
     * Ignores the given cover. getCover builds one from spotifyId and coverUrl instead.
     */
    @Override
    public void setCover(Cover cover) throws MediaDBException {
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    @Override
    public Cover getCover() throws MediaDBException {
        // Return cover item only if id is available

        if (spotifyId.isEmpty()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        }
        // The cover id is the hash of spotifyId, so the same artist gets the same cover id on
        // every call.
        final CoverImpl cover = new CoverImpl(spotifyId.hashCode());
        cover.setPath(coverUrl);
        return cover;
    }

    public void setCover(String url) {
        coverUrl = url;
    }

    public void setCover(int cover) {
        coverResource = cover;
    }

    public int getCoverResource() {
        return coverResource;
    }

    /**
     * Looks the item up as a folder first, then as a track
     */
    public Object getItem(int index) {
        // Tries a folder first and falls back to a track only when the folder lookup returns null.
        // A MediaDBException from the track lookup is swallowed, so the result may be null.
        CategoryItem ci = SpotifyDB.getInstance().getFolder(itemsIds[index]);
        try {
            if (ci == null)
                ci = SpotifyDB.getInstance().getTrack(itemsIds[index]);
        } catch (MediaDBException ex) {
        }
        return ci;
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        // TODO: return requested types only
        if (!loaded)
            load();
        // Returns only the loaded prefix. For example, with itemsCount 120 and loadedCount 50, a
        // 50-element array comes back.
        trackIds = new int[loadedCount];
        for (int i = 0; i < trackIds.length; i++) {
            if (itemsIds[i] != 0)
                trackIds[i] = itemsIds[i];
        }
        return trackIds;
    }

    @Override
    public CategoryItem getCategoryItem(int id, IMediaDB.CATEGORY_TYPE type) throws MediaDBException {
        return SpotifyDB.getInstance().getFolder(id);
    }

    public int getParentId() {
        return parent;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(int str) {
        titleResourses = str;
    }

    public int getRecouresTitle() {
        return titleResourses;
    }

    @Override
    public String getTitle() {
        if (titleResourses != -1)
            return App.get().getResources().getString(titleResourses);
        else
            return title;
    }

    /**
     * Copy of the loaded item ids, or null if nothing is loaded
     */
    public synchronized int[] getItemsIds() {
        // Returns null rather than an empty array when no page has been loaded.
        if (loadedCount == 0)
            return null;
        trackIds = new int[loadedCount];
        for (int i = 0; i < trackIds.length; i++) {
            if (itemsIds[i] != 0)
                trackIds[i] = itemsIds[i];
        }
        return trackIds;
    }

    @Override
    public Folder getParent() throws MediaDBException {
        return SpotifyDB.getInstance().getFolder(parent);
    }

    public void setItems(CategoryItem[] items) {
        // Sets itemsCount to the given length but leaves loadedCount unchanged.
        itemsCount = items.length;
        itemsIds = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            itemsIds[i] = items[i].getID();
        }
    }

    public void setItems(int [] items) {
        // Sizes the array by the current itemsCount, not by items.length, so itemsCount must
        // already be at least items.length.
        itemsIds = new int[itemsCount];
        for (int i = 0; i < items.length; i++) {
            itemsIds[i] = items[i];
        }
    }

    @Override
    public String toString() {
        String str = "artist #" + getID() + "("+ itemsCount + ") " + getTitle();
        return str;
    }

    public void load() throws MediaDBException {

        if (!loaded) {
            SpotifyDBResult result = SpotifyDB.getInstance().browse(this);
            mMoreTracksPath = result.morePath;
            if (result.items != null) {
                // Allocates the full reported total so later pages can be copied in place. For
                // example, 120 total with a first page of 50 gives a 120-slot array with
                // loadedCount 50.
                itemsIds = new int[result.itemsCount];
                itemsCount = result.itemsCount;
                loadedCount = result.items.length;
                for (int i = 0; i < result.items.length; i++) {
                    itemsIds[i] = result.items[i].getID();
                }
            }
            // Set even when result.items is null, so load will not browse again.
            loaded = true;

            SpotifyDB.getInstance().updateFolder(this);
        }
    }

    @Override
    public int[] geMoreCategoryItems() throws MediaDBException {
        return getMoreItemsIds();
    }

    public void addItem(CategoryItem item) {
        // Grows the array by exactly one. itemsCount is then made equal to loadedCount, which
        // drops any unfilled capacity.
        int[] newItemsIc = new int[loadedCount + 1];
        for (int i = 0; i < loadedCount; i++) {
            newItemsIc[i] = itemsIds[i];
        }
        newItemsIc[loadedCount] = item.getID();

        loadedCount = newItemsIc.length;
        itemsCount = loadedCount;
        itemsIds = newItemsIc;

        SpotifyDB.getInstance().updateFolder(this);
    }

    public void removeItem(CategoryItem item) {
        // The new array is one shorter, so the item's id must appear exactly once among the loaded
        // ids.
        int[] newItemsIc = new int[loadedCount - 1];
        int index = 0;
        for (int i = 0; i < loadedCount; i++) {
            if (itemsIds[i] !=  item.getID()) {
                newItemsIc[index] = itemsIds[i];
                index++;
            }
        }

        loadedCount = newItemsIc.length;
        itemsCount = loadedCount;
        itemsIds = newItemsIc;

        SpotifyDB.getInstance().updateFolder(this);

        // Notify the UI about the change
        Intent intent = new Intent("spotify_update_ui");
        LocalBroadcastManager.getInstance(App.get()).sendBroadcast(intent);
    }

    public void appendItems(int[] cIDs) {
        // Reallocate items
        if (loadedCount == itemsCount) {
            int[] newItemsIc = new int[itemsCount + cIDs.length];
            for (int i = 0; i < itemsCount; i++) {
                newItemsIc[i] = itemsIds[i];
            }
            itemsIds = newItemsIc;
            itemsCount = itemsIds.length;
        }

        // Append items
        for (int i = loadedCount; i < loadedCount + cIDs.length; i++) {
            itemsIds[i] = cIDs[i - loadedCount];
        }
        loadedCount += cIDs.length;

        SpotifyDB.getInstance().updateFolder(this);
    }

    public void appendItems(CategoryItem[] items) {

        // Reallocate items
        if (loadedCount == itemsCount) {
            int[] newItemsIc = new int[itemsCount + items.length];
            for (int i = 0; i < itemsCount; i++) {
                newItemsIc[i] = itemsIds[i];
            }
            itemsIds = newItemsIc;
            itemsCount = itemsIds.length;
        }

        // Append items
        for (int i = loadedCount; i < loadedCount + items.length; i++) {
            itemsIds[i] = items[i - loadedCount].getID();
        }
        loadedCount += items.length;

        SpotifyDB.getInstance().updateFolder(this);
    }

    public void loadAllData() throws MediaDBException {
        if (!loaded) {
            // Repeats the first-page logic of load().
            SpotifyDBResult result = SpotifyDB.getInstance().browse(this);
            mMoreTracksPath = result.morePath;
            if (result.items != null) {
                itemsIds = new int[result.itemsCount];
                itemsCount = result.itemsCount;
                loadedCount = result.items.length;
                for (int i = 0; i < result.items.length; i++) {
                    itemsIds[i] = result.items[i].getID();
                }
            }
            loaded = true;

            SpotifyDB.getInstance().updateFolder(this);
        }

        // Load the remaining pages
        while (mMoreTracksPath != null) {
            getMoreItems();
        }
    }

    public boolean isFolderVsTracks() {
        // path must be set before this is called. Paths containing "/tracks" count as true.
        return path.contains("/tracks");
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return "";
    }

    @Override
    public String[] getExtendedTitle() {
        // Uses itemsCount, so the song count shows the reported total even before all pages are
        // loaded.
        return new String[] { App.get().getResources().getQuantityString(R.plurals.Nsongs, itemsCount, itemsCount) +"" };
    }

    @Override
    public Track getTrack(int id) throws MediaDBException {
        return null;
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws MediaDBException {
        return new int[0];
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE sortType, IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType) throws MediaDBException {
        return null;
    }

    /**
     * Fetches one page, appends it and returns that page's items. Returns null when there is no
     * next path or the page is empty.
     */
    public CategoryItem[] getMoreItems() throws MediaDBException {
        if (mMoreTracksPath != null) {
            SpotifyDBResult result = SpotifyDB.getInstance().getMoreItems(mMoreTracksPath, this);
            mMoreTracksPath = result.morePath;
            if (result.items != null) {
                appendItems(result.items);
                return result.items;
            }
        }
        return null;
    }

    /**
     * Same as getMoreItems, but returns only the new page's ids, not the whole list.
     */
    public int[] getMoreItemsIds() throws MediaDBException {
        if (mMoreTracksPath != null) {
            SpotifyDBResult result = SpotifyDB.getInstance().getMoreItems(mMoreTracksPath, this);
            mMoreTracksPath = result.morePath;
            if (result.items != null) {
                appendItems(result.items);
                int[] moreIds = new int[result.items.length];
                for (int i = 0; i < moreIds.length; i++) {
                    moreIds[i] = result.items[i].getID();
                }
                return moreIds;
            }
        }
        return null;
    }

    public String getOriginDescription() {
        return description;
    }

    public void setSpotifyId(String spotifyId) {
        this.spotifyId = spotifyId;
    }

    public String getSpotifyId() {
        return spotifyId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        // A null or empty id leaves the current albumId unchanged. Otherwise the id's string hash
        // is stored.
        if (albumId != null && !albumId.isEmpty())
            this.albumId = albumId.hashCode();
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mType;
    }

    public void setmType(IMediaDB.CATEGORY_TYPE mType) {
        this.mType = mType;
    }
}
