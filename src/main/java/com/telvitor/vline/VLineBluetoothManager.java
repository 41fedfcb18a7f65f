/*
 * Wraps a bound IVLineBluetooth proxy so callers can make A2DP sink, PAN, waa and wcp Bluetooth
 * calls as plain method calls. The constructor starts an asynchronous bind. When it completes,
 * onServiceConnected stores the proxy in mService, replays a deferred a2dpsinkConnectClient call
 * if one was requested, and broadcasts ON_SERVICE_CONNECTION_STATUS_CHANGED. Each forwarding
 * method checks mService first and returns false, null or 0 (or does nothing) when it is unset or
 * the remote call throws RemoteException. close() unbinds and clears the context and proxy, after
 * which every call takes the unbound fallback path.
 */
package com.telvitor.vline;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.telvitor.utils.Logger;
import com.telvitor.vlineservice.bluetooth.IVLineBluetooth;

@SuppressWarnings("JavaDoc")
public final class VLineBluetoothManager {

    /**
     * Class name inside VLineManager.VLINE_SERVICE_PACKAGE; the constructor joins the two into the
     * explicit component it binds to.
     */
    private static final String SERVICE_CLASS = "com.telvitor.vlineservice.bluetooth.VLineBluetoothService";
    private static final String TAG = "VLineBluetoothManager";
    /**
     * Action of the broadcast sent from onServiceConnected; the CONNECTION_STATUS extra is only
     * ever put as true in this class, and nothing is broadcast on disconnect.
     */
    public static final String ON_SERVICE_CONNECTION_STATUS_CHANGED = "com.telvitor.vlineservice.action.ON_SERVICE_CONNECTION_STATUS_CHANGED";
    public static final String CONNECTION_STATUS = "CONNECTION_STATUS";

    /** Bluetooth A2DP SINK Manager specific fields */

    public static final String ON_A2DPSINK_CONNECTION_STATUS_CHANGED = "com.telvitor.vlineservice.action.ON_A2DPSINK_CONNECTION_STATUS_CHANGED";
    public static final String ON_A2DPSINK_PLAY_POS_CHANGED = "com.telvitor.vlineservice.action.ON_A2DPSINK_PLAY_POS_CHANGED";
    /**
     * The action string reads PLAYSTATUS without the underscore used in the field name, so match
     * on this constant rather than retyping the string.
     */
    public static final String ON_A2DPSINK_PLAY_STATUS_CHANGED = "com.telvitor.vlineservice.action.ON_A2DPSINK_PLAYSTATUS_CHANGED";
    public static final String ON_A2DPSINK_TRACK_CHANGED = "com.telvitor.vlineservice.action.ON_A2DPSINK_TRACK_CHANGED";
    public static final String PLAY_STATUS = "PLAY_STATUS";

    /**
     * Extra keys for track metadata, song position and track count, to pair with the A2DP sink
     * action strings above.
     */
    public static final String TRACK_ALBUM = "TRACK_ALBUM";
    public static final String TRACK_ARTIST = "TRACK_ARTIST";
    public static final String TRACK_DURATION = "TRACK_DURATION";
    public static final String TRACK_GENRE = "TRACK_GENRE";
    public static final String TRACK_NUM = "TRACK_NUM";
    public static final String TRACK_TITLE = "TRACK_TITLE";
    public static final String SONG_POS = "SONG_POS";
    public static final String NUM_TRACKS = "NUM_TRACKS";

    /**
     * Play status codes cover 0 to 4 with no gaps, with stopped as 0.
     */
    public static final int PLAYSTATUS_FWD_SEEK = 3;
    public static final int PLAYSTATUS_PAUSED = 2;
    public static final int PLAYSTATUS_PLAYING = 1;
    public static final int PLAYSTATUS_REV_SEEK = 4;
    public static final int PLAYSTATUS_STOPPED = 0;

    /** Bluetooth WCP state values */
    public static final int WCPSTATE_BT_CONNECTED =								2;
    /**
     * WCP states run 0 to 4 in the order disconnected, connecting, BT connected, connected, error;
     * the 0 fallback in wcpGetState and waaGetState equals WCPSTATE_DISCONNECTED.
     */
    public static final int WCPSTATE_CONNECTED =								3;
    public static final int WCPSTATE_CONNECTING =								1;
    public static final int WCPSTATE_DISCONNECTED =								0;
    public static final int WCPSTATE_ERROR =								    4;

    /**
     * Set by the constructor and nulled by close(); onServiceConnected sends its broadcast through
     * it.
     */
    private Context mContext;
    /**
     * Set when a2dpsinkConnectClient could not reach the service; read and reset once in
     * onServiceConnected.
     */
    private boolean mPendingConnectClient = false;
    /**
     * Null until the bind completes and again after close(); every public method tests it before
     * making a remote call.
     */
    private IVLineBluetooth mService;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.d(TAG, "Service connected");
            mService = IVLineBluetooth.Stub.asInterface(service);
            // The flag is reset only after the replay returns, so a replay that fails and sets the
            // flag again is not retried on a later connect.
            if (mPendingConnectClient) {
                a2dpsinkConnectClient();
                mPendingConnectClient = false;
            }
            // Sent after the pending replay, so receivers reacting to it already find mService
            // set.
            Intent intent = new Intent(VLineBluetoothManager.ON_SERVICE_CONNECTION_STATUS_CHANGED);
            intent.putExtra(VLineBluetoothManager.CONNECTION_STATUS, true);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.d(TAG, "Service has unexpectedly disconnected");

        }
    };

    /**
     * Package-private, so instances are created inside the package, as VLineManager does; the bind
     * is asynchronous, so calls made right after construction return their fallbacks.
     */
    VLineBluetoothManager(Context context) {
        mContext = context;
        // Attempt to connect to the service
        Intent i = new Intent(IVLineBluetooth.class.getName());
        // Recent Android releases reject implicit intents for bindService, so the component is set
        // explicitly; the action is the AIDL interface name.
        i.setComponent(new ComponentName(VLineManager.VLINE_SERVICE_PACKAGE, SERVICE_CLASS));
        // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while this
        // binding exists.
        mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns the service's isPlaying() result; false also means no proxy or a RemoteException,
     * and callers cannot tell these apart.
     */
    public boolean a2dpsinkAbandon() {
        if (mService != null) {
            try {
                return mService.isPlaying();
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Returns the service's isRinging() result. On RemoteException or with no proxy, control falls
     * through to set mPendingConnectClient and return false, so onServiceConnected runs this
     * method again once bound.
     */
    public boolean a2dpsinkConnectClient() {
        if (mService != null) {
            try {
                return mService.isRinging();
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
            }
        } else {
            Log.w(TAG, "Proxy not attached to service.");
        }

        // Remember pending option for later
        Log.d(TAG, "Add pending command ConnectClient.");
        mPendingConnectClient = true;
        return false;
    }

    /**
     * Forwards value to setVoiceEnabled and returns its result; false with no proxy or on
     * RemoteException.
     */
    public boolean a2dpsinkFastForward(boolean value) {
        if (mService != null) {
            try {
                return mService.setVoiceEnabled(value);
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Returns the service's isBusy() result, with the same false fallback.
     */
    public boolean a2dpsinkIsConnected() {
        if (mService != null) {
            try {
                return mService.isBusy();
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Returns the service's isHeadsetOn() result, with the same false fallback.
     */
    public boolean a2dpsinkNextTrack() {
        if (mService != null) {
            try {
                return mService.isHeadsetOn();
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Returns the service's isScanning() result, with the same false fallback.
     */
    public boolean a2dpsinkPause() {
        if (mService != null) {
            try {
                return mService.isScanning();
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Asks the service's isConnected(), unlike this class's isConnected(), which only checks
     * whether a proxy is held.
     */
    public boolean a2dpsinkPlay() {
        if (mService != null) {
            try {
                return mService.isConnected();
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Returns the service's isMuted() result, with the same false fallback.
     */
    public boolean a2dpsinkPlayPause() {
        if (mService != null) {
            try {
                return mService.isMuted();
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Returns the service's isCalling() result, with the same false fallback.
     */
    public boolean a2dpsinkPrevTrack() {
        if (mService != null) {
            try {
                return mService.isCalling();
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Forwards value to setMuteState and returns its result; false with no proxy or on
     * RemoteException.
     */
    public boolean a2dpsinkRewind(boolean value) {
        if (mService != null) {
            try {
                return mService.setMuteState(value);
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Forwards value to setAutoConnect and returns its result, with the same false fallback.
     */
    public boolean a2dpsinkSetAutoDisconnect(boolean value) {
        if (mService != null) {
            try {
                return mService.setAutoConnect(value);
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Returns the service's isAnswering() result, with the same false fallback.
     */
    public boolean a2dpsinkStop() {
        if (mService != null) {
            try {
                return mService.isAnswering();
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * unbindService does not trigger onServiceDisconnected, so the proxy is cleared here directly.
     * Call it at most once, because a second call dereferences the nulled mContext.
     */
    void close() {
        mContext.unbindService(mConnection);
        mContext = null;
        mService = null;
    }

    /**
     * True once onServiceConnected has stored a proxy, until close(); it makes no remote call.
     */
    public boolean isConnected() {
        return mService != null;
    }

    /**
     * The BluetoothDevice is parcelled across to the service's connect(); false with no proxy or
     * on RemoteException.
     */
    public boolean panConnectNAP(BluetoothDevice bluetoothdevice) {
        if (mService != null) {
            try {
                return mService.connect(bluetoothdevice);
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Sends the device to the service's disconnect() and returns its result, with the same false
     * fallback.
     */
    public boolean panDisconnectNAP(BluetoothDevice bluetoothdevice) {
        if (mService != null) {
            try {
                return mService.disconnect(bluetoothdevice);
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Passes the whole address array to addDevices in one remote call.
     */
    public boolean panSetNAPAutoconnect(String[] addresses) {
        if (mService != null) {
            try {
                return mService.addDevices(addresses);
            } catch (RemoteException e) {
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service");
        return false;
    }

    /**
     * Returns the result of the service's renameDevice(address); both failure paths log a warning
     * and return false.
     */
    public boolean waaConnectToDevice(String address) {
        if (mService != null) {
            try {
                return mService.renameDevice(address);
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
                return false;
            }
        } else {
            Log.w(TAG, "Proxy not attached to service.");
            return false;
        }
    }

    /**
     * Returns the service's isDeviceConnected(address) result; false with no proxy or on
     * RemoteException.
     */
    public boolean waaDisconnect(String address) {
        if (mService != null) {
            try {
                return mService.isDeviceConnected(address);
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
                return false;
            }
        } else {
            Log.w(TAG, "Proxy not attached to service.");
            return false;
        }
    }

    /**
     * Forwards value to setMicMute; failures are only logged, so the caller gets no signal that
     * the call did not reach the service.
     */
    public void waaEnableAutoconnect(boolean value) {
        if (mService != null) {
            try {
                mService.setMicMute(value);
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
            }
        } else {
            Log.w(TAG, "Proxy not attached to service.");
        }
    }

    /**
     * Returns the service's getDeviceName() result, or null with no proxy or on RemoteException.
     */
    public String waaGetDeviceAddress() {
        if (mService != null) {
            try {
                return mService.getDeviceName();
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
                return null;
            }
        } else {
            Log.w(TAG, "Proxy not attached to service.");
            return null;
        }
    }

    /**
     * Returns getProfileState(address); 0 with no proxy or on RemoteException, which equals
     * WCPSTATE_DISCONNECTED.
     */
    public int waaGetState(String address) {
        if (mService != null) {
            try {
                return mService.getProfileState(address);
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
                return 0;
            }
        } else {
            Log.w(TAG, "Proxy not attached to service.");
            return 0;
        }
    }

    /**
     * Returns the service's isEnabled() result, with a false fallback.
     */
    public boolean waaIsAutoconnectEnabled() {
        if (mService != null) {
            try {
                return mService.isEnabled();
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
                return false;
            }
        } else {
            Log.w(TAG, "Proxy not attached to service.");
            return false;
        }
    }

    /**
     * Returns the service's removePairing(address) result; the RemoteException path returns inside
     * the catch and does not reach the final warning.
     */
    public boolean wcpConnectToDevice(String address) {
        if (mService != null) {
            try {
                return mService.removePairing(address);
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
                return false;
            }
        }
        Log.w(TAG, "Proxy not attached to service.");
        return false;
    }

    /**
     * Returns the service's hasBondedDevice(address) result, with a false fallback.
     */
    public boolean wcpDisconnect(String address) {
        if (mService != null) {
            try {
                return mService.hasBondedDevice(address);
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
                return false;
            }
        } else {
            Log.w(TAG, "Proxy not attached to service.");
            return false;
        }
    }

    /**
     * Forwards value to setSpeaker; like waaEnableAutoconnect, failures are only logged.
     */
    public void wcpEnableAutoconnect(boolean value) {
        if (mService != null) {
            try {
                mService.setSpeaker(value);
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
            }
        } else {
            Log.w(TAG, "Proxy not attached to service.");
        }
    }

    /**
     * Returns the service's getAddress() result, or null with no proxy or on RemoteException.
     */
    public String wcpGetDeviceAddress() {
        if (mService != null) {
            try {
                return mService.getAddress();
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
                return null;
            }
        } else {
            Log.w(TAG, "Proxy not attached to service.");
            return null;
        }
    }

    /**
     * Returns getDeviceState(address); the 0 fallback reads as WCPSTATE_DISCONNECTED to a caller
     * comparing against those constants.
     */
    public int wcpGetState(String address) {
        if (mService != null) {
            try {
                return mService.getDeviceState(address);
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
                return 0;
            }
        } else {
            Log.w(TAG, "Proxy not attached to service.");
            return 0;
        }
    }

    /**
     * Returns the service's isReady() result, with a false fallback.
     */
    public boolean wcpIsAutoconnectEnabled() {
        if (mService != null) {
            try {
                return mService.isReady();
            } catch (RemoteException e) {
                Log.w(TAG, "Proxy was unexpectedly detached from service.");
                return false;
            }
        } else {
            Log.w(TAG, "Proxy not attached to service.");
            return false;
        }
    }
}
