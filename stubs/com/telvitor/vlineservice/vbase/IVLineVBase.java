/*
 * Stand-in for the head unit's IVLineVBase binder interface (service
 * com.telvitor.vlineservice.vbase.VLineVBaseService in package com.telvitor.vlineservice). The
 * vendor service exists only on the car head unit; here the interface carries the methods the app
 * calls, and Stub.asInterface returns an in-process implementation (one a test or run registers)
 * or null.
 */

package com.telvitor.vlineservice.vbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVLineVBase extends IInterface {
    int setIndex(int a0) throws RemoteException;

    int stopAudioStream() throws RemoteException;

    int attach(int a0, IBinder a1, int a2, int a3, int a4, int a5) throws RemoteException;

    int getStatus() throws RemoteException;

    int open(int a0, int a1, int a2, int a3, int a4) throws RemoteException;

    int getLevel() throws RemoteException;

    int getMode() throws RemoteException;

    int getHdmiState() throws RemoteException;

    int getTouchScreenState() throws RemoteException;

    int apply(boolean a0) throws RemoteException;

    int getState() throws RemoteException;

    boolean isReady() throws RemoteException;

    boolean hasSession() throws RemoteException;

    boolean isOpen() throws RemoteException;

    boolean isActive() throws RemoteException;

    boolean isRunning() throws RemoteException;

    boolean isBusy() throws RemoteException;

    boolean isPaused() throws RemoteException;

    boolean isLocked() throws RemoteException;

    boolean isValid() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isSilent() throws RemoteException;

    void start() throws RemoteException;

    void selectChannel(int a0) throws RemoteException;

    void reset() throws RemoteException;

    void connect() throws RemoteException;

    void finish() throws RemoteException;

    void setVisible(boolean a0) throws RemoteException;

    void setCredentials(String a0, String a1, String a2, String a3) throws RemoteException;

    void setPosition(int a0, int a1, int a2) throws RemoteException;

    void configure(int a0, int a1, int a2, int a3, int a4, int a5) throws RemoteException;

    void setRegion(int a0, int a1, int a2, int a3, int a4, int a5) throws RemoteException;

    void setOffset(int a0, int a1) throws RemoteException;

    void setShuffle(boolean a0) throws RemoteException;

    void setEnabled(boolean a0) throws RemoteException;

    void setRecording(boolean a0) throws RemoteException;

    void setAutoMode(boolean a0) throws RemoteException;

    void setMuted(boolean a0) throws RemoteException;

    void setLooping(boolean a0) throws RemoteException;

    void setLevel(int a0) throws RemoteException;

    abstract class Stub extends Binder implements IVLineVBase {
        private static final String DESCRIPTOR = "com.telvitor.vlineservice.vbase.IVLineVBase";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only a binder of this process whose queryLocalInterface finds this descriptor gives an
         * interface; any other binder gives null here, unlike an AIDL-generated Stub, which wraps
         * a remote binder in a Proxy. Nor is onTransact overridden, so calls from another process
         * never reach these methods.
         */
        public static IVLineVBase asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IVLineVBase ? (IVLineVBase) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
