/*
 * Mirrors playback on a connected Apple IAP device through the IMediaControl interface. An IPC
 * listener registered with the IAP manager receives the play state, shuffle and repeat modes,
 * track metadata and positions, stores them in this object's fields, and pushes a freshly built
 * MediaState to every registered callback. Control events from origins other than hardware are
 * sent on to the IAP manager as enum ordinals, while hardware-origin events only update local
 * state. activate(true) registers the listener and resets to an empty track; activate(false),
 * which init also calls, shows a placeholder track; close unregisters the listener.
 */
package com.telvitor.plugin.apple_iap;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPathItem;
import com.telvitor.vline.VLineManager;
import com.telvitor.vlineservice.apple.IIAPServiceListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class AppleIAPMediaControl implements IMediaControl {

	public static final String TAG = AppleIAPMediaControl.class.getSimpleName();

	private final Context mContext;
	@Nullable
	private final Category mCurrentCategory;
	@Nullable
	private final AppleIAPMediaDB.Playlist mAppleIAPMediaDBPlaylist;
	private final IAPServiceListener mIAPServiceListener;

	private long mLastPosition;
	private int mCurrentTrackIndex;
	private MEDIA_CONTROL_EVENT mPrevControlNavigationEvent = MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;
	private MEDIA_PLAYBACK_STATE mCurrentPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
	@NonNull
	private final Set<IMediaControlCallback> mCallbacks = new CopyOnWriteArraySet<>();
	private PLAYER_MODE_REPEAT mRepeatState = PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF;
	private PLAYER_MODE_RANDOM mShuffleState = PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF;
	/**
	 * Incremented before each new Track in onTrackChanged, so the first reported track gets id 1
	 * and the next gets 2, while the tracks built in the constructor and in activate use id 0.
	 */
	private int mTrackCounter = 0;
	private String mTrackTitle;
	private String mTrackAlbum;
	private String mTrackArtist;
	private AppleIAPMediaDB.Track mCurrentTrack;

	AppleIAPMediaControl(Context context, @Nullable Category category) {
		mContext = context;
		mCurrentCategory = category;
		mCurrentTrackIndex = 0;
		mIAPServiceListener = new IAPServiceListener();
		mCurrentTrack = new AppleIAPMediaDB.Track(0, null, null, null, 1);

		AppleIAPMediaDB.Playlist appleIAPMediaDBPlaylist = null;
		if (mCurrentCategory != null) {
			try {
				// The playlist is taken as item 0 of the category; a lookup failure is only logged
				// and leaves the playlist null, and every later setTrack call checks for that.
				appleIAPMediaDBPlaylist = (AppleIAPMediaDB.Playlist) mCurrentCategory.getItem(0);
			} catch (MediaDBException e) {
				Log.e(TAG, e.toString());
			}
		}
		mAppleIAPMediaDBPlaylist = appleIAPMediaDBPlaylist;
		if (mAppleIAPMediaDBPlaylist != null) {
			// Keeps the playlist's track in step with mCurrentTrack; every place that replaces
			// mCurrentTrack repeats this call.
			mAppleIAPMediaDBPlaylist.setTrack(mCurrentTrack);
		}
	}

	private MediaState buildMediaState() {
		// Each call builds a new snapshot through an anonymous subclass whose initializer copies
		// the current fields, so callbacks get the values as they were at that moment, though the
		// Track object itself is shared.
		return new MediaState() {
			{
				mTrackPlaybackPosition = 0;
				mTrackPlaybackPosition = mLastPosition;
				mTrackIndex = mCurrentTrackIndex;
				mCategoryItem = mAppleIAPMediaDBPlaylist;
				mPlaybackState = mCurrentPlaybackState;
				mControlEvent = mPrevControlNavigationEvent;
				mTrack = mCurrentTrack;
				mCategory = mCurrentCategory;
				mPlayerModeFlags = getPlayerModeFlags();

				if (mTrack == null) {
					mTrackPlaybackPosition = 0;
					mTrackIndex = -1;
					mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
				}
			}
		};
	}

	// 0x08: shuffle on, 0x10: repeat on
	private int getPlayerModeFlags() {
		// Example: shuffle on and repeat single gives 0x08 | 0x10 = 0x18 (24); any non-OFF mode
		// counts as on.
		int flags = 0;
		if (mShuffleState != PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF)
			flags |= 0x08;
		if (mRepeatState != PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF)
			flags |= 0x10;
		return flags;
	}

	public void activate(boolean connected) {
		if (connected) {
			VLineManager vLineManager = VLineManager.getInstance();
			if (vLineManager != null) {
				// Removing the listener first means repeated activate(true) calls don't rely on
				// addCallback to reject a listener that is already registered.
				vLineManager.getIAPManager().removeCallback(mIAPServiceListener);
				vLineManager.getIAPManager().addCallback(mIAPServiceListener);
			}
			mCurrentTrack = new AppleIAPMediaDB.Track(0, null, null, null, 1);
			if (mAppleIAPMediaDBPlaylist != null) {
				mAppleIAPMediaDBPlaylist.setTrack(mCurrentTrack);
			}

			mCurrentPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
		} else {
			mCurrentTrack = new AppleIAPMediaDB.Track(0, null, "not connected", "not connected", 0);
			if (mAppleIAPMediaDBPlaylist != null) {
				mAppleIAPMediaDBPlaylist.setTrack(mCurrentTrack);
			}

			mCurrentPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
			mTrackTitle = "not connected";
			mTrackAlbum = "not connected";
			mTrackArtist = "not connected";
		}
		// Both branches end by sending a full state change from hardware origin, so callbacks see
		// the reset track and the stopped state.
		reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
	}

	@Override
	public void addCallback(@NonNull IMediaControlCallback callback) {
		mCallbacks.add(callback);
	}

	/**
	 * Only unregisters the device listener; the callbacks and playback fields stay as they are, so
	 * a later activate(true) can register the listener again.
	 */
	void close() {
		AppleIAPLogger.d(TAG, "close()");
		VLineManager vLineManager = VLineManager.getInstance();
		if (vLineManager != null) {
			vLineManager.getIAPManager().removeCallback(mIAPServiceListener);
		}
	}

	@Override
	@NonNull
	public MediaState getMediaState() {
		return buildMediaState();
	}

	/**
	 * Starts in the disconnected state, showing the placeholder track until activate(true) is
	 * called.
	 */
	void init() {
		activate(false);
	}

	@Override
	@NonNull
	public PLAYER_CONTROL_ERROR onEvent(@NonNull MEDIA_CONTROL_ORIGIN origin, @NonNull MEDIA_CONTROL_EVENT controlEvent) {
		VLineManager vLineManager = VLineManager.getInstance();
		// Returns NO_SERVICE before any state changes when there is no manager or IAP is not
		// connected.
		if (vLineManager == null || !vLineManager.getIAPManager().isIAPConnected()) {
			AppleIAPLogger.e(TAG, "onEvent(); IAP not connected");
			return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_SERVICE;
		}

		// Hardware-origin events come from the device listener itself, so only other origins are
		// sent on to the device. They are sent as ordinals, so both sides must keep the same enum
		// order.
		if (origin != MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW) {
			vLineManager.getIAPManager().onEvent(origin.ordinal(), controlEvent.ordinal());
		}

		switch (controlEvent) {
			// Next and previous change no local state; they only announce a track change, and new
			// metadata is set only by onTrackChanged.
			case MEDIA_CONTROL_NEXT_TRACK:
				reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
				break;

			case MEDIA_CONTROL_PREV_TRACK:
				reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK);
				break;

			case MEDIA_CONTROL_PLAY:
				mCurrentPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
				AppleIAPLogger.d(TAG, "MEDIA_CONTROL_PLAY");
				reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
				break;

			case MEDIA_CONTROL_PAUSE:
				mCurrentPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE;
				AppleIAPLogger.d(TAG, "MEDIA_CONTROL_PAUSE");
				reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
				break;

			case MEDIA_CONTROL_STOP:
				mCurrentPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
				AppleIAPLogger.d(TAG, "MEDIA_CONTROL_STOP");
				reportChange(origin, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_TRACK_STATE);
				break;
			default:
				break;
		}

		return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
	}

	@Override
	@NonNull
	public PLAYER_CONTROL_ERROR onEvent(@NonNull MEDIA_CONTROL_ORIGIN origin, @NonNull MEDIA_CONTROL_EVENT controlEvent, int value) {
		VLineManager vLineManager = VLineManager.getInstance();
		if (vLineManager == null || !vLineManager.getIAPManager().isIAPConnected()) {
			// When there is no connection this overload returns NO_ERROR, and when connected the
			// value argument is only logged; it is not sent to the device and no callbacks fire.
			return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
		}

		AppleIAPLogger.e(TAG, "onEvent(origin=" + origin.ordinal() + "; event=" + controlEvent.ordinal() + "; arg1=" + value + ");");
		vLineManager.getIAPManager().onEvent(origin.ordinal(), controlEvent.ordinal());

		return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
	}

	@Override
	@NonNull
	public PLAYER_CONTROL_ERROR onEvent(@NonNull MEDIA_CONTROL_ORIGIN origin, @NonNull MEDIA_CONTROL_EVENT controlEvent, @Nullable IMediaDB.CATEGORY_TYPE categoryType, @Nullable MediaPathItem[] categoryPath, int seekList, int seekTrack) {
		// This browse and seek overload only logs and returns NO_ERROR whatever the connection
		// state; nothing is sent to the device.
		AppleIAPLogger.e(TAG, "onEvent(origin=" + origin.ordinal() + "; event=" + controlEvent.ordinal() + "; seekToMS=" + seekTrack + ");");
		return PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR;
	}

	@Override
	public void removeCallback(@NonNull IMediaControlCallback callback) {
		mCallbacks.remove(callback);
	}

	private void reportChange(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event) {
		sendMediaStateChanged(origin, event, getMediaState());
	}

	private void sendMediaStateChanged(MEDIA_CONTROL_ORIGIN origin, MEDIA_STATE_CHANGED_EVENT event, MediaState state) {
		// CopyOnWriteArraySet iterates over a snapshot, so a callback may add or remove callbacks
		// during dispatch without a ConcurrentModificationException.
		for (IMediaControlCallback callback : mCallbacks) {
			callback.onMediaStateChanged(origin, event, state);
		}
	}

	private final class IAPServiceListener extends IIAPServiceListener.Stub {

		@Override
		public void onMediaStateChanged(int playbackState, int randomState, int repeatState) {
			AppleIAPLogger.d(TAG, "onMediaStateChanged: playbackState=" + playbackState + "; randomState=" + randomState + "; repeatState=" + repeatState + ";");
			// Any nonzero randomState maps to RANDOM_ALL; for repeatState, 0 is off, 1 is single,
			// and any other value (for example 2 or -1) is selection.
			mShuffleState = randomState == 0 ? PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_OFF : PLAYER_MODE_RANDOM.PLAYER_MODE_RANDOM_ALL;
			mRepeatState = repeatState == 0
				? PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_OFF
				: repeatState == 1
					? PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SINGLE
					: PLAYER_MODE_REPEAT.PLAYER_MODE_REPEAT_SELECTION;

			// The device code is compared with the ordinal of the local playback state, and only
			// on a mismatch is it turned into a hardware-origin control event that updates the
			// state and notifies callbacks. Codes other than 0, 1 and 2 are ignored. Shuffle and
			// repeat are stored without a notification of their own, so callbacks see them only
			// with the next reported change.
			if (mCurrentPlaybackState.ordinal() != playbackState) {
				switch (playbackState) {
					case 0:
						// The returned error is ignored here; if IAP has since disconnected, the
						// call changes nothing.
						AppleIAPMediaControl.this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
						break;
					case 2:
						AppleIAPMediaControl.this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
						break;
					case 1:
						AppleIAPMediaControl.this.onEvent(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP);
						break;
				}
			}

		}

		@Override
		public void onTrackChanged(String title, String album, String artist) {
			AppleIAPLogger.d(TAG, "onTrackChanged: title=" + title + "; album=" + album + "; artist=" + artist + ";");
			// Null metadata becomes empty strings, so the new track never carries null title,
			// album or artist.
			if (title == null)
				title = "";
			if (album == null)
				album = "";
			if (artist == null)
				artist = "";
			mTrackTitle = title;
			mTrackAlbum = album;
			mTrackArtist = artist;
			mCurrentTrack = new AppleIAPMediaDB.Track(++mTrackCounter, title, album, artist, 0);
			if (mAppleIAPMediaDBPlaylist != null) {
				mAppleIAPMediaDBPlaylist.setTrack(mCurrentTrack);
			}
			reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_ALL);
		}

		@Override
		public void onTrackPositionChanged(int trackPosition, int trackLength) {
			AppleIAPLogger.d(TAG, "onTrackPositionChanged: trackPosition=" + trackPosition + "; trackLength=" + trackLength + ";");
			// The duration is set in place on the shared Track, so snapshots already handed out
			// see it too, and on its own it sends no notification.
			if (mCurrentTrack.getIAPDuration() != trackLength) {
				mCurrentTrack.setIAPDuration(trackLength);
			}
			// A negative position updates only the duration; mLastPosition stays as it was and no
			// position change is reported.
			if (trackPosition >= 0) {
				mLastPosition = trackPosition;
				reportChange(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION);
			}
		}
	}
}
