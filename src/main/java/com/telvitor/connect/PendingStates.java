/*
 * Queues outgoing protocol messages in first-in, first-out order until a sender polls them through
 * getSendData. Producers build control, status and track-changed messages and append them. Status
 * messages are coalesced: a new seek or flags status first removes every queued CMD_STATUS
 * message, and a new play or pause state removes queued play and pause states. Every list access
 * is synchronized on the list, while the volatile attached flag is read without the lock and gates
 * both adding and polling.
 */
package com.telvitor.connect;

import com.telvitor.utils.Logger;

import java.util.LinkedList;

class PendingStates {

    private static final String TAG = PendingStates.class.getSimpleName();

    /**
     * Holds messages in send order and is guarded by synchronizing on this list.
     */
    private final LinkedList<byte[]> mPendingStates = new LinkedList<byte[]>();

    /**
     * Starts true; while it is false, every add except addPendingCommandChangedTrack drops its
     * message and getSendData returns null.
     */
    private volatile boolean mAttached = true;

    void sendControlCmd(byte ctrl) {
        if (!mAttached) {
            if (ProtocolLogger.DEBUG) Logger.w(TAG, "sendControlCmd: Plugin not attached");
            return;
        }
        synchronized (mPendingStates) {
            mPendingStates.addLast(ProtocolHelper.buildMessage(Protocol.MESSAGE_TYPE_CONTROL, ctrl));
        }
    }

    void sendControlCmd(byte ctrl, byte data) {
        if (!mAttached) {
            if (ProtocolLogger.DEBUG) Logger.w(TAG, "sendControlCmd: Plugin not attached");
            return;
        }
        synchronized (mPendingStates) {
            final byte[] msg = ProtocolHelper.buildMessage(Protocol.MESSAGE_TYPE_CONTROL, ctrl, data);
            if (ProtocolLogger.DEBUG) ProtocolLogger.printMsg("PendingStates", "add pending command", msg, msg.length);
            // a new play/pause state replaces any queued one
            if (ctrl == Protocol.STATE_TRACK_STATE_CHANGED && (data == Protocol.STATUS_PLAY || data == Protocol.STATUS_PAUSED)) {
                deletePlayPauseCommandWithQueue();
            }
            mPendingStates.addLast(msg);
        }
    }

    /**
     * Replaces all queued status messages with one V3 status of type 1, which carries the position
     * narrowed to int and the flags in its id field.
     */
    void sendFlagsCmd(long position, short flags) {
        deleteAllStatusCmdWithQueue();
        addPendingStatusV3((byte) 1, (int) position, flags);
    }

    /**
     * Replaces all queued status messages with a single V2 status of type 1 carrying the progress
     * narrowed to int.
     */
    void sendSeekV2Cmd(long progress) {
        if (ProtocolLogger.DEBUG)
            ProtocolLogger.logD(TAG, "LINK: add pending status CMD_STATUS - SEEK | " + progress);
        deleteAllStatusCmdWithQueue();
        addPendingStatusV2((byte) 1, (int) progress);
    }

    /**
     * Works like the V2 seek but uses the position-changed status type and an id.
     */
    void sendSeekV3Cmd(long progress, short id) {
        if (ProtocolLogger.DEBUG)
            ProtocolLogger.logD(TAG, "LINK: add pending status CMD_STATUS - SEEK | " + progress);
        deleteAllStatusCmdWithQueue();
        addPendingStatusV3(Protocol.STATUS_POS_CHANGED, (int) progress, id);
    }

    private void addPendingStatusV2(byte type, int data) {
        if (!mAttached) {
            if (ProtocolLogger.DEBUG) Logger.w(TAG, "addPendingStatusV2: Plugin not attached");
            return;
        }
        synchronized (mPendingStates) {
            final byte[] msg = ProtocolHelper.buildMessageForStatusV2(Protocol.MESSAGE_TYPE_MEDIA, Protocol.CMD_STATUS, type, data);
            mPendingStates.addLast(msg);
        }
    }

    private void addPendingStatusV3(byte type, int data, short id) {
        if (!mAttached) {
            if (ProtocolLogger.DEBUG) Logger.w(TAG, "addPendingStatusV3: Plugin not attached");
            return;
        }
        synchronized (mPendingStates) {
            final byte[] msg = ProtocolHelper.buildMessageForStatusV3(Protocol.MESSAGE_TYPE_MEDIA, Protocol.CMD_STATUS, type, data, id);
            mPendingStates.addLast(msg);
        }
    }

    /**
     * The message is queued even while detached, because this method does not check the flag.
     */
    void addPendingCommandChangedTrack(byte group, short groupPos, short trackPos, short totalTracksInGroup, byte linkType) {
        synchronized (mPendingStates) {
            final byte[] msg = ProtocolHelper.buildMessageForChangedTrack(Protocol.MESSAGE_TYPE_CONTROL, Protocol.STATE_TRACK_CHANGED, group, groupPos, trackPos, totalTracksInGroup, linkType);
            if (ProtocolLogger.DEBUG) ProtocolLogger.printMsg("PendingStates", "add pending command", msg, msg.length);
            mPendingStates.addLast(msg);
        }
    }

    private void deleteAllStatusCmdWithQueue() {
        deleteAllCommandWithQueue(Protocol.CMD_STATUS);
    }

    /**
     * Removes every queued message whose command byte matches. Stepping i back after a removal
     * stops the next element, which shifts into slot i, from being skipped.
     */
    private void deleteAllCommandWithQueue(byte command) {
        synchronized (mPendingStates) {
            if (mPendingStates.size() > 0) {
                for (int i = 0; i < mPendingStates.size(); i++) {
                    final byte[] msg = mPendingStates.get(i);
                    // byte 3 of a message holds the command
                    final byte cmd = msg[Protocol.POS_COMMAND];
                    if (cmd == command) {
                        mPendingStates.remove(i);
                        --i;
                    }
                }
            }
        }
    }

    private void deletePlayPauseCommandWithQueue() {
        synchronized (mPendingStates) {
            if (mPendingStates.size() > 0) {
                for (int i = 0; i < mPendingStates.size(); i++) {
                    final byte[] msg = mPendingStates.get(i);
                    final byte cmd = msg[Protocol.POS_COMMAND];
                    if (cmd == Protocol.STATE_TRACK_STATE_CHANGED) {
                        // The byte at index 4 is the state value compared with play and paused.
                        final byte ctrl = msg[4];
                        if (ctrl == Protocol.STATUS_PLAY || ctrl == Protocol.STATUS_PAUSED) {
                            mPendingStates.remove(i);
                            --i;
                        }
                    }
                }
            }
        }
    }

    public void clear() {
        if (ProtocolLogger.DEBUG) ProtocolLogger.logD(TAG, "clear pending command ");
        synchronized (mPendingStates) {
            mPendingStates.clear();
        }
    }

    /**
     * Removes and returns the oldest message, or null when the queue is empty or detached. While
     * detached, the queue is left intact, so messages stay for a later attach unless clear or
     * release runs first.
     */
    byte[] getSendData() {
        synchronized (mPendingStates) {
            if (mPendingStates.size() > 0) {
                if (!mAttached) {
                    if (ProtocolLogger.DEBUG) Logger.w(TAG, "getSendData: Plugin not attached");
                    return null;
                }
                final byte[] msg = mPendingStates.removeFirst();
                if (msg != null) {
                    return msg;
                }
            }
        }
        return null;
    }

    public int size() {
        synchronized (mPendingStates) {
            return mPendingStates.size();
        }
    }

    /**
     * Setting this back to true lets new messages be queued and queued ones be polled again.
     */
    void setAttached(boolean attached) {
        mAttached = attached;
    }

    /**
     * Detaches before clearing, so adds that check the flag stop before the queue is emptied.
     */
    public void release() {
        mAttached = false;
        clear();
    }
}
