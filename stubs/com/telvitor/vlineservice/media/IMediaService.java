/*
 * Stand-in for the head unit's IMediaService binder interface, a callback the app hands to the
 * vendor service. The vendor service exists only on the car head unit; here the interface carries
 * the methods the app calls, and Stub.asInterface returns an in-process implementation (one a test
 * or run registers) or null.
 */

package com.telvitor.vlineservice.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMediaService extends IInterface {
    boolean isPlaying() throws RemoteException;

    int lookupValue(int origin, int event) throws RemoteException;

    void addListener(IMediaServiceListener a0) throws RemoteException;

    void removeListener(IMediaServiceListener a0) throws RemoteException;

    abstract class Stub extends Binder implements IMediaService {
        private static final String DESCRIPTOR = "com.telvitor.vlineservice.media.IMediaService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, unlike an aidl-generated Stub, which
         * wraps it in a forwarding Proxy.
         */
        public static IMediaService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IMediaService ? (IMediaService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
