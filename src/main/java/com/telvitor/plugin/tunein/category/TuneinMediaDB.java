/*
 * Presents the TuneIn plugin to the shared media database interface as a read-only source: a
 * stations category plus favorites, recents and records, with a separate search category. Lookups
 * by type go through that same list. Requests that cannot be served throw a MediaDBException
 * without declaring it, by way of sneakyThrow.
 */
package com.telvitor.plugin.tunein.category;

import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;

public class TuneinMediaDB implements IMediaDB {
    public TuneinMediaDB() {
        try {
            // setUp declares MediaDBException; a failure is printed and the object is still built.
            setUp();
        } catch (MediaDBException e) {
            e.printStackTrace();
        }
    }

    @Override
    public TrackCategoryItem addTrack(String filename, String artist, String album, String genre, String coverFileName, String trackPath, int trackIndex, int duration, int size, int year) {
        throw sneakyThrow(new MediaDBException("Adding new stations is not supported"));
    }

    @Override
    public Category[] getCategories() {
        return new Category[]{
                new StationsCategory(),
                new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_FAVORITES),
                new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_RECENTS),
                new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_RECORDS)
        };

    }

    @Override
    public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN origin, CATEGORY_TYPE type) {
        // getCategories builds new objects on each call, so the category returned is a fresh
        // instance; songs and playlists, absent from that list, get their own fallback below.
        for (Category c : getCategories()) {
            if (c.getType() == type) {
                return c;
            }
        }
        if (type == CATEGORY_TYPE.CATEGORY_TYPE_SONGS) {
            return new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_SONGS);
        } else if (type == CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS) {
            return new InternalCategory(CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS);
        } else {
            throw sneakyThrow(new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_SUPPORTED, String.format("category <%s> does not supported into item %s", type, toString())));
        }
    }

    @Override
    public Category[] getSearchCategories() {
        return new Category[]{new SearchCategory(this)};
    }

    private void setUp() throws MediaDBException {
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
