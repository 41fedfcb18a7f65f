/*
 * State interface for TrackCacheJob, with one implementation per Status. The job delegates status,
 * size, start and cached-file queries to whichever strategy is current.
 */
package com.telvitor.plugin.pandora.playback;

import java.io.File;
import java.io.IOException;

import javax.crypto.spec.IvParameterSpec;

public interface CacheJobStrategy {
    IvParameterSpec getIv();

    File getCacheFile();

    void close();

    boolean isClosed();

    TrackCacheJob.Status getStatus();

    long size();

    void start() throws IOException;
}
