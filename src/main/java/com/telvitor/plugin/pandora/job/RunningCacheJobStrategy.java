/*
 * Active download state. On creation it opens a cache output in the plugin's music folder with a
 * fresh random IV and launches a stream reader that reports back to it. Each data chunk is written
 * and the new total size is forwarded to the job. Stream end saves the output and moves the job to
 * COMPLETE, a stream error moves it to ERROR, and each transition closes this state.
 */
package com.telvitor.plugin.pandora.job;

import android.support.annotation.NonNull;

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
	@NonNull
	private final File mCacheFile;

	@NonNull
	private final PandoraCacheOutput mPandoraCacheOutput;

	@NonNull
	private final PandoraStreamReader mPandoraStreamReader;

	@NonNull
	private final IvParameterSpec mIv;

	RunningCacheJobStrategy(@NonNull TrackCacheJob trackCacheJob, @NonNull Executor executor,
			@NonNull PandoraTrackItem track, @NonNull String cacheFileName)
			throws IOException {
		super(trackCacheJob);

		mCacheFile = new File(PluginID.PANDORA.getMusicFolder(), cacheFileName);
		// A new IV for each run, so a retry after an error writes with a different IV;
		// CompleteJobStrategy keeps the IV of the run that finished.
		mIv = EncryptionUtils.getRandomIV();

		mPandoraCacheOutput = new PandoraCacheOutput(track, mCacheFile, mIv);
		// The reader is launched here, so entering RUNNING through changeStatus is what begins the
		// download; start does not.
		mPandoraStreamReader = PandoraStreamReader.launch(track, this, executor);
	}

	@Override
	public void close() throws IOException {
		// The base close runs first, so isClosed is already true while the reader is stopped and
		// the output it writes into is closed.
		super.close();
		mPandoraStreamReader.stop();
		mPandoraCacheOutput.close();
	}

	@NonNull
	@Override
	public File getCacheFile() {
		return mCacheFile;
	}

	@NonNull
	@Override
	public IvParameterSpec getIv() {
		return mIv;
	}

	@NonNull
	@Override
	public TrackCacheJob.Status getStatus() {
		return TrackCacheJob.Status.RUNNING;
	}

	@Override
	public void onStreamData(byte[] buffer, int length) {
		mPandoraCacheOutput.write(buffer, length);
		mTrackCacheJob.onCacheChanged(mPandoraCacheOutput.size());
	}

	@Override
	public void onStreamEnded() throws IOException {
		mPandoraCacheOutput.save();
		// Status changes before listeners hear of completion, so MediaCacheManager.next sees a job
		// that is no longer running and moves on.
		mTrackCacheJob.changeStatus(TrackCacheJob.Status.COMPLETE);
		mTrackCacheJob.onCacheComplete();
	}

	@Override
	public void onStreamError(IStreamCache.ERROR_TYPE errorType, String error) throws IOException {
		mTrackCacheJob.changeStatus(TrackCacheJob.Status.ERROR);
		mTrackCacheJob.onCacheError(errorType, error);
	}

	@Override
	public void onStreamOpened() {
		mTrackCacheJob.onCacheOpened();
	}

	@Override
	public long size() {
		return mPandoraCacheOutput.size();
	}

	@Override
	public void start() {
		// Runs when a job that is already running is started again, for example when a listener
		// attaches, and replays the open event and the bytes written so far.
		mTrackCacheJob.onCacheOpened();
		mTrackCacheJob.onCacheChanged(mPandoraCacheOutput.size());
	}
}
