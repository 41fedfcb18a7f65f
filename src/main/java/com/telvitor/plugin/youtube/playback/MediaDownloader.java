/*
 * Runs two kinds of background streaming: playback, where one StreamReader feeds a caller's
 * listener, and file downloads processed one at a time from a queue. Each side has its own
 * single-thread executor, created on demand. A download item stays at the head of the queue while
 * its DownloadTask runs and is removed when the task ends. The task then starts the next item.
 * Public methods and the task's completion path synchronize on this instance, which guards the
 * reader, the task and the queue together.
 */
package com.telvitor.plugin.youtube.playback;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.youtube.YoutubeLogger;
import com.telvitor.plugin.youtube.utils.PluginUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MediaDownloader {

    private static final String logTag = "MediaDownloader";

    private StreamReader streamReader;
    private ExecutorService playbackExecutor;
    private ExecutorService downloadExecutor;
    /**
     * Holds pending downloads plus the one in progress, which is peeked rather than removed so
     * that repeat requests for it are rejected.
     */
    private Queue<DownloadItem> downloadQueue = new ConcurrentLinkedQueue<>();
    /**
     * The running or last started task; null after a cancel or release, which lets the next queued
     * item start.
     */
    private DownloadTask downloadTask;

    /**
     * Describes one download: the media and source ids passed to saveStatus, the target file path
     * and a URL that may still need resolving.
     */
    public static final class DownloadItem {
        private final int mediaId;
        private final int sourceId;
        private final String filePath;
        private final String url;

        public String getFilePath() {
            return filePath;
        }

        public int getSourceId() {
            return sourceId;
        }

        public String getUrl() {
            return url;
        }

        public int getMediaId() {
            return mediaId;
        }

        private DownloadItem(int mediaId, int sourceId, String filePath, String url) {
            this.mediaId = mediaId;
            this.sourceId = sourceId;
            this.filePath = filePath;
            this.url = url;
        }
    }

    /**
     * Starts the queue head only when no task exists or the last one has finished. Example: while
     * item 7 downloads, adding item 9 only queues it; once 7 finishes and is removed, this call
     * starts 9.
     */
    private void startNextDownload() {
        synchronized (MediaDownloader.this) {
            if (downloadQueue.isEmpty()) {
                return;
            }
            if (downloadTask == null || downloadTask.isFinished()) {
                DownloadItem item = downloadQueue.peek();
                YoutubeLogger.debug(logTag, "Request download item from queue: " + item.getMediaId());
                startDownload(item);
            }
        }
    }

    private void clearQueue() {
        downloadQueue.clear();
    }

    public void cancelPlayback() {
        synchronized (MediaDownloader.this) {
            if (streamReader != null) {
                YoutubeLogger.debug(logTag, "cancelPlayback(): " + streamReader.getUrl());
                streamReader.cancel();
            }
            streamReader = null;
        }
    }

    public void ensurePlaybackExecutor() {
        synchronized (MediaDownloader.this) {
            if (playbackExecutor == null) {
                playbackExecutor = Executors.newFixedThreadPool(1);
            }
        }
    }

    /**
     * After release the executors are gone, but a later startPlayback or addDownload creates new
     * ones.
     */
    public void release() {
        synchronized (MediaDownloader.this) {
            cancelPlayback();
            clearQueue();
            if (downloadTask != null) {
                downloadTask.cancelReader();
            }
            downloadTask = null;

            if (playbackExecutor != null) {
                // shutdown accepts no new tasks but lets already submitted ones run; the readers
                // were cancelled above, so those runs end early.
                playbackExecutor.shutdown();
            }
            playbackExecutor = null;
            if (downloadExecutor != null) {
                downloadExecutor.shutdown();
            }
            downloadExecutor = null;
        }
    }

    public void startPlayback(final String url, final long currentPosition, final StreamReader.StreamReaderListener listener) {
        synchronized (MediaDownloader.this) {
            YoutubeLogger.debug(logTag, "startPlayback(): " + url);
            if (playbackExecutor == null) {
                playbackExecutor = Executors.newFixedThreadPool(1);
            }
            // The old reader is cancelled before the new one is queued. With one thread, the new
            // start runs only after the old one returns.
            cancelPlayback();
            streamReader = new StreamReader(url, 1024, currentPosition, listener);

            // Copied into a local so the runnable starts the reader created here even if a later
            // call replaces or clears the field. If that reader was cancelled meanwhile, start
            // reports onFinished(true, null) without connecting.
            final StreamReader reader = streamReader;

            playbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    YoutubeLogger.debug(logTag, "Start execute: " + reader.getUrl());
                    reader.start();
                }
            });
        }
    }

    private void removeFromQueue(int mediaId) {
        synchronized (MediaDownloader.this) {
            Iterator<DownloadItem> iterator = downloadQueue.iterator();
            while (iterator.hasNext()) {
                DownloadItem next = iterator.next();
                if (next.getMediaId() == mediaId) {
                    YoutubeLogger.debug(logTag, "Remove from queue (" + mediaId + "): " + downloadQueue.size());
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Takes no lock itself; its only caller, enqueue, already holds it.
     */
    private boolean isQueued(int mediaId) {
        for (DownloadItem next : downloadQueue) {
            if (next.getMediaId() == mediaId) {
                return true;
            }
        }
        return false;
    }

    private void startDownload(DownloadItem item) {
        if (downloadExecutor == null) {
            downloadExecutor = Executors.newFixedThreadPool(1);
        }
        downloadTask = new DownloadTask(item);
        downloadExecutor.execute(downloadTask);
    }

    private static DownloadItem createItem(int mediaId, int sourceId, String filePath, String url) {
        return new DownloadItem(mediaId, sourceId, filePath, url);
    }

    /**
     * Duplicate media ids are ignored, including the id downloading now.
     */
    public void addDownload(int mediaId, int sourceId, String filePath, String url) {
        synchronized (MediaDownloader.this) {
            enqueue(createItem(mediaId, sourceId, filePath, url));
        }
    }

    /**
     * Queued entries go first. Only when the running task matches is its reader cancelled and the
     * task cleared; that task's own completion then starts the next item.
     */
    public void cancelDownload(int mediaId) {
        synchronized (MediaDownloader.this) {
            removeFromQueue(mediaId);
            DownloadTask downloadTask = MediaDownloader.this.downloadTask;
            if (downloadTask != null && downloadTask.getItem().getMediaId() == mediaId) {
                downloadTask.cancelReader();
                MediaDownloader.this.downloadTask = null;
            }
        }
    }

    /**
     * Clears pending items and cancels the running task, leaving the executor alive for later
     * downloads.
     */
    public void cancelAll() {
        synchronized (MediaDownloader.this) {
            clearQueue();
            DownloadTask downloadTask = MediaDownloader.this.downloadTask;
            if (downloadTask != null) {
                downloadTask.cancelReader();
                MediaDownloader.this.downloadTask = null;
            }
        }
    }

    private void enqueue(DownloadItem item) {
        synchronized (MediaDownloader.this) {
            if (!isQueued(item.getMediaId())) {
                downloadQueue.add(item);
                YoutubeLogger.debug(logTag, "Add to queue (" + item.getMediaId() + "): " + downloadQueue.size());
                startNextDownload();
            }
        }
    }

    /**
     * Runs one download on the download thread. It resolves the URL when needed and streams it
     * into the target file through a StreamReader. On completion it records the file, drops the
     * item from the queue and starts the next one.
     */
    final class DownloadTask implements Runnable {

        private final DownloadItem item;
        private FileOutputStream outputStream;
        private volatile StreamReader reader;
        private volatile boolean cancelled = false;
        /**
         * Set when the file cannot be opened or written, so onFinished skips saving the status.
         */
        private boolean failed = false;
        private AtomicBoolean finished = new AtomicBoolean(false);

        private DownloadTask(DownloadItem item) {
            super();
            this.item = item;
        }

        @Override
        public void run() {
            String url = item.getUrl();
            // A string that is not a valid URL is handed to the repository to resolve into a
            // stream URL; if that throws, the item is dropped and the queue moves on.
            if (!URLUtil.isValidUrl(url)) {
                try {
                    url = PluginUtils.getYoutubeRepository().resolveStreamUrl(url);
                } catch (Exception e) {
                    YoutubeLogger.error(logTag, e.getMessage());
                    failed = true;
                    finished.set(true);
                    removeFromQueue(item.getMediaId());
                    startNextDownload();
                    return;
                }
            }
            reader = new StreamReader(url, 1024, 0, new StreamReader.StreamReaderListener() {
                @Override
                public void onConnected(long contentLength, String contentType) {
                    try {
                        outputStream = new FileOutputStream(item.getFilePath());
                    } catch (IOException e) {
                        YoutubeLogger.debug(logTag, "Can't create output stream: " + e.getMessage());
                        reader.cancel();
                        failed = true;
                    }
                }

                @Override
                public void onData(byte[] buffer, int len) {
                    try {
                        // outputStream is null when opening failed, and chunks that arrive before
                        // the cancel takes effect are then dropped.
                        if (outputStream != null) {
                            outputStream.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        YoutubeLogger.debug(logTag, "Can't write data: " + e.getMessage());
                        reader.cancel();
                        failed = true;
                    }

                }

                @Override
                public void onFinished(boolean cancelled, String error) {
                    try {
                        if (outputStream != null) {
                            outputStream.flush();
                            outputStream.close();
                        }

                        // The status is saved only for a clean finish: no error text, no local
                        // file failure and no cancel.
                        if (TextUtils.isEmpty(error) && !failed && !cancelled) {
                            try {
                                PluginUtils.getYoutubeRepository().saveStatus(item.getMediaId(), item.getSourceId(), item.getFilePath());
                            } catch (MediaDBException e) {
                                YoutubeLogger.debug(logTag, "Can't save file: " + e.getMessage());
                            }
                            YoutubeLogger.debug(logTag, "Finished: " + getItem().getMediaId());
                        }
                    } catch (IOException e) {
                        YoutubeLogger.debug(logTag, "Finished with error: " + getItem().getMediaId() + ", " + e.getMessage());
                    } finally {
                        finished.set(true);
                        removeFromQueue(item.getMediaId());
                        startNextDownload();
                    }
                }
            });
            // Catches a cancel that arrived before the reader existed, when cancelReader had
            // nothing to cancel. Every caller of cancelReader has already taken the item off the
            // queue.
            if (cancelled) {
                finished.set(true);
                startNextDownload();
                return;
            }
            reader.start();
        }

        /**
         * The flag is set first so that a task whose reader is not yet built still stops at the
         * check in run.
         */
        private void cancelReader() {
            cancelled = true;
            if (reader != null) {
                reader.cancel();
            }
        }

        private DownloadItem getItem() {
            return item;
        }

        public boolean isFinished() {
            return finished.get();
        }
    }

}
