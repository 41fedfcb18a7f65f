/*
 * Plays a station whose URL answers with a body that can be played as it is. identify sends a
 * probe GET, accepts the URL only when MediaStream maps the Content-Type header to a MIME type,
 * and always closes that probe response. connect then sends a second GET for the stored stream and
 * keeps the response and its byte stream as shared state. read draws from that byte stream until
 * close releases both. identify logs any failure and returns null, while connect reports failures
 * to its caller as exceptions.
 */
package com.telvitor.plugin.tunein.stream.radio.clients;

import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.stream.radio.Stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plays a URL whose Content-Type MediaStream recognises, reading the HTTP body directly. Call
 * setStream, then connect, then read; close releases the connection.
 */
final class AudioClient implements IRadioClient {
    static final private String TAG = "AudioClient";

    private Stream stream;
    private Response response;
    private InputStream inputStream;

    private final OkHttpClient httpClient;

    private AudioClient() {
        // All three timeouts are five seconds, so a server that stops answering makes a call or a
        // read fail after that long instead of waiting indefinitely.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.writeTimeout(5, TimeUnit.SECONDS);
        builder.readTimeout(5, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    static AudioClient create() {
        return new AudioClient();
    }

    @Override
    public Stream identify(final URL url) {
        final Request request = new Request.Builder().url(url).build();

        Response response = null;
        try {
            response = httpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                throw new IOException("Unable to connect: " + response);
            }

            final ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Response body is null: " + response);
            }

            String contentType = response.header("Content-Type");

            if (MediaStream.getMimeTypeByString(contentType) == null) {
                // This exception and every one before it is caught below, logged at debug level
                // and turned into a null result.
                throw new Exception("Not a direct audio stream: " + contentType);
            }

            // The probe response is not reused for playback; connect opens its own request for
            // stream.url later.
            Stream stream = new Stream();
            stream.url = url;
            stream.name = url.getHost();
            stream.serverType = 3;
            stream.contentType = contentType;
            return stream;
        } catch (Exception exp) {
            TuneinLogger.debug(TAG, "Audio client identify: " + exp.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return null;
    }


    @Override
    public void close() {
        if (response != null) {
            response.close();
        }
        response = null;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        inputStream = null;
    }

    @Override
    public void setStream(Stream stream) {
        this.stream = stream;
    }

    @Override
    public Stream connect() throws IOException {
        final Request request = new Request.Builder()
                .url(stream.url)
                .build();

        // The response is kept open after connect returns because inputStream reads from its body;
        // close releases it.
        response = httpClient.newCall(request).execute();

        if (!response.isSuccessful()) {
            // A 4xx status raises UnknownServiceException, a subclass of IOException, so callers
            // can tell a rejected URL from other failures such as a 5xx status.
            if (response.code() >= 400 && response.code() < 500) {
                throw new UnknownServiceException("Unable to connect: " + response);
            }

            throw new IOException("Unable to connect: " + response);
        }

        final ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("Response body is null: " + response);
        }

        inputStream = body.byteStream();

        return stream;
    }


    @Override
    public int read(byte[] buffer, int size) throws IOException {
        // Returns whatever the body stream returns: up to size bytes, possibly fewer, and -1 once
        // the body ends. Before connect, inputStream is null and this throws NullPointerException.
        return inputStream.read(buffer, 0, size);
    }

    @Override
    public int getBufferSize() {
        return 2048;
    }

    @Override
    public String getArtist() {
        return "";
    }

    @Override
    public String getTitle() {
        return "";
    }
}
