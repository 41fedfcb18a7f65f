/*
 * Recognizes Windows Media streaming URLs and hands playback to an MMSH client. identify sorts
 * URLs by protocol: mmsu, mmst and the rtsp variants become streams with no probe, mms is probed
 * over MMSH and falls back to an mmsu stream, and http is accepted only if the MMSH probe
 * succeeds. init must run before connect or read, because both use the MMSH client it creates;
 * connect also resets the track info.
 */
package com.telvitor.plugin.tunein.radio.clients.mms;

import com.telvitor.plugin.tunein.radio.Stream;
import com.telvitor.plugin.tunein.radio.TrackInfo;
import com.telvitor.plugin.tunein.radio.clients.IRadioClient;
import com.telvitor.plugin.tunein.radio.clients.mms.mmsh.MMSHClient;

import java.io.IOException;
import java.net.URL;

public class MMSClient implements IRadioClient {

    private static final String TAG = MMSClient.class.getSimpleName();

    private Stream mStream;

    private TrackInfo mTrackInfo;

    private IRadioClient mClient;

    public static MMSClient createInstance() {
        return new MMSClient();
    }

    /**
     * Does nothing until init has created the delegate.
     */
    @Override
    public void close() {
        if (mClient != null) {
            mClient.close();
        }
    }

    /**
     * Replaces the track info with a fresh one, then returns whatever the MMSH client's connect
     * yields.
     */
    @Override
    public Stream connect() throws IOException {
        mTrackInfo = new TrackInfo();
        return mClient.connect();
    }

    /**
     * Returns the stream given to init, or null before init.
     */
    @Override
    public Stream getStream() {
        return mStream;
    }

    @Override
    public TrackInfo getTrackInfo() {
        return mTrackInfo;
    }

    @Override
    public Stream identify(URL inURL) {
        Stream stream = null;

        String protocol = inURL.getProtocol();

        // These schemes are accepted from the URL alone, with no network probe.
        boolean isMMSStreaming = protocol.equals("mmsu") || protocol.equals("mmst") || protocol.equals("rtsp") || protocol.equals("rtspu") || protocol.equals("rtspt");

        // Any other protocol, https included, yields null.
        if (protocol.equals("http") || protocol.equals("mms") || protocol.equals("mmsu") || protocol.equals("mmst") || protocol.equals("rtsp") || protocol.equals("rtspu") || protocol.equals("rtspt")) {
            if (isMMSStreaming) {
                stream = new Stream();
                stream.url = inURL;
                stream.name = inURL.getHost();
                stream.serverType = 2;
                stream.serverSubType = inURL.getProtocol();
                stream.contentType = "audio/x-ms-wma";
            }

            if (!isMMSStreaming && protocol.equals("mms")) {
                stream = new MMSHClient().identify(inURL);
                if (stream == null) {
                    // Fall back to plain MMS over UDP when MMSH probing fails
                    stream = new Stream();
                    stream.url = inURL;
                    stream.name = inURL.getHost();
                    stream.serverType = 2;
                    stream.serverSubType = "mmsu";
                    stream.contentType = "audio/x-ms-wma";
                    return stream;
                } else {
                    isMMSStreaming = true;
                }
            }

            // Plain http counts as MMS only when MMSH identification succeeds. Otherwise it
            // returns null, which lets StreamCollector read the URL as a playlist, since this is
            // its last client.
            if (!isMMSStreaming && protocol.equals("http")) {
                stream = new MMSHClient().identify(inURL);
            }
        }

        return stream;
    }

    /**
     * Always uses a new MMSH client, whatever the stream's subtype is.
     */
    @Override
    public void init(Stream inStream) throws IOException {
        mStream = inStream;
        mClient = new MMSHClient();
        mClient.init(mStream);
    }

    @Override
    public int read(byte[] inBuffer) throws IOException {
        return mClient.read(inBuffer);
    }
}
