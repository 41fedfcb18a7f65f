/*
 * Appends timestamped log lines to a per-session text file in the app cache directory while
 * logging is enabled. init creates the one shared instance and names the file. logToFile then
 * hands each tag and message to a background HandlerThread, created on first use, so file writes
 * happen off the caller's thread and in the order the messages were sent. The handler builds each
 * line with a shared time format and opens, appends to and closes the file for every line.
 */
package com.telvitor.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FileLogger {

    public static final String TAG_KEY = "TAG";
    public static final String LOG_KEY = "LOG";
    public static boolean ENABLED = false;
    /**
     * Created lazily with double-checked locking; volatile makes the fully built formatter visible
     * to other threads.
     */
    private static volatile SimpleDateFormat sSimpleDateFormat;
    private final Context mContext;
    private File mLogFile;
    private static FileLogger sFileLogger;
    private Handler mHandler;

    public static SimpleDateFormat getDateFormat() {
        if (sSimpleDateFormat == null) {
            synchronized (FileLogger.class) {
                if (sSimpleDateFormat == null) {
                    sSimpleDateFormat = new SimpleDateFormat("HH_mm_ss.SSS", Locale.US);
                }
            }
        }
        return sSimpleDateFormat;
    }

    /**
     * Must run before logToFile; a second call replaces the instance and starts a new session file
     * name.
     */
    public static void init(Context context) {
        sFileLogger = new FileLogger(context);
        sFileLogger.initFile();
    }

    /**
     * The name uses the pattern dd.MMM_HH.mm.ss with US month abbreviations, so every init within
     * the same second gets the same file name.
     */
    private void initFile() {
        String dateActivaty = new SimpleDateFormat("dd.MMM_HH.mm.ss", Locale.US).format(
                System.currentTimeMillis());
        mLogFile = new File(mContext.getCacheDir(), "session_" + dateActivaty + ".txt");
    }

    private FileLogger(Context context) {
        // Keeps the application context, so holding the instance statically does not keep an
        // Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Does nothing while ENABLED is false; when logging is enabled but init was never called, the
     * message is dropped and an error is logged.
     */
    public static void logToFile(String tag, String log) {
        if (ENABLED) {
            if (sFileLogger == null) {
                Log.e(FileLogger.class.getSimpleName(), "file logger not initilized");
                return;
            }
            sFileLogger.logToFileItr(tag, log);
        }
    }

    private void logToFileItr(String tag, String log) {
        if (mHandler == null) {
            HandlerThread handlerThread = new HandlerThread("FileLoggerHandlerThread");
            handlerThread.start();
            // getLooper blocks until the new thread has prepared its looper, so the Handler can be
            // built right away.
            Looper looper = handlerThread.getLooper();
            mHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    Bundle data = msg.getData();
                    if (data != null) {
                        String tag = data.getString(TAG_KEY);
                        String log = data.getString(LOG_KEY);
                        // A missing log is still written and appears as the text null after the
                        // tag.
                        if (log == null) {
                            Log.e(FileLogger.class.getSimpleName(), "missing log");
                        }
                        if (tag == null) {
                            tag = "";
                        }
                        if (mLogFile == null) {
                            initFile();
                        }
                        if (mLogFile != null) {
                            // Example: tag Net and log connected give a line like 14_07_09.123 Net
                            // connected.
                            String line = getDateFormat().format(System.currentTimeMillis()) + " " + tag + " " + log;
                            writeToFile(mLogFile, line);
                        } else {
                            Log.e(FileLogger.class.getSimpleName(), "missing file for log");
                        }
                    }
                }
            };
        }

        Message msg = mHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putString(TAG_KEY, tag);
        data.putString(LOG_KEY, log);
        msg.setData(data);
        mHandler.sendMessage(msg);

    }

    public static void setEnabled(boolean enabled) {
        ENABLED = enabled;
    }

    /**
     * Opens the file in append mode and writes a newline before the text, so the file starts with
     * an empty line and each entry sits on its own line. Any Throwable is logged and that entry is
     * lost.
     */
    private static void writeToFile(File file, String text) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fw = new FileWriter(file, true);
            fw.append("\n");
            fw.append(text);
            fw.flush();
            fw.close();
        } catch (Throwable e) {
            Log.e(FileLogger.class.getSimpleName(), "cannot write to file", e);
        }
    }

}
