/*
 * Stand-in for the head unit's IIAPServiceListener binder interface, a callback the app hands to
 * the vendor service. The vendor service exists only on the car head unit; here the interface
 * carries the methods the app calls, and Stub.asInterface returns an in-process implementation
 * (one a test or run registers) or null.
 */

package com.telvitor.vlineservice.apple;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IIAPServiceListener extends IInterface {
    void onMediaStateChanged(int playbackState, int randomState, int repeatState) throws RemoteException;

    void onTrackChanged(String title, String album, String artist) throws RemoteException;

    void onTrackPositionChanged(int trackPosition, int trackLength) throws RemoteException;

    abstract class Stub extends Binder implements IIAPServiceListener {
        private static final String DESCRIPTOR = "com.telvitor.vlineservice.apple.IIAPServiceListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, where an AIDL-generated Stub would wrap
         * it in a Proxy that forwards each call across processes.
         */
        public static IIAPServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IIAPServiceListener ? (IIAPServiceListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
