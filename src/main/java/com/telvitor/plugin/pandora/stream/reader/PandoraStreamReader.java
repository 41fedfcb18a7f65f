/*
 * Streams a Pandora track over HTTP with its own OkHttpClient, using 15-second connect and read
 * timeouts, on the executor thread given to start. run loops until stopped: when no stream is open
 * it opens one and skips the bytes already delivered, otherwise it reads a 2048-byte chunk and
 * hands it to a weakly held StreamReaderListener. An IOException closes the stream, then either
 * sleeps for a growing delay before the loop reopens it, or stops and reports onError once ten
 * tries are used up or the API returns a coded error. stop only sets a volatile flag, so the loop
 * ends after the current read or sleep.
 */
package com.telvitor.plugin.pandora.stream.reader;

import com.telvitor.db.MediaDBException;
import com.telvitor.media.IStreamCache;
import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.exceptions.PandoraApiException;
import com.telvitor.plugin.pandora.utils.PluginUtils;
import com.telvitor.plugin.pandora.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads a track's audio stream on an executor thread, passes the data to the listener
 * and reopens the stream at the current position after errors.
 */
public final class PandoraStreamReader implements Runnable {
    private InputStream stream;
    private int retryCount = 0;
    /**
     * Held weakly; once the listener is collected, readChunk stops the reader.
     */
    private WeakReference<StreamReaderListener> listenerRef = new WeakReference<>(null);
    /**
     * Bytes delivered so far; used as the skip offset when the stream is reopened after an error.
     */
    private long bytesRead = 0;

    private byte[] buffer;
    /**
     * Written by stop, possibly from another thread, and read by the loop on the executor thread.
     */
    private volatile boolean stopped = false;

    private final OkHttpClient httpClient;
    private final PandoraTrackItem track;

    private PandoraStreamReader(PandoraTrackItem track, StreamReaderListener listener) {
        this.listenerRef = new WeakReference<>(listener);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(15000L, TimeUnit.MILLISECONDS);
        this.httpClient = builder.build();
        this.track = track;

        // Reused for every chunk, so onData must use or copy the bytes before it returns.
        buffer = new byte[2048];
    }

    public static PandoraStreamReader start(PandoraTrackItem track, StreamReaderListener listener, Executor executor) {
        PandoraStreamReader streamReader = new PandoraStreamReader(track, listener);
        // Returns at once; all reading happens on the executor.
        executor.execute(streamReader);
        return streamReader;
    }

    private void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                PandoraLogger.logError(PandoraStreamReader.class.getSimpleName(), e.getMessage());
            }
            // Setting the stream to null makes readLoop reopen it on its next pass.
            stream = null;
        }
    }

    private void readLoop() {
        while (!stopped) {
            try {
                if (stream == null) {
                    openStream(track, bytesRead);
                } else {
                    readChunk();
                }
            } catch (IOException e) {
                handleError(e);
            }
        }
    }

    private void readChunk() throws IOException {
        final int read = stream.read(buffer, 0, 2048);
        bytesRead += read;

        StreamReaderListener l = listenerRef.get();
        if (l != null) {
            // A negative count is end of stream: the reader stops before onStreamEnd so no further
            // read follows.
            if (read < 0) {
                stop();
                l.onStreamEnd();
            } else {
                l.onData(buffer, read);
            }
        } else {
            stop();
        }
    }

    @Override
    public void run() {
        // Runs at minimum thread priority.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        try {
            readLoop();
        } finally {
            // Runs on every exit, including runtime exceptions, so the connection is closed and
            // the listener is released.
            closeStream();
            listenerRef.clear();
        }
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
        }
    }

    private void handleError(IOException e) {
        closeStream();
        PandoraLogger.logDebug("PandoraStreamReader", "onStreamError: %s : %s", e.getMessage(), track.toString());

        IStreamCache.ERROR_TYPE errorType = null;
        if (e instanceof PandoraApiException) {
            PandoraApiException exception = (PandoraApiException) e;
            // An API error with a code other than -1 sets retryCount to 10, so no retry follows
            // and the error is reported at once; code -1 counts as one more try.
            if (exception.getApiError().getCode() != -1)
                retryCount = 10;
            else
                retryCount++;

            // Code 1069 maps to LICENSE and removes the track from the local repository; 1004 maps
            // to SELECTION_EXPIRED; any other code leaves the type null.
            if (exception.getApiError().getCode() == 1069) {
                errorType = IStreamCache.ERROR_TYPE.LICENSE;

                try {
                    PluginUtils.getLocalRepository().removeTrack(track);
                } catch (MediaDBException e1) {
                }
            } else if (exception.getApiError().getCode() == 1004) {
                errorType = IStreamCache.ERROR_TYPE.SELECTION_EXPIRED;
            }

        } else {
            retryCount++;
        }

        if (retryCount < 10) {
            // The delay is one second per failure, capped at 15000 ms, e.g. the third failure
            // waits 3000 ms.
            int timeout = retryCount * 1000;

            timeout = timeout < 15000 ? timeout : 15000;

            PandoraLogger.logDebug("PandoraStreamReader", "Will try to reopen stream in: %d ms", timeout);
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e1) {
                // Restores the interrupt status; the loop keeps going unless stop was called.
                Thread.currentThread().interrupt();
            }

        } else {
            // Retries are used up: the reader stops and the listener gets a single onError.
            stop();
            StreamReaderListener l = listenerRef.get();
            if (l != null) {
                try {
                    l.onError(errorType, e.getMessage());
                } catch (IOException e1) {
                    PandoraLogger.logThrowable(e1);
                }
            }
        }
    }

    private void openStream(PandoraTrackItem track, long bytesRead) throws IOException {
        Response response = StreamUtils.openAudioStream(httpClient, track);

        ResponseBody body = response.body();
        if (body == null) {
            response.close();
            throw new IOException("Response Body is null");
        }

        // OkHttp reports -1 when the content length is unknown, and that value is stored as the
        // track size as well.
        track.setSize(body.contentLength());
        stream = body.byteStream();

        if (bytesRead > 0) {
            // InputStream.skip may skip fewer bytes than asked; the actual count is only logged.
            long skipped = stream.skip(bytesRead);
            PandoraLogger.logDebug("PandoraStreamReader", "openStream -> bytes skipped: " + skipped);
        }

        if (stream == null)
            throw new IllegalArgumentException("Input Stream is null");

        StreamReaderListener listener = listenerRef.get();
        // onStreamOpened fires only for the first open, not when the stream is reopened at an
        // offset.
        if (listener != null && bytesRead == 0)
            listener.onStreamOpened();
    }
}
