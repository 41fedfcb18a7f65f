// Stand-in for the head unit's Bluetooth service (com.telvitor.vlineservice/.bluetooth.VLineBluetoothService),
// which exists only on the car head unit. No real Bluetooth: it keeps the state the app's calls set, answers
// them from it and sends the status broadcasts the app listens for. The binder methods carry the names the
// app calls them by (vline/VLineBluetoothManager maps each of its calls to one); the comments give the meaning.
// The phone side (a phone that links to the head unit's A2DP sink and offers its tracks) is played by
// connectPhone/disconnectPhone, which a run or test calls as the device would act.
package com.telvitor.vlineservice.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VLineBluetoothService extends Service {

    private static final String ACTION = "com.telvitor.vlineservice.action.";
    private static final int PLAYSTATUS_STOPPED = 0;
    private static final int PLAYSTATUS_PLAYING = 1;
    private static final int PLAYSTATUS_PAUSED = 2;
    private static final int PLAYSTATUS_FWD_SEEK = 3;
    private static final int PLAYSTATUS_REV_SEEK = 4;
    private static final int PROFILE_DISCONNECTED = 0;
    private static final int PROFILE_CONNECTED = 3;

    private static VLineBluetoothService sRunning;

    // A2DP sink: the linked phone's tracks (title, artist, album, duration in ms), null while no phone is linked
    private List<String[]> mPhoneTracks;
    private int mTrack;
    private int mPlayStatus = PLAYSTATUS_STOPPED;
    private boolean mClient;
    // PAN, wireless Android Auto (waa) and wireless CarPlay (wcp) links
    private BluetoothDevice mNapDevice;
    private final Map<String, Integer> mWaaStates = new HashMap<>();
    private final Map<String, Integer> mWcpStates = new HashMap<>();
    private String mWaaAddress;
    private String mWcpAddress;
    private boolean mWaaAutoconnect;
    private boolean mWcpAutoconnect;

    /** A phone links to the head unit's A2DP sink, offering these tracks: {title, artist, album, duration ms}. */
    public static void connectPhone(String[]... tracks) {
        VLineBluetoothService service = running();
        service.mPhoneTracks = new ArrayList<>(Arrays.asList(tracks));
        service.mTrack = 0;
        service.mPlayStatus = PLAYSTATUS_STOPPED;
        service.sendConnectionStatus();
        service.sendTrack();
        service.sendPlayStatus();
    }

    /** The linked phone goes away. */
    public static void disconnectPhone() {
        VLineBluetoothService service = running();
        service.mPhoneTracks = null;
        service.mPlayStatus = PLAYSTATUS_STOPPED;
        service.sendConnectionStatus();
    }

    private static VLineBluetoothService running() {
        if (sRunning == null) {
            throw new IllegalStateException("The head unit's Bluetooth service is not running");
        }
        return sRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = this;
    }

    @Override
    public void onDestroy() {
        if (sRunning == this) {
            sRunning = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private boolean isPhoneLinked() {
        return mPhoneTracks != null;
    }

    private void sendConnectionStatus() {
        sendBroadcast(new Intent(ACTION + "ON_A2DPSINK_CONNECTION_STATUS_CHANGED").putExtra("CONNECTION_STATUS", isPhoneLinked()));
    }

    private void sendTrack() {
        if (mPhoneTracks == null || mPhoneTracks.isEmpty()) {
            return;
        }
        String[] track = mPhoneTracks.get(mTrack);
        sendBroadcast(new Intent(ACTION + "ON_A2DPSINK_TRACK_CHANGED")
                .putExtra("TRACK_TITLE", track[0])
                .putExtra("TRACK_ARTIST", track[1])
                .putExtra("TRACK_ALBUM", track[2])
                .putExtra("TRACK_DURATION", Long.parseLong(track[3]))
                .putExtra("TRACK_NUM", mTrack + 1)
                .putExtra("NUM_TRACKS", mPhoneTracks.size()));
        sendBroadcast(new Intent(ACTION + "ON_A2DPSINK_PLAY_POS_CHANGED").putExtra("SONG_POS", 0));
    }

    private void sendPlayStatus() {
        sendBroadcast(new Intent(ACTION + "ON_A2DPSINK_PLAYSTATUS_CHANGED").putExtra("PLAY_STATUS", mPlayStatus));
    }

    private boolean setPlayStatus(int status) {
        if (!isPhoneLinked()) {
            return false;
        }
        mPlayStatus = status;
        sendPlayStatus();
        return true;
    }

    private boolean moveTrack(int step) {
        if (!isPhoneLinked() || mPhoneTracks.isEmpty()) {
            return false;
        }
        mTrack = (mTrack + step + mPhoneTracks.size()) % mPhoneTracks.size();
        sendTrack();
        return true;
    }

    private static int state(Map<String, Integer> states, String address) {
        if (address == null) {
            return states.containsValue(PROFILE_CONNECTED) ? PROFILE_CONNECTED : PROFILE_DISCONNECTED;
        }
        Integer state = states.get(address);
        return state == null ? PROFILE_DISCONNECTED : state;
    }

    private final IVLineBluetooth.Stub mBinder = new IVLineBluetooth.Stub() {

        // a2dpsinkAbandon: the app gives the sink's audio back
        @Override
        public boolean isPlaying() {
            mClient = false;
            return true;
        }

        // a2dpsinkConnectClient: the app takes the sink's audio
        @Override
        public boolean isRinging() {
            mClient = true;
            return true;
        }

        // a2dpsinkFastForward(start/stop)
        @Override
        public boolean setVoiceEnabled(boolean start) {
            return setPlayStatus(start ? PLAYSTATUS_FWD_SEEK : PLAYSTATUS_PLAYING);
        }

        // a2dpsinkIsConnected: a phone is linked to the sink
        @Override
        public boolean isBusy() {
            return isPhoneLinked();
        }

        // a2dpsinkNextTrack
        @Override
        public boolean isHeadsetOn() {
            return moveTrack(1);
        }

        // a2dpsinkPause
        @Override
        public boolean isScanning() {
            return setPlayStatus(PLAYSTATUS_PAUSED);
        }

        // a2dpsinkPlay: plays only for the app that took the sink's audio
        @Override
        public boolean isConnected() {
            return mClient && setPlayStatus(PLAYSTATUS_PLAYING);
        }

        // a2dpsinkPlayPause
        @Override
        public boolean isMuted() {
            return setPlayStatus(mPlayStatus == PLAYSTATUS_PLAYING ? PLAYSTATUS_PAUSED : PLAYSTATUS_PLAYING);
        }

        // a2dpsinkPrevTrack
        @Override
        public boolean isCalling() {
            return moveTrack(-1);
        }

        // a2dpsinkRewind(start/stop)
        @Override
        public boolean setMuteState(boolean start) {
            return setPlayStatus(start ? PLAYSTATUS_REV_SEEK : PLAYSTATUS_PLAYING);
        }

        // a2dpsinkSetAutoDisconnect
        @Override
        public boolean setAutoConnect(boolean value) {
            return true;
        }

        // a2dpsinkStop
        @Override
        public boolean isAnswering() {
            return setPlayStatus(PLAYSTATUS_STOPPED);
        }

        // panConnectNAP
        @Override
        public boolean connect(BluetoothDevice device) {
            mNapDevice = device;
            return device != null;
        }

        // panDisconnectNAP
        @Override
        public boolean disconnect(BluetoothDevice device) {
            if (device == null || mNapDevice == null || !device.getAddress().equals(mNapDevice.getAddress())) {
                return false;
            }
            mNapDevice = null;
            return true;
        }

        // panSetNAPAutoconnect
        @Override
        public boolean addDevices(String[] addresses) {
            return addresses != null;
        }

        // waaConnectToDevice
        @Override
        public boolean renameDevice(String address) {
            if (address == null) {
                return false;
            }
            mWaaAddress = address;
            mWaaStates.put(address, PROFILE_CONNECTED);
            return true;
        }

        // waaDisconnect
        @Override
        public boolean isDeviceConnected(String address) {
            return mWaaStates.remove(address) != null;
        }

        // waaIsAutoconnectEnabled
        @Override
        public boolean isEnabled() {
            return mWaaAutoconnect;
        }

        // wcpConnectToDevice
        @Override
        public boolean removePairing(String address) {
            if (address == null) {
                return false;
            }
            mWcpAddress = address;
            mWcpStates.put(address, PROFILE_CONNECTED);
            return true;
        }

        // wcpDisconnect
        @Override
        public boolean hasBondedDevice(String address) {
            return mWcpStates.remove(address) != null;
        }

        // wcpIsAutoconnectEnabled
        @Override
        public boolean isReady() {
            return mWcpAutoconnect;
        }

        // waaGetState (null: any device)
        @Override
        public int getProfileState(String address) {
            return state(mWaaStates, address);
        }

        // wcpGetState (null: any device)
        @Override
        public int getDeviceState(String address) {
            return state(mWcpStates, address);
        }

        // waaGetDeviceAddress
        @Override
        public String getDeviceName() {
            return mWaaAddress;
        }

        // wcpGetDeviceAddress
        @Override
        public String getAddress() {
            return mWcpAddress;
        }

        // waaEnableAutoconnect
        @Override
        public void setMicMute(boolean value) {
            mWaaAutoconnect = value;
        }

        // wcpEnableAutoconnect
        @Override
        public void setSpeaker(boolean value) {
            mWcpAutoconnect = value;
        }
    };
}
