/*
 * Stand-in for the head unit's IAirPlayService binder interface (service
 * com.telvitor.vlineservice.apple.VLineAirPlayService in package com.telvitor.vlineservice). The
 * vendor service exists only on the car head unit; here the interface carries the methods the app
 * calls, and Stub.asInterface returns an in-process implementation (one a test or run registers)
 * or null.
 */

package com.telvitor.vlineservice.apple;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAirPlayService extends IInterface {
    int getState(int a0, int a1) throws RemoteException;

    boolean isRunning() throws RemoteException;

    boolean enable() throws RemoteException;

    boolean disable() throws RemoteException;

    int configure(boolean a0, int a1, int a2, int a3, int a4) throws RemoteException;

    void registerListener(IAirPlayServiceListener a0) throws RemoteException;

    void unregisterListener(IAirPlayServiceListener a0) throws RemoteException;

    abstract class Stub extends Binder implements IAirPlayService {
        private static final String DESCRIPTOR = "com.telvitor.vlineservice.apple.IAirPlayService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, where an AIDL-generated Stub would wrap
         * it in a Proxy that forwards each call across processes.
         */
        public static IAirPlayService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IAirPlayService ? (IAirPlayService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
