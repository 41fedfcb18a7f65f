/*
 * Final state of a cache job, holding the finished file, its IV and its byte length as taken from
 * the strategy that preceded it.
 */
package com.telvitor.plugin.pandora.playback;

import com.telvitor.plugin.PluginID;

import java.io.File;

import javax.crypto.spec.IvParameterSpec;

class CompleteJobStrategy extends BaseCacheJobStrategy {
    private final File cacheFile;
    private final IvParameterSpec iv;
    private final long length;

    CompleteJobStrategy(TrackCacheJob job, long length, IvParameterSpec iv, String fileName) {
        super(job);
        // Built from the same music folder and file name the running strategy wrote to, so it
        // points at that finished file.
        this.cacheFile = new File(PluginID.PANDORA.getMusicFolder(), fileName);
        this.iv = iv;
        this.length = length;
    }

    @Override
    public IvParameterSpec getIv() {
        return iv;
    }

    @Override
    public File getCacheFile() {
        return cacheFile;
    }

    @Override
    public TrackCacheJob.Status getStatus() {
        return TrackCacheJob.Status.COMPLETE;
    }

    @Override
    public long size() {
        return length;
    }

    /**
     * Starting a completed job only re-reports completion; nothing is downloaded again.
     */
    @Override
    public void start() {
        this.job.notifyComplete();
    }

}
