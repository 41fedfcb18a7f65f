/*
 * Records hardware-session log lines to a text file in a cache directory on a background
 * HandlerThread, then trims and uploads the file when the session closes. The public
 * openConnection, writeLogData and closeConnection methods only post messages to mHandler.
 * HandlerCallback handles them in queue order on that thread and keeps the file, the device name
 * and the empty flag as its own state. openConnection must come first: until then mHandler is null
 * and writes are dropped, and after closeConnection mHandler is cleared, so later writes are
 * dropped again until the next open.
 */
package com.telvitor.connect;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.service.UploadFileService;
import com.telvitor.utils.DeviceUtils;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class HWLoggerHelper {
    private static final String TAG = "HWLoggerHelper";
    private static final String LOG_DIRECTORY_NAME = "hw_log";

    /**
     * Size cap in bytes that truncateFile applies before upload: 500 * 1024 = 512000.
     */
    private static final int LOG_FILE_SIZE = 500 * 1024; // 500kb

    private static final int MSG_HANDLER_OPEN_CONNECTION = 1;
    private static final int MSG_HANDLER_CLOSE_CONNECTION = 2;
    private static final int MSG_HANDLER_WRITE_LOG_DATA = 3;

    private Handler mHandler;
    private HandlerThread mHandlerThread;

    /**
     * Starts a new session: any previous thread is asked to quit, and a fresh HandlerThread and
     * Handler are created. Each session gets a new HandlerCallback, so file state never carries
     * over from an earlier session.
     */
    public void openConnection() {
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }

        mHandlerThread = new HandlerThread("HWLoggerHelperHandlerThread");
        mHandlerThread.start();

        // Drops whatever is still queued on the previous session's handler, whose looper was just
        // asked to quit.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        // Creating an instance of the Handler and associating it with the HandlerThread
        Handler handler = new Handler(mHandlerThread.getLooper(), new HandlerCallback(this));
        handler.removeCallbacksAndMessages(null);
        // Adding a new message to the handler's queue
        handler.obtainMessage(MSG_HANDLER_OPEN_CONNECTION).sendToTarget();
        // Published only after the open message is queued, so any writeLogData that sees this
        // handler lands behind the open in the queue.
        mHandler = handler;
    }

    /**
     * Removes queued writes that have not been handled yet, then queues the close. Clearing
     * mHandler turns later writeLogData calls into no-ops until openConnection runs again.
     */
    public void closeConnection() {
        Handler handler = mHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.obtainMessage(MSG_HANDLER_CLOSE_CONNECTION).sendToTarget();
        }
        mHandler = null;
    }

    /**
     * A null data value still gets posted, but handleMessage ignores it because the instanceof
     * check fails.
     */
    public void writeLogData(String data) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(MSG_HANDLER_WRITE_LOG_DATA, data).sendToTarget();
        }
    }

    /**
     * Holds the helper only weakly, so the queued callback does not keep it reachable. The helper
     * is used only at close, to quit its thread.
     */
    private static final class HandlerCallback implements Handler.Callback {
        /**
         * Shared by file names and line prefixes. The pattern uses no colons, so the result can
         * form part of a file name.
         */
        private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm.ss", Locale.US);
        private final WeakReference<HWLoggerHelper> mWeakReference;

        private File mLogFile;
        private String mDeviceName;

        /**
         * Stays true while the file holds only the STARTED line. closeConnection then skips the
         * FINISHED line, truncation and upload.
         */
        private boolean mIsLogEmpty = true;

        private HandlerCallback(HWLoggerHelper lifecycleHelper) {
            mWeakReference = new WeakReference<>(lifecycleHelper);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HANDLER_OPEN_CONNECTION: {
                    openConnection();
                    break;
                }

                case MSG_HANDLER_CLOSE_CONNECTION: {
                    closeConnection();
                    break;
                }

                // Each line is prefixed with the current timestamp and a space. A write that
                // arrives when the open step produced no file (for example, an unusable directory)
                // is only reported as an error.
                case MSG_HANDLER_WRITE_LOG_DATA: {
                    if (msg.obj instanceof String) {
                        String data = (String) msg.obj;
                        if (null != mLogFile) {
                            appendToFile(mLogFile, mFormat.format(new Date()) + " " + data);
                            mIsLogEmpty = false;
                        } else
                            Logger.e(TAG, "Log file is null");
                    }
                    break;
                }
            }

            // Returning false lets Handler fall through to its own handleMessage, which does
            // nothing for a plain Handler.
            return false;
        }

        /**
         * Uses the hw_log subdirectory of the app cache, or of the download cache when App.get()
         * returns null, and creates it if missing. Returns null unless the directory is both
         * readable and writable; openConnection then gives up and mLogFile stays null.
         */
        private static File getCacheDir() {
            Context context = App.get();

            File cacheDir;
            if (null != context)
                cacheDir = new File(context.getCacheDir(), LOG_DIRECTORY_NAME);
            else
                cacheDir = new File(Environment.getDownloadCacheDirectory(), LOG_DIRECTORY_NAME);

            if (!cacheDir.exists())
                cacheDir.mkdirs();

            if (cacheDir.canRead() && cacheDir.canWrite())
                return cacheDir;

            return null;
        }

        private void openConnection() {
            mDeviceName = DeviceUtils.getDeviceName();

            File cacheDir = getCacheDir();
            if (null == cacheDir)
                return;

            // delete all outdated files
            FileUtils.deleteSubItem(cacheDir, false);

            String dateName = mFormat.format(new Date());
            String logName = dateName + "_" + mDeviceName + ".txt";

            mLogFile = new File(cacheDir, logName);
            // Two sessions opened within the same second on the same device get the same name, so
            // the old file is removed and the session starts empty.
            if (mLogFile.exists()) {
                mLogFile.delete();
            }

            mIsLogEmpty = true;

            // If createNewFile throws, mLogFile is still set, so later appends try again through
            // FileWriter in append mode.
            try {
                mLogFile.createNewFile();
                String message = dateName + " " + "STARTED" + " " + mDeviceName;
                appendToFile(mLogFile, message);
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }

        /**
         * On close, a non-empty log gets a FINISHED line, is cut to LOG_FILE_SIZE and handed to
         * UploadFileService. The empty flag is reset only when uploadFile does not throw
         * IllegalStateException.
         */
        private void closeConnection() {
            if (null == mLogFile) {
                Logger.e(TAG, "Log file is null");
                return;
            }

            if (!mIsLogEmpty) {
                final String dateName = mFormat.format(new Date());
                String message = dateName + " " + "FINISHED" + " " + mDeviceName;
                appendToFile(mLogFile, message);
                truncateFile(mLogFile, LOG_FILE_SIZE);

                try {
                    UploadFileService.uploadFile("https://logs.example/logger.php", mLogFile);
                    mIsLogEmpty = true;
                } catch (IllegalStateException ignore) {}
            }

            // The helper may already be collected. This quits the helper's mHandlerThread only
            // while it is still this session's thread.
            HWLoggerHelper lifecycleHelper = mWeakReference.get();
            if (null != lifecycleHelper && lifecycleHelper.mHandlerThread == Thread.currentThread()) {
                lifecycleHelper.mHandlerThread.quit();
            }
        }

        /**
         * Reopens the file in append mode for every line and closes it again, so nothing stays
         * open between messages and each line reaches the file at once. println adds the platform
         * line separator.
         */
        private static void appendToFile(File file, String content) {
            FileWriter fileWriter = null;
            BufferedWriter bufferedWriter = null;
            PrintWriter printWriter = null;
            try {
                fileWriter = new FileWriter(file, true);
                bufferedWriter = new BufferedWriter(fileWriter);
                printWriter = new PrintWriter(bufferedWriter);

                printWriter.println(content);
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage(), e);
            } finally {
                if (printWriter != null)
                    printWriter.close();

                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (IOException e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                }

                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        Logger.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }

        /**
         * Keeps the first line (the STARTED header) plus the newest bytes, so the result is
         * maxSize bytes. Example: a 600000-byte file with a 40-byte header plus separator gives
         * newFront = 600000 - (512000 - 40) = 88040; the 511960 bytes from there on are copied
         * after the header, 512000 in all. The cut can fall mid-line.
         */
        private static void truncateFile(File file, int maxSize) {
            try {
                long lenght = file.length();
                if (lenght <= maxSize)
                    return;

                if (!file.isFile()) {
                    Logger.e(TAG, "Parameter is not an existing file");
                    return;
                }

                // The trimmed copy is built beside the original and then replaces it by delete and
                // rename.
                File tmpFile = new File(file.getAbsolutePath() + ".tmp");

                RandomAccessFile inputFile = new RandomAccessFile(file, "r");
                RandomAccessFile outputFile = new RandomAccessFile(tmpFile, "rw");

                String head = inputFile.readLine();

                if (head != null) {
                    outputFile.write(head.getBytes());
                    outputFile.writeBytes(System.getProperty("line.separator"));

                    // Counts the header and its line separator, so the tail size plus headLength
                    // equals maxSize.
                    final int headLength = (int) outputFile.length();

                    int newFront = (int) (inputFile.length() - (maxSize - headLength));
                    if (newFront < 0)
                        newFront = headLength;

                    inputFile.seek(newFront);

                    byte[] buffer = new byte[1024];
                    int n = -1;
                    while ((n = inputFile.read(buffer)) > 0) {
                        outputFile.write(buffer, 0, n);
                    }
                }

                inputFile.close();
                outputFile.close();

                // If the delete fails, the original stays in place and the .tmp copy is left
                // beside it.
                if (!file.delete()) {
                    Logger.e(TAG, "Could not delete file");
                    return;
                }

                if (!tmpFile.renameTo(file))
                    Logger.e(TAG, "Could not rename file");
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    }
}
