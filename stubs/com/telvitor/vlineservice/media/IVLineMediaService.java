/*
 * Stand-in for the head unit's IVLineMediaService binder interface (service
 * com.telvitor.vlineservice.media.VLineMediaService2 in package com.telvitor.vlineservice). The
 * vendor service exists only on the car head unit; here the interface carries the methods the app
 * calls, and Stub.asInterface returns an in-process implementation (one a test or run registers)
 * or null.
 */

package com.telvitor.vlineservice.media;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVLineMediaService extends IInterface {
    IMediaService getMediaService(int a0) throws RemoteException;

    abstract class Stub extends Binder implements IVLineMediaService {
        private static final String DESCRIPTOR = "com.telvitor.vlineservice.media.IVLineMediaService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, unlike an aidl-generated Stub, which
         * wraps it in a forwarding Proxy.
         */
        public static IVLineMediaService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IVLineMediaService ? (IVLineMediaService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
