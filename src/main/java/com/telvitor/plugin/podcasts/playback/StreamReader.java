/*
 * Downloads one URL over HTTP with OkHttp and streams it to a listener in chunks of a size the
 * caller chooses, starting at an optional byte offset. start blocks the caller's thread: it opens
 * the connection, reports the length and type, then reads until end of stream, a cancel or an
 * IOException, and ends with onFinished. cancel only sets a flag that start checks between reads,
 * so it may be called from any thread.
 */
package com.telvitor.plugin.podcasts.playback;

import com.telvitor.plugin.podcasts.PodcastsLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads one URL on the calling thread, skips a start offset and passes fixed-size chunks to a
 * listener. Every path through start that ends normally or with an IOException calls onFinished
 * once.
 */
public final class StreamReader {
    private static final String TAG = "StreamReader";
    private final byte[] buffer;
    private final long skipBytes;
    private final StreamReaderListener listener;
    private final String url;
    /**
     * Atomic so that a cancel from another thread is seen by the read loop.
     */
    private AtomicBoolean canceled = new AtomicBoolean(false);
    private OkHttpClient client;

    private long bytesRead;
    /**
     * Filled by openStream from the response headers; 0 and "" when they are absent.
     */
    private long contentLength;
    private String contentType;

    StreamReader(String url, int bufferSize, long skipBytes, StreamReaderListener listener) {
        this.url = url;
        this.listener = listener;
        this.buffer = new byte[bufferSize];
        // Negative offsets are treated as 0.
        this.skipBytes = skipBytes > 0 ? skipBytes : 0;

        // Each reader builds its own client; a read that stalls longer than 5 seconds fails with
        // an IOException and ends the stream.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5L, TimeUnit.SECONDS);
        builder.readTimeout(5L, TimeUnit.SECONDS);
        builder.writeTimeout(5L, TimeUnit.SECONDS);
        client = builder.build();
    }

    public void cancel() {
        PodcastsLogger.logDebug(TAG, "cancel()");
        canceled.set(true);
    }

    public String getUrl() {
        return url;
    }

    public void start() {
        PodcastsLogger.logDebug(TAG, "start(). Skip: " + skipBytes + ". Url: " + getUrl());

        if (canceled.get()) {
            PodcastsLogger.logDebug(TAG, "finished (canceled before start): " + getUrl());
            listener.onFinished(true, null);
            return;
        }

        InputStream inputStream = null;
        try {
            inputStream = openStream(client, url);
            PodcastsLogger.logDebug(TAG, "connected: " + getUrl());
            // onConnected comes before the skip, so the reported length is the full header value,
            // not the bytes that remain.
            listener.onConnected(contentLength, contentType);

            if (skipBytes > 0) {
                inputStream.skip(skipBytes);
            }

            // Chunks are delivered from one reused buffer, so a listener must consume the data
            // before onData returns.
            while (!canceled.get()) {
                int read = inputStream.read(buffer);
                // A cancel seen right after a read drops that chunk and reports onFinished(true);
                // at end of stream, the flag decides the canceled argument.
                if (read == -1 || canceled.get()) {
                    PodcastsLogger.logDebug(TAG, "finished: " + getUrl());
                    listener.onFinished(canceled.get(), null);
                    return;
                } else {
                    bytesRead += read;
                    listener.onData(buffer, read);
                }
            }
            // Reached when the flag was set before the loop check, between two chunks.
            listener.onFinished(true, null);
        } catch (IOException e) {
            PodcastsLogger.logDebug(TAG, "exception: " + e.getMessage() + ". Url: " + getUrl());
            // Errors are reported as not canceled, even if cancel was also called.
            listener.onFinished(false, e.getMessage());
        } finally {
            PodcastsLogger.logDebug(TAG, "Finished, read: " + bytesRead + ". Read + skipped: " + (bytesRead + skipBytes) + ". Size: " + contentLength + ". Url: " + getUrl());
            // The stream is closed on every path; bytesRead counts only delivered bytes, not the
            // skipped offset.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private InputStream openStream(OkHttpClient client, String url) throws IOException {
        Response response = null;
        try {
            Request request;
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.get();
                request = builder.build();
            } catch (Exception e) {
                // Errors from building the request become an IOException, so start reports them
                // through onFinished.
                throw new IOException("Can't create request: " + e.getMessage());
            }

            // Blocks until the response headers arrive or a timeout fails the call.
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("Response is not successful: " + response);
            }

            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Response body is null: " + response);
            }

            try {
                // A missing header gives "0"; a value that is not an int, such as one above
                // 2147483647, throws NumberFormatException and leaves contentLength unchanged.
                // Example: "48213" gives 48213.
                contentLength = Integer.parseInt(response.header("content-length", "0"));
            } catch (NumberFormatException e) {
            }

            contentType = response.header("content-type", "");
            InputStream inputStream = body.byteStream();

            return inputStream;
        } catch (IOException e) {
            PodcastsLogger.logError(TAG, e.getMessage(), e);
            // The response is closed only on failure; on success it stays open, and closing the
            // returned stream in start releases it.
            if (response != null) {
                response.close();
            }
            throw e;
        }
    }

    /**
     * Callbacks run on the thread that called start: onConnected once after a successful
     * connection, onData for each chunk, and onFinished last.
     */
    public interface StreamReaderListener {
        void onConnected(long contentLength, String contentType);

        void onFinished(boolean canceled, String error);

        void onData(byte[] data, int size);
    }
}
