/*
 * Stand-in for the head unit's IVLinePreferences binder interface (service
 * com.telvitor.vlineservice.preferences.VLinePreferencesService in package
 * com.telvitor.vlineservice). The vendor service exists only on the car head unit; here the
 * interface carries the methods the app calls, and Stub.asInterface returns an in-process
 * implementation (one a test or run registers) or null.
 */

package com.telvitor.vlineservice.preferences;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVLinePreferences extends IInterface {
    int getOffset(int a0) throws RemoteException;

    int getRate(int a0) throws RemoteException;

    int getLevelFor(int a0) throws RemoteException;

    int getMode(int a0) throws RemoteException;

    boolean isPresent(int a0) throws RemoteException;

    boolean isMuted() throws RemoteException;

    boolean isEnabledFor(int a0) throws RemoteException;

    boolean isOptionSet(int a0) throws RemoteException;

    boolean isAutoGain() throws RemoteException;

    boolean isPowerOn() throws RemoteException;

    boolean isLocked() throws RemoteException;

    boolean isConnected() throws RemoteException;

    void setLevelFor(int a0, int a1) throws RemoteException;

    void setOptionFlag(int a0, boolean a1) throws RemoteException;

    void setValueFor(int a0, int a1) throws RemoteException;

    void setMuted(boolean a0) throws RemoteException;

    void setLevel(int a0, int a1) throws RemoteException;

    void setEnabledFor(int a0, boolean a1) throws RemoteException;

    void setRate(int a0, int a1) throws RemoteException;

    void setOption(int a0, boolean a1) throws RemoteException;

    void setPowerOn(boolean a0) throws RemoteException;

    void setEnabled(boolean a0) throws RemoteException;

    void setAutoMode(boolean a0) throws RemoteException;

    /**
     * This class has no onTransact, so calls that arrive through transact are not dispatched,
     * unlike an aidl-generated Stub.
     */
    abstract class Stub extends Binder implements IVLinePreferences {
        private static final String DESCRIPTOR = "com.telvitor.vlineservice.preferences.IVLinePreferences";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, unlike an aidl-generated Stub, which
         * wraps it in a Proxy that forwards the calls.
         */
        public static IVLinePreferences asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IVLinePreferences ? (IVLinePreferences) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
