// Stand-in for the head unit's base service (com.telvitor.vlineservice/.vbase.VLineVBaseService), which exists only
// on the car head unit. No real hardware: it keeps the state the app's calls set (camera and AirPlay layers, the
// Android Auto and CarPlay switches and screens, the cluster's track info, the boot animation), answers the calls from
// it and sends the session broadcasts the app listens for. The binder methods carry the names the app calls them by
// (vline/VLineVBaseManager maps each of its calls to one); the comments give the meaning.
// The car side (a phone starting Android Auto, an iPhone plugged in, a signal on an AV input) is played by the static
// methods, which a run or test calls as the device would act.
package com.telvitor.vlineservice.vbase;

import android.content.Intent;
import android.os.IBinder;

import com.telvitor.vlineservice.HeadUnitService;

public class VLineVBaseService extends HeadUnitService {

    public static final String ON_AOAP_STATUS = "com.telvitor.vline.intent.ON_AOAP_STATUS";
    public static final String ON_CARPLAY_STATUS = "com.telvitor.vline.intent.ON_CARPLAY_STATUS";
    public static final String ON_AV_IN_STATUS = "com.telvitor.vline.intent.ON_AV_IN_STATUS";
    // status keys: session active, display owned, main audio, active over the wireless link
    public static final int KEY_ACTIVE = 1;
    public static final int KEY_DISPLAY = 2;
    public static final int KEY_MAIN_AUDIO = 3;
    public static final int KEY_ACTIVE_WIRELESS = 6;
    // the AV inputs: 0 HDMI, 1 AV1, 2 AV2
    private static final int INPUTS = 3;

    private boolean mBootAnimation = true;
    private boolean mSleepScheduler;
    private boolean mMediaAllowed = true;
    private final boolean[] mSignal = new boolean[INPUTS];
    // camera layer: the input shown and where (-1: none)
    private int mCamera = -1;
    private final int[] mCameraRect = new int[4];
    private int mAudioInput = -1;
    private int mAvMonitoring;
    // the instrument cluster's track display
    private final String[] mClusterTitles = new String[4];
    private boolean mAirPlay;
    private boolean mAAutoEnabled;
    private boolean mAAutoAutoStartup;
    private boolean mAAutoSession;
    private boolean mAAutoScreen;
    private boolean mCarPlayEnabled;
    private boolean mCarPlayAutoStartup;
    private boolean mIPhone;
    private boolean mCarPlayScreen;

    /** A phone starts (or ends) an Android Auto session, over USB or the wireless link. */
    public static void androidAuto(boolean active, boolean wireless) {
        VLineVBaseService service = running();
        service.mAAutoSession = active;
        if (!active) {
            service.mAAutoScreen = false;
        }
        service.sendStatus(ON_AOAP_STATUS, wireless ? KEY_ACTIVE_WIRELESS : KEY_ACTIVE, active ? 1 : 0);
    }

    /** An iPhone is plugged in (or out); with CarPlay enabled the head unit opens a CarPlay session on it. */
    public static void iPhone(boolean plugged) {
        VLineVBaseService service = running();
        service.mIPhone = plugged;
        if (!plugged) {
            service.mCarPlayScreen = false;
        }
        if (service.mCarPlayEnabled) {
            service.sendStatus(ON_CARPLAY_STATUS, KEY_ACTIVE, plugged ? 1 : 0);
        }
    }

    /** The phone in session takes (or gives back) the main audio: the CarPlay or Android Auto session's status. */
    public static void mainAudio(String statusAction, boolean taken) {
        running().sendStatus(statusAction, KEY_MAIN_AUDIO, taken ? 1 : 0);
    }

    /** A signal appears on (or leaves) AV input 0 (HDMI), 1 (AV1) or 2 (AV2). */
    public static void signal(int input, boolean present) {
        VLineVBaseService service = running();
        service.mSignal[input] = present;
    }

    /** The GROM media mode: whether the head unit lets the app's media play. */
    public static void mediaMode(boolean allowed) {
        running().mMediaAllowed = allowed;
    }

    /** The camera layer the head unit draws: {input, left, top, width, height}, input -1 when none. */
    public static int[] cameraLayer() {
        VLineVBaseService service = running();
        return new int[]{service.mCamera, service.mCameraRect[0], service.mCameraRect[1], service.mCameraRect[2], service.mCameraRect[3]};
    }

    /** The AV input whose audio plays, -1 when none. */
    public static int audioInput() {
        return running().mAudioInput;
    }

    /** What the instrument cluster shows: the four titles the app sent, in its order. */
    public static String[] clusterTitles() {
        return running().mClusterTitles.clone();
    }

    public static boolean isBootAnimationShown() {
        return running().mBootAnimation;
    }

    public static boolean isAirPlayOn() {
        return running().mAirPlay;
    }

    public static boolean isAndroidAutoShown() {
        return running().mAAutoScreen;
    }

    public static boolean isCarPlayShown() {
        return running().mCarPlayScreen;
    }

    public static boolean isAndroidAutoEnabled() {
        return running().mAAutoEnabled;
    }

    public static boolean isCarPlayEnabled() {
        return running().mCarPlayEnabled;
    }

    public static boolean isSleepScheduler() {
        return running().mSleepScheduler;
    }

    private static VLineVBaseService running() {
        return running(VLineVBaseService.class);
    }

    @Override
    protected IBinder binder() {
        return mBinder;
    }

    private static int result(boolean done) {
        return done ? 0 : -1;
    }

    private final IVLineVBase.Stub mBinder = new IVLineVBase.Stub() {

        // startAudioStream(input): plays the input's audio and tells which one; answers the audio channel
        @Override
        public int setIndex(int input) {
            if (input < 0 || input >= INPUTS) {
                return -1;
            }
            mAudioInput = input;
            sendBroadcast(new Intent(ON_AV_IN_STATUS).putExtra("EXTRA_AUDIO_IN_INDEX", input));
            return input;
        }

        @Override
        public int stopAudioStream() {
            int channel = mAudioInput;
            mAudioInput = -1;
            return channel;
        }

        // startCameraStream(input, surface, left, top, width, height): draws the input's video in that area
        @Override
        public int attach(int input, IBinder surface, int left, int top, int width, int height) {
            if (input < 0 || input >= INPUTS) {
                return -1;
            }
            mCamera = input;
            mCameraRect[0] = left;
            mCameraRect[1] = top;
            mCameraRect[2] = width;
            mCameraRect[3] = height;
            return result(mSignal[input]);
        }

        // stopCameraStream
        @Override
        public int getStatus() {
            mCamera = -1;
            return 0;
        }

        // updateCameraLayer(input, left, top, width, height): moves the drawn layer
        @Override
        public int open(int input, int left, int top, int width, int height) {
            if (mCamera < 0) {
                return -1;
            }
            return attach(input, null, left, top, width, height);
        }

        // pingCamera: whether the shown input carries a signal
        @Override
        public int getLevel() {
            return mCamera >= 0 && mSignal[mCamera] ? 1 : 0;
        }

        // countCameras
        @Override
        public int getMode() {
            return INPUTS;
        }

        // isHDMIConnected
        @Override
        public int getHdmiState() {
            return mSignal[0] ? 1 : 0;
        }

        @Override
        public int getTouchScreenState() {
            return 1;
        }

        // startAirPlay(on): starts or stops the AirPlay receiver
        @Override
        public int apply(boolean on) {
            mAirPlay = on;
            return 0;
        }

        // getAVMonitoring
        @Override
        public int getState() {
            return mAvMonitoring;
        }

        // getMediaState: the GROM media mode is on
        @Override
        public boolean isReady() {
            return mMediaAllowed;
        }

        // grantScreenFocus
        @Override
        public boolean hasSession() {
            return true;
        }

        // isAirPlayStarted
        @Override
        public boolean isOpen() {
            return mAirPlay;
        }

        // getAAutoAutoStartup
        @Override
        public boolean isActive() {
            return mAAutoAutoStartup;
        }

        // getAAutoEnabled
        @Override
        public boolean isRunning() {
            return mAAutoEnabled;
        }

        // getAAutoStarted: an Android Auto session runs
        @Override
        public boolean isBusy() {
            return mAAutoSession;
        }

        // getCarPlayAutoStartup
        @Override
        public boolean isPaused() {
            return mCarPlayAutoStartup;
        }

        // getCarPlayEnabled
        @Override
        public boolean isLocked() {
            return mCarPlayEnabled;
        }

        // getIPhoneConnection
        @Override
        public boolean isValid() {
            return mIPhone;
        }

        // getCarPlayState: the CarPlay screen is shown
        @Override
        public boolean isConnected() {
            return mCarPlayScreen;
        }

        // getAAutoUIState: the Android Auto screen is shown
        @Override
        public boolean isSilent() {
            return mAAutoScreen;
        }

        // showFactoryScreen
        @Override
        public void start() {
        }

        // startScreenDescriptor / endScreenDescriptor: the touch zones of a screen, kept by the head unit
        @Override
        public void selectChannel(int channel) {
        }

        @Override
        public void reset() {
        }

        // onOSLoaded
        @Override
        public void connect() {
        }

        // exitBootAnimation
        @Override
        public void finish() {
            mBootAnimation = false;
        }

        // setUseSleepScheduler
        @Override
        public void setVisible(boolean on) {
            mSleepScheduler = on;
        }

        // sendCurrentTrackTitle(title, ...): the cluster's text lines
        @Override
        public void setCredentials(String title, String line2, String line3, String line4) {
            mClusterTitles[0] = title;
            mClusterTitles[1] = line2;
            mClusterTitles[2] = line3;
            mClusterTitles[3] = line4;
        }

        // sendCurrentTrack(number, album, artist) and sendCurrentTrackTime(seconds, minutes, hours, total seconds,
        // total minutes, total hours): the cluster's counters, drawn by the head unit and not asked back
        @Override
        public void setPosition(int number, int album, int artist) {
        }

        @Override
        public void configure(int a0, int a1, int a2, int a3, int a4, int a5) {
        }

        // addZoneSelection / addZone: touch zones of the screen descriptor
        @Override
        public void setRegion(int a0, int a1, int a2, int a3, int a4, int a5) {
        }

        @Override
        public void setOffset(int a0, int a1) {
        }

        // setAAutoAutoStartup
        @Override
        public void setShuffle(boolean on) {
            mAAutoAutoStartup = on;
        }

        // setAAutoEnabled
        @Override
        public void setEnabled(boolean on) {
            mAAutoEnabled = on;
        }

        // setCarPlayAutoStartup
        @Override
        public void setRecording(boolean on) {
            mCarPlayAutoStartup = on;
        }

        // setCarPlayEnabled
        @Override
        public void setAutoMode(boolean on) {
            mCarPlayEnabled = on;
        }

        // setCarPlayState: shows the CarPlay screen; only with an iPhone in session
        @Override
        public void setMuted(boolean shown) {
            mCarPlayScreen = shown && mIPhone && mCarPlayEnabled;
        }

        // setAAutoUIState: shows the Android Auto screen; only with a session running
        @Override
        public void setLooping(boolean shown) {
            mAAutoScreen = shown && mAAutoSession && mAAutoEnabled;
        }

        // setAVMonitoring
        @Override
        public void setLevel(int value) {
            mAvMonitoring = value;
        }
    };
}
