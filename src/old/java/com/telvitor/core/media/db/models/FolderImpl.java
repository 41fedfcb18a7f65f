/*
 * Folder node in a folder tree stored in MediaDB. It lists child folders and covers, resolves its
 * parent, and collects track ids. A recursive track request sorted by folder takes a special path.
 * The flat recursive result from MediaDB is fetched first to get an array of the right size, and
 * then the folder tree is walked depth first. Each subtree's tracks are written into that array in
 * turn, with each folder's own tracks sorted by file name.
 */
package com.telvitor.core.media.db.models;

import com.telvitor.core.player.utils.DataInfoUtils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB.CATEGORY_RETRIEVE_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_SORT_TYPE;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.models.Folder;
import com.telvitor.db.models.Track;
import com.telvitor.media.MediaDB;

public final class FolderImpl extends Folder {

    /**
     * Message for NOT_SUPPORTED errors, filled with the requested type and this item's toString.
     */
    private final static String format = "category <%s> does not supported into item %s";

    /**
     * -1 marks a root folder, and getParent then returns this folder itself.
     */
    protected int parent;

    public FolderImpl(int id) {
        super(id);
    }

    /**
     * Only FOLDERS and COVERS children are listed; any other type falls through the switch to the
     * exception.
     */
    @Override
    public int[] getCategoryItems(CATEGORY_TYPE type) throws MediaDBException {
        switch (type) {
            case CATEGORY_TYPE_FOLDERS: {
                return MediaDB.getInstance().getItems(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, getID(), CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);
            }
            case CATEGORY_TYPE_COVERS: {
                return MediaDB.getInstance().getItems(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, getID(), CATEGORY_TYPE.CATEGORY_TYPE_COVERS);
            }
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, String.format(format, type, toString()));
    }

    /**
     * Only folders can be resolved by index; every other type throws NOT_SUPPORTED.
     */
    @Override
    public CategoryItem getCategoryItem(int index, CATEGORY_TYPE type) throws MediaDBException {
        switch (type) {
            case CATEGORY_TYPE_FOLDERS: {
                return MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, index);
            }
        }
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, String.format(format, type, toString()));
    }

    @Override
    public String[] getExtendedTitle() {
        // If the description lookup throws, the stack trace is printed and the single element
        // stays null.
        String[] extTitle = new String[1];
        try {
            extTitle[0] = DataInfoUtils.getCategoryItemDescription(this);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
        return extTitle;
    }

    /**
     * A root returns itself, so a loop that walks up parents should stop when getParent returns
     * the same folder.
     */
    @Override
    public Folder getParent() throws MediaDBException {
        return parent != -1 ? (Folder) MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, parent) : this;
    }

    @Override
    public Track getTrack(int trackIndex) throws MediaDBException {
        return (Track) MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_TRACK, trackIndex);
    }

    /**
     * Writes the track ids of folder and all its descendants into ids, starting at
     * idOfTracksOffset, and returns how many it wrote. Subfolders are written first, in the order
     * MediaDB lists them, and then the folder's own tracks sorted by file name. Example: folder A
     * with subfolder B (2 tracks) and 3 tracks of its own, starting at offset 0. B fills positions
     * 0–1 and returns 2, the offset becomes 2, A fills positions 2–4, and the call returns 5.
     */
    private int getTracksRecursiveSortingTree(Folder folder, int[] ids, int idOfTracksOffset) throws MediaDBException {
        int count = 0;
        // A null folder or one with id -1 adds nothing and returns 0.
        if (folder != null && folder.getID() != -1) {
            final int[] items_folders = MediaDB.getInstance().getItems(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, folder.getID()
                    , CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS);

            if (items_folders != null && items_folders.length > 0) {
                for (int index : items_folders) {
                    final CategoryItem item = MediaDB.getInstance().getItem(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, index);
                    int addTracks = getTracksRecursiveSortingTree((Folder) item, ids, idOfTracksOffset);
                    // Moves the offset past the subtree just written, so the next sibling writes
                    // after it and does not overwrite it.
                    idOfTracksOffset += addTracks;
                    count += addTracks;
                }
            }

            final int[] ids_before_sort = MediaDB.getInstance().getItems(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, folder.getID()
                    , CATEGORY_TYPE.CATEGORY_TYPE_TRACK, CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FILENAME, CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF);
            // Copies only if the folder's whole block fits in the space left. Example: with
            // ids.length 4, offset 2 and 3 tracks, 2 < 3, so this folder's tracks are skipped and
            // not counted, while subfolder tracks already written stay.
            if (ids.length >= idOfTracksOffset && (ids.length - idOfTracksOffset) >= ids_before_sort.length) {
                System.arraycopy(ids_before_sort, 0, ids, idOfTracksOffset, ids_before_sort.length);
                count += ids_before_sort.length;
            }
        }

        return count;
    }

    @Override
    public int[] getTracks(CATEGORY_SORT_TYPE sort, CATEGORY_RETRIEVE_TYPE retrieve) throws MediaDBException {
        int[] ids;
        // Only a recursive request sorted by folder takes the tree walk. The unsorted recursive
        // query sets the array's length and its starting contents, the walk overwrites them in
        // folder order, and any positions it does not reach keep the unsorted ids.
        if (retrieve == CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_RECURSIVE
                && sort == CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_FOLDER) {
            ids = MediaDB.getInstance().getItems(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, getID()
                    , CATEGORY_TYPE.CATEGORY_TYPE_TRACK, CATEGORY_SORT_TYPE.CATEGORY_SORT_TYPE_NONE, retrieve);
            getTracksRecursiveSortingTree(this, ids, 0);
        } else {
            // Every other combination passes sort and retrieve straight to MediaDB.
            ids = MediaDB.getInstance().getItems(CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, getID(), CATEGORY_TYPE.CATEGORY_TYPE_TRACK, sort, retrieve);
        }
        return ids;
    }
}
