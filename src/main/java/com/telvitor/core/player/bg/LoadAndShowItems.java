/*
 * Loads the tracks of one CategoryItem in the background and hands the same item to the listener.
 * On a MediaDBException, the exception is recorded in mException and the result becomes null. The
 * base class then shows the error and the listener receives null.
 */
package com.telvitor.core.player.bg;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.MediaDBException;

public class LoadAndShowItems extends AbsBGTask<CategoryItem, Void, CategoryItem> {

    public LoadAndShowItems(OnTaskListener<CategoryItem> listener) {
        super(listener);
    }

    @Override
    protected CategoryItem doInBackground(CategoryItem... params) {
        try {
            CategoryItem catItem = params[0];
            catItem.getTracks();
            return catItem;
        } catch (MediaDBException e) {
            e.printStackTrace();
            mException = e;
            return null;
        }
    }

}
