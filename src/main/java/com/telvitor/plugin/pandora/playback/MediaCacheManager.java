/*
 * Runs track caching jobs one at a time: playlist downloads wait in a FIFO queue, and a playback
 * request takes the single current slot and pushes the interrupted job back to the queue front.
 * The manager registers itself as each job's listener, and completion and error callbacks call
 * processNext, which drops finished or failed jobs and starts the next pending one, so the queue
 * drains itself. Progress callbacks become per-playlist fractions; a finished track is hidden in
 * the local repository and reported through UiCallbacks. processNext and startPlayback hold lock
 * while touching current and the queue, and downloadPlaylist hands its work to the main thread.
 */
package com.telvitor.plugin.pandora.playback;

import android.os.Handler;
import android.os.Looper;

import com.telvitor.db.MediaDBException;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.category.PandoraPlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.utils.PluginUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class MediaCacheManager implements TrackCacheJob.OnCacheEventListener {
    private static final String TAG = MediaCacheManager.class.getSimpleName();
    /**
     * Posts onto the main thread; downloadPlaylist uses it for enqueueing and starting.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Executor executor;
    private final LinkedList<TrackCacheJob> queue = new LinkedList<>();
    private final UiCallbacks uiCallbacks;
    private final Object lock = new Object();
    /**
     * The job holding the single run slot, or null when none is selected. It can still point at a
     * finished job until processNext replaces it.
     */
    private TrackCacheJob current = null;

    public MediaCacheManager(Executor executor, UiCallbacks uiCallbacks) {
        this.executor = executor;
        this.uiCallbacks = uiCallbacks;
    }

    /**
     * An existing current job is checked first, so a still-running job is kept. Otherwise jobs are
     * polled from the front until one runs or the queue empties, which leaves current null. Jobs
     * skipped here are removed from the queue for good.
     */
    private void processNext() {
        PandoraLogger.logDebug(TAG, "next(): " + this.queue.size());
        synchronized (lock) {
            if (current == null) {
                current = queue.pollFirst();
            }

            while (current != null && !tryRun(current)) {
                current = queue.pollFirst();
            }
        }
    }

    @Override
    public void onComplete(PandoraTrackItem track, PandoraPlaylistItem cat) {
        PandoraLogger.logDebug(TAG, "onCacheComplete(): " + track);
        if (cat != null) {
            this.reportProgress(cat, track, 1.0F);
        }

        // The completed job is still current. tryRun finds it neither running nor pending,
        // finishes it and moves on to the next queued job.
        this.processNext();
    }

    /**
     * Does nothing while a job is running, so it never starts a second download beside the current
     * one.
     */
    public void resume() {
        PandoraLogger.logDebug(TAG, "resume()");
        if (!this.isRunning()) {
            this.processNext();
        }

    }

    /**
     * The interrupted job is finished, which moves a running job back to PENDING and resets its
     * run count. It is then requeued at the front unless it failed permanently, is itself a
     * playback job, or its track key is already queued. The returned job lets the caller read its
     * cache file and IV.
     */
    public TrackCacheJob startPlayback(final PandoraTrackItem track) throws IOException {
        final TrackCacheJob playback;
        synchronized (lock) {
            PandoraLogger.logDebug(TAG, "playback job arrived: " + track);
            if (this.current != null) {
                this.current.finish();
                if (!this.current.isFailedPermanently() && !this.current.isTemporary() && !this.isAlreadyQueued(this.current)) {
                    this.queue.addFirst(this.current);
                }
            }

            // Playback jobs are temporary and all share one fixed file name. Once one completes,
            // the processNext call in onComplete moves on to the queued downloads.
            this.current = new TrackCacheJob(track, "song_playback.tmp", executor);
            playback = this.current;

            // Started inside the lock, so processNext cannot replace current before the job has
            // its listener and strategy.
            playback.start(MediaCacheManager.this);
        }
        return playback;
    }

    /**
     * Called on the main thread from downloadPlaylist. Every download job gets the same file name,
     * and tracks whose key is still waiting in the queue are not added again.
     */
    private void enqueueTracks(PandoraPlaylistItem parent, List<PandoraTrackItem> list) {

        for (PandoraTrackItem t : list) {
            TrackCacheJob job = new TrackCacheJob(t, parent, "song_download.tmp", executor);

            if (!isAlreadyQueued(job)) {
                this.queue.add(job);
            }
        }
    }

    // Returns true if the job is now running and should stay current
    private boolean tryRun(TrackCacheJob job) {
        // Cached or permanently failed jobs are dropped from the slot without calling finish.
        if (job.isCached() || job.isFailedPermanently()) {
            return false;
        }

        // A job in ERROR is also skipped here, even with fewer than three runs.
        if (job.isError()) {
            return false;
        }

        if (job.isRunning()) {
            return true;
        }

        // Starting a pending job switches it to RUNNING. If that throws, the exception is logged
        // and the job falls through to finish.
        if (job.isPending()) {
            try {
                job.start(this);
                return true;
            } catch (IOException e) {
                PandoraLogger.logThrowable(e);
            }
        }

        // Reached by COMPLETE jobs and failed starts. finish clears the job's listeners and pauses
        // it if it is still running.
        job.finish();

        return false;
    }

    /**
     * Returns at once; list is read when the posted runnable runs on the main thread, not at call
     * time.
     */
    public void downloadPlaylist(final PandoraPlaylistItem parent, final List<PandoraTrackItem> list) {
        PandoraLogger.logDebug(TAG, "download playlist: " + parent + ". " + list.size());
        handler.post(new Runnable() {
            @Override
            public void run() {
                MediaCacheManager.this.enqueueTracks(parent, list);

                if (!MediaCacheManager.this.isRunning()) {
                    MediaCacheManager.this.processNext();
                }
            }
        });
    }

    public void pause() {
        PandoraLogger.logDebug(TAG, "pause()");
        // The paused job goes back to the front so resume picks it up first. Clearing current
        // makes isRunning() false, which resume checks.
        if (this.current != null) {
            // finish moves a running job back to PENDING, so processNext can start it again later.
            this.current.finish();
            if (!this.isAlreadyQueued(this.current)) {
                this.queue.addFirst(this.current);
            }

            this.current = null;
        }
    }

    @Override
    public void onError(PandoraTrackItem item, PandoraPlaylistItem itemParent, IStreamCache.ERROR_TYPE errorCode, String error) {
        PandoraLogger.logDebug(TAG, "onCacheError(): " + item);
        this.processNext();
    }

    @Override
    public void onStart(PandoraTrackItem track, PandoraPlaylistItem cat) {
        PandoraLogger.logDebug(TAG, "onCacheComplete(): " + track);
        if (cat != null) {
            this.reportProgress(cat, track, 0.0F);
        }
    }

    /**
     * Converts cumulative bytes to a fraction of track size; for example, 250000 of 1000000 bytes
     * reports 0.25. A fraction of exactly 1.0 triggers the cached handling in reportProgress.
     */
    @Override
    public void onProgress(PandoraTrackItem track, PandoraPlaylistItem cat, long progress) {
        if (cat != null) {
            this.reportProgress(cat, track, (float) progress / (float) track.getSize());
        }
    }

    /**
     * Hides the track in the local repository. A database failure is printed, and the UI is still
     * notified.
     */
    private void markTrackCached(PandoraTrackItem track) {
        try {
            PluginUtils.getLocalRepository().setTrackHidden(track, true);
        } catch (MediaDBException e) {
            e.printStackTrace();
        }

        uiCallbacks.onTrackCached(track);
    }

    /**
     * False when current is null or holds a job that is pending, in error or complete.
     */
    public boolean isRunning() {
        return this.current != null && this.current.isRunning();
    }

    /**
     * Matches by track key ignoring case, so keys AbC and abc count as the same track. The current
     * job is not checked.
     */
    private boolean isAlreadyQueued(TrackCacheJob job) {
        for (TrackCacheJob j : queue) {
            if (j.getTrack().getKey().equalsIgnoreCase(job.getTrack().getKey())) {
                return true;
            }
        }

        return false;
    }


    /**
     * Counts queued jobs whose track is not yet downloaded, matching getTrackId (the track's
     * parent ID) against the playlist ID, and iterates over a copy of the queue. At progress 1.0,
     * the playlist is first reported cached if the count is zero. The track is then marked cached,
     * the playlist's download progress is updated and the playlist is reported again.
     */
    private void reportProgress(PandoraPlaylistItem playlist, PandoraTrackItem track, float progress) {
        int count = 0;

        for (TrackCacheJob job : new LinkedList<>(this.queue)) {
            if (job.getTrackId() == playlist.getID() && !job.isCached()) {
                ++count;
            }
        }

        if (count == 0 && progress == 1.0F) {
            uiCallbacks.onTrackCached(playlist);
        }

        track.getCacheProgress();
        if (progress == 1.0F) {
            try {
                this.markTrackCached(track);
                playlist.updateDownloadProgress();
            } catch (MediaDBException e) {
                e.printStackTrace();
            }
            uiCallbacks.onTrackCached(playlist);
        }

    }

    /**
     * Rebuilds the queue without this playlist's jobs. If the current job belongs to the playlist,
     * it is finished, the slot is cleared and processNext picks the next job.
     */
    public void removeJobsForPlaylist(PandoraPlaylistItem parent) {
        LinkedList<TrackCacheJob> tmp = new LinkedList<>(queue);
        queue.clear();

        for (TrackCacheJob job : tmp) {
            if (job.getTrackId() != parent.getID()) {
                queue.add(job);
            }
        }

        if (this.current != null && this.current.getTrackId() == parent.getID()) {
            this.current.finish();
            this.current = null;
            processNext();
        }
    }
}
