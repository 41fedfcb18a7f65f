/*
 * Aggregate songs entry backed by the local repository: its title is a fixed string, its subtitle
 * the track count, and its track list the local ids repeated by doubling.
 */
package com.telvitor.plugin.pandora.category;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.pandora.utils.PluginUtils;
import com.telvitor.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class PandoraSongsItem extends CategoryItem {

    /**
     * Package-private, so only classes in this package can create it.
     */
    PandoraSongsItem(int id) {
        super(id);
    }

    @Override
    public IMediaDB.CATEGORY_TYPE getType() {
        return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
    }

    @Override
    public String getTitle() {
        return App.get().getString(R.string.folder_songs);
    }

    @Override
    public String[] getExtendedTitle() throws MediaDBException {
        // The count serves both as the plural selector and as the number shown.
        int count = PluginUtils.getLocalRepository().getTrackIds().length;
        return new String[]{
                App.get().getResources().getQuantityString(R.plurals.Nsongs, count, count)
        };
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{
                new PandoraCategory(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS)
        };
    }

    @Override
    public int[] getCategoryItems(IMediaDB.CATEGORY_TYPE type, IMediaDB.OPERATION_PRIORITY priority) {
        return new int[0];
    }

    @Override
    public int[] getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE retrieveType, IMediaDB.OPERATION_PRIORITY priority) throws MediaDBException {
        int[] tracks = PluginUtils.getLocalRepository().getTrackIds();
        // Without this early return the doubling loop below would never end on an empty list.
        if (tracks.length == 0) return tracks;

        // repeat the track list until it holds at least 9999 entries
        List<Integer> result = new ArrayList<>(ArrayUtils.toList(tracks));
        // Each pass doubles the list, e.g. 3 ids grow to 6, 12 and so on up to 12288. The final
        // size is the original count times a power of two and may go well past 9999.
        while (result.size() < 9999) {
            result.addAll(result);
        }
        return ArrayUtils.collectionToArray(result);
    }

    @Override
    public TrackCategoryItem getTrack(int trackID) throws MediaDBException {
        return PluginUtils.getLocalRepository().getTrack(trackID);
    }
}
