/*
 * Searches in the background for cover art candidates for a media item and lets the user pick one.
 * The constructor queues a CoverArtUrlsGetter on the shared BGThreadQueue, with a
 * SearchCoverListener attached. That listener shows a cancellable spinner while the task runs.
 * When the task finishes, it opens a CoverArtSelector with the found covers, or shows a toast if
 * there are none. A choice goes to CoverSelectionListener, which attaches the cover to the album
 * item. The optional FinishListener gets false on cancel or an empty result, and true after a
 * selection.
 */
package com.telvitor.dashlinq.utils.cover.searchcover;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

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

import java.util.List;

public class UpdateAlbumCoverArt {

    public static final String TAG = UpdateAlbumCoverArt.class.getSimpleName();

    /**
     * Receives the outcome: save is true once a selection has been handled, even if storing it
     * failed, and false when the search was cancelled or found nothing.
     */
    public interface FinishListener {
        void onFinish(boolean save);
    }

    public UpdateAlbumCoverArt(@NonNull final Activity activity, @NonNull final CategoryItem item,
                               @Nullable final FinishListener listener) throws CoverNotFoundException {

        // An ID of -1 is rejected before any background work starts, so the caller gets this
        // failure as an exception rather than through a listener.
        if (item.getID() == -1)
            throw new CoverNotFoundException("Input parameter is invalid");

        if (Logger.DEBUG) Logger.d(TAG, "UpdateCover for " + item.toString());

        CoverArtUrlsGetter coverArtUrlsGetter = new CoverArtUrlsGetter(item);
        coverArtUrlsGetter.setListener(new SearchCoverListener(activity, item, listener));
        // Results come back through SearchCoverListener callbacks, and each callback posts its
        // dialog work with runOnUiThread.
        BGThreadQueue.getInstance().addTask(coverArtUrlsGetter, true);

    }

    /**
     * Turns task callbacks into dialogs. mDialog is only read and written inside runOnUiThread
     * runnables, so it stays on the UI thread.
     */
    private static final class SearchCoverListener implements BgTaskListener {

        private final Activity mActivity;
        private final CategoryItem mItem;
        private final FinishListener mFinishListener;
        /**
         * The spinner currently shown, or null; a new one replaces it on each start, and
         * closeDialog clears it.
         */
        private ProgressDialog mDialog;

        private SearchCoverListener(final Activity activity, final CategoryItem item, final FinishListener finishListener) {
            mActivity = activity;
            mItem = item;
            mFinishListener = finishListener;
        }

        @Override
        public void onStarted(final AbstractBgTask task) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No dialog is created while the activity is finishing.
                    if (mActivity.isFinishing()) return;

                    // Dismisses a spinner left from an earlier start, so only one is open at a
                    // time.
                    closeDialog();

                    mDialog = new ProgressDialog(mActivity);
                    mDialog.setTitle(R.string.coverartupdate_start);
                    mDialog.setMessage(mActivity.getString(R.string.coverartupdate_searching));
                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mDialog.setCancelable(true);
                    mDialog.setIndeterminate(true);
                    // Backing out of the spinner cancels this search task and reports false to the
                    // finish listener.
                    mDialog.setOnCancelListener(new MyOnCancelListener(task));
                    mDialog.show();
                }
            });
        }

        /**
         * Only closes the spinner; this path does not call the finish listener.
         */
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
        public void onProgressUpdate(AbstractBgTask bgTask, Object o) {

        }

        @Override
        public void onFinished(AbstractBgTask bgTask, Object o) {
            // The result is converted on the calling thread before posting; a null list takes the
            // same branch as an empty one.
            final List<CoverData> coversList = CastUtility.castList(o, CoverData.class);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // While the activity is finishing, neither a selector nor the finish listener
                    // is called.
                    if (mActivity.isFinishing()) return;

                    closeDialog();

                    // With at least one candidate the user chooses in the selector; with zero
                    // candidates, or a null list, the toast branch runs instead.
                    if (coversList != null && coversList.size() > 0) {
                        CoverArtSelector selector = new CoverArtSelector(mActivity, coversList);
                        selector.setCancelable(true);
                        selector.setListener(new CoverSelectionListener(mItem, mFinishListener));
                        // Dismissing the selector without a choice reports false, the same as the
                        // no-result branch.
                        selector.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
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

                        Toast.makeText(mActivity, R.string.coverartupdate_no_urls, Toast.LENGTH_LONG).show();
                    }

                }
            });

        }

        /**
         * A dismiss that throws IllegalArgumentException is logged and swallowed; in that case
         * mDialog keeps its reference.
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

        /**
         * An inner class so it can reach the outer listener's mFinishListener; it holds the task
         * that this spinner belongs to.
         */
        private class MyOnCancelListener implements DialogInterface.OnCancelListener {

            private final AbstractBgTask mTask;

            MyOnCancelListener(AbstractBgTask task) {
                mTask = task;
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                mTask.cancel();
                if (mFinishListener != null) {
                    mFinishListener.onFinish(false);
                }
            }
        }
    }

    /**
     * Stores the chosen cover and reports true in every case, including early returns and
     * exceptions.
     */
    private static class CoverSelectionListener implements CoverArtSelector.SelectionListener {

        private final CategoryItem mItem;
        private final FinishListener mFinishListener;

        CoverSelectionListener(@NonNull final CategoryItem item,
                               final FinishListener finishListener) {
            mItem = item;
            mFinishListener = finishListener;
        }

        @Override
        public void onSelected(CoverData data) {
            try {
                // An album item takes the cover itself; any other type passes it to its album
                // category at index 0.
                CategoryItem itemAlbum = (mItem.getType() == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS) ? mItem :
                        mItem.getCategoryItem(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS, 0);

                // A non-empty URL takes priority: it is added as a new item in the covers
                // category, and that item is linked. If there is neither a URL nor a cover,
                // nothing changes.
                if (!TextUtils.isEmpty(data.getUrl())) {
                    IMediaDB mediaDB = StreamServiceConnection.getService().getMediaDB();
                    // Without a media database the method returns early, but the finally block
                    // still reports true.
                    if (mediaDB == null)
                        return;

                    CoverCategoryItem coverItem = (CoverCategoryItem) mediaDB.getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_COVERS).addItem(
                            null, data.getUrl());

                    itemAlbum.setCover(coverItem);
                } else if (data.getCover() != null) {
                    itemAlbum.setCover(data.getCover());
                }


            } catch (Exception e) {
                // Failures while storing are only printed, and the finally block still reports
                // true.
                e.printStackTrace();
            } finally {
                if (mFinishListener != null) {
                    mFinishListener.onFinish(true);
                }
            }
        }
    }
}
