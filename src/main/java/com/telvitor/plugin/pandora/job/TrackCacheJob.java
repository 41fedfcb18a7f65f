/*
 * Download job for one track, possibly tied to a playlist, built as a state machine whose current
 * CacheJobStrategy object is swapped by changeStatus. States call back into the job to change
 * status and to send events to the registered listeners. MediaCacheManager registers itself
 * through start and detaches through finish. Each change closes the outgoing state first, so a
 * running reader and output are released before the next state takes over.
 */
package com.telvitor.plugin.pandora.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.category.PandoraPlaylistItem;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.utils.PluginUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.crypto.spec.IvParameterSpec;

public class TrackCacheJob {
	/**
	 * Receives a job's events with its track and playlist; the playlist is null for playback jobs.
	 */
	public interface OnCacheEventListener {
		void onCacheChanged(@NonNull PandoraTrackItem pandoraTrackItem, @Nullable PandoraPlaylistItem pandoraPlaylistItem, long size);

		void onCacheComplete(@NonNull PandoraTrackItem pandoraTrackItem, @Nullable PandoraPlaylistItem pandoraPlaylistItem);

		void onCacheError(@NonNull PandoraTrackItem pandoraTrackItem, @Nullable PandoraPlaylistItem pandoraPlaylistItem, @Nullable IStreamCache.ERROR_TYPE error_type, String description);

		void onCacheOpened(@NonNull PandoraTrackItem pandoraTrackItem, @Nullable PandoraPlaylistItem pandoraPlaylistItem);
	}

	public enum Status {
		COMPLETE,
		RUNNING,
		ERROR,
		PENDING
	}

	private static final String TAG = TrackCacheJob.class.getSimpleName();

	/**
	 * Set only by the playback constructor.
	 */
	private boolean mPlayback = false;
	/**
	 * Counts RUNNING transitions since the last reset to PENDING; an ERROR state copies it to
	 * decide whether the job is doomed.
	 */
	private int mAttempts = 0;

	@NonNull
	private final Set<OnCacheEventListener> mOnCacheEventListeners = new HashSet<>();

	@NonNull
	private final String mCacheFilename;

	@NonNull
	private final Executor mExecutor;

	@NonNull
	private final PandoraTrackItem mTrack;

	@Nullable
	private final PandoraPlaylistItem mPlaylist;

	@NonNull
	private CacheJobStrategy mCacheJobStrategy;

	TrackCacheJob(@NonNull PandoraTrackItem track, @Nullable PandoraPlaylistItem playlist, @NonNull String cacheFileName, @NonNull Executor executor) {
		mCacheFilename = cacheFileName;
		mExecutor = executor;
		mTrack = track;
		mPlaylist = playlist;
		mCacheJobStrategy = new PendingCacheJobStrategy(this);
	}

	TrackCacheJob(@NonNull PandoraTrackItem track, @NonNull String cacheFileName, @NonNull Executor executor) {
		this(track, null, cacheFileName, executor);
		mPlayback = true;
	}

	public void changeStatus(Status newStatus) throws IOException {
		// COMPLETE is final: every later change, including one from suspend, is ignored.
		if (mCacheJobStrategy.getStatus() == Status.COMPLETE) {
			// I am complete. No changes
			return;
		}

		// Skips closing a state that is already closed, because the COMPLETE fallback below calls
		// this method again after the close.
		if (!mCacheJobStrategy.isClosed()) {
			mCacheJobStrategy.close();
		}

		switch (newStatus) {
			case PENDING:
				mAttempts = 0;
				mCacheJobStrategy = new PendingCacheJobStrategy(this);
				break;
			case RUNNING:
				// Each retry from ERROR lands here, so three runs make the count 3, which
				// ErrorCacheJobStrategy treats as doomed.
				mAttempts++;
				mCacheJobStrategy = new RunningCacheJobStrategy(this, mExecutor, mTrack, mCacheFilename);
				break;
			case ERROR:
				mCacheJobStrategy = new ErrorCacheJobStrategy(this, mAttempts);
				break;
			case COMPLETE:
				try {
					// Takes size and IV from the outgoing state before replacing it. A PENDING or
					// ERROR state throws from getIv, and the job then falls back to a fresh
					// PENDING state with attempts reset; this is what happens when a pending track
					// already has its file.
					mCacheJobStrategy = new CompleteJobStrategy(this, mCacheJobStrategy.size(), mCacheJobStrategy.getIv(), mCacheFilename);
				} catch (UnsupportedOperationException uoe) {
					// If some thing went wrong in changing status switch to pending
					changeStatus(Status.PENDING);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown status: " + newStatus);
		}
	}

	public void finish() {
		PandoraLogger.d(TAG, "finish job: " + mTrack);
		// Listeners are cleared first, so suspend sees none and resets a running download to
		// PENDING.
		mOnCacheEventListeners.clear();
		suspend();
	}

	public File getCacheFile() {
		return mCacheJobStrategy.getCacheFile();
	}

	public int getID() {
		return mTrack.getID();
	}

	public IvParameterSpec getIv() {
		return mCacheJobStrategy.getIv();
	}

	@Nullable
	public PandoraPlaylistItem getPlaylist() {
		return mPlaylist;
	}

	public int getPlaylistId() {
		// Uses the track's parent id rather than mPlaylist, so a playback job with no playlist
		// still returns an id.
		return mTrack.getParentId();
	}

	public PandoraTrackItem getTrack() {
		return mTrack;
	}

	boolean isComplete() {
		// Based on whether the file exists, not on the state; a COMPLETE state with no file counts
		// as not complete.
		return PluginUtils.hasFile(mTrack);
	}

	boolean isDoomed() {
		return isError() && mAttempts == ErrorCacheJobStrategy.MAX_ATTEMPTS;
	}

	public boolean isError() {
		return mCacheJobStrategy.getStatus() == Status.ERROR;
	}

	boolean isPending() {
		return !isComplete() && mCacheJobStrategy.getStatus() == Status.PENDING;
	}

	public boolean isPlayback() {
		return mPlayback;
	}

	public boolean isRunning() {
		return mCacheJobStrategy.getStatus() == Status.RUNNING;
	}

	public void onCacheChanged(long size) {
		// Iterates over a copy, so a listener may finish this job from inside the callback even
		// though that clears the set.
		for (OnCacheEventListener onCacheEventListener : new LinkedList<>(mOnCacheEventListeners)) {
			onCacheEventListener.onCacheChanged(mTrack, mPlaylist, size);
		}
	}

	public void onCacheComplete() {
		for (OnCacheEventListener onCacheEventListener : new LinkedList<>(mOnCacheEventListeners)) {
			onCacheEventListener.onCacheComplete(mTrack, mPlaylist);
		}
	}

	public void onCacheError(IStreamCache.ERROR_TYPE error_type, String description) {
		for (OnCacheEventListener onCacheEventListener : new LinkedList<>(mOnCacheEventListeners)) {
			onCacheEventListener.onCacheError(mTrack, mPlaylist, error_type, description);
		}
		// Cleared after an error, so later events from this job reach no one until start adds a
		// listener again.
		mOnCacheEventListeners.clear();
	}

	public void onCacheOpened() {
		for (OnCacheEventListener onCacheEventListener : new LinkedList<>(mOnCacheEventListeners)) {
			onCacheEventListener.onCacheOpened(mTrack, mPlaylist);
		}
	}

	public long size() {
		return mCacheJobStrategy.size();
	}

	public void start(OnCacheEventListener onCacheEventListener) throws IOException {
		PandoraLogger.d(TAG, "start job: " + mTrack);
		mOnCacheEventListeners.add(onCacheEventListener);
		// Starts whatever the current state is: Pending begins a download, Running replays
		// progress, Error retries or reports doom, and Complete reports completion.
		mCacheJobStrategy.start();
	}

	public void suspend() {
		// Only a RUNNING job with no listeners left is reset; a job in any other state stays as it
		// is.
		if (mOnCacheEventListeners.isEmpty() && mCacheJobStrategy.getStatus() == Status.RUNNING) {
			try {
				changeStatus(TrackCacheJob.Status.PENDING);
			} catch (IOException e) {
				PandoraLogger.logThrowable(e);
			}
		}
	}
}
