/*
 * Drives ExoPlayer playback of a track read through a stream cache, on a dedicated looper thread
 * that runs a small state machine. Public calls from other threads record intent in shared fields
 * (requested play, seek target, current track) and post a message, and StreamPlayerHandler hands
 * each message to the current IState. The cache listener and the ExoPlayer listener turn their
 * events into more messages or state changes, so the state objects move through setting track,
 * playing, buffering, paused, stopped, error and closed. Progress, state, track and error updates
 * go out through the IStreamPlayerCallback. The order of calls is init, then setTrack, then play,
 * and closePlayer at the end.
 */
package com.telvitor.aalinq.service;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.telvitor.dashlinq.App;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.IStreamCache;
import com.telvitor.utils.Logger;
import com.telvitor.utils.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Runs as one thread for its whole life: init starts it, and ClosedState quits its looper so that
 * run returns.
 */
class StreamPlayer extends Thread {

	private static final String TAG = StreamPlayer.class.getSimpleName();

	private static final String PLAYER_THREAD_NAME = "Player Thread";

	private static final String STREAM_CACHE_IS_EMPTY = "Stream cache is empty";
	private static final String NO_TRACK = "No track";
	/**
	 * Load-control thresholds handed to DefaultLoadControl in run. Playback may start once 500 ms
	 * is buffered, and loading stops beyond 1000 ms.
	 */
	private static final int DEFAULT_MIN_BUFFER_MS = 500;
	private static final int DEFAULT_MAX_BUFFER_MS = 1000;
	private static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 500;
	private static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 500;
	public static final int IN_BUFFER_SIZE_DEFAULT = 256;

	/**
	 * How many bytes ProgressiveMediaSource loads between its checks on whether to keep loading,
	 * set in openTrack.
	 */
	private static final int DEFAULT_LOADING_CHECK_INTERVAL_BYTES = 8192;

	/**
	 * Bundle keys that carry a cache error's text and its optional ERROR_TYPE from the listener to
	 * ErrorState.
	 */
	private static final String EXTRA_ERROR_MESSAGE = "extra_error_message";
	private static final String EXTRA_ERROR_TYPE = "extra_error_type";

	/**
	 * Control requests posted by the public methods. Each code is one more than the one before it,
	 * so they run from 100 to 105.
	 */
	private static final int MSG_SET_TRACK = 100;
	private static final int MSG_PLAY = MSG_SET_TRACK + 1;
	private static final int MSG_PAUSE = MSG_PLAY + 1;
	private static final int MSG_STOP = MSG_PAUSE + 1;
	private static final int MSG_CLOSE = MSG_STOP + 1;
	private static final int MSG_SEEK = MSG_CLOSE + 1;

	/**
	 * Events from the stream cache and ExoPlayer, posted so that they run on the player thread.
	 */
	private static final int MSG_ON_CACHE_BUFFERED = 200;
	private static final int MSG_ON_CACHE_OPENED = 201;
	private static final int MSG_ON_CACHE_READY = 202;
	private static final int MSG_ON_CACHE_ERROR = 203;

	/**
	 * Posted by PlayingState to itself to keep its polling loop running. No other state handles
	 * it, so the loop stops when the state changes.
	 */
	private static final int MSG_PROCESS = 300;

	/**
	 * Ids that setState(int, Object) maps onto the state objects, and that isPlaying, isClosed and
	 * isStop test.
	 */
	private static final int STATE_SETTING_TRACK = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_BUFFERING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_STOPPED = 5;
	private static final int STATE_ERROR = 6;
	private static final int STATE_CLOSED = 7;

	/**
	 * Written by init and setStreamCache on the calling thread and read on the player thread,
	 * hence volatile.
	 */
	private volatile IMediaStream mMediaStream;
	private volatile IStreamCache mStreamCache;

	private SimpleExoPlayer mPlayer;
	private volatile TrackCategoryItem mTrack;
	private IStreamPlayerCallback mCallback;

	/**
	 * Cache buffering flag as of the last onCaching call. onCaching compares it with the new flag
	 * to spot the moment buffering ends.
	 */
	private boolean mIsBuffering = false;

	/**
	 * Set by SettingTrackState when the track was requested with a nonzero start position. It lets
	 * seek() use a plain player seek once, instead of reopening the cache.
	 */
	private volatile boolean mSeekOnOpen = false;
	/**
	 * Pending seek target in ms, where 0 means none. It is set by seekToMS or setTrack and cleared
	 * by seek() once applied.
	 */
	private volatile long mSeekMSec;
	private volatile long mPositionMs;
	/**
	 * The user's wish to play. It is set by play and cleared by pause and stopTrack, and it
	 * decides whether a ready track goes to PLAYING or PAUSED.
	 */
	private boolean mPlayingRequested = false;
	/**
	 * Set for each new track so that PlayingState's first process pass sends onTrackStarted once.
	 */
	private boolean mIsNewTrack = false;
	private int mCachingProgress;
	private boolean mIsCaching;
	private boolean mIsWaiting;
	private int mWaitingProgress;
	private String mWaitingMessage;
	private DefaultExtractorsFactory mDefaultExtractorsFactory;

	/**
	 * Listener for the owner of the player. The calls come on whichever thread raised the event,
	 * mostly the player thread.
	 */
	interface IStreamPlayerCallback {
		void onStateChanged();

		/**
		 * trackId is -1 and trackDuration is 0 when no track is set (see sendProgressMessage).
		 */
		void onUpdateProgress(int id, int trackDuration, long positionMs, int mCachingProgress, boolean isCaching, boolean isWaiting, int waitingProgress, String waitingMessage);

		void onUpdateTrack(TrackCategoryItem track);

		void onError(IStreamCache.ERROR_TYPE errorType, String msg);

		void onError(Throwable t);

		void onTrackStarted();

		void onTrackCompleted();

	}

	/**
	 * Payload of MSG_SET_TRACK: the track and the position in ms at which playback should start.
	 */
	private static class SetTrackArgs {
		TrackCategoryItem mTrack;
		long mSeekToMs;

		SetTrackArgs(TrackCategoryItem track, long seekToMsec) {
			mTrack = track;
			mSeekToMs = seekToMsec;
		}
	}

	/**
	 * One state of the player. setState calls stop on the old state, then start on the new one
	 * with the previous state and the message argument, and onMessage gets each message that
	 * arrives while the state is current.
	 */
	private interface IState {
		int getId();

		void start(IState prevState, Object args);

		void stop();

		void onMessage(int message, Object args);
	}

	private abstract class BaseState implements IState {
		@Override
		public void start(IState prevState, Object args) {
		}

		@Override
		public void stop() {
		}

		@Override
		public void onMessage(int message, Object args) {
			// Messages that every state accepts. A code that neither a subclass nor this switch
			// names is dropped.
			switch (message) {
				case MSG_SET_TRACK:
					setState(STATE_SETTING_TRACK, args);
					break;
				case MSG_CLOSE:
					setState(STATE_CLOSED, args);
					break;
				case MSG_ON_CACHE_ERROR:
					setState(STATE_ERROR, args);
					break;
			}
		}

		protected void onError(String msg) {
			setState(STATE_ERROR, msg);
		}

		protected void onError(Throwable t) {
			setState(STATE_ERROR, t);
		}

		/**
		 * Applies a pending seek target. A cache flagged REOPEN_FOR_SEEK needs the track reopened
		 * at the target, except for the first seek after a track opens with a start position.
		 * Other caches get a direct player seek, and the media stream is told the target too.
		 */
		protected void seek() {
			long seekMs = mSeekMSec;
			// Zero or negative means there is nothing to seek. A negative value is reset to 0 so
			// that getPosition stops reporting it.
			if (seekMs <= 0) {
				mSeekMSec = 0;
				return;
			}
			// Reads the current window to learn whether the loaded media can seek at all. A
			// failure drops the request.
			Timeline.Window window = new Timeline.Window();
			try {
				mPlayer
						.getCurrentTimeline()
						.getWindow(mPlayer.getCurrentWindowIndex(), window);
			} catch (Exception e) {
				Logger.e(TAG, "Error during seek: " + e.getMessage());
				mSeekMSec = 0;
				return;
			}
			Logger.d(TAG, "seek(): " + mSeekMSec + " " + mSeekOnOpen + " " + mPlayer.getDuration());

			if (window.isSeekable) {
				try {
					if ((getStreamCache().getStateFlags() & IStreamCache.STREAM_CACHE_FLAG_REOPEN_FOR_SEEK) != 0) {

						// Set on open with a start position: the freshly opened cache can take a
						// direct seek once, and the flag is cleared so that later seeks go through
						// a reopen.
						if (mSeekOnOpen) {
							mSeekOnOpen = false;
							mPlayer.seekTo(seekMs);
						} else {
							Logger.d(TAG, "Resetting track to perform seek");
							// Reposts the current track with the target. SettingTrackState.start
							// copies it back into mSeekMSec and sets mSeekOnOpen, so the seek
							// finishes on the reopened stream.
							setTrack(mTrack, seekMs, mReopen);
						}
					} else {
						mPlayer.seekTo(seekMs);
					}
				} catch (StreamCacheIsNullException e) {
					e.printStackTrace();
					onStreamCacheIsNullError();
					return;
				}
				try {
					getMediaStream().seek((int) seekMs);
				} catch (MediaStreamIsNullException e) {
					// not necessary to do seek if mediaStream is null
				}
			} else {
				// Non-seekable media can still jump when the cache reopens at the target.
				// Otherwise the request is simply dropped by the reset below.
				try {
					if ((getStreamCache().getStateFlags() & IStreamCache.STREAM_CACHE_FLAG_REOPEN_FOR_SEEK) != 0) {
						Logger.d(TAG, "Resetting track to perform seek");

						setTrack(mTrack, seekMs, mReopen);

					}
				} catch (StreamCacheIsNullException e) {
					e.printStackTrace();
					onStreamCacheIsNullError();
					return;
				}
			}

			// Reports the new position right away, rather than waiting for the next whole-second
			// change in process().
			updatePosition();
			sendProgressMessage(mPositionMs);
			mSeekMSec = 0;
		}

		void onStreamCacheIsNullError() {
			onError(STREAM_CACHE_IS_EMPTY);
		}

		void onMediaStreamIsNullError() {
			onError("Media stream is null");
		}

		/**
		 * Copies the player position into mPositionMs, capped when it passes the track's stored
		 * duration.
		 */
		void updatePosition() {

			TrackCategoryItem mTrackItem = mTrack;

			long playerPos = mPlayer.getCurrentPosition();
			// Example: a stored duration of 180000 with a player position of 180250 reports the
			// player's own duration instead. A stored duration of 0 turns the cap off.
			if (mTrackItem != null && playerPos > mTrackItem.getDuration() && mTrackItem.getDuration() != 0) {
				mPositionMs = mPlayer.getDuration();
			} else {
				mPositionMs = playerPos;
			}
		}
	}

	/**
	 * Stops the player, then gets the cache opened for the requested track. It waits for
	 * MSG_ON_CACHE_OPENED to prepare the player and MSG_ON_CACHE_READY to pick PLAYING or PAUSED.
	 */
	private class SettingTrackState extends BaseState {
		private TrackCategoryItem mRequestedTrack;

		@Override
		public int getId() {
			return STATE_SETTING_TRACK;
		}

		@Override
		public void start(IState prevState, Object args) {
			// A null argument takes the same path as a null track below.
			SetTrackArgs setTrackArgs = args != null ? (SetTrackArgs) args : null;

			IMediaStream mediaStream;
			try {
				mediaStream = getMediaStream();
			} catch (MediaStreamIsNullException e) {
				e.printStackTrace();
				onMediaStreamIsNullError();
				return;
			}

			// With no track, the media stream is stopped and released and the state stays here
			// until another message arrives.
			if (setTrackArgs == null || setTrackArgs.mTrack == null) {
				mRequestedTrack = null;
				mIsNewTrack = true;
				mPositionMs = 0;
				mediaStream.stop();
				mediaStream.release();
				if (Logger.DEBUG)
					Logger.d(TAG, "STATE_SETTING_TRACK: (null) - OK");
				return;
			}
			mRequestedTrack = setTrackArgs.mTrack;
			mSeekMSec = setTrackArgs.mSeekToMs;
			mPositionMs = 0;
			mIsNewTrack = true;
			// A nonzero start position marks this open for the one direct seek in seek().
			mSeekOnOpen = mSeekMSec != 0;

			if (Logger.DEBUG) Logger.d(TAG, "STATE_SETTING_TRACK: " + mRequestedTrack.getTitle());
			setCaching(true, 0);
			setWaiting(true, 0, "Opening...");

			if (Logger.DEBUG) Logger.d(TAG, "[player] set Track @ " + mRequestedTrack);

			try {
				// Resets the player, so data from the previous source cannot play while the cache
				// reopens.
				mPlayer.stop(true);
				// Normally the cache is closed and reopened for the track, and its onOpened
				// callback posts MSG_ON_CACHE_OPENED. With reopen false the already open cache is
				// reused and the message is posted here at once.
				if (mReopen) {
					getStreamCache().close();
					getStreamCache().open(mRequestedTrack, mStreamListener);
				} else {
					mIsBuffering = false;
					sendMessage(MSG_ON_CACHE_OPENED, mRequestedTrack);
				}
				// reopen=false only applies to the setTrack call that asked for it. Later re-sets,
				// including those from seek(), Stopped and Error, reopen the cache.
				mReopen = true;

			} catch (IStreamCache.UnableToOpenRecordAudioDataException e) {
				Logger.e(TAG, e.getMessage(), e);
				onError(e);
			} catch (IOException e) {
				Logger.e(TAG, e.getMessage(), e);
				onError(e.getMessage());
			} catch (StreamCacheIsNullException e) {
				e.printStackTrace();
				onStreamCacheIsNullError();
			}

		}

		/**
		 * Gives back the valid flag that setTrack cleared and removes the "Opening..." notice.
		 */
		@Override
		public void stop() {
			if (mRequestedTrack != null) {
				mRequestedTrack.setValid(true);
			}
			mRequestedTrack = null;
			clearWaiting();
		}

		@Override
		public void onMessage(int message, Object args) {
			switch (message) {
				case MSG_ON_CACHE_READY:
					Logger.d(TAG, "SettingTrackState: MSG_ON_CACHE_READY");
					TrackCategoryItem track = (TrackCategoryItem) args;
					// Events are matched by identity against the track this state asked for.
					// Events from an earlier track that is still in flight are ignored.
					if (track != mRequestedTrack) {
						if (Logger.DEBUG)
							Logger.d(TAG, "MSG_ON_CACHE_READY on wrong track: " + ((track != null) ? track.getTitle() : "null") + ", mRequestedTrack: " + ((mRequestedTrack != null) ? mRequestedTrack.getTitle() : "null"));
						break;
					}

					IMediaStream mediaStream;
					try {
						mediaStream = getMediaStream();
					} catch (MediaStreamIsNullException e) {
						e.printStackTrace();
						onMediaStreamIsNullError();
						return;
					}
					//notify stream
					mediaStream.setNewTrack(track);

					// Runs after ExoPlayer reports ready, when the player has a real duration to
					// read.
					maybeUpdateTrackDuration(track);

					// The same READY event lands in PAUSED if play was not requested, or if pause
					// was requested while opening.
					if (mPlayingRequested)
						setState(STATE_PLAYING);
					else
						setState(STATE_PAUSED);
					break;
				case MSG_ON_CACHE_OPENED: {
					Logger.d(TAG, "SettingTrackState: MSG_ON_CACHE_OPENED");

					TrackCategoryItem openedTrack = (TrackCategoryItem) args;
					if (openedTrack != mRequestedTrack) {
						if (Logger.DEBUG)
							Logger.d(TAG, "MSG_ON_CACHE_OPENED on wrong track: " + ((openedTrack != null) ? openedTrack.getTitle() : "null") + ", mRequestedTrack: " + ((mRequestedTrack != null) ? mRequestedTrack.getTitle() : "null"));
						break;
					}
					openTrack(openedTrack);
					break;
				}
				default:
					super.onMessage(message, args);
					break;
			}
		}

		/**
		 * For offline tracks only: writes the player's measured duration into the track property
		 * when it differs from the stored one, then reports progress so that the new length is
		 * shown.
		 */
		private void maybeUpdateTrackDuration(TrackCategoryItem track) {
			if (track == null)
				return;

			if (!track.isOffline())
				return;

			long oldDuration = track.getDuration();
			long actualDuration = mPlayer.getDuration();

			// C.TIME_UNSET means the duration is still unknown, so nothing is written.
			if (actualDuration != C.TIME_UNSET && actualDuration != oldDuration) {
				Logger.d(TAG, String.format(Locale.US, "Update duration. Old: %d, new: %d", oldDuration, actualDuration));
				try {
					track.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, actualDuration);
				} catch (MediaDBException e) {
					//ignore
				}
				sendProgressMessage(mPositionMs);
			}
		}
	}

	/**
	 * Sets the player going and then polls: each process() pass checks the cache for buffering,
	 * applies any pending seek, refreshes the position and posts MSG_PROCESS again.
	 */
	private class PlayingState extends BaseState {
		/**
		 * Position last reported to the callback, used to limit progress updates to one per whole
		 * second.
		 */
		private long mPreviousPositionUpdate = 0;

		@Override
		public int getId() {
			return STATE_PLAYING;
		}

		@Override
		public void start(IState prevState, Object args) {
			if (Logger.DEBUG) Logger.d(TAG, "STATE_PLAYING");

			IStreamCache streamCache;
			try {
				streamCache = getStreamCache();
			} catch (StreamCacheIsNullException e) {
				e.printStackTrace();
				onStreamCacheIsNullError();
				return;
			}

			mPlayer.setPlayWhenReady(true);
			Logger.d(TAG, "State Playing: " + mTrack.getDuration() + " " + mPlayer.getDuration());
			try {
				getMediaStream();
			} catch (MediaStreamIsNullException e) {
				e.printStackTrace();
				onMediaStreamIsNullError();
				return;
			}

			// no PLAY event when resuming after buffering
			if (prevState != null && prevState.getId() != STATE_BUFFERING) {
				streamCache.onEvent(IStreamCache.PLAYBACK_STATE.PLAY);
			}
			process();
			if ((streamCache.getStateFlags() & IStreamCache.STREAM_CACHE_FLAG_CACHING) != 0) {
				mIsCaching = false;
			}
		}

		private void process() {
			IStreamCache streamCache;
			try {
				streamCache = getStreamCache();
			} catch (StreamCacheIsNullException e) {
				e.printStackTrace();
				onStreamCacheIsNullError();
				return;
			}

			// Polling stops here, because the state change means MSG_PROCESS is not posted again.
			if ((streamCache.getStateFlags() & IStreamCache.STREAM_CACHE_FLAG_BUFFERING) != 0) {
				setState(STATE_BUFFERING);
				return;
			}
			// Sent on the first pass after a track is set, once buffering has allowed playback to
			// start.
			if (mIsNewTrack) {
				mIsNewTrack = false;
				sendOnTrackStarted();
			}
			// Pending seeks in this state are picked up here on the next pass rather than by a
			// MSG_SEEK case.
			seek();
			updatePosition();

			// Example: going from 1999 to 2003 ms changes the second from 1 to 2 and sends an
			// update. Going from 2003 to 2950 stays at 2 and sends nothing.
			if ((mPositionMs / 1000) != (mPreviousPositionUpdate / 1000)) {
				sendProgressMessage(mPositionMs);
				mPreviousPositionUpdate = mPositionMs;
			}

			// Goes to the back of the queue, so control messages posted meanwhile are handled
			// between passes.
			sendMessage(MSG_PROCESS);
		}

		@Override
		public void onMessage(int message, Object args) {
			switch (message) {
				case MSG_PAUSE:
					setState(STATE_PAUSED);
					break;
				case MSG_STOP:
					setState(STATE_STOPPED);
					break;
				case MSG_PROCESS:
					process();
					break;
				default:
					super.onMessage(message, args);
					break;
			}
		}
	}

	/**
	 * Holds playback while the cache reports buffering. MSG_ON_CACHE_BUFFERED from the cache
	 * listener returns to PLAYING.
	 */
	private class BufferingState extends BaseState {
		@Override
		public int getId() {
			return STATE_BUFFERING;
		}

		@Override
		public void start(IState prevState, Object args) {
			if (Logger.DEBUG) Logger.d(TAG, "STATE_BUFFERING");

			mPlayer.setPlayWhenReady(false);
			setWaiting(true, 0, "Buffering...");
		}

		@Override
		public void stop() {
			clearWaiting();
		}

		@Override
		public void onMessage(int message, Object args) {
			switch (message) {
				case MSG_PAUSE:
					setState(STATE_PAUSED);
					break;
				case MSG_STOP:
					setState(STATE_STOPPED);
					break;
				case MSG_ON_CACHE_BUFFERED:
					setState(STATE_PLAYING);
					break;
				// Applies the seek at once, then resumes only if play is still wanted, without
				// waiting for the cache to signal it has buffered.
				case MSG_SEEK:
					seek();
					if (mPlayingRequested) {
						setState(STATE_PLAYING);
					}
					break;
				default:
					super.onMessage(message, args);
					break;
			}

		}
	}

	/**
	 * Player halted with the track still prepared. MSG_SEEK is not handled here, so a seek stays
	 * in mSeekMSec, and getPosition shows it, until PLAYING's process() applies it.
	 */
	private class PausedState extends BaseState {
		@Override
		public int getId() {
			return STATE_PAUSED;
		}

		@Override
		public void start(IState prevState, Object args) {
			if (Logger.DEBUG) Logger.d(TAG, "STATE_PAUSED");
			mPlayer.setPlayWhenReady(false);

			try {
				getStreamCache().onEvent(IStreamCache.PLAYBACK_STATE.PAUSE);
			} catch (StreamCacheIsNullException e) {
				if (Logger.DEBUG) {
					Logger.e(TAG, "STATE_PAUSED: stream cache is null");
				}
			}
		}

		@Override
		public void onMessage(int message, Object args) {
			switch (message) {
				case MSG_STOP:
					setState(STATE_STOPPED);
					break;
				case MSG_PLAY:
					setState(STATE_PLAYING);
					break;
				default:
					super.onMessage(message, args);
					break;
			}
		}
	}

	/**
	 * Releases the player's media, since stop(true) resets it, and tells the cache playback
	 * stopped.
	 */
	private class StoppedState extends BaseState {

		@Override
		public int getId() {
			return STATE_STOPPED;
		}

		@Override
		public void start(IState prevState, Object args) {
			if (Logger.DEBUG) Logger.d(TAG, "STATE_STOPPED");

			// init enters this state before run has built the player, so the player can still be
			// null here.
			if (mPlayer != null)
				mPlayer.stop(true);
			try {
				getStreamCache().onEvent(IStreamCache.PLAYBACK_STATE.STOP);
			} catch (StreamCacheIsNullException e) {
				if (Logger.DEBUG) {
					Logger.e(TAG, "STATE_STOPPED: stream cache is null");
				}
			}
		}

		@Override
		public void onMessage(int message, Object args) {
			switch (message) {
				case MSG_PLAY:
					// Play after stop reopens the current track from position 0 through
					// SettingTrackState.
					TrackCategoryItem track = mTrack;
					if (track != null)
						setState(STATE_SETTING_TRACK, new SetTrackArgs(track, 0));
					break;
				default:
					super.onMessage(message, args);
					break;
			}
		}
	}

	/**
	 * Stops the media stream, tells the cache that playback stopped, and reports the error. The
	 * args can be a Throwable, a Bundle from the cache listener, or a message string.
	 */
	private class ErrorState extends BaseState {
		@Override
		public int getId() {
			return STATE_ERROR;
		}

		@Override
		public void start(IState prevState, Object args) {
			if (Logger.DEBUG) Logger.e(TAG, "STATE_ERROR: " + args);

			try {
				getMediaStream().stop();
			} catch (MediaStreamIsNullException e) {
				if (Logger.DEBUG) {
					Logger.e(TAG, "STATE_ERROR: media stream is null");
				}
			}
			try {
				getStreamCache().onEvent(IStreamCache.PLAYBACK_STATE.STOP);
			} catch (StreamCacheIsNullException e) {
				if (Logger.DEBUG) {
					Logger.e(TAG, "STATE_ERROR: stream cache is null");
				}
			}

			sendProgressMessage(mPositionMs);

			// With no track set, any cause is reported as "No track".
			if (mTrack == null)
				sendOnError(null, NO_TRACK);
			else if (args instanceof Throwable) {
				Throwable t = (Throwable) args;
				sendOnError(t);
			} else if (args instanceof Bundle) {
				Bundle extras = (Bundle) args;
				String msg = extras.getString(EXTRA_ERROR_MESSAGE);
				IStreamCache.ERROR_TYPE errorType = (IStreamCache.ERROR_TYPE) extras.getSerializable(EXTRA_ERROR_TYPE);
				sendOnError(errorType, msg);
			} else {
				sendOnError(null, StringUtils.emptyIfNotString(args));
			}
		}

		@Override
		public void onMessage(int message, Object args) {
			switch (message) {
				case MSG_PLAY:
					if (mTrack != null)
						setState(STATE_SETTING_TRACK, new SetTrackArgs(mTrack, 0));
					else sendOnError(null, NO_TRACK);
					break;
				default:
					super.onMessage(message, args);
					break;
			}

		}
	}

	/**
	 * Final state: releases the player, the media stream and the cache, and ends the thread.
	 */
	private class ClosedState extends BaseState {
		@Override
		public int getId() {
			return STATE_CLOSED;
		}

		@Override
		public void start(IState prevState, Object args) {
			if (Logger.DEBUG) Logger.d(TAG, "STATE_CLOSED");

			// The listener is removed before release, so the stop below cannot trigger its
			// callbacks.
			mPlayer.removeListener(mPlayerEventListener);
			mPlayer.stop(true);
			mPlayer.release();

			try {
				getMediaStream().stop();
				getMediaStream().release();
			} catch (MediaStreamIsNullException e) {
				if (Logger.DEBUG) {
					Logger.e(TAG, "STATE_CLOSED: media stream is null");
				}
			}

			try {
				getStreamCache().close();
			} catch (StreamCacheIsNullException e) {
				if (Logger.DEBUG) {
					Logger.e(TAG, "STATE_CLOSED: stream cache is null");
				}
			}

			// Quitting the looper lets run() return from Looper.loop(). Clearing mHandler makes
			// sendMessage drop anything posted afterwards.
			if (mHandler != null)
				mHandler.getLooper().quit();
			mHandler = null;

			interrupt();
		}
	}

	StreamPlayer() {
		super(PLAYER_THREAD_NAME);
	}

	/**
	 * Holds the player weakly, so queued messages do not keep it reachable. Each message goes to
	 * whichever state is current when it is handled.
	 */
	private static final class StreamPlayerHandler extends Handler {
		private WeakReference<StreamPlayer> mWeakRefStreamPlayer;

		private StreamPlayerHandler(StreamPlayer player) {
			mWeakRefStreamPlayer = new WeakReference<>(player);
		}

		@Override
		public void handleMessage(Message msg) {
			StreamPlayer player = mWeakRefStreamPlayer.get();
			if (player == null)
				return;
			IState state = player.mCurrentState;
			if (state != null && msg != null)
				state.onMessage(msg.what, msg.obj);
		}
	}

	/**
	 * Created in run on the player thread, and stays null until then. Messages sent earlier are
	 * dropped by sendMessage.
	 */
	public Handler mHandler = null;

	/**
	 * Whether SettingTrackState must close and reopen the cache. setTrack sets it, and
	 * SettingTrackState sets it back to true after each use.
	 */
	private boolean mReopen = true;

	/**
	 * Last state reported through onStateChanged. setState keeps it equal to mCurrentState, so the
	 * callback fires only on a change to a different state object.
	 */
	private IState mControlState = null;
	private IState mCurrentState = null;

	private final IState mSettingTrackState = new SettingTrackState();
	private final IState mPlayingState = new PlayingState();
	private final IState mBufferingState = new BufferingState();
	private final IState mPausedState = new PausedState();
	private final IState mStoppedState = new StoppedState();
	private final IState mErrorState = new ErrorState();
	private final IState mClosedState = new ClosedState();


	/**
	 * Receives stream cache events. Each event either updates caching and waiting fields and
	 * reports progress, or posts a message so that state changes happen on the player thread.
	 */
	private IStreamCache.IStreamCacheListener mStreamListener = new IStreamCache.IStreamCacheListener() {
		private boolean isBuffering() {
			try {
				return (StreamPlayer.this.getStreamCache().getStateFlags() & IStreamCache.STREAM_CACHE_FLAG_BUFFERING) != 0;
			} catch (StreamCacheIsNullException e) {
				Logger.e(TAG, e.getMessage(), e);
				Bundle b = new Bundle();
				b.putString(EXTRA_ERROR_MESSAGE, "Error while buffering");
				sendMessage(MSG_ON_CACHE_ERROR, b);
				return false;
			}
		}

		@Override
		public long getPositionMs() {
			return StreamPlayer.this.getPosition();
		}

		@Override
		public void onCaching(int currentPercent) {
			setCaching(true, currentPercent);

			IState state = mCurrentState;
			// Read before mIsBuffering is updated: it tells whether playback was held by buffering
			// as of the previous call.
			boolean wasPlaying = state != null && (mIsBuffering || state.getId() == STATE_BUFFERING);

			mIsBuffering = isBuffering();

			// During normal playback process() already reports progress each second, so cache
			// progress is sent only while buffering or not playing.
			if (mIsBuffering || !isPlaying()) {
				if (Logger.DEBUG)
					Logger.w(String.format(Locale.ENGLISH, "buffering = %b, progress=%d ", isBuffering(), mCachingProgress));
				sendProgressMessage(mPositionMs);
			}

			// Example: one call finds the buffering flag set (mIsBuffering true), and the next
			// finds it clear, so wasPlaying is true and MSG_ON_CACHE_BUFFERED resumes a
			// BufferingState.
			if (!mIsBuffering && wasPlaying)
				sendMessage(MSG_ON_CACHE_BUFFERED);
		}

		@Override
		public void onCachingClose() {
			setCaching(false, 0);
			clearWaiting();
			// Same reporting rule as onCaching: PlayingState's loop covers the plain playing case.
			if (!isPlaying() || isBuffering())
				sendProgressMessage(mPositionMs);
		}

		@Override
		public void onCachingFinished() {
			setCaching(false, 100);
			clearWaiting();
			if (!isPlaying() || isBuffering())
				sendProgressMessage(mPositionMs);
		}

		@Override
		public void onError(IStreamCache.ERROR_TYPE type, String information) {
			if (Logger.DEBUG) Logger.d(TAG, "StreamCache.onError: " + information);

			Bundle b = new Bundle();
			b.putString(EXTRA_ERROR_MESSAGE, information);
			if (type != null)
				b.putSerializable(EXTRA_ERROR_TYPE, type);
			sendMessage(MSG_ON_CACHE_ERROR, b);
		}

		@Override
		public void onOpened(TrackCategoryItem trackItem) {
			if (Logger.DEBUG)
				Logger.d(TAG, "StreamCache.onOpened: Track: " + trackItem.getTitle() + " Stream type: " + trackItem.getMimeType() + " bitrate: " + trackItem.getBitRate());

			// A fresh open starts with no buffering hold.
			mIsBuffering = false;
			sendMessage(MSG_ON_CACHE_OPENED, trackItem);
		}

		@Override
		public void onTrackUpdated(TrackCategoryItem trackItem) {
			sendOnUpdateTrack(trackItem);
		}
	};
	/**
	 * ExoPlayer calls this on the thread that built the player, here the player thread, so its
	 * setState calls do not race message handling.
	 */
	private Player.EventListener mPlayerEventListener = new Player.EventListener() {
		@Override
		public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
			Logger.d(TAG, "Player.EventListener. onTracksChanged()");
		}

		@Override
		public void onLoadingChanged(boolean isLoading) {

		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			switch (playbackState) {
				case Player.STATE_IDLE:
					Logger.d(TAG, "Player.EventListener. onPlayerStateChanged(): STATE_IDLE");
					break;
				case Player.STATE_BUFFERING:
					Logger.d(TAG, "Player.EventListener. onPlayerStateChanged(): STATE_BUFFERING");
					break;
				case Player.STATE_READY:
					Logger.d(TAG, "Player.EventListener. onPlayerStateChanged(): STATE_READY");
					// Tagged with the current track, so that SettingTrackState can ignore READY
					// events from a track it no longer wants.
					sendMessage(MSG_ON_CACHE_READY, mTrack);
					break;
				case Player.STATE_ENDED:
					Logger.d(TAG, "Player.EventListener. onPlayerStateChanged(): STATE_ENDED");
					// At the end of a track the player is halted and left in PAUSED, and the owner
					// decides what comes next through onTrackCompleted.
					mPlayer.setPlayWhenReady(false);
					sendOnTrackCompleted();
					setState(STATE_PAUSED);
					break;
			}
		}

		@Override
		public void onPositionDiscontinuity(int reason) {
			Logger.d(TAG, "Player.EventListener. onPositionDiscontinuity(): " + reason);
		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {
			Log.e(TAG, "Player.EventListener. Error Playing Track: " + String.valueOf(mTrack) + ". Reason: " + error);
			setState(STATE_ERROR, error);
		}
	};

	/**
	 * Drops the volume to 15% while ducking and restores full volume afterwards. Before run has
	 * built the player the call has no effect.
	 */
	public void ducking(boolean enable) {
		if (Logger.DEBUG) {
			Logger.d(TAG, "ducking(" + enable + ")");
		}
		if (mPlayer != null) {
			mPlayer.setVolume(enable ? 0.15f : 1.0f);
		}
	}

	/**
	 * Thrown by getStreamCache and getMediaStream, so that each caller picks its own handling for
	 * a missing cache or stream.
	 */
	static final class StreamCacheIsNullException extends Exception {
	}

	private static final class MediaStreamIsNullException extends Exception {
	}

	@Override
	public void run() {
		setPriority(Thread.MAX_PRIORITY);
		// The looper must exist before the handler and the player are created, because both bind
		// to this thread's looper.
		Looper.prepare();

		mHandler = new StreamPlayerHandler(this);

		// The audio sink is wrapped together with mMediaStream, so init must set the stream before
		// start() runs this.
		mPlayer = new SimpleExoPlayer.Builder(App.get(),
				new DefaultRenderersFactory(App.get(), new AudioSyncWrapper(new DefaultAudioSink(AudioCapabilities.getCapabilities(App.get()), new AudioProcessor[0]), mMediaStream)
				).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
		).setLoadControl(new DefaultLoadControl.Builder()
				.setBufferDurationsMs(DEFAULT_MIN_BUFFER_MS,
						DEFAULT_MAX_BUFFER_MS,
						DEFAULT_BUFFER_FOR_PLAYBACK_MS,
						DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
				.createDefaultLoadControl()).build();

		mPlayer.addListener(mPlayerEventListener);

		mDefaultExtractorsFactory = new DefaultExtractorsFactory();
		// Constant-bitrate seeking lets extractors seek in files that have no seek index by
		// estimating byte offsets from the bitrate.
		mDefaultExtractorsFactory.setTsExtractorMode(0);
		mDefaultExtractorsFactory.setConstantBitrateSeekingEnabled(true);

		// Blocks here, handling messages, until ClosedState quits the looper.
		Looper.loop();

		if (Logger.DEBUG) Logger.i(TAG, "Thread finished!");
	}

	/**
	 * Builds a progressive source that reads through the current stream cache and prepares the
	 * player with it. A missing cache goes to ERROR.
	 */
	private void openTrack(TrackCategoryItem track) {
		try {
			Logger.d(TAG, "openTrack(): " + track.getFullPath());
			StreamCacheDataSourceFactory dataSourceFactory = new StreamCacheDataSourceFactory(getStreamCache());
			ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, mDefaultExtractorsFactory)
					.setContinueLoadingCheckIntervalBytes(DEFAULT_LOADING_CHECK_INTERVAL_BYTES)
					.createMediaSource(Uri.parse(track.getFullPath()));
			mPlayer.prepare(mediaSource);
			// Prepared but held: the READY event makes SettingTrackState choose PLAYING or PAUSED.
			mPlayer.setPlayWhenReady(false);
		} catch (StreamCacheIsNullException e) {
			setState(STATE_ERROR, STREAM_CACHE_IS_EMPTY);
		}
	}

	void closePlayer() {
		close();
	}

	TrackCategoryItem getCurrentTrack() {
		return mTrack;
	}

	int getCachingProgress() {
		return mCachingProgress;
	}

	/**
	 * The audio session of the player's own sink, which plays whenever the stream has no track of its own.
	 */
	int getAudioSessionId() {
		return mPlayer.getAudioSessionId();
	}

	/**
	 * Counts play-requested buffering and track setup as playing, so that callers see the intent
	 * rather than a short pause.
	 */
	public boolean isPlaying() {
		IState state = mCurrentState;
		return state != null && (state.getId() == STATE_PLAYING || (mPlayingRequested && (state.getId() == STATE_BUFFERING || state.getId() == STATE_SETTING_TRACK)));
	}

	public boolean isClosed() {
		IState state = mCurrentState;
		return state == null || state.getId() == STATE_CLOSED;
	}

	public boolean isStop() {
		IState state = mCurrentState;
		// A player with no state yet, or one in error, counts as stopped.
		return state == null || state.getId() == STATE_STOPPED || state.getId() == STATE_ERROR;
	}

	public boolean isCaching() {
		try {
			return (getStreamCache().getStateFlags() & IStreamCache.STREAM_CACHE_FLAG_CACHING) != 0;
		} catch (StreamCacheIsNullException e) {
			if (Logger.DEBUG) Logger.e(TAG, "isCaching: stream cache is null");
		}
		return false;
	}

	public boolean isWaiting() {
		return mIsWaiting;
	}

	/**
	 * Reports a pending seek target in place of the real position, so that the shown position
	 * jumps at once.
	 */
	public long getPosition() {
		long seekMs = mSeekMSec;
		return seekMs > 0 ? seekMs : mPositionMs;
	}

	public long getDuration() {
		TrackCategoryItem track = mTrack;
		return track != null ? track.getDuration() : 0;
	}

	/**
	 * Enters STOPPED on the caller's thread before the looper exists, then starts the thread.
	 */
	void init(IMediaStream stream) {
		mMediaStream = stream;
		setState(STATE_STOPPED);
		start();
	}

	/**
	 * Start playing track
	 */
	public void play() {
		if (Logger.DEBUG) Logger.d(TAG, "play()");
		mPlayingRequested = true;
		sendMessage(MSG_PLAY);
	}

	/**
	 * Pause current track
	 */
	public void pause() {
		if (Logger.DEBUG) Logger.d(TAG, "pause()");
		mPlayingRequested = false;
		sendMessage(MSG_PAUSE);
	}

	/**
	 * Stop current track
	 */
	void stopTrack() {
		if (Logger.DEBUG) Logger.d(TAG, "stopTrack()");
		mPlayingRequested = false;
		sendMessage(MSG_STOP);
	}

	/**
	 * Close stream player and release resources
	 */
	private void close() {
		// The callback is removed first, so the owner gets no state or progress calls while the
		// player shuts down.
		if (Logger.DEBUG) Logger.w(TAG, "call close()");
		removeCallback();
		sendMessage(MSG_CLOSE);
	}

	/**
	 * Set callback interface
	 */
	public void setCallback(IStreamPlayerCallback callback) {
		mCallback = callback;
	}

	public void removeCallback() {
		mCallback = null;
	}

	private void sendOnTrackCompleted() {
		if (Logger.DEBUG) Logger.d(TAG, "sendOnTrackCompleted()");
		IStreamPlayerCallback callback = mCallback;
		if (callback != null)
			callback.onTrackCompleted();
	}

	private void sendOnTrackStarted() {
		if (Logger.DEBUG) Logger.d(TAG, "sendOnTrackStarted()");
		IStreamPlayerCallback callback = mCallback;
		if (callback != null)
			callback.onTrackStarted();
	}

	private IStreamCache getStreamCache() throws StreamCacheIsNullException {
		IStreamCache streamCache = mStreamCache;
		if (streamCache != null) {
			return streamCache;
		} else {
			throw new StreamCacheIsNullException();
		}
	}

	void setStreamCache(IStreamCache streamCache) {
		setStreamCache(streamCache, true);
	}

	/**
	 * By default the outgoing cache is closed before the new one is stored.
	 */
	void setStreamCache(IStreamCache streamCache, boolean closePrevious) {
		IStreamCache prevCache = mStreamCache;
		if (closePrevious && prevCache != null)
			prevCache.close();
		mStreamCache = streamCache;
	}

	/**
	 * Called from other threads. It records the track and the reopen choice, then posts
	 * MSG_SET_TRACK with the start position. A null track or a missing media stream returns with
	 * nothing changed.
	 */
	void setTrack(TrackCategoryItem track, long seekTo, boolean reopen) {

		if (Logger.DEBUG) {
			Logger.d(TAG, "------------------------------------------------------");
			Logger.d(TAG, "| [setTrack] " + track + " time " + seekTo);
			Logger.d(TAG, "------------------------------------------------------");
		}

		IMediaStream mediaStream;
		try {
			mediaStream = getMediaStream();
		} catch (MediaStreamIsNullException e) {
			e.printStackTrace();
			Logger.e(TAG, "Unable to set track, media stream is null");
			return;
		}

		if (track == null) {
			return;
		}

		// Gives the outgoing track back the valid flag it lost when it was set.
		if (mTrack != null) {
			mTrack.setValid(true);
		}

		mTrack = track;
		mReopen = reopen;
		mTrack.setValid(false);

		mediaStream.invalidate();

		// drop pending messages for the previous track
		Handler handler = mHandler;
		// Clearing older MSG_SET_TRACK messages means that after rapid calls only the last track
		// is opened.
		if (handler != null) {
			handler.removeMessages(MSG_SET_TRACK);
			handler.removeMessages(MSG_PROCESS);
			handler.removeMessages(MSG_ON_CACHE_OPENED);
			handler.removeMessages(MSG_ON_CACHE_BUFFERED);
			handler.removeMessages(MSG_ON_CACHE_ERROR);

		}
		sendMessage(MSG_SET_TRACK, new SetTrackArgs(track, seekTo));

		if (Logger.DEBUG) Logger.d(TAG, "setTrack: track has been set");
	}

	private IMediaStream getMediaStream() throws MediaStreamIsNullException {
		IMediaStream mediaStream = mMediaStream;
		if (mediaStream == null) {
			throw new MediaStreamIsNullException();
		}
		return mediaStream;
	}

	/**
	 * Stores the target before posting, so that getPosition reports it immediately, and PLAYING
	 * applies it even without handling MSG_SEEK.
	 */
	void seekToMS(long timeMs) {
		mSeekMSec = timeMs;
		sendMessage(MSG_SEEK);
		if (Logger.DEBUG) Logger.d(TAG, "[control] [seek] seekToMS= " + timeMs);
	}

	private void clearWaiting() {
		setWaiting(false, 0, null);
	}

	/**
	 * Every change to the waiting fields is pushed to the callback at once, with the current
	 * position.
	 */
	private void setWaiting(boolean iswaiting, int progress, String message) {
		mIsWaiting = iswaiting;
		mWaitingProgress = progress;
		mWaitingMessage = message;
		sendProgressMessage(mPositionMs);
	}

	String getWaitingMessage() {
		return mWaitingMessage;
	}

	int getWaitingProgress() {
		return mWaitingProgress;
	}

	/**
	 * Only stores the values. Callers decide when to report progress.
	 */
	private void setCaching(boolean isCaching, int progress) {
		mIsCaching = isCaching;
		mCachingProgress = progress;
	}

	/**
	 * Posts to the player thread. Before run creates the handler, or after close, the message is
	 * dropped.
	 */
	private void sendMessage(int message) {
		Handler handler = mHandler;
		if (handler != null) {
			Message msg = handler.obtainMessage(message);
			msg.sendToTarget();
		} else {
			if (Logger.DEBUG) Logger.d(TAG, "Handler is null, ignore message: " + message);
		}
	}

	private void sendMessage(int message, Object args) {
		Handler handler = mHandler;
		if (handler != null) {
			Message msg = handler.obtainMessage(message, args);
			msg.sendToTarget();
		}
	}

	private void setState(int state) {
		setState(state, null);
	}

	private void setState(int state, Object args) {
		switch (state) {
			case STATE_SETTING_TRACK:
				setState(mSettingTrackState, args);
				break;
			case STATE_PLAYING:
				setState(mPlayingState, args);
				break;
			case STATE_BUFFERING:
				setState(mBufferingState, args);
				break;
			case STATE_PAUSED:
				setState(mPausedState, args);
				break;
			case STATE_STOPPED:
				setState(mStoppedState, args);
				break;
			case STATE_ERROR:
				setState(mErrorState, args);
				break;
			case STATE_CLOSED:
				setState(mClosedState, args);
				break;
		}
	}

	/**
	 * Stops the old state before starting the new one, so that cleanup such as clearWaiting runs
	 * before the next state's setup. The callback hears of the change before start runs.
	 */
	private void setState(IState state, Object args) {
		IState prevState = mCurrentState;
		if (prevState != null)
			prevState.stop();
		mCurrentState = state;

		if (state != mControlState) {
			mControlState = state;
			IStreamPlayerCallback callback = mCallback;
			if (callback != null)
				callback.onStateChanged();
		}

		//start new state
		if (state != null)
			state.start(prevState, args);
	}

	/**
	 * Sends the caching and waiting fields together with the position, so that one callback
	 * carries the full progress view.
	 */
	private void sendProgressMessage(long position) {
		int trackId = -1;
		int duration = 0;
		TrackCategoryItem track = mTrack;
		if (track != null) {
			trackId = track.getID();
			duration = track.getDuration();
		}
		IStreamPlayerCallback callback = mCallback;
		if (callback != null) {
			callback.onUpdateProgress(trackId, duration, position, mCachingProgress, mIsCaching, mIsWaiting, mWaitingProgress, mWaitingMessage);
		}
	}

	private void sendOnError(Throwable t) {
		IStreamPlayerCallback callback = mCallback;
		if (callback != null) {
			callback.onError(t);
		}
	}

	/**
	 * A missing error type is reported as ERROR_TYPE_OTHER, so the callback always gets a type.
	 */
	private void sendOnError(IStreamCache.ERROR_TYPE errorType, String errorMsg) {
		IStreamPlayerCallback callback = mCallback;
		if (callback != null)
			callback.onError(errorType != null ? errorType : IStreamCache.ERROR_TYPE.ERROR_TYPE_OTHER, errorMsg);
	}

	private void sendOnUpdateTrack(TrackCategoryItem track) {
		IStreamPlayerCallback callback = mCallback;
		if (callback != null) {
			callback.onUpdateTrack(track);
		}
	}

}
