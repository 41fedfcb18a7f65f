/*
 * Gives message workers their shared path. A subclass checks isActive before parsing, then hands
 * each built message to onMessage. onMessage appends it to the process-wide MessagesQueue and then
 * notifies the one registered listener. Both setters can be called at any time and take effect for
 * the next message.
 */
package com.telvitor.dashlinq.uiplugin.messages.worker;

import android.content.Context;

import com.telvitor.dashlinq.uiplugin.messages.MessagesLogger;
import com.telvitor.dashlinq.uiplugin.messages.entity.NewMessage;
import com.telvitor.dashlinq.uiplugin.messages.tts.MessagesQueue;
import com.telvitor.dashlinq.utils.StreamServiceUtils;

/**
 * Queues the messages a worker builds and tells the listener. With "hardware connected only" set,
 * messages that arrive while no car hardware is connected are dropped.
 */
abstract class BaseWorker {
    private static final String TAG = "MessagesWorker";

    protected final Context mContext;
    /**
     * Defaults to false, so a worker stays active whether or not hardware is connected until this
     * is set.
     */
    private boolean mUseWhenHardwareConnectedOnly;
    private MessageReceivedListener mMessageReceivedListener;

    BaseWorker(Context context) {
        mContext = context;
    }

    public void setUseWhenHardwareConnectedOnly(boolean useWhenHardwareConnectedOnly) {
        mUseWhenHardwareConnectedOnly = useWhenHardwareConnectedOnly;
    }

    public void setMessageReceivedListener(MessageReceivedListener listener) {
        mMessageReceivedListener = listener;
    }

    boolean isActive() {
        // Evaluated for each incoming message, so the connection state is read when a message
        // arrives, not cached.
        return !mUseWhenHardwareConnectedOnly || StreamServiceUtils.isHardwareConnected();
    }

    void onMessage(NewMessage message) {
        MessagesLogger.d(TAG, "New message: " + message);
        // The message is queued even when no listener is set, so it waits in the queue for a later
        // reader.
        MessagesQueue.getInstance().add(message);
        if (mMessageReceivedListener != null) {
            mMessageReceivedListener.onMessageReceived();
        }
    }
}
