/*
 * Runs two separate single-thread jobs: one StreamReader for playback at a time, and a
 * first-in-first-out queue of file downloads handled one at a time. The public methods synchronize
 * on the downloader. Each DownloadTask calls back into removeFromQueue and processQueue from its
 * executor thread when its reader finishes, and that is what moves the queue forward. Executors
 * are created lazily and dropped by shutdown, so later calls create new ones. An article id is
 * queued at most once, both while it waits and while it downloads.
 */
package com.telvitor.plugin.podcasts.playback;

import android.text.TextUtils;

import com.telvitor.db.MediaDBException;
import com.telvitor.plugin.podcasts.PodcastsLogger;
import com.telvitor.plugin.podcasts.utils.PluginUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MediaDownloader {
    private static final String TAG = "MediaDownloader";

    /**
     * Pending downloads in arrival order; the head is the item being downloaded, or about to be,
     * until its task removes it.
     */
    private Queue<DownloadItem> downloadQueue = new ConcurrentLinkedQueue<>();

    /**
     * Single thread, so a new playback reader begins only after the previous reader's start has
     * returned.
     */
    private ExecutorService streamExecutor;
    private StreamReader streamReader;

    /**
     * Task for the queue head; null when idle or after a cancel, and left non-null but finished
     * once its reader has reported onFinished.
     */
    private DownloadTask downloadTask;
    private ExecutorService downloadExecutor;

    public synchronized void startPlayback(String url, long offset, StreamReader.StreamReaderListener listener) {
        PodcastsLogger.logDebug(TAG, "startPlayback(): " + url);
        if (streamExecutor == null) {
            streamExecutor = Executors.newFixedThreadPool(1);
        }

        // Flags any current reader before replacing it; the old reader stops at its next cancel
        // check, and the new one waits behind it on the single stream thread.
        cancelPlayback();
        streamReader = new StreamReader(url, 1024, offset, listener);

        // Captured locally so the runnable starts this reader even if a later call replaces or
        // clears streamReader first.
        final StreamReader reader = streamReader;
        streamExecutor.execute(new Runnable() {
            @Override
            public void run() {
                PodcastsLogger.logDebug(TAG, "Start execute: " + reader.getUrl());
                reader.start();
            }
        });
    }

    /**
     * Only flags the reader; its listener still gets onFinished on the stream thread.
     */
    public synchronized void cancelPlayback() {
        StreamReader reader = streamReader;
        if (reader != null) {
            PodcastsLogger.logDebug(TAG, "cancelPlayback(): " + reader.getUrl());
            reader.cancel();
        }
        streamReader = null;
    }

    /**
     * Creates the stream executor ahead of startPlayback if none exists; repeated calls do
     * nothing.
     */
    public synchronized void initStreamExecutor() {
        if (streamExecutor == null) {
            streamExecutor = Executors.newFixedThreadPool(1);
        }
    }

    /**
     * Cancels playback and downloads before stopping the executors; ExecutorService.shutdown
     * accepts no new work but lets a running reader return once it sees its cancel flag. The
     * fields are nulled so later calls create fresh executors.
     */
    public synchronized void shutdown() {
        cancelPlayback();
        clearQueue();
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        downloadTask = null;
        if (streamExecutor != null) {
            streamExecutor.shutdown();
        }
        streamExecutor = null;
        if (downloadExecutor != null) {
            downloadExecutor.shutdown();
        }
        downloadExecutor = null;
    }

    public synchronized void addDownload(int articleId, int podcastId, String filePath, String url) {
        enqueue(createDownloadItem(articleId, podcastId, filePath, url));
    }

    /**
     * Example: with queue [5, 7] and task 5 running, cancelDownload(7) only drops 7, while
     * cancelDownload(5) drops 5 and cancels the task. The canceled task's onFinished later calls
     * processQueue.
     */
    public synchronized void cancelDownload(int articleId) {
        removeFromQueue(articleId);
        if (downloadTask != null && downloadTask.getItem().getId() == articleId) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    /**
     * Clears the pending items, including the running head, then flags the running task.
     */
    public synchronized void cancelAllDownloads() {
        clearQueue();
        DownloadTask task = downloadTask;
        if (task != null) {
            task.cancel();
            downloadTask = null;
        }
    }

    private static DownloadItem createDownloadItem(int articleId, int podcastId, String filePath, String url) {
        return new DownloadItem(articleId, podcastId, filePath, url);
    }

    /**
     * Because the running item stays at the head, isQueued also rejects a second request for an
     * article that is downloading now.
     */
    private synchronized void enqueue(DownloadItem item) {
        if (!isQueued(item.getId())) {
            downloadQueue.add(item);
            PodcastsLogger.logDebug(TAG, "Add to queue (" + item.getId() + "): " + downloadQueue.size());
            processQueue();
        }
    }

    // The head item stays queued until its task finishes and removes it.
    private synchronized void processQueue() {
        // A task that is finished but not yet replaced counts as idle, so once onFinished has
        // removed the old item, the new head is started here.
        if (!downloadQueue.isEmpty() && (downloadTask == null || downloadTask.isFinished())) {
            DownloadItem item = downloadQueue.peek();
            PodcastsLogger.logDebug(TAG, "Request download item from queue: " + item.getId());
            startDownload(item);
        }
    }

    private void clearQueue() {
        downloadQueue.clear();
    }

    /**
     * Removes every entry with this id; enqueue keeps ids unique, so at most one matches.
     */
    private synchronized void removeFromQueue(int articleId) {
        for (Iterator<DownloadItem> iterator = downloadQueue.iterator(); iterator.hasNext(); ) {
            DownloadItem item = iterator.next();
            if (item.getId() == articleId) {
                PodcastsLogger.logDebug(TAG, "Remove from queue (" + articleId + "): " + downloadQueue.size());
                iterator.remove();
            }
        }
    }

    private boolean isQueued(int articleId) {
        for (DownloadItem item : downloadQueue) {
            if (item.getId() == articleId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The caller holds the lock through processQueue; the single-thread executor runs the tasks
     * one after another.
     */
    private void startDownload(DownloadItem item) {
        if (downloadExecutor == null) {
            downloadExecutor = Executors.newFixedThreadPool(1);
        }
        downloadTask = new DownloadTask(item);
        downloadExecutor.execute(downloadTask);
    }

    /**
     * Downloads one item from byte 0 to its file path. All listener callbacks run on the download
     * executor thread that calls start.
     */
    final class DownloadTask implements Runnable {
        private final DownloadItem item;
        /**
         * Volatile because cancel may run on another thread while run assigns the reader.
         */
        private volatile StreamReader reader;
        private volatile boolean canceled = false;
        private FileOutputStream outputStream;
        /**
         * Set in onFinished before the queue moves on, so processQueue treats this task as done.
         */
        private AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Set by the listener when the file can't be opened or written, so onFinished skips saving
         * the episode info.
         */
        private boolean failed = false;

        private DownloadTask(DownloadItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            reader = new StreamReader(item.getUrl(), 1024, 0L, new StreamReader.StreamReaderListener() {
                @Override
                public void onConnected(long contentLength, String contentType) {
                    try {
                        // The file info is stored even if the output file then fails to open;
                        // database errors here are ignored.
                        PluginUtils.getLocalRepository().setTrackFileInfo(item.getId(), contentLength, contentType);
                    } catch (MediaDBException ignore) {
                    }
                    try {
                        // Replaces any existing file, since the download starts at byte 0.
                        outputStream = new FileOutputStream(item.getFilePath());
                    } catch (IOException e) {
                        PodcastsLogger.logDebug(TAG, "Can't create output stream: " + e.getMessage());
                        // Cancels the reader and leaves outputStream null, so onData writes
                        // nothing and the reader's onFinished reports canceled.
                        reader.cancel();
                        failed = true;
                    }
                }

                @Override
                public void onData(byte[] data, int size) {
                    try {
                        if (outputStream != null) {
                            outputStream.write(data, 0, size);
                        }
                    } catch (IOException e) {
                        PodcastsLogger.logDebug(TAG, "Can't write data: " + e.getMessage());
                        reader.cancel();
                        failed = true;
                    }
                }

                @Override
                public void onFinished(boolean canceled, String error) {
                    try {
                        if (outputStream != null) {
                            outputStream.flush();
                            outputStream.close();
                        }

                        // Saves only a complete download: no reader error, no local failure, and
                        // no cancel. The canceled value here is the reader's parameter, not the
                        // task field.
                        if (TextUtils.isEmpty(error) && !failed && !canceled) {
                            try {
                                PluginUtils.getPodcastsRepository().updateEpisodeInfo(item.getId(), item.getPodcastId(), item.getFilePath());
                            } catch (MediaDBException e) {
                                PodcastsLogger.logDebug(TAG, "Can't save file: " + e.getMessage());
                            }
                            PodcastsLogger.logDebug(TAG, "Finished: " + getItem().getId());
                        }
                    } catch (IOException e) {
                        PodcastsLogger.logDebug(TAG, "Finished with error: " + getItem().getId() + ", " + e.getMessage());
                    } finally {
                        // Runs even if flush or close throws, so the queue moves on to the next
                        // item.
                        finished.set(true);
                        removeFromQueue(item.getId());
                        processQueue();
                    }
                }
            });
            // Covers a cancel that arrived before the reader existed; the reader then reports
            // onFinished(true) without connecting.
            if (canceled) {
                reader.cancel();
            }
            reader.start();
        }

        /**
         * Only flags the task and the reader; run stops at the reader's next cancel check.
         */
        private void cancel() {
            canceled = true;
            StreamReader currentReader = reader;
            if (currentReader != null) {
                currentReader.cancel();
            }
        }

        private DownloadItem getItem() {
            return item;
        }

        public boolean isFinished() {
            return finished.get();
        }
    }

    /**
     * Immutable description of one download, keyed by the article id.
     */
    public static final class DownloadItem {
        private final int id;
        private final int podcastId;
        private final String filePath;
        private final String url;

        private DownloadItem(int id, int podcastId, String filePath, String url) {
            this.id = id;
            this.podcastId = podcastId;
            this.filePath = filePath;
            this.url = url;
        }

        public int getId() {
            return id;
        }

        public String getFilePath() {
            return filePath;
        }

        public int getPodcastId() {
            return podcastId;
        }

        public String getUrl() {
            return url;
        }
    }
}
