/*
 * Measures or clears the current plugin's cover and music cache folders on the background queue,
 * and drives the dialogs around that work. run picks SizeCacheGetter or DeleteCache from the
 * delete flag, attaches the shared listener and queues the task; the listener shows a cancellable
 * spinner while the task works. After a size pass it shows the sizes with a clear-cache button,
 * then a confirmation whose accept button reports STATE_NEED_DELETE_CACHE to the OnStateListener;
 * after a delete pass it reports STATE_CACHE_DELETED. The listener's three dialog fields are
 * shared state, and closeDialog runs before each new dialog so the previous one is dismissed
 * first.
 */
package com.telvitor.core.player.utils.cache;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.core.player.bg.AbstractBgTask;
import com.telvitor.core.player.bg.BGThreadQueue;
import com.telvitor.core.player.bg.BgTaskListener;
import com.telvitor.core.player.utils.FileUtils;
import com.telvitor.plugin.Plugin;
import com.telvitor.utils.Logger;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CalculateSizeCache {
    public final static String TAG = "CalculateSizeCache";
    private final Activity mActivity;
    private final OnStateListener mStateListener;
    private final boolean isDelete;

    /**
     * One listener instance serves the task queued by run. All its dialog work is posted with
     * runOnUiThread, and the three fields below hold whichever dialogs are shown so they can be
     * dismissed later.
     */
    private final BgTaskListener listener = new BgTaskListener() {

        private ProgressDialog mDialog = null;
        private AlertDialog deleteCacheDialog = null;
        private AlertDialog sureToRemove = null;

        // Dismisses and clears every dialog still held. An IllegalArgumentException from dismiss
        // is only logged, and any fields after the failing one are left as they were.
        private void closeDialog() {
            try {
                if (null != mDialog) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                if (null != deleteCacheDialog) {
                    deleteCacheDialog.dismiss();
                    deleteCacheDialog = null;
                }
                if (null != sureToRemove) {
                    sureToRemove.dismiss();
                    sureToRemove = null;
                }
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "could not dismiss dialog", e);
            }
        }

        @Override
        public void onStarted(final AbstractBgTask task) {
            // Skipped when the activity is finishing, because a dialog cannot be shown for it
            // then.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mActivity.isFinishing()) {
                        closeDialog();
                        mDialog = new ProgressDialog(mActivity);
                        // The message tells the user whether deleting or calculating is in
                        // progress; the title is the same for both.
                        int needStrSubName = isDelete ? R.string.cache_dialog_deleted : R.string.cache_dialog_calculate;
                        mDialog.setTitle(R.string.cache_dialog_cache_size);
                        mDialog.setMessage(mActivity.getString(needStrSubName));
                        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // Cancelling the spinner, for example with the back button, cancels the
                        // background task, which both task types allow through isCancellable.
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
                }
            });
        }

        @Override
        public void onProgressUpdate(AbstractBgTask task, Object param) {
        }

        @Override
        public void onFinished(AbstractBgTask task, final Object result) {
            // The result is a raw List. SizeCacheGetter puts the cover folder's byte size at index
            // 0, the music folder's file count at index 1 and the music folder's byte size at
            // index 2. DeleteCache returns a single zero, which is not read here.
            final List urls = (List) result;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeDialog();
                    if (!isDelete) {
                        // Fewer than three entries means the size pass gave no full result, so an
                        // error toast is shown instead of the dialog.
                        if (urls.size() >= 3) {
                            long cacheCoverSize = (long) urls.get(0);
                            long fileSize = (long) urls.get(1);
                            long musicSize = (long) urls.get(2);
                            showDeleteCacheDialog(cacheCoverSize, fileSize, musicSize);
                        } else {
                            Toast.makeText(mActivity, R.string.cache_dialog_calculate_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The listener is optional; with null the deletion has still happened but
                        // nothing is notified.
                        if (null != mStateListener) {
                            mStateListener.onState(OnStateListener.STATE_CACHE_DELETED);
                        }
                    }
                }
            });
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

        // Builds the summary dialog. It returns early when the activity is finishing, since the
        // dialog cannot be shown then.
        private void showDeleteCacheDialog(long cacheCoverSize, long fileSize, long musicSize) {
            if (mActivity.isFinishing())
                return;
            closeDialog();
            // Bytes become megabytes with two decimals: 1,500,000 bytes / 1048576 = 1.4305…,
            // rounded half-down to 1.43. floatValue and String.valueOf drop trailing zeros, so
            // 5,242,880 bytes shows as 5.0.
            float sizeMegabytesCover = BigDecimal.valueOf(cacheCoverSize / (float) 1048576).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue();
            float sizeMegabytesMusic = BigDecimal.valueOf(musicSize / (float) 1048576).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue();
            // The text reads "<cover MB> <msg1>", then a newline, then "<music MB> <msg2> <music
            // file count> <tracks>"; fileSize is a count, not bytes.
            String message = String.valueOf(sizeMegabytesCover) + " " + mActivity.getString(R.string.cache_dialog_msg1) + "\n" +
                    String.valueOf(sizeMegabytesMusic) + " " + mActivity.getString(R.string.cache_dialog_msg2)
                    + " " + String.valueOf(fileSize) + " " + mActivity.getString(R.string.tracks);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.cache_dialog_cache_size);
            // OK only closes the dialog; the clear-cache button leads on to the confirmation and
            // deletes nothing itself.
            builder.setMessage(message)
                    .setNegativeButton(android.R.string.ok, null)
                    .setPositiveButton(R.string.cache_dialog_clear_cache, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSureToRemoveDialog();
                        }
                    });
            deleteCacheDialog = builder.create();
            deleteCacheDialog.show();
        }

        // Confirmation step; it is not cancellable, so the user must pick one of the buttons.
        private void showSureToRemoveDialog() {
            if (mActivity.isFinishing()) return;
            closeDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            String message;
            message = mActivity.getString(R.string.cache_dialog_sure_to_remove);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.no, null)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (null != mStateListener) {
                                mStateListener.onState(OnStateListener.STATE_NEED_DELETE_CACHE);
                            }
                        }
                    });
            sureToRemove = builder.create();
            sureToRemove.show();
        }
    };

    public CalculateSizeCache(Activity activity, boolean delete, OnStateListener stateListener) {
        mActivity = activity;
        mStateListener = stateListener;
        isDelete = delete;
    }

    /**
     * Picks the task from the mode fixed at construction. It attaches the shared listener before
     * queuing so the callbacks reach the dialogs, then hands the task to the BGThreadQueue
     * singleton.
     */
    public void run() {
        AbstractBgTask bgTask;
        if (isDelete) {
            bgTask = new DeleteCache();
        } else {
            bgTask = new SizeCacheGetter();
        }
        bgTask.setListener(listener);
        BGThreadQueue.getInstance().addTask(bgTask, true);
    }

    /**
     * Background task that deletes the files in the plugin's cover folder and then in its music
     * folder, using FileUtils.deleteFiles.
     */
    public static class DeleteCache extends AbstractBgTask {
        @Override
        public boolean isCancellable() {
            return true;
        }

        @Override
        public Object run() {
            // The plugin is looked up from the player manager when the task runs, so the folders
            // belong to whichever plugin is current at that moment.
            Plugin plugin = App.getPlayerManager().getPluginId();
            File coverFolder = plugin.getCoverFolder();
            FileUtils.deleteFiles(coverFolder);
            if (Logger.DEBUG) {
                Logger.d(TAG, "Delete CacheCover");
            }
            coverFolder = plugin.getMusicFolder();
            FileUtils.deleteFiles(coverFolder);
            if (Logger.DEBUG) {
                Logger.d(TAG, "DeleteCacheMusic");
            }
            // Returns a one-element list holding 0L; in delete mode onFinished only signals the
            // listener and ignores the content.
            List list = new ArrayList();
            list.add((long) 0);
            return list;
        }

        @Override
        public void forceCancel() {
            super.forceCancel();
        }
    }

    /**
     * Background task that measures the plugin's cover and music folders and returns the
     * three-value list read by onFinished.
     */
    public static class SizeCacheGetter extends AbstractBgTask {

        @Override
        public boolean isCancellable() {
            return true;
        }

        @Override
        public Object run() {
            Plugin plugin = App.getPlayerManager().getPluginId();
            File coverFolder = plugin.getCoverFolder();
            FileUtils.DirectoryInfo size = getDirectoryInfo(coverFolder);
            long sizeDirectory = size.getSizeDirectory();
            if (Logger.DEBUG){
                Logger.d(TAG,"CacheCover files= " + size.getCountFile() + "CacheCover size= " + sizeDirectory);
            }

            File musicFolder = plugin.getMusicFolder();
            // size is reused for the music folder, so the file count and the size added below both
            // describe music, not covers.
            size = getDirectoryInfo(musicFolder);
            long sizeDirectoryMusic = size.getSizeDirectory();
            if (Logger.DEBUG){
                Logger.d(TAG,"CacheMusic files= " + size.getCountFile() + "CacheMusic size= " + sizeDirectoryMusic);
            }

            // Order matters, because onFinished reads index 0 as cover bytes, 1 as file count and
            // 2 as music bytes. With 2 MB of covers and 30 music files totalling 120 MB, the list
            // is [2097152, 30, 125829120].
            List list = new ArrayList();
            list.add(sizeDirectory);
            list.add((long) size.getCountFile());
            list.add(size.getSizeDirectory());

            return list;
        }

        /**
         * A null, missing or non-directory folder counts as empty: the result is a DirectoryInfo
         * built from two zeros, and FileUtils.folderSize is not called.
         */
        private FileUtils.DirectoryInfo getDirectoryInfo(File coverFolder) {
            boolean needCreateDirectoryInfo = needCreateDirectoryInfo(coverFolder);
            if (needCreateDirectoryInfo){
                return new FileUtils.DirectoryInfo(0L, 0L);
            }
            return FileUtils.folderSize(coverFolder);
        }

        private boolean needCreateDirectoryInfo(File coverFolder) {
            return coverFolder == null || !coverFolder.exists() || !coverFolder.isDirectory();
        }
    }

    /**
     * Callback through which the dialogs hand results back; onState receives one of the two
     * constants.
     */
    public interface OnStateListener {
        int STATE_NEED_DELETE_CACHE = 0;
        int STATE_CACHE_DELETED = 1;

        void onState(int state);
    }
}
