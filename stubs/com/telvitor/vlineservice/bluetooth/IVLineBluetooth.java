/*
 * Stand-in for the head unit's IVLineBluetooth binder interface (service
 * com.telvitor.vlineservice.bluetooth.VLineBluetoothService in package com.telvitor.vlineservice).
 * The vendor service exists only on the car head unit; here the interface carries the methods the
 * app calls, and Stub.asInterface returns an in-process implementation (one a test or run
 * registers) or null.
 */

package com.telvitor.vlineservice.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVLineBluetooth extends IInterface {
    boolean isPlaying() throws RemoteException;

    boolean isRinging() throws RemoteException;

    boolean setVoiceEnabled(boolean a0) throws RemoteException;

    boolean isBusy() throws RemoteException;

    boolean isHeadsetOn() throws RemoteException;

    boolean isScanning() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isMuted() throws RemoteException;

    boolean isCalling() throws RemoteException;

    boolean setMuteState(boolean a0) throws RemoteException;

    boolean setAutoConnect(boolean a0) throws RemoteException;

    boolean isAnswering() throws RemoteException;

    boolean connect(BluetoothDevice a0) throws RemoteException;

    boolean disconnect(BluetoothDevice a0) throws RemoteException;

    boolean addDevices(String[] a0) throws RemoteException;

    boolean renameDevice(String a0) throws RemoteException;

    boolean isDeviceConnected(String a0) throws RemoteException;

    boolean isEnabled() throws RemoteException;

    boolean removePairing(String a0) throws RemoteException;

    boolean hasBondedDevice(String a0) throws RemoteException;

    boolean isReady() throws RemoteException;

    int getProfileState(String a0) throws RemoteException;

    int getDeviceState(String a0) throws RemoteException;

    String getDeviceName() throws RemoteException;

    String getAddress() throws RemoteException;

    void setMicMute(boolean a0) throws RemoteException;

    void setSpeaker(boolean a0) throws RemoteException;

    /**
     * This class has no onTransact, so calls that arrive through transact are not dispatched,
     * unlike an aidl-generated Stub.
     */
    abstract class Stub extends Binder implements IVLineBluetooth {
        private static final String DESCRIPTOR = "com.telvitor.vlineservice.bluetooth.IVLineBluetooth";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, unlike an aidl-generated Stub, which
         * wraps it in a Proxy that forwards the calls.
         */
        public static IVLineBluetooth asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IVLineBluetooth ? (IVLineBluetooth) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
