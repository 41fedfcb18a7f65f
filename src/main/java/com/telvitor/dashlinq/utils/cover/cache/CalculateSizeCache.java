/*
 * Measures or clears a cache directory on the background queue and drives the dialogs around that
 * work. run() picks a counting or a deleting task by the isDelete flag, attaches the shared
 * listener and queues the task; the listener shows a cancellable spinner while it runs, then on
 * the UI thread either shows the file count and size or reports the deletion to the caller. The
 * size dialog leads to a confirmation whose OK only signals STATE_NEED_DELETE_CACHE; deletion
 * itself happens only when a delete-mode instance is run. The listener's dialog fields are the
 * shared state, and each new dialog first closes any open one.
 */
package com.telvitor.dashlinq.utils.cover.cache;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.bg.AbstractBgTask;
import com.telvitor.dashlinq.bg.BGThreadQueue;
import com.telvitor.dashlinq.bg.BgTaskListener;
import com.telvitor.utils.CastUtility;
import com.telvitor.utils.DirectoryInfo;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CalculateSizeCache {
    public static final String TAG = "CalculateSizeCache";
    private final Activity mActivity;
    private final File mDirectory;
    /**
     * Fixed at construction: decides both which task run() queues and how onFinished treats the
     * result.
     */
    private final boolean mIsDelete;
    /**
     * May be null; both places that notify it check for that first.
     */
    private final OnStateListener mStateListener;

    public CalculateSizeCache(Activity activity, File directory, boolean isDelete, OnStateListener onStateListener) {
        mActivity = activity;
        mDirectory = directory;
        mStateListener = onStateListener;
        mIsDelete = isDelete;
    }

    /**
     * Keeps at most one visible dialog, since every show path calls closeDialog first; its fields
     * are only touched inside UI-thread runnables or dialog callbacks.
     */
    private final BgTaskListener mListener = new BgTaskListener() {
        private ProgressDialog mDialog;
        private AlertDialog mDeleteCacheDialog;
        private AlertDialog mSureToRemove;

        // Dismisses and forgets each open dialog; an IllegalArgumentException from dismiss is
        // logged, and the field that threw and those after it keep their references.
        private void closeDialog() {
            try {
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (mDeleteCacheDialog != null) {
                    mDeleteCacheDialog.dismiss();
                    mDeleteCacheDialog = null;
                }
                if (mSureToRemove != null) {
                    mSureToRemove.dismiss();
                    mSureToRemove = null;
                }
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "could not dismiss dialog", e);
            }
        }

        private void showDeleteCacheDialog(long countFile, long sizeDirectory) {
            // Skips the dialog once the activity is finishing, so nothing is attached to a closing
            // window.
            if (mActivity.isFinishing()) {
                return;
            }

            // Clears the spinner first; for 1,500,000 bytes and 12 files the message below starts
            // with 1.43 (1,500,000 / 1,048,576 is about 1.4305, kept to two places), followed by
            // the two resource strings around 12.
            closeDialog();
            // size in megabytes, two decimals
            String msg = String.valueOf(BigDecimal.valueOf(sizeDirectory / 1048576.0f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue())
                    + " " + mActivity.getString(R.string.cache_dialog_msg2) + " "
                    + String.valueOf(countFile) + " " + mActivity.getString(R.string.tracks);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.c(R.string.cache_dialog_cache_size);
            builder.a(msg);
            builder.a(android.R.string.ok, null);
            // The clear button deletes nothing; it only opens the confirmation.
            builder.b(R.string.cache_dialog_clear_cache, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showSureToRemoveDialog();
                }
            });

            mDeleteCacheDialog = builder.a();
            mDeleteCacheDialog.show();
        }

        private void showSureToRemoveDialog() {
            if (mActivity.isFinishing()) {
                return;
            }

            closeDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.b(R.string.cache_dialog_sure_to_remove);
            builder.a(false);
            builder.b(android.R.string.no, null);
            builder.a(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK only reports the request; the caller decides how to act on it.
                    if (mStateListener != null) {
                        mStateListener.onState(OnStateListener.STATE_NEED_DELETE_CACHE);
                    }
                }
            });

            mSureToRemove = builder.a();
            mSureToRemove.show();
        }

        @Override
        public void onStarted(final AbstractBgTask task) {
            // Dialog work goes through runOnUiThread because dialogs must be created on the UI
            // thread, whichever thread reports the start.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity.isFinishing()) {
                        return;
                    }

                    closeDialog();
                    mDialog = new ProgressDialog(mActivity);
                    int desc = mIsDelete ? R.string.cache_dialog_deleted : R.string.cache_dialog_calculate;

                    mDialog.setTitle(R.string.cache_dialog_cache_size);
                    mDialog.setMessage(mActivity.getString(desc));
                    mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Back or an outside touch cancels the dialog, and the cancel listener below
                    // forwards that to the task; both task types report themselves cancellable.
                    mDialog.setCancelable(true);
                    mDialog.setIndeterminate(true);
                    mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            task.cancel();
                        }
                    });
                    mDialog.show();
                }
            });
        }

        @Override
        public void onFinished(AbstractBgTask task, Object result) {
            // A result that yields null here, or fewer than two entries, leads to the error toast
            // in size mode.
            final List<Long> resultSize = CastUtility.castList(result, Long.class);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeDialog();
                    // In size mode the list is [file count, total bytes] from SizeCacheGetter,
                    // read by index; in delete mode the result is ignored.
                    if (!mIsDelete) {
                        if (resultSize != null && resultSize.size() >= 2) {
                            final long countFile = resultSize.get(0);
                            final long sizeDirectory = resultSize.get(1);
                            showDeleteCacheDialog(countFile, sizeDirectory);
                        } else {
                            ViewUtils.showToast(mActivity, R.string.cache_dialog_calculate_error);
                        }
                        return;
                    }

                    if (mStateListener != null) {
                        mStateListener.onState(OnStateListener.STATE_CACHE_DELETED);
                    }
                }
            });
        }

        // Cancellation only closes the spinner; no state is reported, so the caller hears nothing
        // of a cancelled run.
        @Override
        public void onCancelled(AbstractBgTask task) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeDialog();
                }
            });
        }

        // Progress is not shown; the spinner is indeterminate.
        @Override
        public void onProgressUpdate(AbstractBgTask task, Object progress) {
        }
    };

    /**
     * Can be called more than once; each call queues a new task that shares the same listener and
     * its dialog fields.
     */
    public void run() {
        AbstractBgTask task;
        if (mIsDelete) {
            task = new DeleteCache(mDirectory);
        } else {
            task = new SizeCacheGetter(mDirectory);
        }
        task.setListener(mListener);
        BGThreadQueue.getInstance().addTask(task, true);
    }

    /**
     * Codes passed to onState: 0 asks the caller to start deletion after confirmation, 1 reports
     * that the delete task finished.
     */
    public interface OnStateListener {
        int STATE_NEED_DELETE_CACHE = 0;
        int STATE_CACHE_DELETED = 1;

        void onState(int state);
    }

    private static final class SizeCacheGetter extends AbstractBgTask {
        private File mDirectory;

        private SizeCacheGetter(File directory) {
            mDirectory = directory;
        }

        @Override
        public Object run() {
            DirectoryInfo dirInfo;

            // A null, missing or non-directory path counts as empty, so the dialog shows 0.0 and 0
            // rather than the error toast.
            if (mDirectory != null && mDirectory.exists() && mDirectory.isDirectory()) {
                dirInfo = FileUtils.folderSize(mDirectory);
            } else {
                dirInfo = new DirectoryInfo(0L, 0L);
            }
            if (Logger.DEBUG) {
                Logger.d(TAG, "CacheMusic files= " + dirInfo.getCountFile() + "CacheMusic size= " + dirInfo.getSizeDirectory());
            }
            List<Long> resultSize = new ArrayList<>();
            // Order matters: onFinished reads index 0 as the file count and index 1 as the size in
            // bytes.
            resultSize.add(Long.valueOf(dirInfo.getCountFile()));
            resultSize.add(Long.valueOf(dirInfo.getSizeDirectory()));

            return resultSize;
        }

        @Override
        public boolean isCancellable() {
            return true;
        }
    }

    private static final class DeleteCache extends AbstractBgTask {
        private File mDirectory;

        private DeleteCache(File directory) {
            mDirectory = directory;
        }

        @Override
        public Object run() {
            // Deletes the whole directory tree; the null result is never read, because delete mode
            // ignores it.
            FileUtils.deleteRecursive(mDirectory);
            return null;
        }

        @Override
        public boolean isCancellable() {
            return true;
        }
    }
}
