/*
 * Declares the browse list contract that categories, category items and the search category all
 * extend. Besides paged item access, each model exposes its category type, its display type, a
 * media path and string properties keyed by CATEGORY_ITEM_PROPERTY.
 */
package com.telvitor.dashlinq.ui.browse.model;

import com.telvitor.dashlinq.async.Callback;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB.CATEGORY_ITEM_PROPERTY;
import com.telvitor.db.IMediaDB.CATEGORY_TYPE;
import com.telvitor.media.MediaPath;

import java.io.Serializable;

/**
 * A list of browse items loaded page by page: loadData fills it, loadMoreData appends, and
 * getItem/getCount serve what has been loaded. Models travel in fragment arguments, hence
 * Serializable.
 */
public interface IBaseCategoryDataModel extends IBaseModel, Serializable {

    CATEGORY_TYPE getType();

    Category.DISPLAY_TYPE getDisplayType();

    IUICategoryItem getItem(int index) throws UICategoryException;

    int getCount();

    MediaPath getMediaPath();

    String getProperty(CATEGORY_ITEM_PROPERTY property);

    /**
     * Both load methods return nothing, so the Callback is the only way a caller learns that a
     * load has ended.
     */
    void loadData(Callback callback);

    void loadMoreData(Callback callback);

    /**
     * Thrown when an item is asked for that is not loaded or not there.
     */
    class UICategoryException extends Exception {
        public UICategoryException() {
            super();
        }

        public UICategoryException(String message) {
            super(message);
        }
    }

    interface ActionFinishListener {
        void onFinish();
    }
}
