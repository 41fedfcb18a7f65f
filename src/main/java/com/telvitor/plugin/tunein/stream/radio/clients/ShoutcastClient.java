/*
 * Identifies and plays ICY-style HTTP audio streams. identify decides from response headers
 * whether a URL is such a stream and fills a Stream with name, genre, station URL, content type
 * and bitrate. When no bitrate header is usable, it probes the body with a decoder. Playback needs
 * setStream, then connect, which wraps the body in a ShoutcastInputStream using the icy-metaint
 * interval, then read, which copies that stream's artist and title values into trackInfo after
 * each chunk.
 */
package com.telvitor.plugin.tunein.stream.radio.clients;

import com.telvitor.media.Decoder;
import com.telvitor.media.IDecoder;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.stream.radio.Stream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Handles ICY/HTTP streams. identify probes one URL on its own connection, while connect keeps a
 * response open for read until close.
 */
final class ShoutcastClient implements IRadioClient {

    private final static String TAG = ShoutcastClient.class.getSimpleName();
    /**
     * Each connect, write and read times out after five seconds.
     */
    private final OkHttpClient httpClient;

    private Stream stream = null;
    private TrackInfo trackInfo = null;

    /**
     * Held open from connect until close, since inputStream reads from its body.
     */
    private Response response;

    private ShoutcastInputStream inputStream;

    private ShoutcastClient() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(5, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(5, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(5, TimeUnit.SECONDS);
        httpClient = httpClientBuilder.build();
    }

    public static ShoutcastClient create() {
        return new ShoutcastClient();
    }

    /**
     * Returns null for unsupported schemes, non-ICY responses and any IO error; the probe response
     * is always closed before returning.
     */
    @Override
    public Stream identify(final URL url) {
        Stream stream = null;

        URL streamUrl = null;

        Response response = null;
        try {
            String protocol = url.getProtocol();
            // Only these four schemes are probed; anything else returns null without a request.
            if (protocol.equals("http") || protocol.equals("https") || protocol.equals("icy") || protocol.equals("icyx")) {
                if (protocol.equals("icy")) {
                    streamUrl = new URL(url.toString().replaceFirst("icy", "http"));
                } else if (protocol.equals("icyx")) {
                    streamUrl = new URL(url.toString().replaceFirst("icyx", "http"));
                } else {
                    streamUrl = url;
                }
            } else {
                return null;
            }

            Request request;
            try {
                Request.Builder httpRequest = new Request.Builder();
                httpRequest.url(streamUrl);
                httpRequest.header("Icy-MetaData", "1");
                request = httpRequest.build();

            } catch (Exception e) {
                return null;
            }
            response = httpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    int bitrate = 0;

                    String icyName = response.header("icy-name");
                    String icecastServer = response.header("Server");

                    // Any one of icy-name, icy-br, icy-metaint, or a Server header containing
                    // Icecast marks the response as ICY; otherwise stream stays null.
                    boolean icecast = icyName != null; // stream ICY
                    if (!icecast && response.header("icy-br") != null) { // bitrate header exists - ICY
                        icecast = true;
                    }
                    if (!icecast && response.header("icy-metaint") != null) { // icy-meta header exists - ICY
                        icecast = true;
                    }
                    if (!icecast && icecastServer != null && icecastServer.contains("Icecast")) {
                        icecast = true;
                    }

                    if (icecast) {
                        stream = new Stream();

                        String stationUrl = response.header("icy-url");
                        String name = response.header("icy-name");
                        String genre = response.header("icy-genre");

                        String icyBitrate = response.header("icy-br");
                        if (icyBitrate != null) {
                            try {
                                bitrate = Integer.parseInt(icyBitrate);
                                // Values under 1000 are taken as kbit/s, so "128" becomes 128000
                                // while "128000" is kept. An unparsable value leaves 0, which
                                // triggers the decoder probe.
                                if (bitrate < 1000) {
                                    bitrate *= 1000;
                                }
                            } catch (NumberFormatException e) {
                                TuneinLogger.warn(TAG, "Invalid bitrate value: " + icyBitrate);
                            }
                        }

                        String contentType = response.header("content-type");
                        stream.contentType = contentType;
                        // The extension is whatever follows the last dot of the URL, so
                        // .../live.mp3 gives audio/mpeg. An unknown extension leaves the header
                        // value, which may be null.
                        if (contentType == null || contentType.equals("application/octet-stream")) {
                            String urlString = streamUrl.toString();
                            String urlExtension = urlString.substring(urlString.lastIndexOf(".") + 1);
                            if (urlExtension != null) {
                                if (urlExtension.equals("mp3")) {
                                    contentType = "audio/mpeg";
                                } else if (urlExtension.equals("aac")) {
                                    contentType = "audio/aac";
                                } else if (urlExtension.equals("ogg")) {
                                    contentType = "audio/ogg";
                                }
                            }

                            stream.contentType = contentType;
                        }

                        // The body is only probed when no bitrate header gave a value.
                        if (bitrate == 0) {
                            IDecoder.Info info = null;
                            Decoder shoutcastDecoder = null;

                            // Identify via decoder
                            String decoderName = MediaStream.getDecoderType(MediaStream.getMimeTypeByString(stream.contentType));
                            if (decoderName != null) {
                                shoutcastDecoder = Decoder.createByName(decoderName, "UTF-8");
                            } else {
                                TuneinLogger.error(TAG, "Unable to create decoder because of invalid contentType: " + stream.contentType + ", stream url: " + streamUrl);
                            }

                            if (shoutcastDecoder != null) {
                                info = shoutcastDecoder.start();

                                String metaInt = response.header("icy-metaint");
                                int icyMetaInt = 0;
                                if (metaInt != null) {
                                    icyMetaInt = Integer.parseInt(metaInt);
                                }
                                // The interval is 0 when icy-metaint is absent.
                                ShoutcastInputStream input = new ShoutcastInputStream(body.byteStream(), icyMetaInt);

                                // Read something from stream
                                int length = 0;
                                int totalRead = 0;
                                byte buf[] = new byte[1024];

                                // Decode
                                byte readBuffer[] = new byte[300800];
                                // Stop once decoded or after about 10 KB of probing data
                                while (length <= 0 && totalRead <= 10 * 1024) {
                                    int bytesRead;
                                    try {
                                        bytesRead = input.read(buf);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        break;
                                    }

                                    if (bytesRead == -1) {
                                        break; // End of stream
                                    }

                                    // The limit is tested before each read, so at totalRead 10240
                                    // one more 1024-byte read happens, giving at most 11264 probed
                                    // bytes.
                                    totalRead += bytesRead;
                                    length = shoutcastDecoder.decode(buf, bytesRead, readBuffer, readBuffer.length);
                                }

                                // A positive length means decode produced output, and the bitrate
                                // is then taken from the Info returned by start.
                                if (length > 0) {
                                    // Audio signal decoded
                                    bitrate = info.getBitRate();
                                }

                                // The probe stream and decoder are released before the Stream
                                // fields are filled in.
                                input.close();
                                shoutcastDecoder.stop();
                            }
                        }

                        // A missing or malformed icy-url leaves stationUrl unset instead of
                        // failing identify.
                        try {
                            stream.stationUrl = new URL(stationUrl);
                        } catch (MalformedURLException ignored) {
                        }
                        stream.bitrate = bitrate;
                        stream.name = name;
                        stream.genre = genre;
                        stream.url = streamUrl;
                        // Matches the stream type 1 that RadioClientFactory maps to
                        // ShoutcastClient.
                        stream.serverType = 1;
                    }
                } else {
                    throw new IOException("Response body is null: " + response);
                }
            } else {
                throw new IOException("Unable to connect: " + response);
            }
        } catch (IOException e) {
            TuneinLogger.error(TAG, "Shoutcast client identify: " + e.getMessage());
            stream = null;
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return stream;
    }

    @Override
    public String getArtist() {
        return trackInfo.title;
    }

    /**
     * Closes the response and the wrapped stream; trackInfo and stream are kept.
     */
    @Override
    public void close() {
        if (response != null) {
            response.close();
        }
        response = null;

        if (inputStream != null) {
            inputStream.close();
        }
        inputStream = null;
    }

    @Override
    public String getTitle() {
        return trackInfo.artist;
    }

    /**
     * Only stores the stream; connect reads its url.
     */
    @Override
    public void setStream(final Stream stream) {
        this.stream = stream;
    }

    /**
     * Requires setStream first. A 400-499 status throws UnknownServiceException (404 does, 503
     * gives a plain IOException), and both can be caught as IOException.
     */
    @Override
    public Stream connect() throws IOException {
        Request.Builder httpRequest = new Request.Builder();
        httpRequest.url(stream.url);
        httpRequest.header("Icy-MetaData", "1");
        response = httpClient.newCall(httpRequest.build()).execute();

        if (!response.isSuccessful()) {
            if ((response.code() >= 400) && (response.code() < 500)) {
                throw new UnknownServiceException("Unable to connect: " + response);
            } else {
                throw new IOException("Unable to connect: " + response);
            }
        }

        ResponseBody body = response.body();
        if (body != null) {
            String metaInt = response.header("icy-metaint", null);
            int icyMetaInt = 0;
            if (metaInt != null) {
                icyMetaInt = Integer.parseInt(metaInt);
            }

            // The 8 KiB buffer sits under the ICY stream, which is given the metadata interval, 0
            // when the header is absent.
            inputStream = new ShoutcastInputStream(new BufferedInputStream(body.byteStream(), 8192), icyMetaInt);
            // getArtist and getTitle depend on this object, so they need connect first.
            trackInfo = new TrackInfo();
        } else {
            throw new IOException("Response body is null: " + response);
        }

        return stream;
    }

    /**
     * Returns the input stream's result unchanged, then copies its current artist and title values
     * into trackInfo, so the getters reflect the latest read.
     */
    @Override
    public int read(byte[] buffer, int size) throws IOException {
        int result = inputStream.read(buffer, 0, size);
        // Read track info
        trackInfo.title = inputStream.getArtist();
        trackInfo.artist = inputStream.getTitle();

        return result;
    }

    @Override
    public int getBufferSize() {
        return 2048;
    }
}
