/*
 * Holds the current hardware link to a board, opened either from an attached USB accessory or from
 * one client on a local TCP port, and wraps it in a ConnectionManager. ConnectionManager events
 * hand the link to BoardHandler or tear it down. BoardHandler reports when the board side is
 * connected, and both outcomes are passed on to the IAALinQConnectCallback. mConnection is the
 * shared state: it is set by the accept thread and openAccessory and cleared on disconnect, detach
 * or deinit. init has to run first so the USB receiver is registered, and deinit undoes it.
 */
package com.telvitor.connect;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.telvitor.aalinq.service.IPluginManager;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.ui.activity.SplashActivity;
import com.telvitor.db.IMediaDB;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaStream;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

public final class AALinQConnect {

    private static final String TAG = AALinQConnect.class.getSimpleName();
    /**
     * Custom action given to the permission PendingIntent; mUsbReceiver matches the same action to
     * catch the reply.
     */
    private static final String ACCESSORY_ACTION_USB_PERMISSION = "com.grom.accessory.android.action.USB_PERMISSION";
    /**
     * Preference key written by BoardHandlerCallback.onForcedUsbStreaming and reset to false
     * whenever a connection closes.
     */
    private static final String HIDE_USB_STREAMING = "hide_usb_streaming";
    private final BoardHandler mBoardHandler = new BoardHandler();
    private final ConnectionManager.IConnectionManagerCallback mConnectionManagerCallback = new ConnectionManagerCallback();
    private final BoardHandler.IBoardHandlerCallback mBoardHandlerCallback = new BoardHandlerCallback();
    private static final int ADB_PORT = 4567;
    /**
     * Volatile because it is written from the accept thread and the broadcast receiver and read
     * elsewhere; non-null means a link is open.
     */
    private volatile ConnectionManager mConnection;
    private IAALinQConnectCallback mCallback;
    private Context mContext;

    private void checkTerminateApplication() {
        Logger.i(TAG, String.format(Locale.ENGLISH, "checkTerminateApplication: USB connection: %b", mConnection));
        // The whole app is closed only when no link remains; closeHWConnection calls this after
        // closeConnection has already cleared the field.
        if (mConnection == null) {
            Logger.i(TAG, "checkTerminateApplication: there are no more connections, terminate application...");
            SplashActivity.closeApp(App.get());
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i(TAG, "Accessory broadcast received: " + action);
            // Permission replies arrive here after requestAccessoryPermission; on approval
            // openAccessory runs again and now finds the permission granted.
            if (ACCESSORY_ACTION_USB_PERMISSION.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    //User has approved usb access.
                    if (accessory != null) {
                        openAccessory(context);
                    }
                } else {
                    Logger.e(TAG, "Accessory permission denied");
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                // A detach counts as a broken link, so the app may be closed.
                closeHWConnection(true);
            }
        }
    };

    public AALinQConnect() {
    }

    public void applyIsDenyDisplayTrackCover(boolean isDeny) {
        mBoardHandler.applyIsDenyDisplayTrackCover(isDeny);
    }

    public void attach(IMediaControl mediaControl, IMediaDB mediaDB, boolean isForcedIMediaDBUsage) {
        if (Logger.DEBUG) Logger.d(TAG, "attach()");
        mBoardHandler.attach(mediaControl, mediaDB, isForcedIMediaDBUsage);
    }

    private boolean closeConnection() {
        // The field is read once into a local so that a concurrent clear cannot change it
        // mid-teardown. BoardHandler is closed before the accessory link is cancelled, and the
        // field is cleared last. When nothing was open it returns false, so repeated calls do
        // nothing.
        ConnectionManager conn = mConnection;
        if (conn != null) {
            Logger.d(TAG, "closeConnection");

            mBoardHandler.closeConnection();

            conn.cancelAccessoryConnection(false);
            if (mContext != null) {
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(HIDE_USB_STREAMING, false).apply();
            }
            mConnection = null;
            return true;
        }
        return false;
    }

    private void closeHWConnection(boolean isConnectionBroken) {
        if (closeConnection()) {
            Logger.d(TAG, "closeHWConnection");

            // Only an unexpected break terminates the app; a deliberate close leaves it running.
            if (isConnectionBroken) {
                checkTerminateApplication();
            }
        }
    }

    public void deinit() {
        // After this, the old listener gets no further connect or disconnect events. Unregistering
        // is skipped when init never ran, since mContext is only set there, and a second deinit
        // finds it null as well.
        mCallback = null;

        if (mContext != null) {
            mContext.unregisterReceiver(mUsbReceiver);
        }
        closeConnection();
        mContext = null;
    }

    public void init(Context context, IMediaStream mediaStream, boolean isUsbStreamingDisabled) {
        mContext = context;


        // The callback is installed before BoardHandler.init runs.
        mBoardHandler.setCallback(mBoardHandlerCallback);

        mBoardHandler.init(mediaStream, isUsbStreamingDisabled);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACCESSORY_ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
    }

    public boolean isHWConnection() {
        return mConnection != null;
    }

    public boolean isUsbStreamingDisabled() {
        return mBoardHandler.isUsbStreamingDisabled();
    }

    public void onAudiofocusChanged(int focusChange, boolean requireBluetooth) {
        // Audio-focus and media events are forwarded only while a link is open; otherwise they are
        // dropped.
        if (mConnection != null) {
            mBoardHandler.onAudiofocusChanged(focusChange, requireBluetooth);
        }
    }

    public void onMediaStateChanged(IMediaControl.MEDIA_CONTROL_ORIGIN origin, IMediaControl.MEDIA_STATE_CHANGED_EVENT event, IMediaControl.MediaState newMediaState) {
        if (mConnection != null) {
            mBoardHandler.onMediaStateChanged(origin, event, newMediaState);
        }
    }

    public void onPluginEvent(IPluginManager.PLUGIN_MANAGER_EVENT event) {
        // Only activation and deactivation of the focused plugin are forwarded; other events are
        // ignored.
        switch (event) {
            case PLUGIN_MANAGER_EVENT_PLUGIN_STATE_ACTIVATE_FOCUSED_PLUGIN:
                mBoardHandler.pluginActivate();
                break;
            case PLUGIN_MANAGER_EVENT_PLUGIN_STATE_DEACTIVATE_FOCUSED_PLUGIN:
                mBoardHandler.pluginDeactivate();
                break;
        }
    }

    public void openADBConnect() {
        Logger.i(TAG, "openADB connect");

        // Runs on its own thread because accept blocks until a client connects. It binds the
        // loopback address (getByName(null)) on ADB_PORT, accepts exactly one client and then
        // closes the listening socket, so a later client needs another call. setReuseAddress comes
        // before bind so the port can be bound again while an earlier socket lingers. Errors are
        // logged and leave mConnection unchanged.
        new Thread() {
            public void run() {
                ServerSocket server = null;
                try {
                    server = new ServerSocket();
                    server.setReuseAddress(true);
                    server.bind(new InetSocketAddress(InetAddress.getByName(null), ADB_PORT));
                    Logger.d(TAG, "TcpServer socket: " + server);
                    Socket socket = server.accept();
                    mConnection = new ConnectionManager(socket, mConnectionManagerCallback);
                } catch (IOException e) {
                    Logger.e(TAG, "Unable to accept new connection", e);
                } finally {
                    if (server != null) {
                        try {
                            server.close();
                        } catch (Exception e) {
                            Logger.e(TAG, "Socket close() error", e);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * synchronized so the receiver and other callers cannot open links at the same time. If a link
     * exists, it returns after a 50 ms pause. Only the first accessory in the list is used. When
     * permission is missing, or opening throws SecurityException, a permission request is sent and
     * the grant broadcast calls this method again. A null descriptor leaves mConnection null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public synchronized void openAccessory(Context context) {
        Logger.i(TAG, "openAccessory");
        if (mConnection != null) {
            Logger.w(TAG, "Accessory already open. Ignoring connect.");
            try {
                Thread.sleep(50, 0);
            } catch (Exception e) {
                Logger.e(TAG, "error " + e.getMessage());
            }
            return;
        }

        if (context == null) {
            Logger.e(TAG, "context is null");
            return;
        }

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            UsbAccessory[] accessory_list = usbManager.getAccessoryList();
            if (accessory_list != null && accessory_list.length > 0) {
                UsbAccessory accessory = accessory_list[0];
                if (usbManager.hasPermission(accessory)) {
                    ParcelFileDescriptor fileDescriptor = null;
                    try {
                        Logger.d(TAG, "Opening accessory connection");
                        fileDescriptor = usbManager.openAccessory(accessory);
                    } catch (SecurityException e) {
                        Logger.e(TAG, "Issues opening accessory connection" + e.getMessage());
                        requestAccessoryPermission(usbManager, accessory);
                    }
                    if (fileDescriptor != null) {
                        mConnection = new ConnectionManager(fileDescriptor, mConnectionManagerCallback);
                    } else {
                        Logger.e(TAG, "Error opening usb accessory");
                    }
                } else {
                    requestAccessoryPermission(usbManager, accessory);
                }
            } else {
                Logger.e(TAG, "There are no usb accessories");
            }
        } else {
            Logger.e(TAG, "Usb service isn't available");
        }
    }

    private static void requestAccessoryPermission(UsbManager usbManager, UsbAccessory accessory) {
        Logger.d(TAG, "Requesting permission");
        // The system fills this broadcast with EXTRA_ACCESSORY and EXTRA_PERMISSION_GRANTED, which
        // mUsbReceiver reads.
        PendingIntent pIntent = PendingIntent.getBroadcast(App.get(), 0, new Intent(ACCESSORY_ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(accessory, pIntent);
    }

    public void setCallback(IAALinQConnectCallback callback) {
        mCallback = callback;
    }

    public interface IAALinQConnectCallback {

        void onAccessoryConnected();

        void onAccessoryDisconnected();

    }

    final private class ConnectionManagerCallback implements ConnectionManager.IConnectionManagerCallback {


        @Override
        public void onConnect(ConnectionManager connectionManager) {
            // The new ConnectionManager is handed to BoardHandler; the external callback is not
            // told yet.
            mBoardHandler.openConnection(connectionManager);
        }

        @Override
        public void onDisconnect(boolean isConnectionBroken) {

            if (Logger.DEBUG)
                Logger.d(TAG, String.format("onDisconnect isConnectionBroken: %b", isConnectionBroken));

            // Local teardown happens before listeners hear of it, so isHWConnection returns false
            // by the time onAccessoryDisconnected runs. The callback is copied to a local because
            // deinit may clear the field from another thread.
            closeHWConnection(isConnectionBroken);

            IAALinQConnectCallback callback = mCallback;
            if (callback != null) {
                callback.onAccessoryDisconnected();
            }
        }
    }

    final private class BoardHandlerCallback implements BoardHandler.IBoardHandlerCallback {
        @Override
        public void onConnect() {
            if (Logger.DEBUG)
                Logger.d(TAG, "BoardHandlerCallback.onConnect()");
            // onAccessoryConnected is raised from the BoardHandler side, not when the raw link
            // opens.
            IAALinQConnectCallback callback = mCallback;
            if (callback != null) {
                callback.onAccessoryConnected();
            }
        }

        @Override
        public void onForcedUsbStreaming(boolean isForcedUsbStreaming) {
            // Skipped after deinit, when mContext is null; closeConnection later resets the same
            // key to false.
            if (mContext != null) {
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(HIDE_USB_STREAMING, isForcedUsbStreaming).apply();
            }
        }
    }
}
