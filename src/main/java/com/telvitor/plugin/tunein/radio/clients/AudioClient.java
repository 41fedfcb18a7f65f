/*
 * HTTP client for direct audio streams, using OkHttp with 5-second connect, write and read
 * timeouts. identify makes a one-off request and accepts the URL only when its Content-Type maps
 * to a known MIME type; it then returns a TYPE_DIRECT Stream, and null otherwise. For playback,
 * init stores the Stream, connect issues the GET and keeps the response and its body stream open,
 * read passes bytes straight from that body, and close releases both. Calls must follow that
 * order, because read uses the stream that connect sets. No track metadata is reported.
 */
package com.telvitor.plugin.tunein.radio.clients;

import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.radio.Stream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class AudioClient implements IRadioClient {

    private static final String TAG = AudioClient.class.getSimpleName();

    private final OkHttpClient mClient = new OkHttpClient.Builder().
            connectTimeout(5, TimeUnit.SECONDS).
            writeTimeout(5, TimeUnit.SECONDS).
            readTimeout(5, TimeUnit.SECONDS).
            build();

    /**
     * Kept open from connect until close, because the body stream read from it depends on it.
     */
    private Response mResponse;

    private Stream mStream;

    private InputStream mInputStream;


    static AudioClient createInstance() {
        return new AudioClient();
    }

    private AudioClient() {
    }

    @Override
    public void init(Stream station) throws IOException {
        mStream = station;
    }

    @Override
    public Stream connect() throws IOException {
        // The URL comes from the Stream stored by init, so init must run first.
        Request request = new Request.Builder()
                .url(mStream.url)
                .build();
        mResponse = mClient.newCall(request).execute();
        // On a non-success status the response is still held in mResponse, so a later close
        // releases it.
        if (mResponse.isSuccessful()) {
            ResponseBody body = mResponse.body();
            if (body != null) {
                mInputStream = body.byteStream();

                return mStream;
            } else
                throw new IOException("Response body is null: " + mResponse);
        } else
            throw new IOException("Unable to connect: " + mResponse);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Returns whatever the body stream returns: -1 at end of stream, or fewer bytes than the
        // buffer length.
        return mInputStream.read(buffer);
    }

    @Override
    public Stream identify(URL urlIn) {
        Request request = new Request.Builder()
                .url(urlIn)
                .build();
        // Declared outside the try so the finally block can close it on every path.
        Response resp = null;
        try {
            resp = mClient.newCall(request).execute();
            if (resp.isSuccessful()) {
                if (resp.body() != null) {
                    String ct = resp.header("Content-Type");
                    // Only the Content-Type header decides acceptance. The body is never read.
                    if (MediaStream.getMimeTypeByString(ct) != null) {
                        Stream stream = new Stream();
                        stream.url = urlIn;
                        // The URL's host part serves as the display name.
                        stream.name = urlIn.getHost();
                        stream.serverType = TYPE_DIRECT;
                        stream.contentType = ct;

                        return stream;
                    } else
                        throw new Exception("Not a direct audio stream: " + ct);
                } else
                    throw new IOException("Response body is null: " + resp);
            } else
                throw new IOException("Unable to connect: " + resp);
        } catch (Exception e) {
            // Every failure, including a non-audio content type, is only logged at debug level and
            // ends in a null result.
            TuneinLogger.d(TAG, "Audio client identify: " + e.getMessage());
        } finally {
            if (resp != null) {
                resp.close();
            }
        }
        return null;
    }

    @Override
    public void close() {
        // Both fields are nulled after closing, so calling close again does nothing.
        if (mResponse != null) {
            mResponse.close();
        }
        mResponse = null;
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mInputStream = null;
    }

    @Override
    public Stream getStream() {
        return mStream;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getArtist() {
        return "";
    }

}
