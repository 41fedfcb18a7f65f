/*
 * Controls voice recognition through a Bluetooth headset and reports when its audio link comes up
 * or when there is no headset. initialize asks the adapter for the HEADSET profile proxy, which
 * arrives later in BluetoothServiceListener. bluetoothStartVoiceRecognition then starts or stops
 * recognition on the first connected device. A successful start registers
 * BluetoothAudioStateChangedReceiver, whose audio-state broadcasts drive
 * changeBluetoothHeadsetState and, through it, the BluetoothStateListener. A request made before
 * the proxy arrives is stored and replayed when the service connects; shutdown releases the proxy.
 */
package com.telvitor.dashlinq.speechtotext;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telvitor.dashlinq.App;

import java.lang.ref.WeakReference;
import java.util.List;

public class BluetoothHeadsetHelper {
    /**
     * Null until onServiceConnected supplies the proxy, and again after onServiceDisconnected or
     * bluetoothCloseHeadset.
     */
    private BluetoothHeadset mBluetoothHeadset = null;
    /**
     * Registered only while recognition is started, and unregistered by the stop path.
     */
    private BroadcastReceiver mBluetoothScoReceiver = null;
    private BluetoothStateListener mBluetoothStateListener;
    /**
     * bluetoothStartVoiceRecognition compares against this and ignores a request for the state
     * already held.
     */
    private boolean mVoiceRecognitionState = false;
    private BluetoothHeadsetState mBluetoothHeadsetState = BluetoothHeadsetState.WAITING_FOR_CONNECTION;
    /**
     * Holds the direction (start or stop) of a request deferred until the proxy connects.
     */
    private boolean mVoiceRecognitionStatePending = false;
    /**
     * Set when a request arrived without a proxy; onServiceConnected clears it before replaying,
     * so the request runs once.
     */
    private boolean mNeedStartVoiceRecognition = false;

    /**
     * Nulling the field sends later recognition requests down the deferred path.
     */
    private void bluetoothCloseHeadset() {
        if (mBluetoothHeadset != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            }
            mBluetoothHeadset = null;
        }
    }

    /**
     * Asynchronous: the proxy is delivered to the listener, which holds this helper only weakly.
     */
    private void bluetoothInitHeadset() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.getProfileProxy(App.get(), new BluetoothServiceListener(this), BluetoothProfile.HEADSET);
        }
    }

    /**
     * Stores the state first so listener code sees the new value; only CONNECTED and NO_DEVICES
     * reach the listener, other states are just recorded.
     */
    private void changeBluetoothHeadsetState(BluetoothHeadsetState bluetoothHeadsetState) {
        mBluetoothHeadsetState = bluetoothHeadsetState;
        if (mBluetoothStateListener != null) {
            switch (bluetoothHeadsetState) {
                case CONNECTED:
                    mBluetoothStateListener.onStartRecognition();
                    break;
                case NO_DEVICES:
                    mBluetoothStateListener.onNoDevices();
                    break;
            }
        }
    }

    public void bluetoothStartVoiceRecognition(boolean start) {
        final Context ctx = App.get();

        IntentFilter filter;
        boolean result = false;

        // For example, cancel() while recognition was never started is a no-op, and a second
        // start(true) after success does nothing.
        if (start != mVoiceRecognitionState) {
            if (ctx != null) {
                if (mBluetoothHeadset != null) {
                    List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                    if (devices.size() > 0) {
                        // Only the first connected device is used; result stays false in every
                        // other branch.
                        result = start ? mBluetoothHeadset.startVoiceRecognition(devices.get(0))
                                : mBluetoothHeadset.stopVoiceRecognition(devices.get(0));
                    } else {
                        // Assigned directly, so the listener is not told here.
                        mBluetoothHeadsetState = BluetoothHeadsetState.NO_DEVICES;
                    }
                } else {
                    // Headset proxy not connected yet; retry once the service is connected
                    changeBluetoothHeadsetState(BluetoothHeadsetState.WAITING_FOR_CONNECTION);
                    mNeedStartVoiceRecognition = true;
                    mVoiceRecognitionStatePending = start;
                }

                // A start with no proxy also lands in the else below, so WAITING_FOR_CONNECTION is
                // immediately overwritten by NO_DEVICES while the replay flag stays set.
                if (start) {
                    if (result) {
                        mVoiceRecognitionState = true;
                        filter = new IntentFilter(
                                BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
                        mBluetoothScoReceiver = new BluetoothAudioStateChangedReceiver(this);
                        ctx.registerReceiver(mBluetoothScoReceiver, filter);
                    } else {
                        mBluetoothHeadsetState = BluetoothHeadsetState.NO_DEVICES;
                    }
                } else {
                    // The stop path reports DISCONNECTED whatever stopVoiceRecognition returned.
                    mVoiceRecognitionState = false;
                    ctx.unregisterReceiver(mBluetoothScoReceiver);
                    mBluetoothScoReceiver = null;
                    changeBluetoothHeadsetState(BluetoothHeadsetState.DISCONNECTED);
                }
            }
        }
    }

    public void cancel() {
        bluetoothStartVoiceRecognition(false);
    }

    public BluetoothHeadsetState getBluetoothHeadsetState() {
        return mBluetoothHeadsetState;
    }

    public void initialize() {
        bluetoothInitHeadset();
    }

    public void setBluetoothStateListener(BluetoothStateListener bluetoothStateListener) {
        mBluetoothStateListener = bluetoothStateListener;
    }

    public void shutdown() {
        bluetoothCloseHeadset();
    }

    /**
     * The weak reference keeps the registered receiver from holding the helper alive.
     */
    private static class BluetoothAudioStateChangedReceiver extends BroadcastReceiver {
        private WeakReference<BluetoothHeadsetHelper> mListener;

        public BluetoothAudioStateChangedReceiver(BluetoothHeadsetHelper bluetoothHelper) {
            mListener = new WeakReference<>(bluetoothHelper);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothHeadsetHelper helper = mListener.get();
            if (null != helper && null != intent) {
                // A missing extra yields 0, which equals neither audio constant, so the broadcast
                // is ignored; STATE_AUDIO_CONNECTING is ignored as well.
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    helper.changeBluetoothHeadsetState(BluetoothHeadsetState.CONNECTED);
                } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    helper.changeBluetoothHeadsetState(BluetoothHeadsetState.DISCONNECTED);
                }
            }
        }
    }

    private final static class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
        private WeakReference<BluetoothHeadsetHelper> mListener;

        private BluetoothServiceListener(BluetoothHeadsetHelper listener) {
            mListener = new WeakReference<>(listener);
        }

        @Override
        public void onServiceConnected(int profile,
                                       BluetoothProfile proxy) {

            BluetoothHeadsetHelper speechHelper = mListener.get();
            if (speechHelper != null) {
                // The cast holds because the proxy was requested only for
                // BluetoothProfile.HEADSET.
                speechHelper.mBluetoothHeadset = (BluetoothHeadset) proxy;
                if (speechHelper.mNeedStartVoiceRecognition) {
                    speechHelper.mNeedStartVoiceRecognition = false;
                    speechHelper.bluetoothStartVoiceRecognition(speechHelper.mVoiceRecognitionStatePending);
                }
            }
        }


        @Override
        public void onServiceDisconnected(int profile) {
            BluetoothHeadsetHelper speechHelper = mListener.get();
            if (speechHelper != null) {
                // Later requests are deferred again until a new proxy arrives.
                speechHelper.mBluetoothHeadset = null;
            }

        }
    }

    /**
     * The helper starts in WAITING_FOR_CONNECTION.
     */
    public enum BluetoothHeadsetState {
        NO_DEVICES,
        CONNECTED,
        DISCONNECTED,
        WAITING_FOR_CONNECTION,
    }

    public interface BluetoothStateListener {
        void onStartRecognition();

        void onNoDevices();
    }
}
