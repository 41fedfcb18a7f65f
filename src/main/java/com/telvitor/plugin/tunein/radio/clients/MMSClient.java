/*
 * Front end for MMS streams. It hands all playback to an MMSHClient created in init, so init must
 * come before connect, read and close. identify sorts URLs by protocol. mmsu, mmst and the rtsp
 * variants become TYPE_MMS descriptions with no network call. mms and http are probed over MMSH.
 * Any other protocol returns null.
 */
package com.telvitor.plugin.tunein.radio.clients;

import com.telvitor.plugin.tunein.radio.Stream;

import java.io.IOException;
import java.net.URL;

final class MMSClient implements IRadioClient {

    private Stream mStream;

    private TrackInfo mTrackInfo;

    private IRadioClient mClient;


    public static MMSClient createInstance() {
        return new MMSClient();
    }

    @Override
    public void init(Stream station) throws IOException {
        mStream = station;
        mClient = new MMSHClient();
        mClient.init(mStream);
    }

    @Override
    public Stream connect() throws IOException {
        // A fresh, empty TrackInfo is made on each connect. getTitle and getArtist read it, so
        // they need connect to have run.
        mTrackInfo = new TrackInfo();

        return mClient.connect();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return mClient.read(buffer);
    }

    @Override
    public Stream identify(URL url) {
        boolean isRTSP = false;

        String proto = url.getProtocol();

        if (proto.equals("mmsu") || proto.equals("mmst"))
            isRTSP = true;
        else if (proto.equals("rtsp") || proto.equals("rtspu") || proto.equals("rtspt"))
            isRTSP = true;
        else if (!proto.equals("http") && !proto.equals("mms"))
            return null;

        Stream stream = null;

        // These protocols are accepted from the scheme alone. The scheme is kept as serverSubType,
        // for example "rtspt".
        if (proto.equals("mmsu") || proto.equals("mmst") ||
                proto.equals("rtsp") || proto.equals("rtspu") || proto.equals("rtspt")) {

            stream = new Stream();
            stream.url = url;
            stream.name = url.getHost();
            stream.serverType = IRadioClient.TYPE_MMS;
            stream.serverSubType = url.getProtocol();
            stream.contentType = "audio/x-ms-wma";

            return stream;
        }

        // mms is tried over MMSH first. If the probe fails, the result falls back to an mmsu
        // description. If it succeeds, the probe's Stream is returned at the end; setting isRTSP
        // here only skips the http branch.
        if (!isRTSP && proto.equals("mms")) {
            MMSHClient mmshClient = new MMSHClient();
            stream = mmshClient.identify(url);
            if (stream == null) {
                // Fall back to MMS over UDP when MMSH does not answer
                stream = new Stream();
                stream.url = url;
                stream.name = url.getHost();
                stream.serverType = IRadioClient.TYPE_MMS;
                stream.serverSubType = "mmsu";
                stream.contentType = "audio/x-ms-wma";

                return stream;
            }
            isRTSP = true;
        }

        // http is probed only through MMSH, so a plain http audio stream yields null from this
        // client.
        if (!isRTSP && proto.equals("http")) {
            MMSHClient mmshClient = new MMSHClient();
            return mmshClient.identify(url);
        }

        return stream;
    }

    @Override
    public void close() {
        // close before init does nothing, because there is no delegate yet.
        if (mClient != null) {
            mClient.close();
        }
    }

    @Override
    public Stream getStream() {
        return mStream;
    }

    @Override
    public String getTitle() {
        return mTrackInfo.title;
    }

    @Override
    public String getArtist() {
        return mTrackInfo.artist;
    }

}
