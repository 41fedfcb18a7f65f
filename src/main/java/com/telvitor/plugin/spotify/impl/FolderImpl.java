/*
 * Adapts a Spotify browse result to the player's Folder model, with SpotifyDB supplying items and
 * storing each folder. A folder keeps the ids of its children in itemsIds: itemsCount is the total
 * the server reported, and loadedCount is how many slots have been filled so far. load fetches the
 * first page through browse, and getMoreItems follows mMoreTracksPath page by page until it is
 * null; every change to the item list is saved back with updateFolder. isFolderVsTracks splits
 * folders into track lists, answered by getTracks/getMoreTracks, and containers, answered by the
 * category methods.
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
import com.telvitor.db.models.Track;
import com.telvitor.plugin.spotify.SpotifyDB;
import com.telvitor.plugin.spotify.SpotifyDBResult;

/**
 * Класс адаптер
 */
public class FolderImpl extends Folder {

    /**
     * Sized to itemsCount by load, so only the first loadedCount slots hold ids and the rest stay
     * zero until later pages are appended.
     */
    protected int[] itemsIds;

    /**
     * SpotifyDB id of the enclosing folder, resolved by getParent; starts at -1.
     */
    public int parent = -1;
    /**
     * Number of filled slots at the front of itemsIds, always the index where the next page is
     * written.
     */
    public int loadedCount = 0;
    /**
     * Total item count reported by the server, which can exceed loadedCount while pages remain.
     */
    public int itemsCount = 0;
    /**
     * Once true, getTracks and getCategoryItems reload state from the stored copy in SpotifyDB
     * instead of calling browse again.
     */
    public boolean loaded = false;


    /**
     * описание папки. например для альбомов - это год, для плэйлистов - описание от пользователя
     */
    private String description = "";

    /**
     * id item'а в spotify
     */
    private String spotifyId = "";

    /**
     * id альбома из которого пришел трэк
     */
    protected int albumId = -1;

    /**
     * id воладельца спотифай акккаунта
     */
    private String ownerId = "";

    /**
     * A value of -1 means no string resource, and getTitle then falls back to the plain title.
     */
    private int titleResourses = -1;
    private int coverResource;

    /**
     * Категория папки
     */
    private IMediaDB.CATEGORY_TYPE mType = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;

    /**
     * http адрес для получения графики папки.
     */
    private String coverUrl;
    /**
     * Rebuilt on every getTracks, getCategoryItems and getItemsIds call as a copy of the filled
     * prefix of itemsIds.
     */
    protected int[] trackIds;

    /**
     * путь к дополнительным данным типа треков.
     */
    public String mMoreTracksPath;


    public FolderImpl(int id) {
        super(id);
    }

    /**
     * Writes the page just after the loaded prefix, so itemsIds must already have room: with
     * loadedCount 20 and 10 items, slots 20 to 29 are filled and loadedCount becomes 30.
     */
    public void appendItems(CategoryItem[] items) {
        for (int i = loadedCount; i < loadedCount + items.length; i++) {
            itemsIds[i] = items[i - loadedCount].getID();
        }
        loadedCount = loadedCount + items.length;
        SpotifyDB.getInstance().updateFolder(this);
    }


    /**
     * Same as the CategoryItem overload but takes raw ids, then saves the folder.
     */
    public void appendItems(int[] ids) {
        for (int i = loadedCount; i < loadedCount + ids.length; i++) {
            itemsIds[i] = ids[i - loadedCount];
        }
        loadedCount = loadedCount + ids.length;
        SpotifyDB.getInstance().updateFolder(this);
    }

    /**
     * Добавить трек к списку треков в данной папке
     * увеличивает размер массива
     * сохряняет все данные в бд для дальнейшей работы с ними из списка треков
     */
    public void addItem(CategoryItem item) {
        // Grows the array by one, copying only the loaded prefix; itemsCount is then set to the
        // new length, so any count of unloaded items is dropped (3 loaded becomes an array of 4
        // and a count of 4).
        int[] tracks = new int[loadedCount + 1];
        for (int i = 0; i < loadedCount; i++) {
            tracks[i] = itemsIds[i];
        }

        tracks[loadedCount] = item.getID();
        loadedCount = tracks.length;
        itemsCount=loadedCount;
        itemsIds = tracks;

        SpotifyDB.getInstance().updateFolder(this);
    }


    public void removeItem(CategoryItem item) {
        // The result has exactly one slot fewer, so the item is expected once among the loaded
        // entries.
        int[] tracks = new int[loadedCount - 1];

        int p = 0;
        // Folders and playlists are matched by Spotify id after looking up each entry in
        // SpotifyDB; any other item is matched by its local id.
        if (item instanceof FolderImpl) {
            for (int i = 0; i < loadedCount; i++) {
                FolderImpl folder = SpotifyDB.getInstance().getFolder(itemsIds[i]);
                if (!folder.getSpotifyId().equals(((FolderImpl) item).getSpotifyId())) {
                    tracks[p] = itemsIds[i];
                    p++;
                }
            }
        } else if (item instanceof PlaylistImpl) {
            for (int i = 0; i < loadedCount; i++) {
                if (!SpotifyDB.getInstance().getPlaylist(itemsIds[i]).getSpotifyId()
                        .equals(((PlaylistImpl) item).getSpotifyId())) {
                    tracks[p] = itemsIds[i];
                    p++;
                }
            }
        } else {
            for (int i = 0; i < loadedCount; i++) {
                if (itemsIds[i] != item.getID()) {
                    tracks[p] = itemsIds[i];
                    p++;
                }
            }
        }

        loadedCount = tracks.length;
        itemsCount = itemsCount-1;
        itemsIds = tracks;

        SpotifyDB.getInstance().updateFolder(this);

        // Local broadcast so UI listeners refresh after the removal has been saved.
        Intent uiUpdateIntent = new Intent("spotify_update_ui");
        LocalBroadcastManager.getInstance(App.get()).sendBroadcast(uiUpdateIntent);
    }


    @Override
    public int[] geMoreCategoryItems() throws MediaDBException {
        // Only container folders page more child ids here; track lists page through getMoreTracks.
        if (isFolderVsTracks()) {
            return null;
        } else {
            return getMoreItemsIds();
        }
    }


    public int getAlbumId() {
        return albumId;
    }


    @Override
    public CategoryItem getCategoryItem(int i, IMediaDB.CATEGORY_TYPE category_type) throws MediaDBException {
        if (isFolderVsTracks()) {
            return null;
        } else {
            // The id is resolved as a playlist or as a folder depending on the requested category.
            if (category_type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
                return SpotifyDB.getInstance().getPlaylist(i);
            } else {
                return SpotifyDB.getInstance().getFolder(i);
            }
        }

    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE eCategoryType) throws MediaDBException {
        if (isFolderVsTracks()||(itemsIds == null)||(itemsIds.length==0)) {
            return null;
        } else {
            // Only the first item's type is checked, so the whole list is returned or none of it.
            CategoryItem f = (CategoryItem) getItem(0);
            if ((f != null) && (f.getType() == eCategoryType)) {
                return getCategoryItems();
            }
            return null;
        }
    }

    /**
     * грузим сабфолдеры
     *
     * @return массив с идентификаторами подпапок
     * @throws MediaDBException
     */
    public int[] getCategoryItems() throws MediaDBException {
        if (!loaded) {
            load();
        } else {
            // Takes the latest paging state from the copy stored in SpotifyDB, which appendItems
            // and updateFolder keep current.
            FolderImpl f = SpotifyDB.getInstance().getFolder(mID);
            loadedCount = f.loadedCount;
            trackIds = f.trackIds;
            itemsIds = f.itemsIds;
            itemsCount = f.itemsCount;
        }

        // Copies just the loaded prefix, so callers never see the empty tail of itemsIds.
        trackIds = new int[loadedCount];
        for (int i = 0; i < trackIds.length; i++) {
            if (itemsIds[i] != 0) {
                trackIds[i] = itemsIds[i];
            }
        }

        return trackIds;
    }

    @Override
    public Cover getCover() throws MediaDBException {
        if (spotifyId.isEmpty()) {
            throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
        } else {
            // The cover id is the hash of the Spotify id, so the same Spotify item always gives
            // the same cover id; an empty Spotify id throws NOT_SUPPORTED instead.
            CoverImpl coverImpl = new CoverImpl(spotifyId.hashCode());
            coverImpl.setPath(coverUrl);
            return coverImpl;
        }
    }

    @Override
    public void setCover(Cover cover) throws MediaDBException {

    }

    public void setCover(int coverResource) {
        this.coverResource = coverResource;
    }

    /**
     * устанавливаем адрес картинки
     */
    public void setCover(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getDescription() {
        String resultDescription = "";
        // Album descriptions are returned as they are; any other description made only of digits
        // is read as a track count and formatted with the Nsongs plural, so "12" gives the
        // quantity string for 12; other text is returned unchanged.
        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            resultDescription = description;
        } else if (!description.isEmpty() && description.matches("[0-9]+")) {
            resultDescription += App.get().getResources().getQuantityString(R.plurals.Nsongs, Integer.parseInt(description), Integer.parseInt(description));
        } else {
            resultDescription = description;
        }

        return resultDescription;
    }

    @Override
    public String[] getExtendedTitle() {
        // Follows the same three cases as getDescription and wraps the result in a one-element
        // array.
        String[] extendedTitle;

        if (getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
            extendedTitle = new String[]{description};
        } else if (!description.isEmpty() && description.matches("[0-9]+")) {
            String trackString = App.get().getResources().getQuantityString(R.plurals.Nsongs, Integer.parseInt(description), Integer.parseInt(description));
            extendedTitle = new String[1];
            extendedTitle[0] = "" + trackString;
        } else {
            extendedTitle = new String[]{description};
        }
        return extendedTitle;
    }

    /**
     * метод для получения данных из папки
     * сначала ищем папку по id, если её нет - трек.
     */
    public Object getItem(int index) {
        // Looks for a folder first and then a track; a failed track lookup is swallowed, so the
        // result is null when neither exists.
        Object item = SpotifyDB.getInstance().getFolder(itemsIds[index]);
        if (item == null) {
            try {
                item = SpotifyDB.getInstance().getTrack(itemsIds[index]);
            } catch (MediaDBException e) {
            }
        }
        return item;
    }

    /**
     * возвращает идентификаторы уже загруженных элементов или null, если ничего не загружено
     */
    synchronized public int[] getItemsIds() {
        // Returns null rather than an empty array when nothing has been loaded; synchronized so
        // the copy is built under the folder's lock.
        if (loadedCount != 0) {
            trackIds = new int[loadedCount];
            for (int i = 0; i < trackIds.length; i++) {
                if (itemsIds[i] != 0) {
                    trackIds[i] = itemsIds[i];
                }
            }

            return trackIds;
        } else return null;
    }

    /**
     * догружаем следующую порцию элементов по mMoreTracksPath
     */
    public CategoryItem[] getMoreItems() throws MediaDBException {
        if (mMoreTracksPath != null) {
            // SpotifyDB fetches the page at the stored path; a null morePath in the result ends
            // paging, and a non-null page is appended and saved.
            SpotifyDBResult res = SpotifyDB.getInstance().getMoreItems(mMoreTracksPath, this);
            mMoreTracksPath = res.morePath;
            if (res.items != null) {
                appendItems(res.items);
                return res.items;
            }
        }
        return null;
    }


    public int[] getMoreItemsIds() throws MediaDBException {
        if (mMoreTracksPath != null) {
            // Pages like getMoreItems but returns only the ids of the newly fetched page, not the
            // whole list.
            SpotifyDBResult res = SpotifyDB.getInstance().getMoreItems(mMoreTracksPath, this);
            mMoreTracksPath = res.morePath;
            if (res.items != null) {
                appendItems(res.items);
                int[] items = new int[res.items.length];
                for (int i = 0; i < items.length; i++) {
                    items[i] = res.items[i].getID();
                }
                return items;
            }
        }
        return null;
    }

    @Override
    public int[] getMoreTracks(IMediaDB.CATEGORY_SORT_TYPE eSortType, IMediaDB.CATEGORY_RETRIEVE_TYPE eRetrieveType) throws MediaDBException {
        // Only track lists page more tracks; containers return null.
        if (isFolderVsTracks()) {
            return getMoreItemsIds();
        } else return null;
    }

    public String getOriginDescription() {
        return description;
    }

    public String getOwnerId() {
        return ownerId;
    }

    @Override
    public Folder getParent() throws MediaDBException {
        return SpotifyDB.getInstance().getFolder(parent);
    }


    public int getParentId() {
        return parent;
    }


    public int getRecouresTitle() {
        return titleResourses;
    }

    public String getSpotifyId() {
        return spotifyId;
    }

    @Override
    public String getTitle() {

        // A title resource, when one is set, wins over the title text.
        return titleResourses != -1 ? App.get().getResources().getString(titleResourses) : title;
    }

    /**
     * Получаем данные о треке из SpotifyDB по id
     */
    @Override
    public Track getTrack(int id) throws MediaDBException {
        return SpotifyDB.getInstance().getTrack(id);
    }

    /**
     * метод необходим для получения списка трэков из папки
     * если папка не содержит треков, возвращается пустой массив
     */
    @Override
    public int[] getTracks(IMediaDB.CATEGORY_SORT_TYPE eSortType, IMediaDB.CATEGORY_RETRIEVE_TYPE eRetrieveType) throws MediaDBException {
        // Loads or refreshes the item list like getCategoryItems; a null stored copy leaves the
        // current state as it is.
        if (!loaded) {
            load();
        } else {
            FolderImpl f = SpotifyDB.getInstance().getFolder(mID);
            if (f != null) {
                loadedCount = f.loadedCount;
                trackIds = f.trackIds;
                itemsIds = f.itemsIds;
                itemsCount = f.itemsCount;
            }
        }

        trackIds = new int[loadedCount];
        for (int i = 0; i < trackIds.length; i++) {
            if (itemsIds[i] != 0) {
                trackIds[i] = itemsIds[i];
            }
        }

        // Containers always return an empty array, even after loading.
        if (isFolderVsTracks()) {
            return trackIds;
        } else return new int[0];
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return mType;
    }


    public boolean isFolderVsTracks() {
        // A folder counts as a track list when its path contains "/tracks" or its type is
        // stations, so the path must be set before any loading call.
        return (path.contains("/tracks"))||(mType==IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_STATIONS);
    }

    /**
     * если фолдер еще не грузился, получаем первую порцию элементов через SpotifyDB и сохраняем фолдер
     */
    public void load() throws MediaDBException {
        if (!loaded) {
            // browse returns the first page together with the server's total; itemsIds is sized to
            // that total so later pages can be appended in place.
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

            // Set even when browse gave no items, so browse is not retried on later calls.
            loaded = true;
            SpotifyDB.getInstance().updateFolder(this);
        }
    }

    /**
     * загружаем все элементы фолдера, догружая порции пока есть mMoreTracksPath
     *
     * @throws MediaDBException
     */
    public void loadAllData() throws MediaDBException {
        // Does the same first-page load as load and then requests page after page until
        // mMoreTracksPath is null, one request per page.
        if (!loaded) {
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
        while (mMoreTracksPath != null) {
            getMoreItems();
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }


    public void setAlbumId(String albumId) {
        // A string album id is stored as its hash; a null or empty string keeps the previous
        // value.
        if ((albumId != null)&&(!albumId.isEmpty())) {
            this.albumId = albumId.hashCode();
        }
    }


    public void setPath(String path) {
        this.path = path;
    }


    public void setSpotifyId(String spotifyId) {
        this.spotifyId = spotifyId;
    }

    /**
     * заполняем массив ID
     */
    public void setItems(int[] tracks) {

        int length;

        // Sized from itemsCount, which must be set first: with itemsCount 5 and 3 ids the last two
        // slots stay zero, and ids beyond 5 are cut off.
        itemsIds = new int[itemsCount];

        if (tracks.length > itemsCount) {
            length = itemsCount;
        } else {
            length = tracks.length;
        }

        System.arraycopy(tracks, 0, itemsIds, 0, length);
    }

    public void setItems(CategoryItem[] result) {
        // Resets itemsCount to this array's length but leaves loadedCount unchanged.
        itemsCount = result.length;
        itemsIds = new int[result.length];
        for (int i = 0; i < result.length; i++) {
            itemsIds[i] = result[i].getID();
        }

    }


    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }


    public void setTitle(int recouresTitle) {
        this.titleResourses = recouresTitle;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setmType(IMediaDB.CATEGORY_TYPE mType) {
        this.mType = mType;
    }

    @Override
    public String toString(){
        // Shows the id, the total item count and the resolved title.
        return "folder #"+getID() + "(" + itemsCount + ") "+getTitle();
    }
}
