/*
 * Finds the list position of the playing media item, or of the entry leading to it, inside the
 * category view being shown. The MediaState overload first checks that the displayed view lies on
 * the playing item's path. It then chooses what to look for by the playing category's type,
 * sometimes swapping in a related artist, album, track or folder item, and otherwise falls back to
 * a linear scan. itemEquals, which matches on type and ID, is the comparison used throughout.
 */
package com.telvitor.dashlinq.utils;

import com.telvitor.dashlinq.ui.browse.model.IBaseCategoryDataModel;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;

import java.util.LinkedList;

public class ActiveStateUtils {

    /**
     * Get position of the playing item in file browser
     *
     * @param currentCategoryDataModel
     * @return position in the current category data model. If not available anymore return -1
     */
    public static int getPlayingItemPosition(IUICategoryItem currentCategoryDataModel, IMediaControl.MediaState state) {
        final CategoryItem[] pathCategoryItems = state.mPathCategoryItem;
        final TrackCategoryItem playingTrack = state.mTrack;
        final CategoryItem playingCategoryItem = state.mCategoryItem;
        if (pathCategoryItems == null || playingCategoryItem == null || playingTrack == null) {
            return -1;
        }

        // Check that path of displayed category data model is a part of the path to playing item
        LinkedList<IUICategoryItem> modelPath = new LinkedList<>();
        IUICategoryItem modelPathItem = currentCategoryDataModel;

        while (modelPathItem != null) {
            modelPath.addFirst(modelPathItem);
            modelPathItem = modelPathItem.getParent();
        }
        IUICategoryItem[] modelPathItems = modelPath.toArray(new IUICategoryItem[modelPath.size()]);

        for (int i = 0; i < modelPathItems.length; ++i) {
            IUICategoryItem dataModelItem = modelPathItems[i];

            // Only levels present in both paths are compared, so a view deeper than the playing
            // path passes on its shared prefix alone.
            if (i < pathCategoryItems.length) {
                CategoryItem playingModelItem = pathCategoryItems[i];

                if (!itemEquals(dataModelItem, playingModelItem)) {
                    return -1;
                }
            }
        }

        switch (playingCategoryItem.getType()) {
            case CATEGORY_TYPE_ALBUMS:
                /*
                 Sometimes playing item is in the Artists category, because that category is used at display, not Albums.
                */
                switch (currentCategoryDataModel.getType()) {
                    case CATEGORY_TYPE_ARTISTS:
                        try {
                            // Looks for the track's artists category item at index 0 in the
                            // artists view. A negative result or a MediaDBException falls through
                            // to the general scan at the end.
                            int position = getPlayingItemPosition(currentCategoryDataModel, playingTrack.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS, 0));
                            if (position >= 0) {
                                return position;
                            }
                        } catch (MediaDBException ignored) {
                        }
                        break;
                    default:
                        break;
                }
                break;
            case CATEGORY_TYPE_ARTISTS:
                /*
                While an artist is playing, look for the track's album in an Artists view, or for the track itself in an Albums view.
                */
                switch (currentCategoryDataModel.getType()) {
                    case CATEGORY_TYPE_ARTISTS:
                        try {
                            // Looks for the track's albums category item at index 0 in an artists
                            // view. A miss or a MediaDBException falls through to the general
                            // scan.
                            int position = getPlayingItemPosition(currentCategoryDataModel, playingTrack.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0));
                            if (position >= 0) {
                                return position;
                            }
                        } catch (MediaDBException ignored) {
                        }
                        break;
                    case CATEGORY_TYPE_ALBUMS:
                        // In an albums view the track itself is searched for, and its result, even
                        // -1, is returned directly.
                        return getPlayingItemPosition(currentCategoryDataModel, playingTrack);
                    default:
                        break;
                }
                break;
            case CATEGORY_TYPE_FOLDERS:
                /*
                The displayed folder may be the track's folder or one of its ancestors.
                 */
                try {
                    // Traverse path from current folder to root of folders
                    CategoryItem trackFolder = playingTrack.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS, 0); // current folder
                    if (itemEquals(currentCategoryDataModel, trackFolder)) {
                        return getPlayingItemPosition(currentCategoryDataModel, playingTrack);
                    }

                    CategoryItem trackFolderParent = trackFolder.getParent(); // parent folder

                    // Moves up one level per pass until a folder's parent compares equal to the
                    // folder itself, which is treated as the root. For example, with the track in
                    // /A/B and A displayed: B is not A, parent A equals the displayed folder, so
                    // the position of B in A's list is returned.
                    while (!trackFolder.itemEquals(trackFolderParent)) {
                        // Does item equals current folder?
                        if (itemEquals(currentCategoryDataModel, trackFolderParent)) {
                            return getPlayingItemPosition(currentCategoryDataModel, trackFolder);
                        }

                        // to next level
                        CategoryItem nextParentFolder = trackFolderParent.getParent(); // parent folder

                        trackFolder = trackFolderParent;
                        trackFolderParent = nextParentFolder;
                    }
                } catch (MediaDBException ignored) {
                }
                // Folder playback never reaches the general scan: an unrelated folder or a
                // MediaDBException gives -1.
                return -1;
            default:
                break;
        }
        // Scans for whichever of the playing category item or the track appears first in the view.
        return getPlayingItemPosition(currentCategoryDataModel, playingCategoryItem, playingTrack);
    }

    /**
     * Returns false if either side is null; otherwise the items are equal only when both their
     * type and their ID match.
     */
    public static boolean itemEquals(IUICategoryItem item1, CategoryItem item2) {
        return item2 != null &&
                item1 != null &&
                item1.getType() == item2.getType() &&
                item1.getID() == item2.getID();
    }

    public static int getPlayingItemPosition(IBaseCategoryDataModel categoryDataModel, CategoryItem playingItem) {
        return getPlayingItemPosition(categoryDataModel, playingItem, null);
    }

    public static int getPlayingItemPosition(IBaseCategoryDataModel categoryDataModel, TrackCategoryItem playingTrack) {
        return getPlayingItemPosition(categoryDataModel, null, playingTrack);
    }

    /**
     * Linear scan that returns the first index whose item equals either target. It returns -1 when
     * both targets are null, when nothing matches, or when the view is empty. Items whose getItem
     * throws UICategoryException are skipped, not treated as a failure.
     */
    public static int getPlayingItemPosition(IBaseCategoryDataModel categoryDataModel, CategoryItem playingItem, TrackCategoryItem playingTrack) {
        if (playingItem == null && playingTrack == null) {
            return -1;
        }
        final int count = categoryDataModel.getCount();

        for (int index = 0; index < count; index++) {
            try {
                IUICategoryItem categoryItem = categoryDataModel.getItem(index);

                if (itemEquals(categoryItem, playingItem) ||
                        itemEquals(categoryItem, playingTrack)) {
                    return index;
                }
            } catch (IBaseCategoryDataModel.UICategoryException ignored) {
            }
        }
        return -1;
    }

}
