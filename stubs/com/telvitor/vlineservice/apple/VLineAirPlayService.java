// Stand-in for the head unit's AirPlay receiver service (com.telvitor.vlineservice/.apple.VLineAirPlayService), which
// exists only on the car head unit. It keeps the receiver's state (on, the screen area the app gives it), acts on the
// control events the app sends and reports sessions, play state and track info of the sending device to the listeners
// the app adds. The binder methods carry the names the app calls them by (vline/VLineAirPlayManager); the comments
// give the meaning. The sending side (an iPhone that starts streaming) is played by connectSender/disconnectSender.
package com.telvitor.vlineservice.apple;

import android.os.IBinder;
import android.os.RemoteException;

import com.telvitor.media.IMediaControl;
import com.telvitor.vlineservice.HeadUnitService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VLineAirPlayService extends HeadUnitService {

    // play states as the receiver reports them
    private static final int STOPPED = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;

    private final List<IAirPlayServiceListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mEnabled = true;
    private boolean mScreenShown;
    private final int[] mScreen = new int[4];
    private boolean mVideo;
    private List<String[]> mTracks;
    private int mIndex;
    private int mState = STOPPED;

    /** An iPhone starts streaming to the receiver: video (screen mirroring) or audio only, with these tracks {title, album, artist}. */
    public static void connectSender(boolean video, String[]... tracks) {
        VLineAirPlayService service = running();
        service.mVideo = video;
        service.mTracks = new ArrayList<>(Arrays.asList(tracks));
        service.mIndex = 0;
        service.mState = PLAYING;
        service.reportSessions();
        service.reportTrack();
        service.reportState();
    }

    /** The sender stops streaming. */
    public static void disconnectSender() {
        VLineAirPlayService service = running();
        service.mTracks = null;
        service.mVideo = false;
        service.mState = STOPPED;
        service.reportSessions();
        service.reportState();
    }

    /** The area the receiver draws its screen in, {left, top, width, height}, or null while hidden. */
    public static int[] screen() {
        VLineAirPlayService service = running();
        return service.mScreenShown ? service.mScreen.clone() : null;
    }

    /** The sender's play state: 0 stopped, 1 playing, 2 paused. */
    public static int state() {
        return running().mState;
    }

    private static VLineAirPlayService running() {
        return running(VLineAirPlayService.class);
    }

    @Override
    protected IBinder binder() {
        return mBinder;
    }

    private void reportSessions() {
        final int video = mVideo ? 1 : 0;
        final int audio = mTracks != null ? 1 : 0;
        report(mListeners, new Report<IAirPlayServiceListener>() {
            @Override
            public void to(IAirPlayServiceListener listener) throws RemoteException {
                listener.onStatusChanged(video, audio);
            }
        });
    }

    private void reportState() {
        final int state = mState;
        report(mListeners, new Report<IAirPlayServiceListener>() {
            @Override
            public void to(IAirPlayServiceListener listener) throws RemoteException {
                listener.onPlaybackChanged(state, 0, 0);
            }
        });
    }

    private void reportTrack() {
        final String[] track = mTracks.get(mIndex);
        report(mListeners, new Report<IAirPlayServiceListener>() {
            @Override
            public void to(IAirPlayServiceListener listener) throws RemoteException {
                listener.onTrackInfoChanged(track[0], track[1], track[2]);
            }
        });
    }

    private final IAirPlayService.Stub mBinder = new IAirPlayService.Stub() {

        // onEvent(origin, event): a control event of the app's player (IMediaControl.MEDIA_CONTROL_EVENT)
        @Override
        public int getState(int origin, int event) {
            if (mTracks == null || event < 0 || event >= IMediaControl.MEDIA_CONTROL_EVENT.values().length) {
                return -1;
            }
            switch (IMediaControl.MEDIA_CONTROL_EVENT.values()[event]) {
                case MEDIA_CONTROL_PLAY:
                    mState = PLAYING;
                    break;
                case MEDIA_CONTROL_PAUSE:
                    mState = PAUSED;
                    break;
                case MEDIA_CONTROL_STOP:
                    mState = STOPPED;
                    break;
                case MEDIA_CONTROL_NEXT_TRACK:
                    mIndex = (mIndex + 1) % mTracks.size();
                    reportTrack();
                    return 0;
                case MEDIA_CONTROL_PREV_TRACK:
                    mIndex = (mIndex + mTracks.size() - 1) % mTracks.size();
                    reportTrack();
                    return 0;
                default:
                    return -1;
            }
            reportState();
            return 0;
        }

        // isAirPlayConnected: the receiver runs
        @Override
        public boolean isRunning() {
            return mEnabled;
        }

        @Override
        public boolean enable() {
            mEnabled = true;
            return true;
        }

        @Override
        public boolean disable() {
            mEnabled = false;
            return false;
        }

        // showAirPlayScreen(show, left, top, width, height)
        @Override
        public int configure(boolean show, int left, int top, int width, int height) {
            mScreenShown = show && mEnabled;
            mScreen[0] = left;
            mScreen[1] = top;
            mScreen[2] = width;
            mScreen[3] = height;
            return mScreenShown == show ? 0 : -1;
        }

        @Override
        public void registerListener(IAirPlayServiceListener listener) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }

        @Override
        public void unregisterListener(IAirPlayServiceListener listener) {
            mListeners.remove(listener);
        }
    };
}
