/*
 * One state of a TrackCacheJob: it reports its status, acts on start, releases resources on close,
 * and exposes cache file, IV and size.
 */
package com.telvitor.plugin.pandora.job;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import javax.crypto.spec.IvParameterSpec;

public interface CacheJobStrategy {
	@NonNull
	TrackCacheJob.Status getStatus();

	void start() throws IOException;

	void close() throws IOException;

	File getCacheFile();

	@NonNull
	IvParameterSpec getIv();

	long size();

	boolean isClosed();
}
