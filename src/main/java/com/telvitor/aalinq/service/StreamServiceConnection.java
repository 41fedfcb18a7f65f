/*
 * Keeps one process-wide binding to StreamService and gives the rest of the app access to it.
 * Binding is asynchronous: onServiceConnected stores the service, hands over callbacks queued
 * while disconnected, points the two wrappers at the service's media DB and media control, then
 * notifies connect listeners. The wrappers are handed out once and keep working while
 * disconnected, forwarding to their target when one is set and falling back to defaults or
 * exceptions otherwise. Disconnecting stops the current track, notifies listeners, clears them and
 * resets the wrappers.
 */
package com.telvitor.aalinq.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.telvitor.dashlinq.App;
import com.telvitor.db.Category;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.MediaPathItem;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

public final class StreamServiceConnection implements ServiceConnection {

    public static final String TAG = StreamServiceConnection.class.getSimpleName();

    /**
     * Callers keep these same wrapper instances; only their targets are swapped on connect and
     * disconnect.
     */
    private final MediaDBWrapper mMediaDBWrapper = new MediaDBWrapper();
    private final MediaControlWrapper mMediaControlWrapper = new MediaControlWrapper();
    /**
     * Synchronized list. onServiceConnected iterates over a copy so that onConnect handlers can
     * add or remove listeners.
     */
    private final List<OnConnectListener> mConnectListener = Collections
            .synchronizedList(new ArrayList<OnConnectListener>());
    /**
     * Holds callbacks registered before the service is connected. Being a set, a duplicate is
     * stored once; the set is emptied into the service on connect.
     */
    private final Set<IStreamService.IStreamServiceCallback> mServicePendingCallbacks = Collections
            .synchronizedSet(new HashSet<IStreamService.IStreamServiceCallback>());
    /**
     * A null value means not connected. It is set by onServiceConnected or by setService.
     */
    private StreamService mService;
    /**
     * Set only by onServiceConnected, so it decides whether disconnecting unbinds or stops the
     * service.
     */
    private boolean mBound = false;

    private StreamServiceConnection() {
    }

    /**
     * Listeners are cleared after onDisconnect, so they must register again to hear about the next
     * connection. The wrappers are reset even when no service was held.
     */
    private void disconnected() {
        if (mService != null) {
            mServicePendingCallbacks.clear();
            mService.stopTrack();
            mService = null;
            for (OnConnectListener l : mConnectListener) {
                l.onDisconnect();
            }
            mConnectListener.clear();
        }
        mMediaDBWrapper.setMediaDB(null);
        mMediaControlWrapper.setMediaControl(null);
    }

    public static StreamServiceConnection get() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Throws instead of returning null, so callers must handle the not-connected case explicitly.
     */
    public static IStreamService getService() throws IStreamService.NotInitializedException {
        if (SingletonHolder.INSTANCE.mService == null) {
            throw new IStreamService.NotInitializedException("Service not connected!");
        }
        return SingletonHolder.INSTANCE.mService;
    }

    /**
     * If getMediaDB throws, the DB wrapper keeps its previous target, while media control is still
     * updated.
     */
    private void initWrappers() {
        if (mService != null) {
            try {
                mMediaDBWrapper.setMediaDB(mService.getMediaDB());
            } catch (IStreamService.NotInitializedException e) {
                // nothing
            }
            mMediaControlWrapper.setMediaControl(mService.getMediaControl());
        }
    }

    /**
     * Binds the service. If binding fails with a SecurityException, it is optionally retried once
     * after a short delay.
     */
    private void safelyConnectTheService(final boolean tryAgainIfFails) {
        final Context c = App.get();

        // Binds only when not yet connected and an application context exists; otherwise nothing
        // happens.
        if (mService == null && c != null) {
            final String intentTarget = StreamService.class.getCanonicalName();
            final String intentPackage = c.getPackageName();
            final Intent i = new Intent();
            i.setClassName(intentPackage, intentTarget);

            try {
                // bindService returns before the connection exists; mService stays null until
                // onServiceConnected runs.
                c.bindService(i, this, Context.BIND_AUTO_CREATE);
                if (Logger.DEBUG) {
                    Logger.d(TAG, "The Service will be connected soon (asynchronus call)!");
                }
            } catch (final SecurityException e) {
                if (tryAgainIfFails) {
                    // Retry once a little later.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            safelyConnectTheService(false);
                        }
                    }, 20);
                }
            }
        }
    }

    /**
     * Connects the service if it is not connected yet.
     */
    private void safelyConnectTheServiceIfNotConnected() {
        if (mService == null) {
            Logger.d(TAG, "The service was not connected -> connecting.");
            safelyConnectTheService(true);
        } else {
            Logger.d(TAG, "The Service is already connected -> querying the message.");
        }
    }

    /**
     * This path neither sets mBound, flushes pending callbacks nor notifies listeners, and it is
     * ignored when a service is already held. A later safelyDisconnectTheService therefore stops
     * the service instead of unbinding.
     */
    static void setService(StreamService service) {
        if (SingletonHolder.INSTANCE.mService == null) {
            SingletonHolder.INSTANCE.mService = service;
            SingletonHolder.INSTANCE.initWrappers();
        }
    }

    public void addCallback(IStreamService.IStreamServiceCallback cb) {
        if (mService != null)
            mService.addCallback(cb);
        else
            mServicePendingCallbacks.add(cb);
    }

    /**
     * Removing first moves an existing listener to the end and avoids duplicates. Unlike
     * addConnectListenerOld, it does not call onConnect at once when already connected.
     */
    public StreamServiceConnection addConnectListener(OnConnectListener l) {
        if (l != null) {
            mConnectListener.remove(l);
            mConnectListener.add(l);
        }
        return this;
    }

    public StreamServiceConnection addConnectListenerOld(OnConnectListener l) {
        if (l != null) {
            mConnectListener.remove(l);
            mConnectListener.add(l);
            if (mService != null) {
                l.onConnect(mService);
            }
        }
        return this;
    }

    /**
     * Returns the service when connected; otherwise it starts binding and returns null, and the
     * result arrives later through OnConnectListener.
     */
    public IStreamService connectStreamPlayerService() {

        if (isConnectedToService()) {
            return mService;
        } else {
            safelyConnectTheServiceIfNotConnected();
        }
        return null;
    }

    public IMediaControl getMediaControl() {
        return mMediaControlWrapper;
    }

    /**
     * Re-reads the service's DB on every call; on failure the stack trace is printed and the
     * previous target stays.
     */
    public IMediaDB getMediaDB() {

        if (mService != null) {
            try {
                mMediaDBWrapper.setMediaDB(mService.getMediaDB());
            } catch (IStreamService.NotInitializedException e) {
                e.printStackTrace();
            }
        }

        return mMediaDBWrapper;
    }

    @Deprecated
    public PluginID getPlugin() {
        if (mService != null) {
            return mService.getPlugin();
        }
        return null;
    }

    public boolean isConnectedToService() {
        return mService != null;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        Logger.d(TAG, "The service is now connected!");
        // The cast requires the binder to be this app's StreamService.StreamBinder.
        mService = ((StreamService.StreamBinder) service).getService();

        Logger.d(TAG, "Querying the message...");

        // Queued callbacks reach the service before any listener's onConnect runs.
        for (IStreamService.IStreamServiceCallback cb : mServicePendingCallbacks)
            mService.addCallback(cb);

        mServicePendingCallbacks.clear();

        initWrappers();
        for (OnConnectListener l : new ArrayList<OnConnectListener>(mConnectListener)) {
            l.onConnect(mService);
        }
        // Set last, after listeners have been notified.
        mBound = true;
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        Logger.d(TAG, "The connection to the service got disconnected unexpectedly!");
        disconnected();
        mBound = false;
    }

    public void removeCallback(IStreamService.IStreamServiceCallback cb) {
        if (mService != null)
            mService.removeCallback(cb);
        else
            mServicePendingCallbacks.remove(cb);
    }

    public void removeConnectListener(OnConnectListener l) {
        if (l != null) {
            mConnectListener.remove(l);
        }
    }

    public void safelyDisconnectTheService() {
        if (isConnectedToService()) {
            disconnected();

            // A connection made through setService rather than binding has mBound false, so the
            // service is stopped instead of unbound.
            if (mBound) {
                App.get().unbindService(this);
                mBound = false;
            } else {
                // Not bound: stop the service instead.
                App.get().stopService(new Intent(App.get(), StreamService.class));
            }
            Logger.d(TAG, "The connection to the service was closed.!");
        }
    }

    public boolean sendCommand(String text) {
        if (mService != null) {
            mService.onCommand(text);
            return true;
        }

        return false;
    }

    /**
     * Both hooks default to doing nothing, so subclasses override only what they need.
     */
    public abstract static class OnConnectListener {

        public void onConnect(IStreamService service) {
        }

        public void onDisconnect() {
        }

    }

    @SuppressWarnings("unused")
    private static final class MediaDBWrapper implements IMediaDB {

        private IMediaDB mMediaDB = null;

        @Override
        @SneakyThrows
        public TrackCategoryItem addTrack(String path, String title, String artist, String album,
                                          String genre, String folder, int number, int duration, int tag_offset,
                                          int hash) {
            if (mMediaDB != null) {
                return mMediaDB.addTrack(path, title, artist, album, genre, folder, number, duration, tag_offset, hash);
            } else {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
            }
        }

        @Override
        public Category[] getCategories() {
            if (mMediaDB == null) {
                return new Category[0];
            }

            return mMediaDB.getCategories();
        }

        @Override
        @SneakyThrows
        public Category getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN eOrigin, CATEGORY_TYPE eType) {
            if (mMediaDB != null) {
                return mMediaDB.getCategory(eOrigin, eType);
            } else {
                throw new MediaDBException(MediaDBException.TYPE.MEDIADB_EXCEPTION_NOT_INITIALIZED);
            }
        }

        @Override
        public Category[] getSearchCategories() {
            if (mMediaDB == null) {
                return new Category[0];
            }

            return mMediaDB.getSearchCategories();
        }

        public void setMediaDB(IMediaDB mp) {
            mMediaDB = mp;
        }
    }

    /**
     * Event calls return NO_ERROR when no control is set, so callers cannot tell a dropped event
     * from a handled one. Callback registration always throws.
     */
    private static final class MediaControlWrapper implements IMediaControl {

        private IMediaControl mMediaControl = null;

        private MediaControlWrapper() {
        }

        private void setMediaControl(IMediaControl mp) {
            mMediaControl = mp;
        }

        @Override
        public void addCallback(IMediaControlCallback callback) {
            throw new RuntimeException("addCallback not supported");
        }

        @Override
        public MediaState getMediaState(MEDIA_CONTROL_ORIGIN eOrigin) {
            // A fresh stopped state is built on every call while disconnected.
            return mMediaControl == null ? new DummyMediaState() : mMediaControl.getMediaState(eOrigin);
        }

        @Override
        public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN eOrigin,
                                            MEDIA_CONTROL_EVENT eEvent) {
            return mMediaControl == null ? PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR
                    : mMediaControl.onEvent(eOrigin, eEvent);
        }

        @Override
        public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN eOrigin,
                                            MEDIA_CONTROL_EVENT eEvent, int nArg1) {
            return mMediaControl == null ? PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR
                    : mMediaControl.onEvent(eOrigin, eEvent, nArg1);
        }

        @Override
        public PLAYER_CONTROL_ERROR onEvent(MEDIA_CONTROL_ORIGIN eOrigin,
                                            MEDIA_CONTROL_EVENT eEvent, IMediaDB.CATEGORY_TYPE eCategoryType, MediaPathItem[] aPathItems,
                                            int nStartIndex, int nSelectedIndex) {
            return mMediaControl == null ? PLAYER_CONTROL_ERROR.PLAYER_CONTROL_ERROR_NO_ERROR
                    : mMediaControl.onEvent(eOrigin, eEvent, eCategoryType, aPathItems,
                    nStartIndex, nSelectedIndex);

        }

        @Override
        public void removeCallback(IMediaControlCallback callback) {
            // Always throws, as addCallback does.
            throw new RuntimeException("addCallback not supported");
        }

        private static final class DummyMediaState extends MediaState {

            /**
             * Describes a stopped player with no track and no waiting message.
             */
            private DummyMediaState() {
                mTrack = null;
                mCategoryItem = null;
                mPlaybackState = MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_STOP;
                mWaitingMessage = "";
                mControlEvent = MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP;
            }
        }
    }

    private static class SingletonHolder {
        /**
         * Holder-class idiom: the JVM creates the instance thread-safely the first time get() or
         * another static accessor touches it.
         */
        private static final StreamServiceConnection INSTANCE = new StreamServiceConnection();
    }
}
