/*
 * Replaces the cover art of a media category item through a background search and a picker dialog.
 * The constructor rejects items with ID -1, then queues a CoverArtUrlsGetter task whose callbacks
 * go to SearchCoverListener. That listener shows a cancelable spinner while the task runs, then on
 * the UI thread opens a CoverArtSelector with the found covers or shows a toast when there are
 * none. A chosen cover goes to CoverSelectionListener, which stores it on the album item through
 * the media DB. FinishListener hears false when the spinner or selector is cancelled or nothing is
 * found, and true once a selection has been handled.
 */
package com.telvitor.dashlinq.utils.cover.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.bg.AbstractBgTask;
import com.telvitor.dashlinq.bg.BGThreadQueue;
import com.telvitor.dashlinq.bg.BgTaskListener;
import com.telvitor.dashlinq.ui.customElements.cover.CoverArtSelector;
import com.telvitor.dashlinq.utils.cover.CoverArtUrlsGetter;
import com.telvitor.dashlinq.utils.cover.CoverData;
import com.telvitor.dashlinq.utils.cover.CoverNotFoundException;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.CoverCategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.media.IMediaControl;
import com.telvitor.utils.CastUtility;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;

import java.util.List;

public class UpdateAlbumCoverArt {

    public static final String TAG = "UpdateAlbumCoverArt";

    public UpdateAlbumCoverArt(Activity activity, CategoryItem item, FinishListener finishListener)
            throws CoverNotFoundException {

        // Checked before anything is queued, so an invalid item starts no task and no dialog.
        if (item.getID() == -1) {
            throw new CoverNotFoundException("Input parameter is invalid");
        }

        if (Logger.DEBUG) {
            Logger.d(TAG, "UpdateCover for " + item.toString());
        }

        CoverArtUrlsGetter task = new CoverArtUrlsGetter(item);
        task.setListener(new SearchCoverListener(activity, item, finishListener));
        BGThreadQueue.getInstance().addTask(task, true);
    }

    /**
     * onFinish(false) comes from spinner cancel, selector cancel or an empty result;
     * onFinish(true) comes after any selection, whether or not storing it worked.
     */
    public interface FinishListener {

        void onFinish(boolean coverArtUpdated);

    }

    private static final class SearchCoverListener implements BgTaskListener {

        private final Activity mActivity;
        private final CategoryItem mItem;
        private final FinishListener mFinishListener;
        /**
         * Created, dismissed and cleared only inside runOnUiThread runnables, so it is touched
         * only from the UI thread.
         */
        private ProgressDialog mDialog;

        private SearchCoverListener(Activity activity, CategoryItem item,
                                    FinishListener finishListener) {
            mActivity = activity;
            mItem = item;
            mFinishListener = finishListener;
        }

        /**
         * A failed dismiss is logged instead of propagated; in that case the field keeps its old
         * dialog.
         */
        private void closeDialog() {
            try {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "could not dismiss dialog", e);
            }
        }

        @Override
        public void onCancelled(AbstractBgTask task) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeDialog();
                }
            });
        }

        @Override
        public void onFinished(AbstractBgTask task, Object result) {
            // The cast runs on the callback thread before the UI hop; a null list is handled
            // below.
            final List<CoverData> coversList = CastUtility.castList(result, CoverData.class);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the activity is finishing, no dialog, toast or finish callback happens.
                    if (mActivity.isFinishing())
                        return;

                    closeDialog();

                    // A null or empty list takes the else branch: finish(false) plus a "no URLs"
                    // toast.
                    if (coversList != null && coversList.size() > 0) {
                        CoverArtSelector selector = new CoverArtSelector(mActivity, coversList);
                        selector.setCancelable(true);
                        selector.setListener(new CoverSelectionListener(mItem, mFinishListener));
                        // Dismissing the selector reports false; a pick goes through
                        // CoverSelectionListener instead.
                        selector.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (mFinishListener != null) {
                                    mFinishListener.onFinish(false);
                                }
                            }
                        });

                        selector.show();
                    } else {
                        if (mFinishListener != null) {
                            mFinishListener.onFinish(false);
                        }

                        ViewUtils.showToast(mActivity, R.string.coverartupdate_no_urls);
                    }
                }
            });
        }

        @Override
        public void onProgressUpdate(AbstractBgTask task, Object value) {
            // no-op
        }

        @Override
        public void onStarted(final AbstractBgTask task) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity.isFinishing())
                        return;

                    // Drops any earlier spinner so a repeated start never leaves two dialogs open.
                    closeDialog();

                    mDialog = new ProgressDialog(mActivity);
                    mDialog.setTitle(R.string.coverartupdate_start);
                    mDialog.setMessage(mActivity.getString(R.string.coverartupdate_searching));
                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mDialog.setCancelable(true);
                    mDialog.setIndeterminate(true);
                    // Passing the task lets a user cancel stop the background search.
                    mDialog.setOnCancelListener(new MyOnCancelListener(task));
                    mDialog.show();
                }
            });
        }

        private class MyOnCancelListener implements DialogInterface.OnCancelListener {

            private final AbstractBgTask mTask;

            MyOnCancelListener(AbstractBgTask task) {
                mTask = task;
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                // The task is cancelled first, then the caller hears false.
                mTask.cancel();
                if (mFinishListener != null) {
                    mFinishListener.onFinish(false);
                }
            }
        }
    }

    private static class CoverSelectionListener implements CoverArtSelector.SelectionListener {

        private final CategoryItem mItem;
        private final FinishListener mFinishListener;

        CoverSelectionListener(CategoryItem item, FinishListener finishListener) {
            mItem = item;
            mFinishListener = finishListener;
        }

        @Override
        public void onSelected(CoverData selectedCover) {
            try {
                CategoryItem albumItem = null;
                if (mItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) {
                    albumItem = mItem;
                } else {
                    albumItem = mItem.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0);
                }
                if (!TextUtils.isEmpty(selectedCover.getUrl())) {
                    IMediaDB mediaDB = StreamServiceConnection.getService().getMediaDB();
                    // Returns early, but the finally block still reports true.
                    if (null == mediaDB) {
                        return;
                    }
                    CategoryItem coverItem = mediaDB.getCategory(
                            IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS).addItem(null, selectedCover.getUrl());
                    albumItem.setCover((CoverCategoryItem) coverItem);
                } else if (selectedCover.getCover() != null) {
                    albumItem.setCover(selectedCover.getCover());
                }
            } catch (Exception e) {
                // Any exception is printed and swallowed, so the dialog flow always reaches the
                // finish callback.
                e.printStackTrace();
            } finally {
                if (mFinishListener != null) {
                    mFinishListener.onFinish(true);
                }
            }
        }
    }

}
