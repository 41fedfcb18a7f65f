/*
 * Thread that connects as a client to a local socket in the abstract namespace and reads audio in
 * 4 KB chunks into an 80 KB AudioRingBuffer. Another thread drains that buffer through read and
 * available. run loops until interrupted: it creates the socket, connects, gets the input stream,
 * and reads. After a failure or end of stream it drops the socket and retries after
 * SOCKET_CONNECT_TIMEOUT ms. close interrupts the loop, closes the socket and empties the buffer.
 */
package com.telvitor.plugin.a2dpsink;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("WeakerAccess")
class SocketReader extends Thread {

    private static final String TAG = SocketReader.class.getSimpleName();
    private static final int BUFFER_SIZE = 80 * 1024;
    private static final int CHUNK_SIZE = 4 * 1024;
    private static final int SOCKET_CONNECT_TIMEOUT = 3000;
    private static final String SOCKET_NAME = "vlineservice_a2dpsink";

    /**
     * Reused receive chunk, filled only by the run loop.
     */
    private final byte[] mBuffer = new byte[CHUNK_SIZE];
    private final AudioRingBuffer mAudioRingBuffer = new AudioRingBuffer(BUFFER_SIZE);
    private LocalSocket mLocalSocket;
    private InputStream mInputStream;

    /**
     * Closes the socket and stream but leaves the fields set. close calls this from the caller's
     * thread, while closeSocket also nulls the fields so the loop builds a new socket.
     */
    private void abortSocket() {
        if (mLocalSocket != null)
            try {
                mLocalSocket.close();
            } catch (IOException ignored) {
            }

        if (mInputStream != null)
            try {
                mInputStream.close();
            } catch (IOException ignored) {
            }
    }

    private void closeSocket() {
        abortSocket();
        mLocalSocket = null;
        mInputStream = null;
    }

    /**
     * If the sleep is interrupted, the interrupt flag is set again so the run loop exits at its
     * next check.
     */
    private void closeSocketAndSleep() {
        closeSocket();
        try {
            sleep(SOCKET_CONNECT_TIMEOUT);
        } catch (InterruptedException e) {
            interrupt();
        }
    }

    int available() {
        return mAudioRingBuffer.size();
    }

    void close() {
        Log.d(TAG, "Closing SocketReader thread...");
        interrupt();
        abortSocket();
        mAudioRingBuffer.clear();
    }

    /**
     * Returns the number of bytes copied into buffer, at most its length, and removes them from
     * the ring. When nothing is buffered it returns 0 after the static sleep pauses the calling
     * thread for 50 ms, so a polling caller does not spin.
     */
    int read(byte[] buffer) {
        int cnt = mAudioRingBuffer.peek(buffer);
        if (cnt > 0) {
            mAudioRingBuffer.remove(cnt);
        } else {
            // nothing buffered yet, wait a bit
            try {
                sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return cnt;
    }

    @Override
    public void run() {
        setPriority(Thread.MAX_PRIORITY);

        while (!isInterrupted()) {
            if (mLocalSocket == null) {
                Log.d(TAG, "Create ClientSocket");
                mLocalSocket = new LocalSocket();
            }

            // A null stream means the socket is not connected yet, or the stream was dropped after
            // an error.
            if (mInputStream == null) {
                Log.d(TAG, "Try to connect ClientSocket...");
                try {
                    mLocalSocket.connect(new LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
                } catch (IOException e) {
                    Log.w(TAG, String.format("ClientSocket not connected, will try in %d ms...", SOCKET_CONNECT_TIMEOUT));
                    try {
                        sleep(SOCKET_CONNECT_TIMEOUT);
                    } catch (InterruptedException ee) {
                        interrupt();
                    }

                    // After a failed connect the same LocalSocket object is kept, and connect is
                    // tried on it again.
                    continue;
                }

                Log.d(TAG, "ClientSocket connected, try to get InputStream...");
                try {
                    mInputStream = mLocalSocket.getInputStream();
                } catch (IOException e) {
                    Log.e(TAG, String.format("Unable to get input stream of a2dp sink socket, will try in %d ms...", SOCKET_CONNECT_TIMEOUT));
                    // A stream failure discards the connected socket, so the next pass creates and
                    // connects a new one.
                    closeSocketAndSleep();
                    continue;
                }

                Log.d(TAG, "ClientSocket InputStream obtained");
            }

            if (mInputStream != null) {
                int cnt;
                try {
                    cnt = mInputStream.read(mBuffer);
                } catch (IOException e) {
                    Log.w(TAG, String.format("mInputStream read IOException, will try to reconnect in %d ms...", SOCKET_CONNECT_TIMEOUT));
                    closeSocketAndSleep();
                    continue;
                }

                // write takes the chunk only whole; when the ring has less free space than cnt,
                // the chunk is not stored.
                if (cnt > 0) {
                    mAudioRingBuffer.write(mBuffer, cnt);

                } else if (cnt < 0) {
                    // End of stream is handled like a read error: the socket is dropped and a
                    // reconnect follows after the pause.
                    Log.w(TAG, String.format("mInputStream read returned -1, will try to reconnect in %d seconds...", SOCKET_CONNECT_TIMEOUT));
                    closeSocketAndSleep();
                }
            }
        }

        // Reached only after an interrupt; it releases the socket and clears any buffered audio.
        close();

        Log.d(TAG, "SocketReader thread finished...");
    }
}
