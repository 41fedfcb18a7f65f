/*
 * Queues per-track download jobs for playlists and runs them one at a time. It listens to each
 * job's events to advance the queue, mark finished tracks offline in the local repository and push
 * item updates to the UI. mCurrentJob is the job being run and the queue holds the rest. A
 * playback request preempts the current job, puts it back at the head of the queue, and runs its
 * own job on a separate temporary file.
 */
package com.telvitor.plugin.pandora.job;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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
	 * Playback and queued downloads write to different temporary files, so a playback job does not
	 * overwrite a queued download's file.
	 */
	private static final String TMP_PLAYBACK_FILENAME = "song_playback.tmp";
	private static final String TMP_DOWNLOAD_FILENAME = "song_download.tmp";

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@NonNull
	private final Executor mExecutor;

	@NonNull
	private final UiCallbacks mUiCallbacks;

	/**
	 * Waiting jobs in run order; next polls the current job out of it, and pause or playbackJob
	 * put a preempted job back at the head.
	 */
	private final LinkedList<TrackCacheJob> mTrackCacheJobs = new LinkedList<>();

	@Nullable
	private TrackCacheJob mCurrentJob = null;
	/**
	 * Guards the choice of current job in next and playbackJob.
	 */
	private final Object mCurrentJobLock = new Object();

	public MediaCacheManager(@NonNull Executor executor, @NonNull UiCallbacks uiCallbacks) {
		mExecutor = executor;
		mUiCallbacks = uiCallbacks;
	}

	private void addJobs(PandoraPlaylistItem playlist, List<PandoraTrackItem> tracks) {
		for (PandoraTrackItem track : tracks) {
			final TrackCacheJob job = new TrackCacheJob(track, playlist, TMP_DOWNLOAD_FILENAME, mExecutor);
			// Duplicates are checked only against queued jobs, by case-insensitive track key.
			if (!jobExists(job)) {
				mTrackCacheJobs.add(job);
			}
		}
	}

	private boolean jobExists(TrackCacheJob job) {
		for (TrackCacheJob trackCacheJob : mTrackCacheJobs) {
			if (trackCacheJob.getTrack().getKey().equalsIgnoreCase(job.getTrack().getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the current job if it still starts; otherwise it polls the queue until a job starts or
	 * the queue is empty. Jobs that fail startJob are dropped, and mCurrentJob is left null when
	 * nothing can run.
	 */
	private void next() {
		PandoraLogger.d(TAG, "next(): " + mTrackCacheJobs.size());
		synchronized (mCurrentJobLock) {
			if (mCurrentJob == null) {
				mCurrentJob = mTrackCacheJobs.pollFirst();
			}
			while (mCurrentJob != null && !startJob(mCurrentJob)) {
				mCurrentJob = mTrackCacheJobs.pollFirst();
			}
		}
	}

	private void onProgressChanged(@NonNull PandoraPlaylistItem playlist, PandoraTrackItem pandoraTrackItem, float progress) {
		int trackCountCurrentPL = 0;
		// Counts over a copy, a snapshot of the queue.
		LinkedList<TrackCacheJob> trackCacheJobs = new LinkedList<>(mTrackCacheJobs);
		for (TrackCacheJob trackCacheJob : trackCacheJobs) {
			// Counts queued jobs whose track's parent id matches this playlist and whose track has
			// no file yet.
			if (trackCacheJob.getPlaylistId() == playlist.getID() && !trackCacheJob.isComplete()) {
				trackCountCurrentPL++;
			}
		}

		// Zero such jobs plus progress 1 means the playlist itself is refreshed.
		boolean isAlbumFinished = trackCountCurrentPL == 0 && progress == 1f;
		if (isAlbumFinished) {
			mUiCallbacks.onItemUpdated(playlist);
		}

		pandoraTrackItem.getCacheProgress();
		// Exact 1 comes from onCacheComplete, and also from onCacheChanged when the streamed size
		// equals the track size.
		if (progress == 1F) {
			try {
				saveTrackOffline(pandoraTrackItem);
				playlist.updateProgress();
			} catch (MediaDBException e) {
				e.printStackTrace();
			}

			mUiCallbacks.onItemUpdated(playlist);
		}
	}

	private void saveTrackOffline(PandoraTrackItem pandoraTrackItem) {
		try {
			PluginUtils.localRepository().setTrackOffline(pandoraTrackItem, true);
		} catch (MediaDBException e) {
			e.printStackTrace();
		}
		mUiCallbacks.onItemUpdated(pandoraTrackItem);
	}

	/**
	 * Order matters: a track that already has its file, or a doomed job, is skipped before the
	 * error check. A running job counts as started without a restart, and only a pending job is
	 * started. Any other case, including a start that throws IOException, finishes the job and
	 * returns false so next moves on.
	 */
	private boolean startJob(@NonNull TrackCacheJob trackCacheJob) {
		if (trackCacheJob.isComplete() || trackCacheJob.isDoomed()) {
			return false;
		}

		if (trackCacheJob.isError()) {
			return false;
		}

		if (trackCacheJob.isRunning()) {
			return true;
		}

		if (trackCacheJob.isPending()) {
			try {
				trackCacheJob.start(this);
				return true;
			} catch (IOException e) {
				PandoraLogger.logThrowable(e);
			}
		}
		trackCacheJob.finish();
		return false;
	}

	public void downloadPlaylist(final PandoraPlaylistItem playlist, final List<PandoraTrackItem> tracks) {
		PandoraLogger.d(TAG, "download playlist: " + playlist + ". " + tracks.size());
		// Posted to the main looper, so the queue change and next run on the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				addJobs(playlist, tracks);

				if (!isLoading()) {
					next();
				}
			}
		});
	}

	public boolean isLoading() {
		// A current job that is not running, for example one in ERROR, does not count, so callers
		// go on to call next.
		return mCurrentJob != null && mCurrentJob.isRunning();
	}

	@Override
	public void onCacheChanged(@NonNull PandoraTrackItem pandoraTrackItem, @Nullable PandoraPlaylistItem pandoraPlaylistItem, long size) {
		if (pandoraPlaylistItem != null) {
			// Float division: 512000 of 1024000 bytes gives 0.5. A track size of zero gives
			// Infinity or NaN, and neither equals 1.
			onProgressChanged(pandoraPlaylistItem, pandoraTrackItem, (float) size / pandoraTrackItem.getSize());
		}
	}

	@Override
	public void onCacheComplete(@NonNull PandoraTrackItem pandoraTrackItem, @Nullable PandoraPlaylistItem pandoraPlaylistItem) {
		PandoraLogger.d(TAG, "onCacheComplete(): " + pandoraTrackItem);

		if (pandoraPlaylistItem != null) {
			onProgressChanged(pandoraPlaylistItem, pandoraTrackItem, 1);
		}
		// For a playback job, which has no playlist, advancing the queue is the only effect.
		next();
	}

	@Override
	public void onCacheError(@NonNull PandoraTrackItem pandoraTrackItem, @Nullable PandoraPlaylistItem pandoraPlaylistItem, @Nullable IStreamCache.ERROR_TYPE error_type, String description) {
		PandoraLogger.d(TAG, "onCacheError(): " + pandoraTrackItem);
		// Errors are not retried here; next finds the current job in ERROR and moves past it.
		next();
	}

	@Override
	public void onCacheOpened(@NonNull PandoraTrackItem pandoraTrackItem, @Nullable PandoraPlaylistItem pandoraPlaylistItem) {
		PandoraLogger.d(TAG, "onCacheComplete(): " + pandoraTrackItem);

		if (pandoraPlaylistItem != null) {
			onProgressChanged(pandoraPlaylistItem, pandoraTrackItem, 0);
		}
	}

	public void pause() {
		PandoraLogger.d(TAG, "pause()");
		if (mCurrentJob != null) {
			// finish detaches listeners and turns a running job back into PENDING, so on resume it
			// restarts from the beginning.
			mCurrentJob.finish();
			if (!jobExists(mCurrentJob)) {
				mTrackCacheJobs.addFirst(mCurrentJob);
			}
			mCurrentJob = null;
		}
	}

	@NonNull
	public TrackCacheJob playbackJob(PandoraTrackItem track) throws IOException {
		synchronized (mCurrentJobLock) {
			PandoraLogger.d(TAG, "playback job arrived: " + track);
			if (mCurrentJob != null) {
				mCurrentJob.finish();
				// Doomed and playback jobs are dropped instead of requeued.
				if (!mCurrentJob.isDoomed() && !mCurrentJob.isPlayback() && !jobExists(mCurrentJob)) {
					mTrackCacheJobs.addFirst(mCurrentJob);
				}
			}
			// This constructor marks the job as playback and gives it no playlist, so its progress
			// never reaches onProgressChanged.
			mCurrentJob = new TrackCacheJob(track, TMP_PLAYBACK_FILENAME, mExecutor);
			mCurrentJob.start(this);
		}
		// getCacheFile and getIv on the returned job throw unless it is RUNNING or COMPLETE.
		return mCurrentJob;
	}

	public void removePlaylist(PandoraPlaylistItem pandoraPlaylistItem) {
		LinkedList<TrackCacheJob> oldTrackCacheJobs = new LinkedList<>(mTrackCacheJobs);

		mTrackCacheJobs.clear();

		for (TrackCacheJob trackCacheJob : oldTrackCacheJobs) {
			if (trackCacheJob.getPlaylistId() != pandoraPlaylistItem.getID()) {
				mTrackCacheJobs.add(trackCacheJob);
			}
		}

		if (mCurrentJob != null && mCurrentJob.getPlaylistId() == pandoraPlaylistItem.getID()) {
			mCurrentJob.finish();
			mCurrentJob = null;
			// The queue advances only when the removed playlist owned the current job.
			next();
		}
	}

	public void resume() {
		PandoraLogger.d(TAG, "resume()");

		if (!isLoading()) {
			next();
		}
	}
}
