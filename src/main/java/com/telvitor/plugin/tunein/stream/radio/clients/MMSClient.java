/*
 * Classifies mms, rtsp and http station URLs by protocol in identify. For playback it wraps an
 * MMSHClient created in setStream and forwards connect, read, getArtist, getTitle and close to it.
 * identify builds the Stream itself for mmsu, mmst, rtsp, rtspu and rtspt, and asks a fresh
 * MMSHClient about mms and http URLs.
 */
package com.telvitor.plugin.tunein.stream.radio.clients;

import com.telvitor.plugin.tunein.stream.radio.Stream;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

final class MMSClient implements IRadioClient {

    private TrackInfo trackInfo;
    private Stream stream;
    private IRadioClient client;

    public static MMSClient create() {
        return new MMSClient();
    }

    @Override
    public Stream identify(final URL url) {
        final String protocol = url.getProtocol();

        Stream stream = null;

        boolean isHttp = protocol.equals("http");
        boolean isMMS = protocol.equals("mms");
        boolean isRTSP = protocol.equals("rtsp");
        // Any other protocol, https included, returns null at once.
        if (!(isHttp || isMMS || protocol.equals("mmsu")
                || protocol.equals("mmst") || isRTSP
                || protocol.equals("rtspu")
                || protocol.equals("rtspt"))) {
            return null;
        }

        boolean isMmsTcpUdpRtspProtocols = protocol.equals("mmsu")
                || protocol.equals("mmst") || isRTSP
                || protocol.equals("rtspu")
                || protocol.equals("rtspt");

        if (isMmsTcpUdpRtspProtocols) {
            stream = new Stream();
            stream.url = url;
            stream.name = url.getHost();
            stream.serverType = 2;
            stream.serverSubType = url.getProtocol();
            stream.contentType = "audio/x-ms-wma";
        }

        if (!isMmsTcpUdpRtspProtocols && isMMS) {
            stream = new MMSHClient().identify(url);

            // For mms, a failed MMSHClient probe falls back to a Stream marked mmsu instead of
            // null.
            if (stream == null) {
                stream = new Stream();
                stream.url = url;
                stream.name = url.getHost();
                stream.serverType = 2;
                stream.serverSubType = "mmsu";
                stream.contentType = "audio/x-ms-wma";
                return stream;
            }
        }

        if (!isMmsTcpUdpRtspProtocols && isHttp) {
            // For http, MMSHClient's answer is returned unchanged, including null.
            stream = new MMSHClient().identify(url);
        }

        return stream;
    }


    @Override
    public String getArtist() {
        // client is created only in setStream; calling this earlier throws NullPointerException.
        return client.getArtist();
    }

    @Override
    public void close() {
        if (client != null) {
            client.close();
        }
    }

    @Override
    public String getTitle() {
        return client.getTitle();
    }

    @Override
    public void setStream(Stream stream) throws MalformedURLException {
        this.stream = stream;
        // An MMSHClient is created whatever serverSubType identify set; each call replaces the
        // previous client without closing it.
        client = new MMSHClient();
        client.setStream(this.stream);
    }

    @Override
    public Stream connect() throws IOException {
        trackInfo = new TrackInfo();
        return client.connect();
    }

    @Override
    public int read(byte[] buffer, int size) throws IOException {
        return client.read(buffer, size);
    }

    @Override
    public int getBufferSize() {
        // Fixed at 2048 and not forwarded to the wrapped client.
        return 2048;
    }
}
