/*
 * Holds one track's caching task and delegates its behavior to a CacheJobStrategy, which
 * changeStatus replaces on every transition. The transitions are PENDING to RUNNING on start,
 * RUNNING to COMPLETE or ERROR from stream events, ERROR back to RUNNING on retry, and back to
 * PENDING when paused. Listeners added by start receive start, progress, error and completion
 * events. Each notify method iterates over a copy, because a listener may clear the set
 * mid-callback. runCount counts runs since the last PENDING state and decides when a failure is
 * permanent.
 */
package com.telvitor.plugin.pandora.playback;

import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.category.PandoraPlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.utils.PluginUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.crypto.spec.IvParameterSpec;

public class TrackCacheJob {
    private static final String TAG = TrackCacheJob.class.getSimpleName();
    private final PandoraTrackItem track;
    private final PandoraPlaylistItem playlist;
    private final Executor executor;
    /**
     * True only for jobs made through the three-argument constructor, which MediaCacheManager uses
     * for playback.
     */
    private boolean temporary = false;
    /**
     * Incremented on each switch to RUNNING and reset on PENDING; ErrorCacheJobStrategy receives
     * it as its attempt count.
     */
    private int runCount = 0;
    private CacheJobStrategy strategy;
    /**
     * A set, so a listener added by repeated start calls is notified only once.
     */
    private final Set<OnCacheEventListener> listeners = new HashSet<>();
    private final String fileName;

    TrackCacheJob(PandoraTrackItem track, String fileName, Executor executor) {
        this(track, null, fileName, executor);
        // Set after delegating, because the four-argument constructor leaves it false.
        this.temporary = true;
    }

    TrackCacheJob(PandoraTrackItem track, PandoraPlaylistItem cat, String fileName, Executor executor) {
        this.fileName = fileName;
        this.executor = executor;
        this.track = track;
        this.playlist = cat;
        this.strategy = new PendingCacheJobStrategy(this);
    }

    /**
     * Adds the listener before starting, so events fired during strategy.start reach it.
     */
    public void start(TrackCacheJob.OnCacheEventListener listener) throws IOException {
        PandoraLogger.logDebug(TAG, "start job: " + track);
        listeners.add(listener);
        strategy.start();
    }

    public File getCacheFile() {
        return strategy.getCacheFile();
    }

    public IvParameterSpec getIv() {
        return strategy.getIv();
    }

    /**
     * Returns the track's parent ID, which MediaCacheManager compares with playlist IDs.
     */
    public int getTrackId() {
        return track.getParentId();
    }

    public PandoraTrackItem getTrack() {
        return track;
    }

    /**
     * Checks storage through PluginUtils, independent of this job's own status.
     */
    boolean isCached() {
        return PluginUtils.isTrackDownloaded(track);
    }

    // Failed on the third run in a row
    boolean isFailedPermanently() {
        // For example, three failed runs with no pause in between leave runCount at 3 when the
        // ERROR strategy is built.
        return this.isError() && this.runCount == 3;
    }

    public boolean isError() {
        return strategy.getStatus() == TrackCacheJob.Status.ERROR;
    }

    boolean isPending() {
        return !this.isCached() && strategy.getStatus() == TrackCacheJob.Status.PENDING;
    }

    public boolean isTemporary() {
        return this.temporary;
    }


    public boolean isRunning() {
        return strategy.getStatus() == TrackCacheJob.Status.RUNNING;
    }

    /**
     * Iterates over a copy because MediaCacheManager.onComplete reaches finish on this same job,
     * which clears listeners during the loop.
     */
    public void notifyComplete() {
        List<OnCacheEventListener> l = new LinkedList<>(listeners);
        for (OnCacheEventListener listener : l) {
            listener.onComplete(track, playlist);
        }
    }

    public void notifyStart() {
        for (OnCacheEventListener listener : new LinkedList<>(listeners)) {
            listener.onStart(track, playlist);
        }
    }

    public void notifyProgress(long bytes) {
        for (OnCacheEventListener listener : new LinkedList<>(listeners)) {
            listener.onProgress(track, playlist, bytes);
        }
    }

    public void notifyError(IStreamCache.ERROR_TYPE errorCode, String error) {
        for (OnCacheEventListener listener : new LinkedList<>(listeners)) {
            listener.onError(track, playlist, errorCode, error);
        }

        // Listeners are dropped after an error, so a retry needs start to register a listener
        // again.
        listeners.clear();
    }

    public long getSize() {
        return strategy.size();
    }

    /**
     * Only a running job with no listeners is paused, which closes its stream and resets runCount
     * through PENDING.
     */
    public void pauseIfUnused() {
        if (listeners.isEmpty() && strategy.getStatus() == TrackCacheJob.Status.RUNNING) {
            try {
                changeStatus(TrackCacheJob.Status.PENDING);
            } catch (IOException e) {
                PandoraLogger.logThrowable(e);
            }
        }

    }

    public void finish() {
        PandoraLogger.logDebug(TAG, "finish job: " + track);
        // Clearing first makes pauseIfUnused see no listeners, so it pauses a running job.
        listeners.clear();
        pauseIfUnused();
    }

    /**
     * COMPLETE is final, so any later request is ignored. Otherwise the old strategy is closed
     * before its replacement is built.
     */
    public void changeStatus(TrackCacheJob.Status status) throws IOException {
        if (strategy.getStatus() == TrackCacheJob.Status.COMPLETE) {
            return;
        }

        CacheJobStrategy prevStrategy = strategy;

        if (!prevStrategy.isClosed()) {
            prevStrategy.close();
        }

        switch (status) {
            case RUNNING:
                // Counted before the constructor runs, so a run that throws while opening still
                // counts.
                ++runCount;
                strategy = new RunningCacheJobStrategy(this, executor, track, fileName);
                break;
            case ERROR:
                strategy = new ErrorCacheJobStrategy(this, runCount);
                break;
            case COMPLETE:
                // Strategies without cached data throw from getIv. For example, COMPLETE requested
                // from PENDING reads size 0, catches the exception and rebuilds PENDING instead.
                try {
                    strategy = new CompleteJobStrategy(this, prevStrategy.size(), prevStrategy.getIv(), fileName);
                } catch (UnsupportedOperationException ex) {
                    changeStatus(TrackCacheJob.Status.PENDING);
                }
                break;
            case PENDING:
                runCount = 0;
                strategy = new PendingCacheJobStrategy(this);
                break;
            default:
                throw new IllegalArgumentException("Unknown status: " + status);
        }
    }

    public enum Status {
        COMPLETE,
        RUNNING,
        ERROR,
        PENDING
    }

    public interface OnCacheEventListener {
        void onStart(PandoraTrackItem track, PandoraPlaylistItem item);

        void onProgress(PandoraTrackItem track, PandoraPlaylistItem item, long bytes);

        void onError(PandoraTrackItem track, PandoraPlaylistItem item, IStreamCache.ERROR_TYPE errorCode, String error);

        void onComplete(PandoraTrackItem track, PandoraPlaylistItem item);
    }
}
