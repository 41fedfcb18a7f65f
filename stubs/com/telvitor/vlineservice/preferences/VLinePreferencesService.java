// Stand-in for the head unit's audio and car preferences service (com.telvitor.vlineservice/
// .preferences.VLinePreferencesService), which exists only on the car head unit. It keeps the settings the app's calls
// set, per phone application (0 default, 1 CarPlay, 2 Android Auto) where the call names one, and answers from them.
// The binder methods carry the names the app calls them by (vline/VLinePreferencesManager maps each of its calls to
// one); the comments give the meaning.
package com.telvitor.vlineservice.preferences;

import android.os.IBinder;

import com.telvitor.vlineservice.HeadUnitService;

import java.util.HashMap;
import java.util.Map;

public class VLinePreferencesService extends HeadUnitService {

    // per application: "<setting>:<app id>" -> value (booleans as 0/1)
    private final Map<String, Integer> mValues = new HashMap<>();
    private boolean mClimateDisplay;
    private boolean mSystemDenoise;
    private boolean mSystemMediaScanner = true;
    private boolean mRightHandDrive;

    /** A setting of one application as the head unit holds it, e.g. ("mic_gain", 2). */
    public static int value(String setting, int appId) {
        return running().get(setting, appId);
    }

    private static VLinePreferencesService running() {
        return running(VLinePreferencesService.class);
    }

    @Override
    protected IBinder binder() {
        return mBinder;
    }

    private int get(String setting, int appId) {
        Integer value = mValues.get(setting + ":" + appId);
        if (value != null) {
            return value;
        }
        // the head unit's factory settings
        switch (setting) {
            case "mic_gain":
                return 32;
            case "volume":
                return 80;
            case "aec_delay":
                return 40;
            case "aec":
            case "ns":
                return 1;
            default:
                return 0;
        }
    }

    private void set(String setting, int appId, int value) {
        mValues.put(setting + ":" + appId, value);
    }

    private final IVLinePreferences.Stub mBinder = new IVLinePreferences.Stub() {

        // getAECDelay(app) / setAECDelay(app, delay)
        @Override
        public int getOffset(int app) {
            return get("aec_delay", app);
        }

        @Override
        public void setLevelFor(int app, int delay) {
            set("aec_delay", app, delay);
        }

        // getAudioVolume(app) / setAudioVolume(app, volume)
        @Override
        public int getRate(int app) {
            return get("volume", app);
        }

        @Override
        public void setValueFor(int app, int volume) {
            set("volume", app, volume);
        }

        // getMicGain(app) / setMicGain(app, gain)
        @Override
        public int getLevelFor(int app) {
            return get("mic_gain", app);
        }

        @Override
        public void setLevel(int app, int gain) {
            set("mic_gain", app, gain);
        }

        // getNSMode(app) / setNSMode(app, mode)
        @Override
        public int getMode(int app) {
            return get("ns_mode", app);
        }

        @Override
        public void setRate(int app, int mode) {
            set("ns_mode", app, mode);
        }

        // getAECEnabled(app) / setAECEnabled(app, on)
        @Override
        public boolean isPresent(int app) {
            return get("aec", app) != 0;
        }

        @Override
        public void setOptionFlag(int app, boolean on) {
            set("aec", app, on ? 1 : 0);
        }

        // getNSEnabled(app) / setNSEnabled(app, on)
        @Override
        public boolean isEnabledFor(int app) {
            return get("ns", app) != 0;
        }

        @Override
        public void setEnabledFor(int app, boolean on) {
            set("ns", app, on ? 1 : 0);
        }

        // getRecordInput(app) / setRecordInput(app, on)
        @Override
        public boolean isOptionSet(int app) {
            return get("record_input", app) != 0;
        }

        @Override
        public void setOption(int app, boolean on) {
            set("record_input", app, on ? 1 : 0);
        }

        // getFactoryClimateDisplay / setFactoryClimateDisplay
        @Override
        public boolean isMuted() {
            return mClimateDisplay;
        }

        @Override
        public void setMuted(boolean on) {
            mClimateDisplay = on;
        }

        // getSystemDenoiseAudio / setSystemDenoiseAudio
        @Override
        public boolean isAutoGain() {
            return mSystemDenoise;
        }

        @Override
        public void setPowerOn(boolean on) {
            mSystemDenoise = on;
        }

        // getUseSystemMediaScanner / setUseSystemMediaScanner
        @Override
        public boolean isPowerOn() {
            return mSystemMediaScanner;
        }

        @Override
        public void setEnabled(boolean on) {
            mSystemMediaScanner = on;
        }

        // getRightHandDrive / setRightHandDrive
        @Override
        public boolean isLocked() {
            return mRightHandDrive;
        }

        @Override
        public void setAutoMode(boolean on) {
            mRightHandDrive = on;
        }

        // isNeedToShowClimateControlOption: the car has a factory climate display
        @Override
        public boolean isConnected() {
            return true;
        }
    };
}
