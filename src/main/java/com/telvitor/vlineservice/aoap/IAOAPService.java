/*
 * Client side of a Binder interface offering enable, disable, isActive, calculate and
 * getMediaControl. Stub.asInterface turns an IBinder into this interface. It gives either the
 * same-process object or a Proxy that packs each call into a Parcel, sends it with a fixed
 * transaction code and reads the reply. Both sides must agree on the descriptor string, the codes
 * 1 to 5 and the order of written values.
 */
package com.telvitor.vlineservice.aoap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAOAPService extends IInterface {
    int calculate(int i, int i2) throws RemoteException;

    boolean disable() throws RemoteException;

    boolean enable() throws RemoteException;

    IMediaControl getMediaControl() throws RemoteException;

    boolean isActive() throws RemoteException;

    public abstract class Stub extends Binder implements IAOAPService {
        /**
         * Returns null for a null binder. queryLocalInterface yields the object itself when the
         * service lives in this process, so calls skip marshalling; otherwise a Proxy is built.
         */
        public static IAOAPService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.telvitor.vlineservice.aoap.IAOAPService");
            if (iin == null || !(iin instanceof IAOAPService)) {
                return new Proxy(obj);
            }
            return (IAOAPService) iin;
        }

        private static class Proxy implements IAOAPService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Every proxy call follows this pattern. It writes the interface token, transacts with
             * flags 0 so the call waits for the reply, lets readException rethrow an exception
             * sent back by the service, then reads the result. The finally block recycles both
             * parcels even when transact or readException throws.
             */
            public boolean enable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telvitor.vlineservice.aoap.IAOAPService");
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // Booleans travel as ints, any nonzero value meaning true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean disable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telvitor.vlineservice.aoap.IAOAPService");
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * a is written before b, so the service must read them in that order; the int result
             * is returned unchanged.
             */
            public int calculate(int a, int b) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telvitor.vlineservice.aoap.IAOAPService");
                    _data.writeInt(a);
                    _data.writeInt(b);
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IMediaControl getMediaControl() throws RemoteException {
                IMediaControl _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telvitor.vlineservice.aoap.IAOAPService");
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    // The reply carries a binder that is wrapped by
                    // IMediaControl.Stub.asInterface, so a null binder gives a null IMediaControl.
                    _result = IMediaControl.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isActive() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telvitor.vlineservice.aoap.IAOAPService");
                    this.mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // Same nonzero rule as enable and disable, written with an explicit default of
                    // false.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
