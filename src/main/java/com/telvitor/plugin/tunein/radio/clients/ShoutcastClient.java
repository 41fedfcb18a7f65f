/*
 * Probes and plays ICY-style internet radio streams over HTTP with a single OkHttp client.
 * identify() makes a throwaway request that asks for in-band metadata, decides from the response
 * headers whether the server speaks the protocol, and fills a new Stream with name, genre, station
 * URL, content type and bitrate, decoding the first few KB of audio when no bitrate header was
 * sent. For playback, init() must receive a Stream before connect(), which opens that stream's URL
 * and wraps the body in a ShoutcastInputStream that strips metadata. read(), getArtist() and
 * getTitle() need connect() to have run first, because mInputStream and mTrackInfo are only set
 * there; close() releases the response and the stream.
 */
package com.telvitor.plugin.tunein.radio.clients;

import android.support.annotation.Nullable;

import com.telvitor.media.Decoder;
import com.telvitor.media.IDecoder;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.radio.Stream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/* package */ final class ShoutcastClient implements IRadioClient {
    private static final String TAG = ShoutcastClient.class.getSimpleName();
    /**
     * Shared by identify() and connect(); the constructor builds it with 5-second connect, write
     * and read timeouts, so a server that stops sending fails a read after 5 seconds instead of
     * blocking.
     */
    private final OkHttpClient mClient;
    /**
     * Set only by init(); connect() requests its url and returns this same object.
     */
    private Stream mStream = null;
    private ShoutcastInputStream mInputStream;
    /**
     * Kept open for as long as playback reads from its body; close() releases it.
     */
    private Response mResponse;
    private TrackInfo mTrackInfo = null;

    private ShoutcastClient() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Each call builds a separate client with its own OkHttpClient and no stream assigned.
     */
    public static ShoutcastClient createInstance() {
        return new ShoutcastClient();
    }

    @Override
    public void close() {
        // Each field is null-checked and then nulled, so calling close() before connect() or twice
        // in a row does nothing.
        if (mResponse != null) {
            mResponse.close();
        }
        mResponse = null;

        if (mInputStream != null) {
            mInputStream.close();
        }
        mInputStream = null;
    }

    @Override
    public Stream connect() throws IOException {
        // Icy-MetaData: 1 asks the server to interleave metadata blocks into the body; without it
        // no icy-metaint header comes back and the title never updates.
        Request request = new Request.Builder()
                .url(mStream.url)
                .header("Icy-MetaData", "1")
                .build();
        mResponse = mClient.newCall(request).execute();
        if (!mResponse.isSuccessful()) {
            throw new IOException("Unable to connect: " + mResponse);
        }
        ResponseBody body = mResponse.body();
        if (body == null) {
            throw new IOException("Response body is null: " + mResponse);
        }

        // Stays 0 when the server sends no icy-metaint header, which makes ShoutcastInputStream
        // pass bytes through unchanged; a non-numeric value throws NumberFormatException out of
        // connect().
        int mMetaint = 0;
        final String icyMetaint = mResponse.header("icy-metaint", null);
        if (icyMetaint != null) {
            mMetaint = Integer.parseInt(icyMetaint);
        }

        // The buffer absorbs the single-byte length reads that ShoutcastInputStream makes before
        // each metadata block.
        mInputStream = new ShoutcastInputStream(
                new BufferedInputStream(body.byteStream(), 8192), mMetaint);

        // Starts with an empty artist and title until the first metadata block has been parsed.
        mTrackInfo = new TrackInfo();

        return mStream;
    }

    @Override
    public String getArtist() {
        return mTrackInfo.artist;
    }

    @Override
    public Stream getStream() {
        return mStream;
    }

    @Override
    public String getTitle() {
        return mTrackInfo.title;
    }

    /**
     * Returns null for an unsupported scheme, a request that cannot be built, a failed or non-2xx
     * connection, or a server that is not recognised; it never touches mStream or mInputStream.
     */
    @Override
    @Nullable
    public Stream identify(URL url) {
        Stream stream = null;
        Response response = null;

        try {
            String protocol = url.getProtocol();

            if (!protocol.equals("http") && !protocol.equals("https")
                    && !protocol.equals("icy") && !protocol.equals("icyx")
                    ) {
                return null;
            }

            if (protocol.equals("icy")) {
                url = new URL(url.toString().replace("icy", "http"));
            } else if (protocol.equals("icyx")) {
                url = new URL(url.toString().replace("icyx", "http"));
            }

            // A URL the builder rejects cannot be probed, so null is returned without logging.
            Request request = null;
            try {
                request = new Request.Builder()
                        .url(url)
                        .header("Icy-MetaData", "1")
                        .build();
            } catch (Exception ex) {
                return null;
            }

            response = mClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                throw new IOException("Unable to connect: " + response);
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Response body is null: " + response);
            }

            // Any one of icy-name, icy-br or icy-metaint marks the server as ICY; failing that, a
            // Server header containing the checked name also counts.
            boolean isShoutcast = response.header("icy-name") != null
                    || response.header("icy-br") != null
                    || response.header("icy-metaint") != null;

            if (!isShoutcast) {
                final String serverName = response.header("Server");
                if (serverName != null && serverName.contains("Icecast")) {
                    isShoutcast = true;
                }
            }

            if (isShoutcast) {
                stream = new Stream();

                String stationUrl = response.header("icy-url");
                String stationName = response.header("icy-name");
                String stationGenre = response.header("icy-genre");
                String bitrate = response.header("icy-br");

                // icy-br values under 1000 are read as kbit/s and scaled, e.g. 128 becomes 128000,
                // while 1000 or more is kept as given; an unparsable value leaves 0, which
                // triggers the decoding probe below.
                int stationBitrate = 0;
                if (bitrate != null) {
                    try {
                        stationBitrate = Integer.parseInt(bitrate);
                        if (stationBitrate < 1000) {
                            stationBitrate *= 1000;
                        }
                    } catch (NumberFormatException e) {
                        TuneinLogger.w(TAG, "Invalid bitrate value: " + bitrate);
                    }
                }

                stream.contentType = response.header("content-type");

				/* Try to detect content type by URL if unknown */
                if (stream.contentType == null || stream.contentType.equals("application/octet-stream")) {
                    String streamUrl = url.toString();
                    final String extension = streamUrl.substring(streamUrl.lastIndexOf(".") + 1);
                    if (extension != null) {
                        if (extension.equals("mp3")) {
                            stream.contentType = "audio/mpeg";
                        } else if (extension.equals("aac")) {
                            stream.contentType = "audio/aac";
                        } else if (extension.equals("ogg")) {
                            stream.contentType = "audio/ogg";
                        }
                    }
                }

                String decoderType;
                // Runs only when no usable bitrate header arrived: the start of the stream is
                // decoded, and the bitrate the decoder reports is used instead.
                if (stationBitrate == 0) {
                    decoderType = MediaStream.getDecoderType(MediaStream.getMimeTypeByString(stream.contentType));

                    Decoder decoder;
                    if (decoderType != null) {
                        decoder = Decoder.createByName(decoderType, "UTF-8");
                    } else {
                        TuneinLogger.e(TAG, "Unable to create decoder because of invalid contentType: " + stream.contentType
                                + ", stream url: " + url);
                        decoder = null;
                    }

                    if (decoder != null) {
                        IDecoder.Info decoderInfo = decoder.start();

                        int metaint = 0;
                        final String icyMetaint = response.header("icy-metaint");
                        if (icyMetaint != null) {
                            metaint = Integer.parseInt(icyMetaint);
                        }

                        // The probe body is wrapped as well, so metadata blocks are stripped
                        // before any bytes reach the decoder.
                        InputStream stream2 = new ShoutcastInputStream(body.byteStream(), metaint);

                        byte[] inp = new byte[1024];
                        byte[] pcm = new byte[300800];


                        // The loop stops at the first chunk that yields PCM output, at end of
                        // stream or a read error, or once totalRead passes 10240; with full
                        // 1024-byte reads that means at most 11 chunks.
                        int outLen = 0;
                        int readLen;
                        int totalRead = 0;

                        /* Decode the beginning of the stream to find out the bitrate */
                        while (outLen <= 0 && totalRead <= 10 * 1024) {
                            try {
                                readLen = stream2.read(inp);
                                if (readLen == -1) {
                                    break;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            }

                            totalRead += readLen;
                            outLen = decoder.decode(inp, readLen, pcm, pcm.length);
                        }

                        // If nothing decoded, stationBitrate stays 0.
                        if (outLen > 0) {
                            stationBitrate = decoderInfo.getBitRate();
                        }

                        try {
                            // This closes the body's byte stream; the finally block still closes
                            // the response itself.
                            stream2.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        decoder.stop();
                    }
                }

                // A malformed icy-url value is ignored, leaving stationUrl unset instead of
                // failing identification.
                try {
                    stream.stationUrl = new URL(stationUrl);
                } catch (MalformedURLException e) {
                    /* ignore exception */
                }
                stream.bitrate = stationBitrate;
                stream.name = stationName;
                stream.genre = stationGenre;
                // This is the rewritten http(s) URL, so if the Stream is later passed to init(),
                // connect() can request it directly.
                stream.url = url;
                stream.serverType = 1;
            }
        } catch (IOException e) {
            // Any IOException, including the non-2xx and null-body cases above, is logged and
            // makes the result null.
            TuneinLogger.e(TAG, "Shoutcast client identify: " + e.getMessage());
            stream = null;
        } finally {
            // Runs on every path once execute() has returned, so the probe connection is never
            // left open.
            if (response != null) {
                response.close();
            }
        }

        return stream;
    }

    @Override
    public void init(Stream stream) {
        mStream = stream;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int length = mInputStream.read(buffer);
        mTrackInfo.artist = mInputStream.getArtist();
        mTrackInfo.title = mInputStream.getTrack();
        return length;
    }
}
