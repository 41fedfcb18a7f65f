/*
 * Plays streams through the MMSH reader. identify makes a one-off request, reads packets until the
 * first 'H' or 'D', and turns a header into a Stream description. Playback needs setStream, then
 * connect, then read. connect opens the playback request and pumps packets until the ASF header is
 * in the pipe, and read pumps more until the requested byte count is buffered. Only 'D' and 'H'
 * packets reach the pipe, so the caller receives the header bytes followed by whole data packets.
 */
package com.telvitor.plugin.tunein.stream.radio.clients;

import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.stream.radio.Stream;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Feeds MMSH packets into a pipe that is written and read on the caller's thread. connect fills
 * it up to the ASF header, and read tops it up packet by packet.
 */
final class MMSHClient implements IRadioClient {

    private final static String TAG = MMSHClient.class.getSimpleName();
    /**
     * Each connect, write and read times out after five seconds.
     */
    private final OkHttpClient httpClient;

    private Stream stream;
    private TrackInfo trackInfo;
    private URL streamUrl;

    /**
     * Passed to MMSH.connect for the stream-switch-entry header, and set back to 1 by setStream.
     */
    private int switchCount = 1;
    /**
     * Set once an 'H' packet has gone into the pipe; connect loops until then.
     */
    private boolean headerReceived = false;

    private MMSH mmsh;
    private PipedInputStream pipedInput;
    private PipedOutputStream pipedOutput;

    MMSHClient() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(5, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(5, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(5, TimeUnit.SECONDS);
        httpClient = httpClientBuilder.build();
    }

    /**
     * Reads one packet and appends it to the pipe. The whole data buffer is written, padding
     * included, and other packet types add nothing, so a call may leave the pipe unchanged.
     */
    private void pumpPacket() throws IOException {
        byte packetType = mmsh.readPacketType();
        switch (packetType) {
            case 'D':
                pipedOutput.write(mmsh.getDataPacket().data);
                break;
            case 'H':
                pipedOutput.write(mmsh.getHeaderPacket().headerData);
                headerReceived = true;
                break;
        }
    }

    @Override
    public Stream identify(final URL url) {
        Stream stream = null;

        Response response = null;
        try {
            String urlString = url.toString();
            URL normalizedUrl = url;
            if (url.getProtocol().equals("mms")) {
                urlString = urlString.replace("mms://", "http://");
                try {
                    normalizedUrl = new URL(urlString);
                } catch (MalformedURLException e2) {
                    TuneinLogger.error(TAG, "MMS identify:" + e2.getMessage());
                }
            }

            response = MMSH.connect(httpClient, normalizedUrl);
            if (response.isSuccessful()) {
                String pragma = response.header("Pragma");
                boolean headerFound = (pragma != null && pragma.contains("client-id"));
                String supported = response.header("Supported");
                headerFound = headerFound || (supported != null && supported.contains("com.microsoft"));

                if (headerFound) {
                    MMSH mmsh = null;
                    MMSH.MMSHHeaderPacket packet = null;
                    try {
                        mmsh = new MMSH(response);

                        boolean readPackets = true;
                        // Loops past skipped packet types and stops at the first 'D' or 'H'; only
                        // an 'H' yields a header.
                        while (readPackets) {
                            switch (mmsh.readPacketType()) {
                                case 'D':
                                    readPackets = false;
                                    break;
                                case 'H':
                                    packet = mmsh.getHeaderPacket();
                                    readPackets = false;
                                    break;
                            }
                        }

                    } catch (IOException e) {
                        TuneinLogger.error(TAG, "MMS identify: " + e.getMessage());
                    } finally {
                        if (mmsh != null) {
                            mmsh.close();
                        }
                    }

                    if (packet != null) {
                        stream = new Stream();
                        stream.url = normalizedUrl;
                        stream.name = normalizedUrl.getHost();
                        stream.serverType = 2;
                        stream.serverSubType = "mmsh";
                        stream.contentType = "audio/x-ms-wma";
                        // Only stream number 1 supplies the bitrate; if no such stream is listed,
                        // the Stream keeps its default bitrate.
                        for (MMSH.Stream rfc2326Stream : packet.streams) {
                            if (rfc2326Stream.number == 1) {
                                stream.bitrate = rfc2326Stream.bitrate;
                            }
                        }
                    }
                }
            } else {
                throw new IOException("Unable to connect: " + response);
            }
        } catch (IOException e) {
            TuneinLogger.error(TAG, "MMS identify:" + e.getMessage());
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return stream;
    }

    @Override
    public String getArtist() {
        return trackInfo != null ? trackInfo.title : null;
    }

    /**
     * Releases the reader and both pipe ends and forgets the URL, so connect needs setStream
     * again.
     */
    @Override
    public void close() {
        if (mmsh != null) {
            mmsh.close();
        }
        mmsh = null;
        if (pipedInput != null) {
            try {
                pipedInput.close();
            } catch (IOException e) {
                TuneinLogger.error(TAG, e.getMessage());
            }
        }
        pipedInput = null;
        if (pipedOutput != null) {
            try {
                pipedOutput.close();
            } catch (IOException e) {
                TuneinLogger.error(TAG, e.getMessage());
            }
        }
        pipedOutput = null;
        streamUrl = null;
    }

    @Override
    public String getTitle() {
        return trackInfo != null ? trackInfo.artist : null;
    }

    @Override
    public void setStream(final Stream stream) throws MalformedURLException {
        this.stream = stream;
        String urlString = this.stream.url.toString();
        urlString = urlString.replace("mms://", "http://");
        streamUrl = new URL(urlString);
        switchCount = 1;
    }

    /**
     * Requires setStream first and throws on a non-success status. Otherwise it creates the reader
     * and a 64 KiB pipe, then blocks in pumpPacket until the header has been written.
     */
    @Override
    public Stream connect() throws IOException {
        Response response = MMSH.connect(httpClient, streamUrl, switchCount);

        if (!response.isSuccessful()) {
            throw new IOException("Unable to connect: " + response);
        }

        mmsh = new MMSH(response);

        pipedInput = new PipedInputStream(64 * 1024);
        pipedOutput = new PipedOutputStream(pipedInput);

        // Read ASF header packet
        while (!headerReceived) {
            pumpPacket();
        }

        return stream;
    }

    /**
     * Pumps packets until at least size bytes are buffered, so the read normally returns size
     * bytes. With 1500 bytes buffered and size 2048, packets are pumped until 2048 are available.
     */
    @Override
    public int read(byte[] buffer, int size) throws IOException {
        while (pipedInput.available() < size) {
            pumpPacket();
        }
        return pipedInput.read(buffer, 0, size);
    }

    @Override
    public int getBufferSize() {
        // Fixed at 2048 bytes, the same value ShoutcastClient returns.
        return 2048;
    }
}
