package com.telvitor.plugin.tunein.radio.clients;

import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.radio.Stream;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

final class MMSHClient implements IRadioClient {

    private static final String TAG = MMSHClient.class.getSimpleName();

    /**
     * Stream number sent with the play request. init resets it to 1, the same number identify
     * reads the bitrate from.
     */
    private int mStreamNumber = 1;

    private URL mURL;

    private MMSH mMMSH;

    private PipedInputStream mDataInputStream;

    private PipedOutputStream mDataOutputStream;

    private TrackInfo mTrackInfo;

    /**
     * Set once the first header packet has gone into the pipe. It ends connect's pumping loop.
     */
    private boolean mHeaderRead = false;

    private final OkHttpClient mClient = new OkHttpClient.Builder().
            connectTimeout(5, TimeUnit.SECONDS).
            writeTimeout(5, TimeUnit.SECONDS).
            readTimeout(5, TimeUnit.SECONDS).
            build();

    private Stream mStream;

    public static MMSHClient createInstance() {
        return new MMSHClient();
    }

    @Override
    public void init(Stream station) throws MalformedURLException {
        mStream = station;
        // The mms scheme is rewritten to http, because MMSH runs over HTTP. Other schemes pass
        // through unchanged.
        String s = mStream.url.toString().replace("mms://", "http://");
        mURL = new URL(s);
        mStreamNumber = 1;
    }

    @Override
    public Stream connect() throws IOException {
        Response response = MMSH.makePlayRequest(mClient, mURL, mStreamNumber);
        if (!response.isSuccessful()) {
            throw new IOException("Unable to connect: " + response);
        }
        mMMSH = new MMSH(response);

        // Pipe capacity is 0x10000, or 65536 bytes. The pipe is written by processStream and read
        // by read.
        mDataInputStream = new PipedInputStream(0x10000);
        mDataOutputStream = new PipedOutputStream(mDataInputStream);

        // A data packet arriving before the header is also written to the pipe, ahead of the
        // header bytes.
        while (!mHeaderRead) {
            processStream();
        }

        return mStream;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Example: a 4096-byte buffer with 1000 bytes buffered keeps processing packets until at
        // least 4096 are available. read then returns up to 4096 bytes.
        while (mDataInputStream.available() < buffer.length) {
            processStream();
        }
        return mDataInputStream.read(buffer);
    }

    private void processStream() throws IOException {
        // MMSH returns a packet type byte. Types other than 'D' and 'H' fall through the switch
        // and are dropped.
        byte packetType = mMMSH.processStream();
        switch (packetType) {
            case 68: // 'D': data packet
                mDataOutputStream.write(mMMSH.getDataPacket().buffer);
                break;
            case 72: // 'H': header packet
                MMSH.MMSHHeaderPacket headerPacket = mMMSH.getHeaderPacket();
                mDataOutputStream.write(headerPacket.buffer);
                mHeaderRead = true;
                break;
        }
    }

    @Override
    public Stream identify(URL location) {
        MMSH mmsh = null;
        Response resp = null;
        Stream station = null;

        int type;

        // The single-pass do/while(false) lets each break jump straight to the shared cleanup that
        // closes resp.
        do {
            String proto = location.getProtocol();
            String url = location.toString();

            if (proto.equals("mms")) {
                url = url.replace("mms://", "http://");
                try {
                    // If the rewritten URL is malformed, the error is logged and the original
                    // location is used.
                    location = new URL(url);
                } catch (MalformedURLException e) {
                    TuneinLogger.e(TAG, "MMS identify:" + e.getMessage());
                }
            }

            try {
                resp = MMSH.makeDescribeRequest(mClient, location);
                if (!resp.isSuccessful()) {
                    throw new IOException("Unable to connect: " + resp);
                }
            } catch (IOException e) {
                TuneinLogger.e(TAG, "MMS identify:" + e.getMessage());
                // The break skips to cleanup. resp may be null here if the request itself threw.
                break;
            }

            String headerAText = resp.header("Pragma");
            boolean isMMS = false;
            if (headerAText != null && headerAText.contains("client-id"))
                isMMS = true;
            else {
                headerAText = resp.header("Supported");
                if (headerAText != null && headerAText.contains("com.microsoft"))
                    isMMS = true;
            }

            if (isMMS) {
                MMSH.MMSHHeaderPacket headerPacket = null;

                boolean bContinue = true;

                try {
                    mmsh = new MMSH(resp);
                    // The loop stops at the first header or data packet. If a data packet comes
                    // first, headerPacket stays null and no station is returned.
                    while (bContinue) {
                        type = mmsh.processStream();
                        switch (type) {
                            case 72: // 'H': header packet
                                headerPacket = mmsh.getHeaderPacket();
                                bContinue = false;
                                break;
                            case 68: // 'D': data packet
                                bContinue = false;
                                break;
                        }
                    }
                } catch (IOException e) {
                    TuneinLogger.e(TAG, "MMS identify: " + e.getMessage());
                    break;
                } finally {
                    // The parser is closed on every path out of the try. The response itself is
                    // closed after the loop.
                    if (mmsh != null) {
                        mmsh.close();
                    }
                }

                if (headerPacket != null) {
                    station = new Stream();
                    station.url = location;
                    station.name = location.getHost();
                    station.serverType = IRadioClient.TYPE_MMS;
                    station.serverSubType = "mmsh";
                    station.contentType = "audio/x-ms-wma";

                    // The bitrate comes from stream number 1. If the header lists no such stream,
                    // the Stream's default bitrate is kept.
                    for (MMSH.Stream stream : headerPacket.streams) {
                        if (stream.streamNumber == 1) {
                            station.bitrate = stream.bitrate;
                        }
                    }
                }
            }
        } while (false);
        if (resp != null) {
            resp.close();
        }

        return station;
    }

    @Override
    public void close() {
        // Every field is cleared, so the same instance needs init and connect again before
        // reading.
        if (mMMSH != null)
            mMMSH.close();
        mMMSH = null;
        if (mDataInputStream != null) try {
            mDataInputStream.close();
        } catch (IOException e) {
            TuneinLogger.e(TAG, e.getMessage());
        }
        mDataInputStream = null;
        if (mDataOutputStream != null) try {
            mDataOutputStream.close();
        } catch (IOException e) {
            TuneinLogger.e(TAG, e.getMessage());
        }
        mDataOutputStream = null;
        mURL = null;
    }

    @Override
    public Stream getStream() {
        return mStream;
    }

    @Override
    public String getTitle() {
        // Returns null while no TrackInfo has been assigned.
        return mTrackInfo != null ? mTrackInfo.title : null;
    }

    @Override
    public String getArtist() {
        return mTrackInfo != null ? mTrackInfo.artist : null;
    }
}
