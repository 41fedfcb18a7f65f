/*
 * Performs one HTTP GET through OkHttp with 10 second connect, write and read timeouts and pushes
 * the body to a listener in chunks. start runs on the caller's thread: it connects, reports
 * onConnected with the content length and type, and skips the requested leading bytes. It then
 * delivers data until end of stream or cancel. On a normal return or an IOException the listener
 * receives exactly one onFinished call; cancel may come from another thread because the flag is
 * atomic.
 */
package com.telvitor.plugin.youtube.playback;

import com.telvitor.plugin.youtube.YoutubeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class StreamReader {

    private static final String logTag = "StreamReader";
    private final String url;
    private final StreamReaderListener listener;
    /**
     * Reused for every read, so onData receives the same array each time and must consume the
     * first len bytes before returning.
     */
    private final byte[] buffer;
    /**
     * Bytes dropped from the start of the body to resume at a position; a negative value such as
     * -5 becomes 0, so no skip is attempted.
     */
    private final long skipBytes;
    private long contentLength;
    private long bytesRead;
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private OkHttpClient client;
    private String contentType;

    StreamReader(String url, int bufferSize, long skipBytes, StreamReaderListener listener) {
        this.url = url;
        this.listener = listener;
        this.buffer = new byte[bufferSize];
        this.skipBytes = skipBytes > 0 ? skipBytes : 0;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        this.client = builder.build();
    }

    public String getUrl() {
        return url;
    }

    /**
     * Cooperative: start checks the flag before connecting and around each read, so a read
     * already blocking completes first.
     */
    public void cancel() {
        YoutubeLogger.debug(logTag, "cancel()");
        cancelled.set(true);
    }

    public void start() {
        YoutubeLogger.debug(logTag, "start(). Skip: " + skipBytes + ". Url: " + getUrl());
        // A reader cancelled before start never connects and reports a cancelled finish with no
        // error.
        if (cancelled.get()) {
            YoutubeLogger.debug(logTag, "finished (canceled before start): " + getUrl());
            listener.onFinished(true, null);
            return;
        }

        InputStream in = null;
        try {
            in = openStream(client, url);
            YoutubeLogger.debug(logTag, "connected: " + getUrl());

            listener.onConnected(contentLength, contentType);

            if (skipBytes > 0) {
                //noinspection ResultOfMethodCallIgnored
                in.skip(skipBytes);
            }

            while (!cancelled.get()) {
                int len = in.read(buffer);
                // The flag is checked again after the read, so a cancel that arrived during a
                // blocking read discards that chunk and reports cancelled.
                if (len == -1 || cancelled.get()) {
                    YoutubeLogger.debug(logTag, "finished: " + getUrl());
                    listener.onFinished(cancelled.get(), null);
                    return;
                }

                bytesRead += len;
                listener.onData(buffer, len);
            }
            // Reached when the loop condition sees the flag set between one onData and the next
            // read.
            listener.onFinished(true, null);
        } catch (IOException e) {
            YoutubeLogger.debug(logTag, "exception: " + e.getMessage() + ". Url: " + getUrl());
            // Connection, HTTP status and read failures all end here with cancelled false and the
            // exception message as the error.
            listener.onFinished(false, e.getMessage());
        } finally {
            YoutubeLogger.debug(logTag, "Finished, read: " + bytesRead + ". Read + skipped: " + (bytesRead + skipBytes) + ". Size: " + contentLength + ". Url: " + getUrl());
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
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
                // Request building errors become IOException so start reports them through
                // onFinished.
                throw new IOException("Can't create request: " + e.getMessage());
            }

            response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                throw new IOException("Response is not successful: " + response);
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Response body is null: " + response);
            }

            try {
                // A missing header parses as 0, and an unparseable one leaves the length at its
                // previous value.
                contentLength = Integer.parseInt(response.header("content-length", "0"));
            } catch (NumberFormatException ignored) {
            }
            contentType = response.header("content-type", "");
            // The response stays open on success; closing the returned stream in start releases
            // it.
            return responseBody.byteStream();
        } catch (IOException e) {
            YoutubeLogger.error(logTag, e.getMessage(), e);
            // No stream is handed back on failure, so the response is closed here to release it.
            if (response != null) {
                response.close();
            }
            throw e;
        }
    }

    public interface StreamReaderListener {
        void onConnected(long contentLength, String contentType);

        void onData(byte[] buffer, int len);

        void onFinished(boolean cancelled, String error);
    }
}
