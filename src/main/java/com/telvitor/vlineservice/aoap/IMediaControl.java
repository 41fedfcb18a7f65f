/*
 * Binder interface with no methods of its own; Stub.asInterface wraps a binder, such as the one
 * returned by IAOAPService.getMediaControl, into an IMediaControl.
 */
package com.telvitor.vlineservice.aoap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IMediaControl extends IInterface {

    public abstract class Stub extends Binder implements IMediaControl {
        /**
         * Returns null for a null binder, the local object when the service is in this process,
         * and a Proxy otherwise.
         */
        public static IMediaControl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.telvitor.vlineservice.aoap.IMediaControl");
            if (iin == null || !(iin instanceof IMediaControl)) {
                return new Proxy(obj);
            }
            return (IMediaControl) iin;
        }

        /**
         * The Proxy only holds the remote binder and hands it back from asBinder.
         */
        private static class Proxy implements IMediaControl {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

        }
    }
}
