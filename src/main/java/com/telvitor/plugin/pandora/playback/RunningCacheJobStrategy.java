/*
 * Active download state. Constructing it opens a cache output under a fresh random IV and starts a
 * stream reader that calls back into this object. Incoming data is written to the output and
 * reported as cumulative bytes. Stream end saves the cache and moves the job to COMPLETE, and a
 * stream error moves it to ERROR before listeners are notified. Closing stops the reader and
 * closes the output, which changeStatus does whenever the job leaves this state.
 */
package com.telvitor.plugin.pandora.playback;

import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.stream.PandoraCacheOutput;
import com.telvitor.plugin.pandora.stream.reader.PandoraStreamReader;
import com.telvitor.plugin.pandora.stream.reader.StreamReaderListener;
import com.telvitor.plugin.pandora.utils.EncryptionUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import javax.crypto.spec.IvParameterSpec;

class RunningCacheJobStrategy extends BaseCacheJobStrategy implements StreamReaderListener {
    private final PandoraCacheOutput output;
    private final File cacheFile;
    private final IvParameterSpec iv;
    private final PandoraStreamReader reader;

    RunningCacheJobStrategy(TrackCacheJob job, Executor executor, PandoraTrackItem track, String fileName) throws IOException {
        super(job);
        this.cacheFile = new File(PluginID.PANDORA.getMusicFolder(), fileName);
        // A new IV is made for each run. The same IV is later handed to CompleteJobStrategy, so
        // the finished file stays paired with it.
        this.iv = EncryptionUtils.createRandomIv();
        this.output = new PandoraCacheOutput(track, this.cacheFile, iv);
        // The reader starts inside the constructor, so callbacks can begin as soon as it is
        // running.
        this.reader = PandoraStreamReader.start(track, this, executor);
    }

    @Override
    public void onStreamEnd() throws IOException {
        // Saves before changeStatus, because changeStatus closes this strategy and with it the
        // output.
        this.output.saveCache();
        // COMPLETE copies size() and the IV from this strategy, so the bytes written so far become
        // the completed length.
        this.job.changeStatus(TrackCacheJob.Status.COMPLETE);
        this.job.notifyComplete();
    }

    @Override
    public IvParameterSpec getIv() {
        return iv;
    }

    @Override
    public File getCacheFile() {
        return this.cacheFile;
    }

    @Override
    public void close() {
        super.close();
        this.reader.stop();
        this.output.close();
    }

    @Override
    public void onStreamOpened() {
        this.job.notifyStart();
    }

    @Override
    public TrackCacheJob.Status getStatus() {
        return TrackCacheJob.Status.RUNNING;
    }

    @Override
    public long size() {
        return this.output.getBytesWritten();
    }

    /**
     * Runs when start is called on a job that is already running. It replays the start event and
     * the bytes written so far, so a newly added listener catches up.
     */
    @Override
    public void start() {
        this.job.notifyStart();
        this.job.notifyProgress(this.output.getBytesWritten());
    }

    @Override
    public void onError(IStreamCache.ERROR_TYPE errorCode, String error) throws IOException {
        // The status changes before notification, so listeners see isError() as true; notifyError
        // then clears the job's listeners.
        this.job.changeStatus(TrackCacheJob.Status.ERROR);
        this.job.notifyError(errorCode, error);
    }

    @Override
    public void onData(byte[] data, int bytes) {
        // Reports the running total, not the size of this chunk.
        this.output.write(data, bytes);
        this.job.notifyProgress(this.output.getBytesWritten());
    }

}
