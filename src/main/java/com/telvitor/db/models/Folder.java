/*
 * Category type for folders of the media database with a filesystem path. hasFolderInPath answers
 * whether a folder is this one or one of its ancestors. It walks the parent chain once and caches
 * the ancestor ids. Covers are not supported.
 */
package com.telvitor.db.models;

import com.telvitor.core.player.utils.Utils;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class Folder extends CategoryItem {
    protected String path = "";
    /**
     * Ancestor ids, filled on the first hasFolderInPath call and never refreshed, so a later
     * change of parents is not seen.
     */
    protected int mFolderIDs[] = null;

    public Folder(int id) {
        super(id);
    }

    @Override
    public Cover getCover() throws MediaDBException {
        throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED);
    }

    @Override
    public Folder getParent() throws MediaDBException {
        return (Folder) super.getParent();
    }

    public String getPath() {
        return path;
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
    }

    /**
     * Example: this folder is 7, its parent chain is 4, then 1, then a folder with id -1. The
     * cache becomes [4, 1], so folders 7, 4 and 1 give true and 9 gives false. If getParent fails,
     * the error is logged and the ids gathered so far are cached.
     */
    public boolean hasFolderInPath(Folder folder) {
        boolean has = true;
        if (folder.getID() != this.getID()) {
            if (mFolderIDs == null) {
                List<Integer> folderIDs = new ArrayList<Integer>();
                Folder child = this;
                try {
                    Folder item = getParent();
                    // Stop at the root or when a folder reports itself as its own parent
                    while (item != null && item.getID() != -1 && item.getID() != child.getID()) {
                        folderIDs.add(item.getID());
                        child = item;
                        item = item.getParent();
                    }
                } catch (MediaDBException e) {
                    Logger.e(Folder.class.getSimpleName(), e.getMessage(), e);
                }
                mFolderIDs = Utils.listIntToArray(folderIDs);
            }
            has = false;
            for (int id : mFolderIDs) {
                if (id == folder.getID()) {
                    has = true;
                    break;
                }
            }
        }

        return has;
    }

    @Override
    public String toString() {
        return "folder #" + getID() + " parent #<unkn> @ " + getTitle();
    }

}
