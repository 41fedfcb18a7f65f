/*
 * Drives fast-forward and rewind by turning how long a scan has been held into a seek offset from
 * the position where the scan began. That offset is sent to an IMediaControl as seek events or as
 * next/previous track events. startRewind stamps the start time and resets the repeat counter. The
 * hw scan methods then call scanForward or scanBackward with a rising repeat count, where count 0
 * captures the start position and later counts seek. All timers and scan state are shared by both
 * directions, and release or stopRewind clears them and cancels pending repeats.
 */
package com.telvitor.dashlinq.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaControl.MEDIA_CONTROL_EVENT;
import com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN;

public final class RewindControl {

    private static final MEDIA_CONTROL_ORIGIN DEFAULT_MEDIA_CONTROL_ORIGIN = MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;

    /**
     * Bound to the main looper, so the delayed repeat scans always run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MEDIA_CONTROL_ORIGIN mMediaControlOrigin;
    private long mStartTime;
    private int mRepeatCount;
    private long mStartSeekPos;
    /**
     * Holds the offset (inc) at which the last seek event was sent, not a clock time. It throttles
     * how often seeks are sent.
     */
    private long mLastSeekEventTime;
    /**
     * The position to display while scanning, or -1 when there is none.
     */
    private long mPosOverride;
    private int mCurrentTrackPrev;
    private long mDurationPrev;
    private boolean mIsStarted;

    public RewindControl() {
        this(DEFAULT_MEDIA_CONTROL_ORIGIN);
    }

    public RewindControl(MEDIA_CONTROL_ORIGIN mediaControlOrigin) {
        mMediaControlOrigin = mediaControlOrigin;
        // Initialises the scan fields to their idle values. It does not touch mStartTime,
        // mRepeatCount or mDurationPrev, which startRewind and the scans set.
        release();
    }

    public long getLastSeekEventTime() {
        return mLastSeekEventTime;
    }

    public long getPositionOverride() {
        return mPosOverride;
    }

    public void hwScanBackward(IMediaControl mc) {
        if (mc != null) {
            hwScanBackward(mc, true);
        }
    }

    public void hwScanForward(IMediaControl mc) {
        if (mc != null) {
            hwScanForward(mc, true);
        }
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    public void release() {
        mStartSeekPos = 0L;
        mLastSeekEventTime = 0L;
        mPosOverride = -1L;
        mCurrentTrackPrev = -1;
        mIsStarted = false;

        // Cancels any pending delayed repeat scan, so stopping takes effect at once.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void scanBackward(IMediaControl mc, int repeatCount, long elapsed) {
        if (null == mc) {
            return;
        }

        // Count 0 only records the starting position and resets the throttle; no seek is sent on
        // the first call.
        if (0 == repeatCount) {
            mStartSeekPos = mc.getMediaState(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrackPlaybackPosition;
            mLastSeekEventTime = 0;
        } else {
            long inc;
            // The offset grows at 10 per elapsed unit for the first 5000, then at 40, and both
            // branches give 50000 at elapsed 5000. For example, elapsed 3000 gives 30000, and
            // elapsed 7000 gives 50000 + 2000*40 = 130000.
            if (elapsed < 5000)
                inc = (elapsed * 10);
            else
                inc = 50000 + (elapsed - 5000) * 40;

            long posSeek = mStartSeekPos - inc;
            // When the offset passes the start of the track, the scan steps to the previous track
            // and re-bases on its duration. With start 20000, offset 30000 and a new duration of
            // 180000, posSeek becomes 170000 and mStartSeekPos becomes 200000.
            if (posSeek < 0) {
                mc.onEvent(mMediaControlOrigin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);

                TrackCategoryItem track = mc.getMediaState(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack;
                long duration = null != track ? track.getDuration() : 0;

                mStartSeekPos += duration;
                posSeek += duration;

                mPosOverride = repeatCount >= 0 ? posSeek : -1;
            } else {
                // A seek is sent only when the offset has advanced more than 250 since the last
                // one; a negative repeat count forces it.
                if ((inc - mLastSeekEventTime > 250) || (repeatCount < 0)) {
                    mc.onEvent(mMediaControlOrigin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, (int) posSeek);
                    mLastSeekEventTime = inc;
                }

                // A negative repeat count clears the override instead of showing posSeek.
                mPosOverride = repeatCount >= 0 ? posSeek : -1;
            }
        }
    }

    public void scanForward(IMediaControl mc, int repeatCount, long elapsed) {
        if (null == mc) {
            return;
        }

        // Read on every call, so a track change made elsewhere during a scan can be detected.
        TrackCategoryItem currentTrack = mc.getMediaState(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrack;
        int currentTrackId = -1;
        if (null != currentTrack) {
            currentTrackId = currentTrack.getID();
        }

        if (0 == repeatCount) {
            mStartSeekPos = mc.getMediaState(MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mTrackPlaybackPosition;
            mCurrentTrackPrev = currentTrackId;
            mDurationPrev = (null != currentTrack) ? currentTrack.getDuration() : 0;
            mLastSeekEventTime = 0;
        } else {
            long inc;
            if (elapsed < 5000)
                inc = (elapsed * 10);
            else
                inc = 50000 + (elapsed - 5000) * 40;

            long posSeek = mStartSeekPos + inc;

            long duration = (null != currentTrack) ? currentTrack.getDuration() : 0;
            // With no current track the duration is 0, so any non-negative posSeek takes this
            // branch. Otherwise, start 170000 plus offset 20000 against a 180000 duration steps to
            // the next track, with posSeek 10000 and start -10000.
            if (posSeek >= duration) {
                mc.onEvent(mMediaControlOrigin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
                // Reset to -1 so the next call records the new track without applying the
                // previous-duration correction below.
                mCurrentTrackPrev = -1;

                mStartSeekPos -= duration;
                posSeek -= duration;

                mPosOverride = posSeek;
            } else {
                // The track changed without this code sending next-track, so the start is re-based
                // by the previous track's duration, as in the wrap branch above.
                if ((currentTrackId != mCurrentTrackPrev) && (-1 != mCurrentTrackPrev)) {
                    mCurrentTrackPrev = currentTrackId;

                    mStartSeekPos -= mDurationPrev;
                    posSeek -= mDurationPrev;
                }

                if ((inc - mLastSeekEventTime > 250) || (repeatCount < 0)) {
                    mc.onEvent(mMediaControlOrigin, MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, (int) posSeek);
                    mLastSeekEventTime = inc;
                }

                mPosOverride = repeatCount >= 0 ? posSeek : -1;

                // Remembers this track and its duration so the next call can spot a change and
                // correct by the right amount.
                mCurrentTrackPrev = currentTrackId;
                mDurationPrev = duration;
            }
        }
    }

    public void setLastSeekEventTime(long lastSeekEventTime) {
        mLastSeekEventTime = lastSeekEventTime;
    }

    public void setPositionOverride(long posOverride) {
        mPosOverride = posOverride;
    }

    public void startRewind() {
        // Elapsed-realtime base; scans measure elapsed from it.
        mStartTime = SystemClock.elapsedRealtime();
        mRepeatCount = 0;
        mIsStarted = true;
    }

    public void stopRewind() {
        release();
    }

    private void hwScanBackward(final IMediaControl mc, boolean once) {
        long currentTime = SystemClock.elapsedRealtime();
        // Post-increment makes the first call pass count 0, which only captures the start
        // position.
        scanBackward(mc, mRepeatCount++, currentTime - mStartTime);

        // Drops any repeat already queued, so overlapping calls don't stack up repeated scans.
        mHandler.removeCallbacksAndMessages(null);
        // The public entry passes true, giving one immediate scan plus a single follow-up 240
        // later. The follow-up passes false and so doesn't reschedule.
        if (once) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hwScanBackward(mc, false);
                }
            }, 240);
        }
    }

    private void hwScanForward(final IMediaControl mc, boolean once) {
        long currentTime = SystemClock.elapsedRealtime();
        // Same scheme as hwScanBackward: count 0 captures the start, and later counts seek.
        scanForward(mc, mRepeatCount++, currentTime - mStartTime);

        mHandler.removeCallbacksAndMessages(null);
        if (once == true) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    hwScanForward(mc, false);
                }
            }, 240);
        }
    }
}
