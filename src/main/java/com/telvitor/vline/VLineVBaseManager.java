/*
 * Wraps a bound connection to a remote service, reached through the IVLineVBase binder interface,
 * and exposes it as plain Java calls. The constructor starts an asynchronous bind, and the shared
 * mService field stays null until the system calls onServiceConnected. That callback fills the
 * field, announces the connection with a broadcast and pushes the stored sleep scheduler
 * preference to the service. Each public call then follows one pattern: when mService is set it
 * forwards its arguments to one binder method and logs any RemoteException; otherwise it logs a
 * warning. In both failure cases it returns a fixed default. close() unbinds and clears the shared
 * state.
 */
package com.telvitor.vline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telvitor.utils.Logger;
import com.telvitor.vlineservice.vbase.IVLineVBase;

/**
 * Final, with a package-private constructor and close(), so only code in com.telvitor.vline can
 * create an instance and end its binding.
 */
public final class VLineVBaseManager {

    private static final String TAG = "VLineVBaseManager";
    /**
     * Extra key for the boolean carried by the connection broadcast. It is private, so receivers
     * outside this class must repeat the literal string.
     */
    private static final String CONNECTION_STATUS = "CONNECTION_STATUS";

    /**
     * Combined with the package name in the constructor to form an explicit ComponentName.
     */
    private static final String SERVICE_CLASS = "com.telvitor.vlineservice.vbase.VLineVBaseService";

    /**
     * Action of the broadcast sent from onServiceConnected with CONNECTION_STATUS set to true. No
     * broadcast is sent when the service disconnects.
     */
    public static final String ON_SERVICE_CONNECTION_STATUS_CHANGED = "com.telvitor.vlineservice.vbase.action.ON_SERVICE_CONNECTION_STATUS_CHANGED";
    /**
     * Set to null by close(). The connection callbacks read it to send the broadcast and to open
     * the default preferences.
     */
    private Context mContext;
    /**
     * Binder proxy shared by every public call. It is null before the first connection, after an
     * unexpected disconnect and after close(), and each public method tests it before calling out.
     */
    private IVLineVBase mService = null;

    VLineVBaseManager(Context context) {
        mContext = context;
        // The action is the interface's class name, while setComponent makes the intent explicit,
        // so the bind goes to exactly that service class.
        final Intent serviceIntent = new Intent(IVLineVBase.class.getName());
        final ComponentName componentName = new ComponentName("com.telvitor.vlineservice", SERVICE_CLASS);
        serviceIntent.setComponent(componentName);
        // bindService returns before the connection exists, so mService is still null here and
        // calls made right after construction take the not-attached branch. BIND_AUTO_CREATE
        // starts the service if it is not running. mConnection is already set although it is
        // declared below, because Java runs field initializers before the constructor body.
        mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    void close() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // close() is meant to run once per instance.
        mContext.unbindService(mConnection);
        mContext = null;
        // With mService null, later public calls return their defaults instead of reaching the
        // service.
        mService = null;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        // Key read from the default shared preferences on each connection; a missing entry counts
        // as false.
        private static final String VLINE_USE_SLEEP_SCHEDULER_KEY = "use_sleep_scheduler";

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d(TAG, "Service connected");
            // asInterface wraps the raw binder in an IVLineVBase proxy. The field is set before
            // the broadcast goes out, so a receiver that calls isConnected() sees true.
            mService = IVLineVBase.Stub.asInterface(service);
            Intent intent = new Intent(ON_SERVICE_CONNECTION_STATUS_CHANGED);
            intent.putExtra(CONNECTION_STATUS, true);
            mContext.sendBroadcast(intent);
            // Pass the stored sleep scheduler preference on to the freshly bound service
            boolean useSleepScheduler = PreferenceManager.getDefaultSharedPreferences(mContext).
                    getBoolean(VLINE_USE_SLEEP_SCHEDULER_KEY, false);
            // Uses the same remote method as setUseSleepScheduler, so the service is brought in
            // line with the stored setting every time it connects.
            try {
                mService.setVisible(useSleepScheduler);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the proxy is dropped and the binding stays registered, so Android may call
            // onServiceConnected again when the service restarts. That repeats the broadcast and
            // the preference push.
            mService = null;
            Logger.d(TAG, "Service has unexpectedly disconnected");
        }
    };

    /**
     * True only between onServiceConnected and the next disconnect or close(). A true result does
     * not ensure the next remote call succeeds, because the remote process can die in between.
     */
    public boolean isConnected() {
        return mService != null;
    }

    public static final String STATUS_KEY = "com.telvitor.vline.STATUS_KEY";
    public static final String STATUS_VALUE = "com.telvitor.vline.STATUS_VALUE";

    /**
     * Public integer codes running 1 to 6. They are not declared in numeric order: ACTIVE_WIRELESS
     * is 6.
     */
    public static final int STKEY_ACTIVE = 1;
    public static final int STKEY_ACTIVE_WIRELESS = 6;
    public static final int STKEY_DISPLAY = 2;
    public static final int STKEY_MAIN_AUDIO = 3;
    public static final int STKEY_SPEECH_AUDIO = 4;
    public static final int STKEY_SYSTEM_AUDIO = 5;

    public static final String ON_IAP_STATUS = "com.telvitor.vline.intent.ON_IAP_STATUS";
    public static final String ON_AOAP_STATUS = "com.telvitor.vline.intent.ON_AOAP_STATUS";
    public static final String ON_AV_IN_STATUS = "com.telvitor.vline.intent.ON_AV_IN_STATUS";

    public static final String ON_CARPLAY_STATUS = "com.telvitor.vline.intent.ON_CARPLAY_STATUS";

    public static final String EXTRA_AUDIO_IN_INDEX = "EXTRA_AUDIO_IN_INDEX";

    /**
     * Passes index unchanged to setIndex and returns the number the service gives back. -1 is
     * returned both when unbound and when the call throws, so a -1 from the service looks the same
     * to the caller.
     */
    public int startAudioStream(int index) {
        int channelNumber = -1;

        if (mService != null) {
            try {
                channelNumber = mService.setIndex(index);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return channelNumber;
    }

    /**
     * Same shape as startAudioStream: the remote result, or -1 on either failure path.
     */
    public int stopAudioStream() {
        int channelNumber = -1;

        if (mService != null) {
            try {
                channelNumber = mService.stopAudioStream();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return channelNumber;
    }

    /**
     * Unlike most getters here, the fallback is true. When unbound, or when isReady throws, the
     * caller is told true.
     */
    public boolean getMediaState() {
        if (mService != null) {
            try {
                return mService.isReady();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return true;
    }

    /**
     * The six integers reach attach unchanged and in the same order. The return inside try hands
     * back the remote result; on RemoteException, result stays -1.
     */
    public int startCameraStream(int id, IBinder surface, int position, int x1, int y1, int x2) {
        int result = -1;

        if (mService != null) {
            try {
                result = mService.attach(id, surface, position, x1, y1, x2);
                return result;
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return result;
    }

    /**
     * Returns the value of the service's getStatus call, or -1 when unbound or when the call
     * throws.
     */
    public int stopCameraStream() {
        int result = -1;

        if (mService != null) {
            try {
                result = mService.getStatus();
                return result;
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return result;
    }

    /**
     * left, top, width and height are passed to open without range checks; -1 marks both failure
     * paths.
     */
    public int updateCameraLayer(int id, int left, int top, int width, int height) {
        int result = -1;

        if (mService != null) {
            try {
                result = mService.open(id, left, top, width, height);
                return result;
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return result;
    }

    /**
     * A void wrapper, so the caller cannot learn whether start reached the service. Both failure
     * paths only log.
     */
    public void showFactoryScreen() {
        if (mService != null) {
            try {
                mService.start();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * ch is forwarded to selectChannel without validation.
     */
    public void startScreenDescriptor(int ch) {
        if (mService != null) {
            try {
                mService.selectChannel(ch);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Calls reset on the service; like the other void wrappers, failures are only logged.
     */
    public void endScreenDescriptor() {
        if (mService != null) {
            try {
                mService.reset();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Returns the service's getLevel value, or -1 when unbound or when the call fails.
     */
    public int pingCamera() {
        int res = -1;

        if (mService != null) {
            try {
                res = mService.getLevel();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * Falls back to 0 rather than -1, so an unbound manager reports zero from countCameras.
     */
    public int countCameras() {
        int res = 0;

        if (mService != null) {
            try {
                res = mService.getMode();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * Forwards to the service's connect method. Nothing is queued while unbound, so a call made
     * before onServiceConnected is lost.
     */
    public void onOSLoaded() {
        if (mService != null) {
            try {
                mService.connect();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Forwards to finish; like onOSLoaded, it has no effect if the bind has not completed yet.
     */
    public void exitBootAnimation() {
        if (mService != null) {
            try {
                mService.finish();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Returns hasSession's answer, or false when unbound or when the call fails.
     */
    public boolean grantScreenFocus() {
        boolean res = false;

        if (mService != null) {
            try {
                res = mService.hasSession();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * Changes only the service's state; the preference under use_sleep_scheduler is not written
     * here. The next onServiceConnected therefore pushes the stored value again unless the caller
     * also updates that preference.
     */
    public void setUseSleepScheduler(boolean useSleepScheduler) {
        if (mService != null) {
            try {
                mService.setVisible(useSleepScheduler);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Returns an int rather than a boolean: whatever getHdmiState yields, or -1 on either failure
     * path.
     */
    public int isHDMIConnected() {
        int res = -1;

        if (mService != null) {
            try {
                res = mService.getHdmiState();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * The remote method shares this wrapper's name; -1 is returned when unbound or on
     * RemoteException.
     */
    public int getTouchScreenState() {
        int res = -1;

        if (mService != null) {
            try {
                res = mService.getTouchScreenState();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * Forwards all four strings to setCredentials in the same order.
     */
    public void sendCurrentTrackTitle(String trackTitle, String extra1, String extra2, String extra3) {
        if (mService != null) {
            try {
                mService.setCredentials(trackTitle, extra1, extra2, extra3);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * pos, id and total reach setPosition unchanged and in order.
     */
    public void sendCurrentTrack(int pos, int id, int total) {
        if (mService != null) {
            try {
                mService.setPosition(pos, id, total);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * The six time fields go to configure in order; no arithmetic or range checks happen here.
     */
    public void sendCurrentTrackTime(int pos, int ltsec, int rtsec, int msec, int ltmin, int rtmin) {
        if (mService != null) {
            try {
                mService.configure(pos, ltsec, rtsec, msec, ltmin, rtmin);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * i through i5 are forwarded by position to setRegion, so swapped arguments at a call site are
     * not caught here.
     */
    public void addZoneSelection(int i, int i1, int i2, int i3, int i4, int i5) {
        if (mService != null) {
            try {
                mService.setRegion(i, i1, i2, i3, i4, i5);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Passes both integers to setOffset in the same order.
     */
    public void addZone(int i, int i1) {
        if (mService != null) {
            try {
                mService.setOffset(i, i1);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * The boolean goes to apply and its int result comes back, or -1 on both failure paths.
     */
    public int startAirPlay(boolean airPlay) {
        int res = -1;

        if (mService != null) {
            try {
                res = mService.apply(airPlay);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * Reads isOpen; false when unbound or on failure.
     */
    public boolean isAirPlayStarted() {
        boolean res = false;

        if (mService != null) {
            try {
                res = mService.isOpen();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * Defaults to true, like getAAutoEnabled, while the other boolean getters default to false. A
     * disconnected manager therefore reports these two settings as on.
     */
    public boolean getAAutoAutoStartup() {
        boolean res = true;

        if (mService != null) {
            try {
                res = mService.isActive();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * Each setter here pairs with a getter that calls a different remote method. For example, this
     * one writes through setShuffle, while getAAutoAutoStartup reads isActive.
     */
    public void setAAutoAutoStartup(boolean flag) {
        if (mService != null) {
            try {
                mService.setShuffle(flag);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    public boolean getAAutoEnabled() {
        boolean res = true;

        if (mService != null) {
            try {
                // Only this pair and the AV monitoring pair log a debug line before the remote
                // call.
                Log.d(TAG, "getAAutoEnabled()");
                res = mService.isRunning();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    public void setAAutoEnabled(boolean flag) {
        if (mService != null) {
            try {
                Log.d(TAG, "setAAutoEnabled()");
                mService.setEnabled(flag);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Reads isBusy; false when unbound or on failure.
     */
    public boolean getAAutoStarted() {
        boolean res = false;

        if (mService != null) {
            try {
                res = mService.isBusy();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * Reads isPaused; false on either failure path.
     */
    public boolean getCarPlayAutoStartup() {
        boolean res = false;

        if (mService != null) {
            try {
                res = mService.isPaused();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * Writes through setRecording; its getter, getCarPlayAutoStartup, reads isPaused.
     */
    public void setCarPlayAutoStartup(boolean flag) {
        if (mService != null) {
            try {
                mService.setRecording(flag);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Reads isLocked and reports false while unbound.
     */
    public boolean getCarPlayEnabled() {
        boolean res = false;

        if (mService != null) {
            try {
                res = mService.isLocked();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * Writes through setAutoMode; getCarPlayEnabled reads the value back through isLocked.
     */
    public void setCarPlayEnabled(boolean flag) {
        if (mService != null) {
            try {
                mService.setAutoMode(flag);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Returns isValid's answer. A disconnected manager reports false, indistinguishable from a
     * real false.
     */
    public boolean getIPhoneConnection() {
        boolean res = false;

        if (mService != null) {
            try {
                res = mService.isValid();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return res;
    }

    /**
     * Reads isConnected on the remote side, which differs from this class's own isConnected():
     * that one only checks for the local proxy.
     */
    public boolean getCarPlayState() {
        boolean res = false;

        if (mService != null) {
            try {
                res = mService.isConnected();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * Writes through setMuted; getCarPlayState reads back through isConnected.
     */
    public void setCarPlayState(boolean flag) {
        if (mService != null) {
            try {
                mService.setMuted(flag);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Reads isSilent; false on either failure path.
     */
    public boolean getAAutoUIState() {
        boolean res = false;

        if (mService != null) {
            try {
                res = mService.isSilent();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
        return res;
    }

    /**
     * Writes through setLooping; getAAutoUIState reads back through isSilent.
     */
    public void setAAutoUIState(boolean flag) {
        if (mService != null) {
            try {
                mService.setLooping(flag);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }

    /**
     * Values returned by getAVMonitoring and meant for setAVMonitoring. The setter does not check
     * its argument against them, so any int reaches setLevel.
     */
    public static final int MONITORING_DISABLED = 0;
    public static final int MONITORING_AV0 = 1;
    public static final int MONITORING_AV1 = 2;

    public int getAVMonitoring() {
        // Starts at MONITORING_DISABLED, so both failure paths report monitoring as off (0).
        int res = MONITORING_DISABLED;

        if (mService != null) {
            try {
                Log.d(TAG, "getAVMonitoring()");
                // Whatever int getState returns is passed through, even one outside the three
                // constants.
                res = mService.getState();
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }

        return res;
    }

    public void setAVMonitoring(int value) {
        if (mService != null) {
            try {
                Log.d(TAG, "setAVMonitoring()");
                // value is sent unchanged to setLevel, the same remote method pingCamera's
                // counterpart getLevel does not share; failures are only logged.
                mService.setLevel(value);
            } catch (RemoteException e) {
                Logger.e(TAG, "RemoteException: " + e);
            }
        } else {
            Log.w(TAG, "Proxy not attached to service");
        }
    }
}
