/*
 * Runs one background track lookup at a time for a category item and reports whether it is still
 * running. load cancels any running task before starting a new one. The task holds the loader only
 * through a weak reference and calls cancel on it when done, which drops the loader's task
 * reference. onPostExecute uses the result only to clear that state, so callers see completion
 * through isLoading turning false.
 */
package com.telvitor.dashlinq.utils.actions;

import android.os.AsyncTask;

import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.utils.Logger;

import java.lang.ref.WeakReference;

public class CategoryItemLoader {

    public static final String TAG = "CategoryItemLoader";

    private CategoryItemLoaderTask mTask;
    private long mStartTime;

    public void init() {
    }

    public void cancel() {
        // cancel(true) allows the background thread to be interrupted; clearing mTask makes
        // isLoading false for every item afterward.
        if (mTask != null) {
            if (Logger.DEBUG) {
                Logger.d(TAG, "cancel: item= " + mTask.getItem().toString());
            }
            mTask.cancel(true);
            mTask = null;
            mStartTime = 0;
        }
    }

    public long getLoadTime() {
        return mStartTime > 0 ? System.currentTimeMillis() - mStartTime : 0;
    }

    /**
     * True only for a task that exists, is not cancelled, has not finished, and whose item matches
     * by itemEquals.
     */
    public boolean isLoading(final CategoryItem item) {
        boolean loading = mTask != null &&
                          !mTask.isCancelled() &&
                          mTask.getStatus() != AsyncTask.Status.FINISHED &&
                          mTask.getItem().itemEquals(item);

        if (Logger.DEBUG) {
            Logger.d(TAG, "isLoading: " + loading + ", item= " + item.toString());
        }

        return loading;
    }

    public void load(final CategoryItem item) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "load: item= " + item.toString());
        }
        if (mTask != null) {
            cancel();
        }
        // An AsyncTask can execute only once, so each load builds a new task.
        mTask = new CategoryItemLoaderTask(this, item);
        mTask.execute();
    }

    public static final class CategoryItemLoaderTask extends AsyncTask<Void, Void, int[]> {

        /**
         * Weak so that a pending task does not keep the loader alive.
         */
        private final WeakReference<CategoryItemLoader> mLoaderRef;
        private final CategoryItem mItem;

        private CategoryItemLoaderTask(final CategoryItemLoader loader, CategoryItem item) {
            mLoaderRef = new WeakReference<>(loader);
            mItem = item;
        }

        public CategoryItem getItem() {
            return mItem;
        }

        @Override
        protected int[] doInBackground(Void... voids) {
            try {
                // Asks for leaf-level tracks with async priority.
                return mItem.getTracks(IMediaDB.CATEGORY_RETRIEVE_TYPE.CATEGORY_RETRIEVE_TYPE_LEAF, IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_ASYNC);
            } catch (MediaDBException e) {
                Logger.e(TAG, "Load tracks failed: " + e.getMessage());
            }
            // Returns an empty array when the database lookup fails.
            return new int[]{};
        }

        @Override
        protected void onPostExecute(int[] ids) {
            super.onPostExecute(ids);
            CategoryItemLoader loader = mLoaderRef.get();
            if (loader != null) {
                // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so
                // this clears state only for a task that was not replaced.
                loader.cancel();
            }
        }
    }

}
