/*
 * Runs a low-priority background thread that pulls an HTTP audio stream into one reusable buffer
 * and hands each chunk, with a bitrate estimate, to a listener. startReader starts the thread,
 * which parks on a shared lock until openStream, called from another thread, installs an input
 * stream and clears the waiting flag. The loop then reads until end of stream, a read error, close
 * or an interrupt, and closes the stream when it leaves. The closed and waitingForOpen flags are
 * changed under the same lock the reader waits on, so a wake-up cannot slip in between the check
 * and the wait.
 */
package com.telvitor.plugin.gmusic;

import com.telvitor.dashlinq.utils.UtilsOld;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.plugin.gmusic.api.GoogleMusicAPI;
import com.telvitor.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

final class StreamReader extends Thread {

    private static final String TAG = "GMusic StreamReader";

    /**
     * onData, onStreamFinished and onStreamReaderError run on the reader thread, while
     * onStreamOpened and onStreamClosed run on whichever thread calls openStream or close.
     */
    interface StreamReaderListener {
        void onStreamReaderError(String s);

        void onStreamOpened(TrackCategoryItem track);

        void onData(byte[] buffer, int byteRead, double bitrate);

        void onStreamFinished();

        void onStreamClosed();
    }

    /**
     * The same array goes to every onData call, so a listener must use or copy the bytes before
     * returning, because the next read overwrites them.
     */
    private final byte[] buffer;

    private int bufferSize;

    private InputStream inputStream;

    private final StreamReaderListener listener;

    private final Object lock = new Object();

    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final AtomicBoolean waitingForOpen = new AtomicBoolean(false);

    private StreamReader(final int bufferSize, final StreamReaderListener listener) {
        this.bufferSize = bufferSize;
        this.listener = listener;
        this.buffer = new byte[bufferSize];
    }

    static StreamReader startReader(final int bufferSize, final StreamReaderListener listener) {
        StreamReader streamReader = new StreamReader(bufferSize, listener);
        streamReader.start();
        return streamReader;
    }


    private void closeGoogleStream() {
        if (Logger.DEBUG) {
            Logger.d(TAG, "[stream] closeGoogleStream");
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            inputStream = null;
        }
    }

    private void waitForOpenStream() {
        if (Logger.DEBUG) {
            Logger.d(TAG, "[lock Thread] waitForOpenStreamNotification");
        }
        synchronized (lock) {
            // The flag is raised only if no stream has arrived yet, so an openStream that finished
            // just before this point does not leave the reader waiting.
            if (inputStream == null) {
                waitingForOpen.set(true);
            }
            // A close request also ends the wait.
            while (waitingForOpen.get() && !closed.get()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Logger.e(TAG, "[lock] waitForOpenStreamNotification aborted", e);
                }
            }
        }
        if (Logger.DEBUG) {
            Logger.d(TAG, "[unlock Thread] waitForOpenStreamNotification");
        }
    }

    @Override
    public void run() {

        if (Logger.DEBUG) {
            Logger.d(TAG, "[start Thread] interrupted= " + isInterrupted());
        }

        // Inside run the current thread is this reader, so this lowers its own priority.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        while (!isInterrupted() && !closed.get()) {

            if (inputStream == null) {
                // After the wait the loop checks the exit conditions again before it looks at the
                // stream.
                waitForOpenStream();
                continue;
            }

            final long StartRead = System.currentTimeMillis();
            int byteRead;
            try {
                byteRead = inputStream.read(buffer, 0, bufferSize);
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage(), e);
                listener.onStreamReaderError(e.toString());
                // A read failure produces one onStreamReaderError and ends the thread without a
                // retry.
                break;
            }
            final long EndRead = System.currentTimeMillis();

            if (byteRead == -1) { // end of stream
                listener.onStreamFinished();
                // The loop ends here as well, so this reader reads no further stream after the
                // first one finishes.
                break;
            }

            double Bitrate = 0.0f;
            final double deltaSec = ((EndRead - StartRead) / 1000.0f);

            if (byteRead > 0) {
                // Bytes per second times 0.008 gives kilobits per second. For example, 4096 bytes
                // read in 500 ms gives deltaSec 0.5 and 8192 bytes/s, about 65.5 kbit/s. A read
                // that returns 0 bytes leaves the bitrate at 0 but still calls onData.
                Bitrate = byteRead / deltaSec * 0.008;
            }

            listener.onData(buffer, byteRead, Bitrate);
        }

        // Every way out of the loop reaches this line, so the reader thread closes the stream
        // itself.
        closeGoogleStream();

        if (Logger.DEBUG) {
            Logger.d(TAG, "Exit Thread. Interrupted: " + isInterrupted());
        }
    }

    /**
     * Sets closed under the lock and wakes a parked reader. A read already in progress is not cut
     * short; the loop sees closed after it returns. onStreamClosed fires even when the thread had
     * already finished.
     */
    void close() {
        if (!isInterrupted() && !closed.get()) {
            synchronized (lock) {
                // The flag is set while holding the lock, so a reader between its flag check and
                // wait() cannot miss the notify.
                closed.set(true);
                if (waitingForOpen.get()) {
                    lock.notifyAll();
                }
            }
            if (Logger.DEBUG) {
                Logger.d(TAG, "[Thread] close");
            }
        } else {
            if (Logger.DEBUG) {
                Logger.d(TAG, "[Thread] call close method, Thread is finished");
            }
        }
        listener.onStreamClosed();
    }

    void openStream(TrackCategoryItem track, long offset, final String token, final long deviceAndroidId) throws IOException {
        // Each open builds a new API client, and the offset is sent to the service as the start
        // parameter. A failed request throws IOException before the listener hears anything.
        inputStream = new GoogleMusicAPI(token, deviceAndroidId).openStream(track.getFileName(), offset, 0);

        if (Logger.DEBUG) {
            Logger.d(TAG, "[stream] track id= " + track.getID() + " title= " + track.getTitle() + " bytePos= " + UtilsOld.getBytesByPositionMs(track, offset) + " msPos= " + offset);
        }

        if (inputStream == null) {
            throw new IllegalArgumentException("mInputStream == null");
        }

        if (Logger.DEBUG) {
            Logger.d(TAG, "[stream] open google stream by track= " + track);
        }

        listener.onStreamOpened(track);

        // Clearing the flag and notifying under the lock releases a reader parked in
        // waitForOpenStream.
        synchronized (lock) {
            waitingForOpen.set(false);
            lock.notifyAll();
        }

    }
}
