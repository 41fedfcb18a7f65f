/*
 * Stand-in for the head unit's IAirPlayServiceListener binder interface, a callback the app hands
 * to the vendor service. The vendor service exists only on the car head unit; here the interface
 * carries the methods the app calls, and Stub.asInterface returns an in-process implementation
 * (one a test or run registers) or null.
 */

package com.telvitor.vlineservice.apple;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAirPlayServiceListener extends IInterface {
    void onStatusChanged(int videoSession, int audioSession) throws RemoteException;

    void onPlaybackChanged(int playbackEvent, int random, int repeat) throws RemoteException;

    void onVolumeChanged(int current, int total) throws RemoteException;

    void onTrackInfoChanged(String title, String album, String artist) throws RemoteException;

    abstract class Stub extends Binder implements IAirPlayServiceListener {
        private static final String DESCRIPTOR = "com.telvitor.vlineservice.apple.IAirPlayServiceListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, where an AIDL-generated Stub would wrap
         * it in a Proxy that forwards each call across processes.
         */
        public static IAirPlayServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IAirPlayServiceListener ? (IAirPlayServiceListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
