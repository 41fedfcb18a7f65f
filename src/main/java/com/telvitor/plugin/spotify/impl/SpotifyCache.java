/*
 * Plays Spotify tracks through the Spotify SDK player and hands the decoded audio to a caller as a
 * WAV-style byte stream that the caller pulls with read(). The class runs its own looper thread.
 * Public calls such as open, onEvent, seek, close and shutdown become messages, which are held in
 * a pending list until the handler exists and are then dispatched to the current state object;
 * state objects change the state only through setState. SDK callbacks call the current state
 * directly through applyMessage. The SDK's AudioController pushes 16-bit samples into a ring
 * buffer, and read() drains that buffer on the consumer thread. The two threads share the state
 * pointer, the header fields and the delivered flag under mLock. Login and playback failures are
 * retried with growing delays, and once the retries are used up the class enters an error state
 * that reports to the listener.
 */
package com.telvitor.plugin.spotify.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.telvitor.dashlinq.R;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.spotify.Plugin;
import com.telvitor.utils.Logger;
import com.spotify.sdk.android.player.AudioController;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Connectivity;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SpotifyCache extends Thread implements IStreamCache {

    private static final String TAG = SpotifyCache.class.getSimpleName();

    /**
     * Retry and timer message ids. They share one id space with the SDK and command ids further
     * down, because every state switches on the same int, so every value must stay distinct.
     */
    private static final int MSG_LOGIN_RESET = 29;
    private static final int MSG_LOGIN_RETRY = 26;
    private static final int MSG_PLAYBACK_ERROR_RETRY = 27;
    private static final int MSG_CHECK_CONNECTIVITY = 28;

    /**
     * State ids. STATE_VOID belongs only to the initial VoidState. Every other id is a key in
     * mStatesMap, and read, seek and isBuffering compare getId() results against these values.
     */
    private static final int STATE_VOID = 100;
    private static final int STATE_INIT = 101;
    private static final int STATE_STOPPED = 102;
    private static final int STATE_OPENING = 103;
    private static final int STATE_PLAYING = 104;
    private static final int STATE_PAUSED = 105;
    private static final int STATE_ERROR = 115;
    private static final int STATE_SHUTDOWN = 116;
    private static final int STATE_FAILURE = 117;

    /**
     * Enforced only while mIsInitialOpening is true, that is, between an open and the first play
     * notification. After that, playback errors keep rescheduling restarts with a delay capped at
     * 15 s.
     */
    private static final int MAX_PLAYER_START_ATTEMPTS = 15;
    /**
     * Checked for equality before incrementing. Failures 1 to 15 schedule retries at 500, 1000 …
     * 7500 ms, and the 16th failure resets the counter and reports the error.
     */
    private static final int MAX_LOG_IN_ATTEMPTS = 15;

    /**
     * Interval at which connectivity is polled while the network is reported offline.
     */
    private static final int CHECK_CONNECTIVITY_TIMEOUT = 3 * 1000;
    /**
     * If the SDK never reports a login outcome, MSG_LOGIN_RESET clears mIsLogging after this delay
     * so that logIn() can try again.
     */
    private static final int RESET_LOGIN_TIMEOUT = 5000;

    /**
     * Multiplied by the current attempt count, so the wait between login retries grows linearly.
     */
    private static final int LOG_IN_ATTEMPT_DELAY = 500;

    /**
     * Compared against mAudioBuffer.size() in isBuffering(); below this value a playing track
     * counts as buffering.
     */
    private static final int BUFFERING_LIMIT = 5000;

    /**
     * If the SDK has not reported initialization after this delay, InitState moves to
     * STATE_FAILURE.
     */
    private static final int INIT_TIMEOUT = 3 * 1000;

    /**
     * Written into the header. It matches read(), which splits each short sample into two bytes.
     */
    private static final int BITS_PER_SAMPLE = 16;

    /**
     * Upper bound that ShutdownState waits for the SDK to destroy the player.
     */
    private static final int SHUTDOWN_TIMEOUT = 5 * 1000;

    /**
     * Guards the state pointer swap, the header fields, mTrackDelivered, the pending message list
     * and the nulling of mHandler, all of which the consumer thread and the looper thread both
     * touch.
     */
    private final Object mLock = new Object();
    /**
     * Created in run() on this thread's looper. It is null before that and after shutdown, which
     * is why sendMessageExt checks it under mLock.
     */
    public Handler mHandler;
    private IStreamCacheListener mListener;
    private TrackCategoryItem mTrack;
    /**
     * Starts as VoidState, which ignores every message, so the first setState call sees STATE_VOID
     * as the previous id.
     */
    private IState mState = new VoidState();
    /**
     * Each state is a single reused instance, so fields kept inside a state, such as
     * PlayingState's timestamps or FailureState's message, survive between visits.
     */
    private final HashMap<Integer, IState> mStatesMap = new HashMap<>();
    /**
     * Assigned in InitState and set back to null in ShutdownState; most uses check for null and
     * log instead of failing.
     */
    @Nullable
    private SpotifyPlayer mPlayer;
    private final UserManager mUserManager;
    private final Context  mContext;
    /**
     * Capacity is 10 × 8192 = 81920, in the units that AudioRingBuffer uses.
     */
    final private AudioRingBuffer mAudioBuffer = new AudioRingBuffer(10 * 8192);
    /**
     * Allocated on the first read at half the length of that call's dst, and kept for later reads.
     */
    private short[] mShortBuffer = null;
    /**
     * When true and a header exists, the next read returns only the header. It is set on every
     * open.
     */
    private boolean mSendHeader = false;
    /**
     * Built from the first audio chunk after an open, so it carries that track's sample rate and
     * channel count.
     */
    private byte[] mHeader;
    /**
     * Set when the SDK reports the whole track delivered. read() then returns -1 once the buffer
     * is empty.
     */
    private boolean mTrackDelivered = false;
    /**
     * -1 means no seek is pending, and checkSeek consumes any other value, including 0. The
     * initial 0 therefore makes the first audio callback seek to position 0 and drop that chunk.
     */
    private long mSeekMs = 0;
    /**
     * Commands posted before the handler exists, or while InitState is waiting for the SDK. They
     * are replayed in order by sendPendingMessages.
     */
    private final List<Message> mPendingMessages = new ArrayList<>(0);
    private int mLogInAttempts = 0;
    private int mPlayerStartAttempts;
    /**
     * True from an open until the first play notification. It decides whether
     * MAX_PLAYER_START_ATTEMPTS applies.
     */
    private boolean mIsInitialOpening;
    private boolean mIsShutdown = false;
    /**
     * Time of the last onCaching notification, used to throttle posting
     * MSG_ON_SDK_AUDIO_DATA_DELIVERED.
     */
    private long mOnCachingNotifyTime = 0;

    /**
     * SDK event ids. All except this first one reach the state through applyMessage on the SDK's
     * calling thread; this one is posted through the handler from the audio callback.
     */
    private static final int MSG_ON_SDK_AUDIO_DATA_DELIVERED = 10;
    private static final int MSG_ON_SDK_PLAY = 9;
    private static final int MSG_ON_SDK_TEMPORARY_ERROR = 8;
    private static final int MSG_ON_SDK_LOGGED_IN = 7;
    private static final int MSG_ON_SDK_LOGIN_FAILED = 6;
    private static final int MSG_ON_SDK_PLAYBACK_ERROR = 5;
    private static final int MSG_ON_SDK_TRACK_DELIVERED = 4;
    private static final int MSG_ON_SDK_TRACK_CHANGED = 3;
    private static final int MSG_ON_SDK_PLAYER_INITIALIZATION_ERROR = 2;
    private static final int MSG_ON_SDK_PLAYER_INITIALIZED = 1;
    /**
     * Command ids posted by the public methods through sendMessageExt.
     */
    private static final int MSG_OPEN = 30;
    private static final int MSG_PAUSE = 31;
    private static final int MSG_PLAY = 32;
    private static final int MSG_STOP = 33;
    private static final int MSG_CLOSE = 34;
    private static final int MSG_SEEK = 35;
    private static final int MSG_ON_INIT_TIMEOUT = 25;
    private static final int MSG_SHUTDOWWN = 36;

    /**
     * Fills the state map and then starts the thread. Because run() is what creates the handler,
     * commands issued right after construction go to the pending list.
     */
    public SpotifyCache(Context context, UserManager user){
        SpotifyLogger.d(TAG,"SpotifyCache()");
        mContext = context;
        mUserManager = user;

        mStatesMap.put(STATE_INIT, new InitState());
        mStatesMap.put(STATE_STOPPED, new StoppedState());
        mStatesMap.put(STATE_OPENING, new OpeningState());
        mStatesMap.put(STATE_PLAYING, new PlayingState());
        mStatesMap.put(STATE_PAUSED, new PausedState());
        mStatesMap.put(STATE_ERROR, new ErrorState());
        mStatesMap.put(STATE_SHUTDOWN, new ShutdownState());
        mStatesMap.put(STATE_FAILURE, new FailureState());

        start();
    }

    /**
     * Contract for states: setState calls onStop on the outgoing state and onStart on the incoming
     * one with the previous id and an optional payload, and every message goes to onMessage.
     */
    private interface IState {

        int getId();

        void onStart(int prevStateId, Object obj);

        void onStop();

        void onMessage(int msgId, Object obj);
    }

    /**
     * Shared fallback for messages a concrete state does not handle: error reporting, login
     * retries and shutdown.
     */
    private abstract class BaseState implements IState {
        public void onStart(int prevStateId, Object obj) {
        }

        public void onStop() {
        }

        public void onMessage(int msgId, Object obj) {
            switch (msgId) {
                case MSG_ON_SDK_PLAYBACK_ERROR:
                    onError(obj != null ? (String) obj : null);
                    break;
                case MSG_LOGIN_RESET:
                    SpotifyLogger.d(TAG, "Reset login variable");
                    // Unblocks logIn() when a login attempt produced no callback within
                    // RESET_LOGIN_TIMEOUT.
                    mIsLogging.set(false);
                    break;
                case MSG_ON_SDK_LOGGED_IN:
                    // A successful login cancels any login retry that is still scheduled.
                    removeMessages(MSG_LOGIN_RETRY);
                    break;
                case MSG_ON_SDK_LOGIN_FAILED:
                    // Without a user there is no token to retry with, so the failure is reported
                    // at once.
                    if (mUserManager.getUser() == null) {
                        onError(obj == null ? null : (String) obj);
                    } else if (mLogInAttempts == MAX_LOG_IN_ATTEMPTS) {
                        SpotifyLogger.d(TAG, "Log in failed - attempts limit reached");
                        mLogInAttempts = 0;
                        onError(obj != null ? (String) obj : null);
                    } else {
                        mLogInAttempts++;
                        // For example, the third failure sets the counter to 3 and retries after 3
                        // × 500 = 1500 ms.
                        final int delay = mLogInAttempts * LOG_IN_ATTEMPT_DELAY;
                        SpotifyLogger.d(TAG, String.format(Locale.ENGLISH, "Will retry to log in in %d ms...", delay));
                        sendMessageDelayed(MSG_LOGIN_RETRY, delay);
                    }
                    break;
                case MSG_LOGIN_RETRY:
                    SpotifyLogger.d(TAG, "Retry log in...");
                    logIn();
                    break;
                // Every state that passes unknown messages to this base class can be shut down;
                // ShutdownState itself ignores the message because it overrides onMessage.
                case MSG_SHUTDOWWN:
                    setState(STATE_SHUTDOWN);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Final state. It blocks the looper thread for up to SHUTDOWN_TIMEOUT while the SDK destroys
     * the player, then ends the loop and clears the handler.
     */
    private class ShutdownState extends BaseState {
        public int getId() {
            return STATE_SHUTDOWN;
        }

        public void onStart(int prevStateId, Object obj) {
            SpotifyLogger.d(TAG, "STATE_SHUTDOWN");
            SpotifyLogger.d(TAG, "Player references count: " + Spotify.getReferenceCount());

            if (mPlayer != null) {
                SpotifyLogger.d(TAG, "Waiting for player to terminate...");
                try {
                    // Passes the same owner object that InitState gave to Spotify.getPlayer.
                    Spotify.awaitDestroyPlayer(SpotifyCache.this, SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                SpotifyLogger.d(TAG, String.format("Player is terminated: %b", mPlayer.isTerminated()));
            } else {
                Logger.e("player is null");
            }
            mPlayer = null;
            mAudioBuffer.clear();
            // Quitting the looper makes Looper.loop() in run() return, so the thread finishes.
            mHandler.getLooper().quit();
            // The handler is cleared under mLock so that sendMessageExt either sees the live
            // handler or sees null and queues the message.
            synchronized (mLock){
                mHandler = null;
            }
            SpotifyLogger.d(TAG, "Player references count: " + Spotify.getReferenceCount());
            interrupt();
            mIsShutdown = true;
        }

        /**
         * Once shut down, every message is ignored, including a repeated shutdown.
         */
        public void onMessage(int msgId, Object obj) {
        }
    }

    /**
     * Waits for the caller's next command after a reported error.
     */
    private class ErrorState extends BaseState {
        ErrorState(){}

        public int getId() {
            return STATE_ERROR;
        }

        public void onStart(int prevStateId, Object obj) {
            SpotifyLogger.d(TAG, "STATE_ERROR");
        }

        public void onMessage(int msgId, Object obj) {
            switch (msgId) {
                // Further playback or temporary errors are swallowed here so the listener is not
                // notified again while already in error.
                case MSG_ON_SDK_PLAYBACK_ERROR:
                case MSG_ON_SDK_TEMPORARY_ERROR:
                    break;
                case MSG_OPEN:
                    setState(STATE_OPENING, obj);
                    break;
                case MSG_PLAY:
                    // Playing again reuses mTrack from the last open.
                    setState(STATE_PLAYING, obj);
                    break;
                case MSG_CLOSE:
                    setState(STATE_STOPPED);
                    break;
                default:
                    super.onMessage(msgId, obj);
                    break;
            }
        }
    }

    /**
     * Entering this state pauses the player. PlayingState resumes instead of restarting when it
     * sees STATE_PAUSED as the previous id.
     */
    private class PausedState extends BaseState {
        PausedState(){}

        public int getId() {
            return STATE_PAUSED;
        }

        public void onStart(int prevStateId, Object obj) {
            SpotifyLogger.d(TAG, "STATE_PAUSED");
            if (mPlayer != null) {
                mPlayer.pause(null);
            } else {
                Logger.e("player is null");
            }
        }

        public void onMessage(int msgId, Object obj) {
            switch (msgId) {
                case MSG_CLOSE:
                    setState(STATE_STOPPED);
                    break;
                case MSG_PLAY:
                    setState(STATE_PLAYING, obj);
                    break;
                case MSG_STOP:
                    setState(STATE_STOPPED, obj);
                    break;
                case MSG_OPEN:
                    setState(STATE_OPENING, obj);
                    break;
                default:
                    super.onMessage(msgId, obj);
                    break;
            }
        }
    }

    /**
     * Active playback. It starts or resumes the track, reacts to SDK progress and error events,
     * and schedules restarts after playback errors.
     */
    private class PlayingState extends BaseState {

        /**
         * Both delays are in seconds and are converted with TimeUnit before being compared with
         * millisecond timestamps.
         */
        private static final long NO_AUDIO_DATA_SHUTDOWN_DELAY = 5L;
        private static final long TEMPORARY_ERRORS_SHUTDOWN_DELAY = 50L;
        /**
         * Time of the first temporary error seen while offline; 0 means none. It is cleared only
         * by a play notification.
         */
        private long mTemporaryErrorOccurTime = 0;

        // message MSG_ON_SDK_AUDIO_DATA_DELIVERED was last time sent
        private long mLastTimeAudioDataDelivered = 0;

        PlayingState(){}

        public int getId() {
            return STATE_PLAYING;
        }

        /**
         * Entering this state checks the track and the network, then starts a login. If the player
         * is not logged in yet, it schedules MSG_PLAYBACK_ERROR_RETRY after 500 ms, which
         * re-enters this state and tries again, rather than waiting for onLoggedIn.
         */
        public void onStart(int prevStateId, Object obj) {
            SpotifyLogger.d(TAG, "STATE_PLAYING");

            // Clears any restart already queued so that re-entering does not leave two retries
            // pending.
            removeMessages(MSG_PLAYBACK_ERROR_RETRY);

            if (mTrack == null) {
                onError("Track not set");
            } else {
                try {
                    boolean isAvailable = Plugin.getInstance().isInternetAvailable();
                    SpotifyLogger.d(TAG, "PlayingState. Network available = " + isAvailable);
                    if (!isAvailable) {
                        onError(SpotifyUtils.getString(R.string.tunein_error_no_network_connection_available));
                        // onError has already switched to STATE_ERROR, so nothing further runs
                        // here.
                        return;
                    }
                } catch (IPlugin.NotInitializedException e) {
                    e.printStackTrace();
                }

                mLogInAttempts = 0;
                logIn();
                if (mPlayer != null && !mPlayer.isLoggedIn()) {
                    sendMessageDelayed(MSG_PLAYBACK_ERROR_RETRY, 500);
                } else if (mPlayer != null) {
                    // Coming from pause, the current track resumes. Otherwise playback starts at
                    // 0, and any position captured in mSeekMs is applied by checkSeek on the first
                    // audio callback.
                    if (prevStateId == STATE_PAUSED) {
                        mPlayer.resume(null);
                    } else {
                        mPlayer.playUri(null, mTrack.getURL(), 0, 0);
                    }
                }
                else {
                    Logger.e("player is null");
                }
            }
        }

        /**
         * Leaving the state cancels a scheduled restart and forgets the last audio time, so a
         * later connectivity check does not use a stale timestamp.
         */
        public void onStop() {
            super.onStop();
            removeMessages(MSG_PLAYBACK_ERROR_RETRY);
            mLastTimeAudioDataDelivered = 0;
        }

        public void onMessage(int msgId, Object obj) {
            switch (msgId) {
                case MSG_ON_SDK_TRACK_CHANGED:
                    try {
                        // obj is the duration from the track-changed event; it is stored on the
                        // track and then passed to the listener.
                        mTrack.setPropertyLong(IMediaDB.CATEGORY_ITEM_PROPERTY.CATEGORY_ITEM_PROPERTY_DURATION, (long) obj);
                        final IStreamCacheListener listener = mListener;
                        if (listener != null) {
                            listener.onTrackUpdated(mTrack);
                        }
                    } catch (MediaDBException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_SEEK:
                    // Applies a seek requested through seek(). The audio callback also calls
                    // checkSeek, so whichever runs first consumes the value.
                    checkSeek();
                    break;
                case MSG_ON_SDK_TRACK_DELIVERED:
                    // Written under mLock because read() checks this flag on the consumer thread.
                    synchronized (mLock) {
                        mTrackDelivered = true;
                    }
                    SpotifyLogger.d(TAG, "Set track delivered " + mTrackDelivered);
                    break;
                case MSG_ON_SDK_PLAY:
                    // The player is really playing, so the start-attempt counter, the temporary
                    // error timer and the initial-opening limit are all reset.
                    mPlayerStartAttempts = 0;
                    mIsInitialOpening = false;
                    mTemporaryErrorOccurTime = 0;
                    mLastTimeAudioDataDelivered = 0;
                    break;
                case MSG_ON_SDK_AUDIO_DATA_DELIVERED: {
                    final IStreamCacheListener listener = mListener;
                    if (listener != null) {
                        listener.onCaching(-1);
                    }

                    mLastTimeAudioDataDelivered = System.currentTimeMillis();
                    break;
                }
                // Polling starts from updateInternetStatus(false). If the network is back, nothing
                // is rescheduled and the polling stops.
                case MSG_CHECK_CONNECTIVITY: {
                    try {
                        boolean isAvailable = Plugin.getInstance().isInternetAvailable();
                        SpotifyLogger.d(TAG, "MSG_CHECK_CONNECTIVITY. Network available = " + isAvailable);
                        if (!isAvailable) {
                            // Offline: report an error once 5 s have passed since the last audio
                            // callback, otherwise check again in 3 s. For example, audio at t and
                            // checks at t+3000 and t+6000 give a recheck and then an error; with
                            // no audio recorded, the 0 timestamp makes the gap large and the error
                            // comes at once.
                            if (System.currentTimeMillis() - mLastTimeAudioDataDelivered >= TimeUnit.SECONDS.toMillis(NO_AUDIO_DATA_SHUTDOWN_DELAY)) {
                                onError(SpotifyUtils.getString(R.string.tunein_error_no_network_connection_available));
                            } else {
                                sendMessageDelayed(MSG_CHECK_CONNECTIVITY, CHECK_CONNECTIVITY_TIMEOUT);
                            }
                        }
                    } catch (IPlugin.NotInitializedException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case MSG_ON_SDK_TEMPORARY_ERROR:
                {
                    try {
                        // Only the first temporary error seen while offline sets the timestamp.
                        // Later errors report failure once 50 s have passed since then, whatever
                        // the network status is at that moment.
                        if (mTemporaryErrorOccurTime == 0
                                && !Plugin.getInstance().isInternetAvailable()) {
                            mTemporaryErrorOccurTime = System.currentTimeMillis();
                        }
                    } catch (IPlugin.NotInitializedException e) {
                        e.printStackTrace();
                    }

                    SpotifyLogger.d(TAG, "Last time = " + mTemporaryErrorOccurTime + ". Diff = " + ((System.currentTimeMillis() - mTemporaryErrorOccurTime) / 1000));
                    if (mTemporaryErrorOccurTime > 0
                            && System.currentTimeMillis() - mTemporaryErrorOccurTime >= TimeUnit.SECONDS.toMillis(TEMPORARY_ERRORS_SHUTDOWN_DELAY)) {
                        onError(SpotifyUtils.getString(R.string.tunein_error_no_network_connection_available));
                    }
                }
                    break;
                case MSG_ON_SDK_PLAYBACK_ERROR:
                    // The counter is incremented before the limit check, so during initial opening
                    // 15 restarts are scheduled and the 16th error is reported.
                    mPlayerStartAttempts++;
                    if (mIsInitialOpening && mPlayerStartAttempts > MAX_PLAYER_START_ATTEMPTS) {
                        Logger.d(TAG, String.format(Locale.ENGLISH,
                                "Max number of player start attempts %d has reached, stop attempting. isInitialOpening: %b, track: %s",
                                MAX_PLAYER_START_ATTEMPTS, mIsInitialOpening, mTrack != null ? mTrack.getTitle() : ""));
                        onError((String) (obj == null ? null : obj));
                        break;
                    }
                    // The delay grows by one second per attempt and is capped at 15 s. For
                    // example, the 3rd error waits 3000 ms and the 20th waits 15000 ms.
                    int playerStartDelay = mPlayerStartAttempts * 1000;
                    if (playerStartDelay >= 15000) {
                        playerStartDelay = 15000;
                    }
                    SpotifyLogger.d(TAG, String.format(Locale.ENGLISH,
                            "Will try to restart player in: %d seconds", playerStartDelay / 1000));
                    sendMessageDelayed(MSG_PLAYBACK_ERROR_RETRY, playerStartDelay);
                    break;
                case MSG_PLAYBACK_ERROR_RETRY: {
                    final IStreamCacheListener listener = mListener;
                    if (listener != null) {
                        // Captures the listener's position so that the restarted stream seeks back
                        // there. A position of 0 becomes -1, so no seek is issued when restarting
                        // from the start.
                        mSeekMs = listener.getPositionMs();
                    }
                    if (mSeekMs == 0) {
                        mSeekMs = -1L;
                    }
                    SpotifyLogger.d(TAG, String.format(Locale.ENGLISH, "Trying to restart player...mSeekMs=%d", mSeekMs));
                    // A transition to the same state runs onStop and then onStart, which logs in
                    // again and replays the track.
                    setState(STATE_PLAYING);
                    break;
                }
                case MSG_CLOSE:
                    setState(STATE_STOPPED);
                    break;
                case MSG_PAUSE:
                    setState(STATE_PAUSED, obj);
                    break;
                case MSG_STOP:
                    setState(STATE_STOPPED, obj);
                    break;
                case MSG_OPEN:
                    setState(STATE_OPENING, obj);
                    break;
                default:
                    super.onMessage(msgId, obj);
                    break;
            }
        }
    }

    /**
     * Transient state. It validates and stores the track, resets the per-track counters and header
     * flags, tells the listener, then moves straight to STATE_STOPPED, so playback needs a
     * separate play command.
     */
    private class OpeningState extends BaseState {
        OpeningState(){}

        public int getId() {
            return STATE_OPENING;
        }

        public void onStart(int prevStateId, Object obj) {
            SpotifyLogger.d(TAG, "STATE_OPENING");

            if (!(obj instanceof TrackCategoryItem)) {
                onError(String.format("Wrong track type: %s, expected: %s", obj != null ? obj.getClass().getSimpleName() : null, TrackCategoryItem.class.getSimpleName()));
            } else {
                mTrack = (TrackCategoryItem) obj;
                SpotifyLogger.d(TAG, String.format("OpeningState: title: %s url: %s", mTrack.getTitle(), mTrack.getURL()));
                // Drops samples left over from the previous track before the new one starts.
                mAudioBuffer.clear();
                mLogInAttempts = 0;
                mPlayerStartAttempts = 0;
                mIsInitialOpening = true;
                // These fields are read by read() on the consumer thread. Setting mSendHeader with
                // mHeader null makes the next audio chunk build a fresh header.
                synchronized(mLock) {
                    mSendHeader = true;
                    mHeader = null;
                    mTrackDelivered = false;
                }

                final IStreamCacheListener listener = mListener;
                if (listener != null) {
                    listener.onOpened(mTrack);
                }
                // StoppedState sees STATE_OPENING as the previous id, so neither its rewind nor
                // its mSeekMs reset runs.
                setState(STATE_STOPPED);
            }
        }

        public void onMessage(int msgId, Object obj) {
            switch (msgId) {
                case MSG_CLOSE:
                    setState(STATE_STOPPED);
                    break;
                case MSG_OPEN:
                    setState(STATE_OPENING, obj);
                    break;
                default:
                    super.onMessage(msgId, obj);
                    break;
            }
        }
    }

    /**
     * Idle state. It empties the buffer and clears the delivered flag. Coming from playing, it
     * rewinds the player to 0 and pauses it; coming from paused or error, it only sets mSeekMs to
     * 0.
     */
    private class StoppedState extends BaseState {
        StoppedState(){}

        public int getId() {
            return STATE_STOPPED;
        }

        public void onStart(int prevStateId, Object obj) {
            SpotifyLogger.d(TAG, "STATE_STOPPED");
            mAudioBuffer.clear();

            synchronized(mLock) {
                mTrackDelivered = false;
                SpotifyLogger.d(TAG, "Set track delivered " + mTrackDelivered);
            }

            if (prevStateId == STATE_PLAYING ||
                prevStateId == STATE_PAUSED ||
                prevStateId == STATE_ERROR) {
                if (prevStateId == STATE_PLAYING) {
                    if (mPlayer != null) {
                        mPlayer.seekToPosition(null, 0);
                        mPlayer.pause(null);
                    } else {
                        Logger.e("player is null");
                    }
                } else {
                    // With 0 instead of -1, the next audio callback issues a seek to position 0
                    // and drops that chunk.
                    mSeekMs = 0;
                }
            }
        }

        public void onMessage(int msgId, Object obj) {
            switch (msgId) {
                case MSG_CLOSE:
                    // Closing while already stopped re-enters the state and clears the buffer
                    // again.
                    setState(STATE_STOPPED);
                    break;
                case MSG_OPEN:
                    setState(STATE_OPENING, obj);
                    break;
                case MSG_PLAY:
                    setState(STATE_PLAYING, obj);
                    break;
                default:
                    super.onMessage(msgId, obj);
                    break;
            }
        }
    }

    /**
     * Terminal state for initialization failures. It keeps the failure text and reports it again
     * on every later open or play, while pause, stop and close are ignored and shutdown is still
     * handled by the base class.
     */
    private class FailureState extends BaseState {
        private String mMessage;

        private FailureState() {
        }

        public int getId() {
            return STATE_FAILURE;
        }

        public void onStart(int prevStateId, Object obj) {
            SpotifyLogger.d(TAG, "STATE_FAILURE");
            mMessage = obj == null ? null : (String) obj;
            notifyError(mMessage);
        }

        public void onMessage(int msgId, Object obj) {
            switch (msgId) {
                case MSG_PAUSE:
                case MSG_STOP:
                case MSG_CLOSE:
                    break;
                case MSG_OPEN:
                case MSG_PLAY:
                    notifyError(mMessage);
                    break;
                default:
                    super.onMessage(msgId, obj);
                    break;
            }
        }
    }

    /**
     * Creates the SDK player on this thread. The player is built with this thread's handler as its
     * callback handler and with the local AudioController, so decoded samples go to mAudioBuffer.
     * A timeout is armed until the SDK reports the outcome.
     */
    private class InitState extends BaseState {
        InitState(){}

        public int getId() {
            return STATE_INIT;
        }

        public void onStart(int prevStateId, Object obj) {
            SpotifyLogger.d(TAG, "STATE_INIT");
            SpotifyLogger.d(TAG, "Player references count: " + Spotify.getReferenceCount());
            final Config config = new Config(mContext, "", "YOUR_SPOTIFY_CLIENT_ID");
            config.useCache(false);
            SpotifyPlayer.Builder builder = new SpotifyPlayer.Builder(config);
            builder.setCallbackHandler(mHandler);
            builder.setAudioController(mAudioController);

            // The player is registered with this instance as owner, and ShutdownState later waits
            // on that same owner.
            mPlayer = Spotify.getPlayer(builder, SpotifyCache.this, mPlayerInitializationObserver);
            try {
                // Pushes the current connectivity to the new player. If offline, this also arms
                // the connectivity check.
                updateInternetStatus(Plugin.getInstance().isInternetAvailable());
            } catch (IPlugin.NotInitializedException e) {
                e.printStackTrace();
            }
            SpotifyLogger.d(TAG, "Player references count: " + Spotify.getReferenceCount());
            sendMessageDelayed(MSG_ON_INIT_TIMEOUT, INIT_TIMEOUT);
        }

        public void onMessage(int msgId, Object obj) {
            switch (msgId) {
                case MSG_ON_INIT_TIMEOUT:
                    setState(STATE_FAILURE, "Player initialization timed out");
                    break;
                case MSG_ON_SDK_PLAYER_INITIALIZATION_ERROR: {
                    removeMessages(MSG_ON_INIT_TIMEOUT);
                    final Throwable throwable = obj != null ? (Throwable) obj : null;
                    setState(STATE_FAILURE, String.format("Could not initialize player: %s", throwable != null ? throwable.getMessage() : null));
                    break;
                }
                case MSG_ON_SDK_PLAYER_INITIALIZED:
                    removeMessages(MSG_ON_INIT_TIMEOUT);
                    if (mPlayer != null) {
                        // The connection and notification callbacks are attached only once the
                        // player reports it is initialized.
                        mPlayer.addConnectionStateCallback(mPlayerConnectionStateCallback);
                        mPlayer.addNotificationCallback(mPlayerNotificationCallback);
                    } else {
                        Logger.e("player is null");
                    }
                    // The state is set before the pending commands are replayed, so they reach
                    // StoppedState. They are posted to the handler and handled after this message
                    // returns.
                    setState(STATE_STOPPED);
                    sendPendingMessages();
                    break;
                case MSG_OPEN:
                case MSG_CLOSE:
                case MSG_PLAY:
                case MSG_PAUSE:
                case MSG_STOP:
                    // Commands that arrive during initialization are queued and replayed after
                    // MSG_ON_SDK_PLAYER_INITIALIZED.
                    addPendingMessage(msgId, obj);
                    break;
                default:
                    // Any other message also cancels the initialization timeout before the shared
                    // handling runs.
                    removeMessages(MSG_ON_INIT_TIMEOUT);
                    super.onMessage(msgId, obj);
                    break;
            }
        }
    }

    /**
     * Forwards the SDK initialization result straight to the current state on the SDK's calling
     * thread.
     */
    private final SpotifyPlayer.InitializationObserver mPlayerInitializationObserver = new SpotifyPlayer.InitializationObserver() {
        public void onInitialized(SpotifyPlayer spotifyPlayer) {
            SpotifyLogger.d(TAG, "Player.InitializationObserver.onInitialized");
            applyMessage(MSG_ON_SDK_PLAYER_INITIALIZED);
        }

        public void onError(Throwable throwable) {
            SpotifyLogger.d(TAG, String.format("Player.InitializationObserver.onError throwable: %s", throwable));
            applyMessage(MSG_ON_SDK_PLAYER_INITIALIZATION_ERROR, throwable);
        }
    };
    /**
     * Turns SDK playback events into state messages. Lost permission goes straight to error,
     * bypassing the state's own handling.
     */
    private final Player.NotificationCallback mPlayerNotificationCallback = new Player.NotificationCallback() {
        public void onPlaybackEvent(PlayerEvent playerEvent) {
            if (mPlayer != null && mPlayer.getMetadata() != null && mPlayer.getMetadata().currentTrack != null) {
                SpotifyLogger.d(TAG, String.format(Locale.ENGLISH, "PlayerNotificationCallback.onPlaybackEvent eventType: %s, duration: %d, position: %d, trackUri: %s", playerEvent, mPlayer.getMetadata().currentTrack.durationMs, mPlayer.getPlaybackState().positionMs, mPlayer.getMetadata().currentTrack.uri));
            }
            switch (playerEvent) {
                case kSpPlaybackNotifyLostPermission:
                    onError(SpotifyUtils.getString(R.string.error_lost_permission));
                    break;
                case kSpPlaybackNotifyPlay:
                    applyMessage(MSG_ON_SDK_PLAY);
                    break;
                case kSpPlaybackNotifyTrackChanged:
                    if (mPlayer != null && mPlayer.getMetadata() != null && mPlayer.getMetadata().currentTrack != null) {
                        applyMessage(MSG_ON_SDK_TRACK_CHANGED, mPlayer.getMetadata().currentTrack.durationMs);
                    }
                    break;
                case kSpPlaybackNotifyTrackDelivered:
                    SpotifyLogger.d(TAG, "Track delivered");
                    applyMessage(MSG_ON_SDK_TRACK_DELIVERED);
                    break;
                default:
                    break;
            }
        }

        // When offline, the error is reported directly. Otherwise the current state decides, which
        // in PlayingState means scheduling a restart.
        public void onPlaybackError(com.spotify.sdk.android.player.Error error) {
            SpotifyLogger.d(TAG, String.format(Locale.ENGLISH, "PlayerNotificationCallback.onPlaybackError: %s", error));
            try {
                if (!Plugin.getInstance().isInternetAvailable()) {
                    onError(SpotifyUtils.getString(R.string.tunein_error_no_network_connection_available));
                    return;
                }
            } catch (IPlugin.NotInitializedException ignored) {}
            applyMessage(MSG_ON_SDK_PLAYBACK_ERROR, String.format("Playback error: %s", error));
        }
    };
    /**
     * Each login outcome clears mIsLogging so that logIn() may try again; a successful login and a
     * failed login are forwarded to the state.
     */
    private ConnectionStateCallback mPlayerConnectionStateCallback = new ConnectionStateCallback() {
        public void onLoggedIn() {
            mIsLogging.set(false);
            SpotifyLogger.d(TAG, "ConnectionStateCallback.onLoggedIn");
            applyMessage(MSG_ON_SDK_LOGGED_IN);
        }

        public void onLoggedOut() {
            mIsLogging.set(false);
            SpotifyLogger.d(TAG, "ConnectionStateCallback.onLoggedOut");
        }

        public void onLoginFailed(com.spotify.sdk.android.player.Error error) {
            mIsLogging.set(false);
            SpotifyLogger.d(TAG, String.format("ConnectionStateCallback.onLoginFailed: %s", error));
            applyMessage(MSG_ON_SDK_LOGIN_FAILED, String.format("Login error: %s", error));
        }

        public void onTemporaryError() {
            SpotifyLogger.d(TAG, "ConnectionStateCallback.onTemporaryError");
            applyMessage(MSG_ON_SDK_TEMPORARY_ERROR, "Temporary error");
        }

        public void onConnectionMessage(String message) {
            SpotifyLogger.d(TAG, String.format("ConnectionStateCallback.onConnectionMessage: %s", message));
        }
    };

    /**
     * Receives decoded audio from the SDK. Only a flush acts, by emptying the buffer; the other
     * lifecycle calls just log.
     */
    private final AudioController mAudioController = new AudioController() {
        public void start() {
            SpotifyLogger.d(TAG, "AudioController.start");
        }

        public void stop() {
            SpotifyLogger.d(TAG, "AudioController.stop");
        }

        public void onAudioPaused() {
            SpotifyLogger.d(TAG, "AudioController.onAudioPaused");
        }

        public void onAudioResumed() {
            SpotifyLogger.d(TAG, "AudioController.onAudioResumed");
        }

        public void onAudioFlush() {
            SpotifyLogger.d(TAG, "AudioController.onAudioFlush");
            mAudioBuffer.clear();
        }

        // While a seek is pending, the chunk is dropped and 0 is returned. Otherwise the first
        // chunk after an open builds the header from i1 as the sample rate and i2 as the channel
        // count, the samples are written to the buffer, and the amount accepted is returned.
        public int onAudioDataDelivered(short[] shorts, int i, int i1, int i2) {
            int sizeWritten = 0;
            if (!checkSeek()) {
                synchronized(mLock) {
                    if (mHeader == null) {
                        SpotifyLogger.d(TAG, String.format(Locale.ENGLISH, "AudioController.onAudioDataDelivered sampleRate: %d, channels: %d", i1, i2));
                        mHeader = headerAsByteArray(i2, i1, BITS_PER_SAMPLE);
                    }
                }

                sizeWritten = mAudioBuffer.write(shorts, i);
                sendOnAudioDataDeliveredMessage(i);
            }
            return sizeWritten;
        }
    };


    public int available() {
        return 0;
    }

    // WAV (RIFF) header for a stream of unknown length
    private static byte[] headerAsByteArray(int channelCount, int sampleRate, int bitsPerSample) {
        // Bytes per sample × rate × channels. For example, 16 bits, 44100 Hz and 2 channels give 2
        // × 44100 × 2 = 176400, and the block-align byte is 2 × 2 = 4. Only the low 16 bits of
        // sampleRate and the low 24 bits of byteRate are written.
        int byteRate = bitsPerSample / 8 * sampleRate * channelCount;
        final byte[] revHeader = {82, 73, 70, 70, -9, -1, -1, -1, 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, (byte) channelCount, 0, (byte) (sampleRate & 255), (byte) ((sampleRate >> 8) & 255), 0, 0, (byte) (byteRate & 255), (byte) ((byteRate >> 8) & 255), (byte) ((byteRate >> 16) & 255), 0, (byte) (bitsPerSample / 8 * channelCount), 0, (byte) bitsPerSample, 0, 100, 97, 116, 97, -45, -1, -1, -1};

        return revHeader;
    }

    /**
     * Calls the current state on the caller's thread, bypassing the handler queue, unlike
     * sendMessage.
     */
    private void applyMessage(int msgId) {
        mState.onMessage(msgId, null);
    }

    private void applyMessage(int msgId, Object obj) {
        mState.onMessage(msgId, obj);
    }

    /**
     * The base value is 8, and 2 is ORed in while buffering, giving 10.
     */
    public int getStateFlags() {
        int flags = 8;
        try {
            if (isBuffering()) {
                flags |= 2;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return flags;
    }

    public TrackCategoryItem getTrack() {
        return mTrack;
    }

    /**
     * Maps player commands to state messages. Other PLAYBACK_STATE values are ignored.
     */
    public void onEvent(IStreamCache.PLAYBACK_STATE state) {
        switch (state) {
            case PLAY:
                SpotifyLogger.d(TAG, "onPlay(): " + (mTrack != null ? mTrack.getTitle(): ""));
                sendMessageExt(MSG_PLAY);
                break;
            case PAUSE:
                SpotifyLogger.d(TAG, "onPause(): " + (mTrack != null ? mTrack.getTitle(): ""));
                sendMessageExt(MSG_PAUSE);
                break;
            case STOP:
                SpotifyLogger.d(TAG, "onStop(): " + (mTrack != null ? mTrack.getTitle(): ""));
                sendMessageExt(MSG_STOP);
                break;
        }
    }

    /**
     * The listener is stored right away on the caller's thread; the track itself is handled later
     * by the state machine.
     */
    public void open(TrackCategoryItem track, IStreamCacheListener listener) throws IOException {
        mListener = listener;
        SpotifyLogger.d(TAG, String.format("open: title: %s url: %s", track.getTitle(), track.getURL()));
        sendMessageExt(MSG_OPEN, track);
    }

    /**
     * Returns 0 outside PLAYING. The first call after a new header exists returns only the header
     * bytes. Later calls move up to mShortBuffer.length samples from the buffer as little-endian
     * bytes and return 2 × the sample count, so 3 samples give 6 bytes. The call returns -1 once
     * the buffer is empty and the track was fully delivered.
     */
    public int read(byte[] dst, int[] bOutEOS) throws IOException {
        int bytesCountReceived;
        synchronized(mLock) {
            bytesCountReceived = 0;
            if (mState.getId() != STATE_PLAYING) {
                return bytesCountReceived;
            }

            if (mShortBuffer == null) {
                mShortBuffer = new short[dst.length / 2];
            }

            if(mSendHeader && mHeader != null) {
                SpotifyLogger.d(TAG, "read: send header");
                bytesCountReceived = mHeader.length;
                System.arraycopy(mHeader, 0, dst, 0, bytesCountReceived);
                mSendHeader = false;
            } else {
                bytesCountReceived = mAudioBuffer.peek(mShortBuffer);
                if (bytesCountReceived > 0) {
                    for (int i = 0; i < bytesCountReceived; i++) {
                        // Little-endian order: the sample 0x1234 becomes dst[0] = 0x34 and dst[1]
                        // = 0x12.
                        dst[i * 2 + 1] = (byte) ((mShortBuffer[i] >> 8) & 0xff);
                        dst[i * 2] = (byte) (mShortBuffer[i] & 0xff);
                    }
                    // Samples are removed only after they are copied, so a peek that finds nothing
                    // removes nothing.
                    mAudioBuffer.remove(bytesCountReceived);
                } else if (bytesCountReceived == 0 && mTrackDelivered){
                    SpotifyLogger.d(TAG, "read: EOL");
                    return -1;
                }
                bytesCountReceived *= 2;
            }
        }
        return bytesCountReceived;
    }

    /**
     * The handler must exist before setState(STATE_INIT), because InitState posts the timeout
     * through it. Pending commands are then replayed into InitState, which queues them again until
     * the player is ready.
     */
    public void run() {
        Looper.prepare();
        mHandler = new MessagesHandler(this);
        setState(STATE_INIT);
        sendPendingMessages();
        Looper.loop();
    }

    /**
     * A seek is honoured only while playing; otherwise it is ignored. The position is applied by
     * checkSeek on the looper or in the next audio callback.
     */
    public void seek(long timeMs, long seekPosFrame) throws IOException {
        synchronized(mLock) {
            if (mState.getId() == STATE_PLAYING) {
                mSeekMs = timeMs;
                sendMessageExt(MSG_SEEK);
            }
        }
    }

    /**
     * Consumes a pending seek. It returns true when a seek was issued, which makes the audio
     * callback discard its current chunk. The millisecond value is cast to int for the SDK.
     */
    private boolean checkSeek() {
        if(mSeekMs != -1L) {
            if (mPlayer != null) {
                mPlayer.seekToPosition(null, (int)mSeekMs);
            } else {
                Logger.e("player is null");
            }
            mSeekMs = -1L;
            return true;
        }
        return false;
    }

    /**
     * The listener is cleared first, so nothing is reported to the caller once shutdown has begun.
     */
    public void shutdown() {
        SpotifyLogger.d(TAG, "shutdown()");
        mListener = null;
        sendMessageExt(MSG_SHUTDOWWN);
    }

    public long size() throws IOException {
        return 0;
    }

    /**
     * Buffering means playing, with the track not yet fully delivered and fewer than
     * BUFFERING_LIMIT units held in the buffer.
     */
    private boolean isBuffering() throws IOException {
        synchronized(mLock) {
            boolean isBuffering = mState.getId() == STATE_PLAYING && !mTrackDelivered && mAudioBuffer.size() < BUFFERING_LIMIT;
            return isBuffering;
        }
    }

    private void setState(int id){
        setState(id, null);
    }

    /**
     * Only the pointer swap is done under mLock, so read() sees a consistent state id. onStart
     * runs outside the lock and may itself call setState, as OpeningState and onError do, which
     * nests a further transition.
     */
    private void setState(int id, Object obj){
        if (mState != null) {
            mState.onStop();
        }
        int prevId;
        synchronized(mLock){
            prevId = mState.getId();
            mState = mStatesMap.get(id);
        }
        mState.onStart(prevId, obj);
    }

    public void close() {
        SpotifyLogger.d(TAG, "close()");
        sendMessageExt(MSG_CLOSE);
    }

    /**
     * The listener is copied to a local because shutdown() can set the field to null from another
     * thread.
     */
    private void notifyError(String message) {
        SpotifyLogger.e(TAG, String.format("onError: %s", message));
        final IStreamCacheListener listener = mListener;
        if (listener != null) {
            listener.onError(message);
        }
    }

    /**
     * Tells the player whether it is online. Going offline arms a connectivity check every
     * CHECK_CONNECTIVITY_TIMEOUT, and coming back online cancels it.
     */
    public void updateInternetStatus(boolean isAvailable) {
        SpotifyLogger.d(TAG, "Connectivity changed = " + isAvailable);
        if (mPlayer != null) {
            mPlayer.setConnectivityStatus(null, isAvailable ? Connectivity.WIRELESS : Connectivity.OFFLINE);
        }

        if (isAvailable) {
            removeMessages(MSG_CHECK_CONNECTIVITY);
        } else {
            sendMessageDelayed(MSG_CHECK_CONNECTIVITY, CHECK_CONNECTIVITY_TIMEOUT);
        }
    }

    /**
     * Switches to STATE_ERROR before notifying, so a listener that reacts by sending a command
     * already finds the error state.
     */
    private void onError(String message) {
        setState(STATE_ERROR);
        notifyError(message);
    }


    /**
     * Starts a login only when a user exists, the player exists, is not logged in, and no attempt
     * is in flight. The flag is set before login and the reset timer is armed, so a silent SDK
     * does not block later attempts.
     */
    private void logIn() {
        final User user = mUserManager.getUser();
        if (user != null) {
            if (mPlayer != null && !mPlayer.isLoggedIn() && !mIsLogging.get()) {
                SpotifyLogger.d(TAG, "Start login");
                sendMessageDelayed(MSG_LOGIN_RESET, RESET_LOGIN_TIMEOUT);
                mIsLogging.set(true);
                mPlayer.login(user.getAccessToken());
            } else {
                if (mPlayer == null) {
                    SpotifyLogger.e(TAG, "Player is null");
                } else if (mPlayer.isLoggedIn()) {
                    SpotifyLogger.i(TAG, "Player already logged in");
                    mIsLogging.set(false);
                } else if (mIsLogging.get()) {
                    SpotifyLogger.i(TAG, "Player already trying to log in");
                }
            }
        }
    }

    /**
     * Atomic because it is set and cleared from SDK callbacks as well as from the looper thread.
     */
    private AtomicBoolean mIsLogging = new AtomicBoolean(false);

    private void sendMessage(int msgId) {
        sendMessage(msgId, null);
    }

    /**
     * Uses mHandler without a null check; sendMessageExt is the variant that copes with a missing
     * handler.
     */
    private void sendMessage(int msgId, Object obj) {
        mHandler.obtainMessage(msgId, obj).sendToTarget();
    }

    private void sendMessageExt(int msgId) {
        sendMessageExt(msgId, null);
    }

    /**
     * The check and the send happen under mLock together, so a message either reaches the live
     * handler or lands in the pending list, even while shutdown is clearing the handler.
     */
    private void sendMessageExt(int msgId, Object obj) {
        synchronized(mLock) {
            if (mHandler == null) {
                addPendingMessage(msgId, obj);
            } else {
                sendMessage(msgId, obj);
            }
        }
    }

    private void sendMessageDelayed(int msgId, int delay) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(msgId), delay);
    }

    private void removeMessages(int msgId) {
        mHandler.removeMessages(msgId);
    }

    private void addPendingMessage(int msgId, Object obj) {
        synchronized(mLock) {
            // The message has no target yet; sendPendingMessages later sends it through
            // mHandler.sendMessage.
            mPendingMessages.add(Message.obtain(null, msgId, obj));
        }

    }

    /**
     * Replays the queued commands in their original order and empties the list. It does nothing
     * while the handler is null.
     */
    private void sendPendingMessages() {
        synchronized(mLock) {
            if (mHandler != null && mPendingMessages.size() > 0) {
                for(Message msg : mPendingMessages) {
                    SpotifyLogger.d(TAG, String.format(Locale.ENGLISH, "Send pending message: %d", msg.what));
                    mHandler.sendMessage(msg);
                }
                mPendingMessages.clear();
            }
        }
    }

    /**
     * With fewer than 15000 units buffered, the message is posted whenever the clock has moved
     * past the last notification; at or above 15000, it is posted at most once per second.
     */
    private void sendOnAudioDataDeliveredMessage(int i) {
        final int size = mAudioBuffer.size();
        int updateTime = size < 15000 ? 0 : 1000;
        if (System.currentTimeMillis() - mOnCachingNotifyTime > updateTime) {
            sendMessage(MSG_ON_SDK_AUDIO_DATA_DELIVERED);
            mOnCachingNotifyTime = System.currentTimeMillis();
        }
    }

    /**
     * A static class holding only a weak reference, so a queued message does not keep the cache
     * object reachable. Every message goes to whichever state is current when it is handled.
     */
    private static final class MessagesHandler extends Handler {
        private WeakReference<SpotifyCache> mSpotifyCache;

        private MessagesHandler(SpotifyCache spotifyCache) {
            mSpotifyCache = new WeakReference<>(spotifyCache);
        }

        public void handleMessage(Message msg) {
            SpotifyCache spotifyCache = mSpotifyCache.get();
            if (spotifyCache != null) {
                spotifyCache.mState.onMessage(msg.what, msg.obj);
            }
        }
    }

    /**
     * Placeholder used until run() enters STATE_INIT. It reports STATE_VOID and ignores every
     * call.
     */
    private static class VoidState
            implements IState {
        @Override
        public int getId() {
            return STATE_VOID;
        }

        @Override
        public void onStart(int prevStateId, Object obj) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onMessage(int msgId, Object obj) {

        }
    }
}
