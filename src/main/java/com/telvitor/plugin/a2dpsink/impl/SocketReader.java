/*
 * Background thread that connects as a client to a local socket in the abstract namespace, reads
 * raw audio in chunks of up to 1024 bytes and appends them to an 8192-byte ring buffer. Consumers
 * drain that buffer through read and available. The run loop keeps its socket and stream in
 * fields: a null socket means create one, a null stream means connect, and a stream or read
 * failure closes both and waits the retry delay before looping. Interrupting the thread, as close
 * does, ends the loop.
 */
package com.telvitor.plugin.a2dpsink.impl;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class SocketReader extends Thread {
    private static final String TAG = SocketReader.class.getSimpleName();

    private static final int CHUNK_SIZE = 1024;
    private static final int BUFFER_SIZE = 8192;
    /**
     * Used as the wait between reconnect attempts; the connect call itself is given no timeout.
     */
    private static final int SOCKET_CONNECT_TIMEOUT = 3000; /* ms */
    private static final String SOCKET_NAME = "vlineservice_a2dpsink";

    private final AudioRingBuffer mAudioRingBuffer;
    private final byte[] mBuffer;
    private LocalSocket mLocalSocket;
    private InputStream mInputStream;

    public SocketReader() {
        mBuffer = new byte[CHUNK_SIZE];
        mAudioRingBuffer = new AudioRingBuffer(BUFFER_SIZE);
    }

    /**
     * Close errors are swallowed because the socket is being dropped either way; the fields stay
     * set, which is why closeSocket clears them afterwards.
     */
    private void abortSocket() {
        if (mLocalSocket != null) {
            try {
                mLocalSocket.close();
            } catch (IOException e) {}
        }
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e2) {}
        }
    }

    private void closeSocket() {
        abortSocket();
        mLocalSocket = null;
        // Nulling both fields makes the next loop pass create a new socket and connect again.
        mInputStream = null;
    }

    private void closeSocketAndSleep() {
        closeSocket();
        try {
            // Restores the interrupt flag when the sleep is interrupted, so the run loop sees
            // isInterrupted and exits instead of reconnecting.
            sleep(SOCKET_CONNECT_TIMEOUT);
        } catch (InterruptedException e2) {
            interrupt();
        }
    }

    public int available() {
        return mAudioRingBuffer.size();
    }

    public void close() {
        Log.d(TAG, "Closing SocketReader thread...");
        interrupt();
        abortSocket();
        // Clearing the ring buffer discards audio not yet read, so nothing stale is returned after
        // closing.
        mAudioRingBuffer.clear();
    }

    public int read(byte[] output) {
        // Only the count peek reports is removed, and only when it is positive, so bytes not
        // copied to output stay buffered.
        int readBytes = mAudioRingBuffer.peek(output);
        if (readBytes > 0) {
            mAudioRingBuffer.remove(readBytes);
        }
        return readBytes;
    }

    @Override
    public void run() {
        setPriority(MAX_PRIORITY);

        while (!isInterrupted()) {

            // local socket
            if (mLocalSocket == null) {
                Log.d(TAG, "Create ClientSocket");
                // A new socket object is made after each stream or read failure, because
                // closeSocket nulls the field.
                mLocalSocket = new LocalSocket();
            }
            // connect to socket
            if (mInputStream == null) {
                Log.d(TAG, "Try to connect ClientSocket...");
                try {
                    mLocalSocket.connect(new LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
                } catch (IOException e3) {
                    Log.w(TAG,
                            String.format(
                                    "ClientSocket not connected, will try in %d ms...", SOCKET_CONNECT_TIMEOUT));
                    try {
                        // After a failed connect, the same socket object is kept and connect is
                        // retried on it once the delay has passed.
                        sleep(SOCKET_CONNECT_TIMEOUT);
                        continue;
                    } catch (InterruptedException e4) {
                        // Sleep clears the interrupt flag when it throws, so it is set again for
                        // the while condition to end the loop.
                        interrupt();
                        continue;
                    }
                }
                Log.d(TAG, "ClientSocket connected, try to get InputStream...");
                try {
                    mInputStream = mLocalSocket.getInputStream();
                } catch (IOException e5) {
                    Log.e(TAG,
                            String.format("Unable to get input stream of a2dp sink socket, will try in %d ms...",
                                    SOCKET_CONNECT_TIMEOUT));
                    closeSocketAndSleep();
                    continue;
                }
                Log.d(TAG, "ClientSocket InputStream obtained");
            }
            // read from socket
            if (mInputStream != null) {
                int i;
                try {
                    i = mInputStream.read(mBuffer);
                } catch (IOException e6) {
                    Log.w(TAG, String.format("mInputStream read IOException, will try to reconnect in %d ms...", SOCKET_CONNECT_TIMEOUT));
                    closeSocketAndSleep();
                    continue;
                }
                // A read of 0 bytes stores nothing, and the loop goes straight back to reading.
                if (i > 0) {
                    mAudioRingBuffer.write(mBuffer, i);
                } else if (i < 0) {
                    Log.w(TAG,
                            String.format("mInputStream read returned -1, will try to reconnect in %d seconds...",
                                    SOCKET_CONNECT_TIMEOUT));
                    // A negative count means end of stream, so the connection is dropped and
                    // rebuilt after the delay.
                    closeSocketAndSleep();
                }
            }
        }
        // Final cleanup also clears buffered audio, so readers get nothing left over from before
        // the stop.
        close();
        Log.d(TAG, "SocketReader thread finished...");
    }
}
