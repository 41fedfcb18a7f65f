/*
 * Reads a framed stream from an HTTP response, one packet at a time. Each call to readPacketType
 * reads a four-byte short header, then dispatches on its second byte. For 'H' it reads an
 * eight-byte long header and the ASF header payload, which a wma Decoder parses for the data
 * packet size and the stream list. For 'D' it reads a long header and a payload into a buffer of
 * that size, and any other type is skipped by its short-header length. The header packet must come
 * first because it allocates the reused data buffer, and callers fetch each result through
 * getHeaderPacket or getDataPacket before the next read.
 */
package com.telvitor.plugin.tunein.stream.radio.clients;

import com.telvitor.media.Decoder;
import com.telvitor.media.IDecoder;
import com.telvitor.plugin.tunein.TuneinLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class MMSH {

    /**
     * Holds the eight-byte header that precedes 'D' and 'H' payloads; readLongHeader fills it and
     * it is reused for every packet.
     */
    private static final class MMSHeader {

        private int length;
        private byte type;
        private byte subType;
        private int payloadSize;
    }

    /**
     * One entry per stream the decoder reports in the ASF header, with number and bitrate copied
     * from its stream info.
     */
    public static final class Stream {

        public int number;
        public int bitrate;
    }

    /**
     * Holds the four-byte header read before every packet; type drives readPacket, and length is
     * used only when a packet is skipped.
     */
    private static final class MMSHHeader {

        private byte prefix;
        private byte type;
        private int length;
    }

    private interface IMMSHPacket {

    }

    /**
     * headerData holds the raw ASF header bytes, and packetSize is the data packet size the
     * decoder parsed from them.
     */
    public final static class MMSHHeaderPacket implements IMMSHPacket {

        public byte[] headerData;
        public List<Stream> streams;
        private int packetSize;

    }

    /**
     * data is allocated once per header packet and reused for every data packet, so its contents
     * change on each read.
     */
    public final static class MMSHDataPacket implements IMMSHPacket {

        public byte[] data;
    }

    private InputStream input;
    private Response response;

    private MMSHHeaderPacket headerPacket;
    private MMSHDataPacket dataPacket;

    private final MMSHHeader shortHeader = new MMSHHeader();
    private final MMSHeader longHeader = new MMSHeader();
    /**
     * Scratch space for header fields; each read overwrites its first two or four bytes, so every
     * value is decoded before the next read.
     */
    private final byte[] buffer = new byte[8];

    public MMSH(final Response response) {
        this.response = response;
        // Buffers the body by 10 KiB so the many two- and four-byte header reads are served from
        // memory.
        input = new BufferedInputStream(response.body().byteStream(), 10 * 1024);
        headerPacket = new MMSHHeaderPacket();
        dataPacket = new MMSHDataPacket();
    }

    public static Response connect(final OkHttpClient client, final URL url) throws IOException {
        Request request;
        try {
            Request.Builder httpRequest = new Request.Builder();

            httpRequest.url(url);
            httpRequest.header("Accept", "*/*");
            httpRequest.header("User-Agent", "NSPlayer/4.1.0.3856");
            httpRequest.header("Host", url.getHost() + (url.getPort() == -1 ? "" : (":" + url.getPort())));
            httpRequest.addHeader("Pragma", "no-cache,rate=1.000000,stream-time=0,stream-offset=0:0,request-context=0,max-duration=0");
            httpRequest.addHeader("Pragma", "xClientGUID={c77e7400-738a-11d2-9add-0020af0a3278}");
            httpRequest.header("Connection", "Close");
            request = httpRequest.build();

        } catch (Exception e) {
            throw new IOException("Can't create request: " + e.getMessage());
        }

        return client.newCall(request).execute();
    }

    /**
     * Reads a 'D' payload into the shared data buffer. The buffer is zeroed first, so a shorter
     * payload leaves zero padding: a 3100-byte payload in a 3200-byte packet ends with 100 zero
     * bytes.
     */
    private void readDataPacket() throws IOException {
        readLongHeader();
        // The buffer only exists after an 'H' packet has been parsed.
        if (dataPacket.data == null) {
            throw new IOException("Data packet received before ASF header");
        }
        if (longHeader.payloadSize > dataPacket.data.length) {
            throw new IOException("Wrong data packet size: " + longHeader.payloadSize);
        }
        clearDataPacket();
        Utils.readFully(dataPacket.data, longHeader.payloadSize, input);
    }

    /**
     * Reads the ASF header payload and runs it through a wma decoder to learn the data packet size
     * and the stream list; it also allocates the data buffer, replacing any previous one.
     */
    private void readHeaderPacket() throws IOException {
        readLongHeader();

        headerPacket.headerData = new byte[longHeader.payloadSize];
        Utils.readFully(headerPacket.headerData, input);

        Decoder decoder = Decoder.createByName("wma", "UTF-8");
        if (decoder == null) {
            throw new IOException("Unable to parse ASF header: decoder is not created.");
        }
        IDecoder.Info decoderInfo = decoder.start();
        // An empty output buffer is passed because only the parsed header info is needed.
        decoder.decode(headerPacket.headerData, headerPacket.headerData.length, new byte[0], 0);

        headerPacket.packetSize = decoderInfo.getMinDataPacketSize();
        // A non-positive size would give an unusable data buffer, so it is rejected before
        // allocation.
        if (headerPacket.packetSize <= 0) {
            throw new IOException("Wrong packetSize parsed from ASF header:" + headerPacket.packetSize);
        }
        dataPacket.data = new byte[headerPacket.packetSize];

        headerPacket.streams = new ArrayList<Stream>(0);
        // Without meta info the list stays empty, so callers looking for a stream find none.
        if (decoderInfo.hasMetaInfo()) {
            for (int i = 0; i < decoderInfo.getStreamsCount(); ++i) {
                IDecoder.StreamInfo streamInfo = decoder.getStreamInfo(i);
                Stream stream = new Stream();
                stream.number = streamInfo.streamNum;
                stream.bitrate = streamInfo.bitRate;
                headerPacket.streams.add(stream);
            }
        }

        decoder.stop();
    }

    /**
     * Must follow readShortHeader. For 'D' and 'H' the short-header length is not used, because
     * the long header carries the payload size.
     */
    private byte readPacket() throws IOException {
        switch (shortHeader.type) {
            case 'D':
                readDataPacket();
                break;
            case 'H':
                readHeaderPacket();
                break;
            default:
                skipPacket();
                break;
        }

        return shortHeader.type;
    }

    private byte readNextPacket() throws IOException {
        readShortHeader();
        return readPacket();
    }

    /**
     * Discards a packet of an unknown type by reading and dropping shortHeader.length bytes.
     */
    private void skipPacket() throws IOException {
        if (shortHeader.length < 0) {
            throw new IOException("Wrong packet length: " + shortHeader.length);
        }
        Utils.readFully(new byte[shortHeader.length], input);
    }

    /**
     * Reads two type bytes and a little-endian unsigned 16-bit length, and the second byte becomes
     * type. The bytes X, 'H', 0x34, 0x12 give type 'H' and length 0x34 + 0x12 * 256 = 4660.
     */
    private void readShortHeader() throws IOException {
        Utils.readFully(buffer, 2, input);
        byte packetType = buffer[0];
        byte encodingSubType = buffer[1];
        Utils.readFully(buffer, 2, input);
        int packetLength = Utils.readUnsignedShortLE(buffer);
        shortHeader.prefix = packetType;
        shortHeader.type = encodingSubType;
        shortHeader.length = packetLength;
    }

    /**
     * Reads a 32-bit little-endian length, two type bytes and a 16-bit little-endian size; a size
     * of 3208 gives a 3200-byte payload.
     */
    private void readLongHeader() throws IOException {
        Utils.readFully(buffer, 4, input);
        int packetLength = Utils.readIntLE(buffer);
        Utils.readFully(buffer, 2, input);
        byte packetType = buffer[0];
        byte packetSubType = buffer[1];
        Utils.readFully(buffer, 2, input);
        int packetSize = Utils.readUnsignedShortLE(buffer);
        // Sizes below 8 would make the payload size negative.
        if (packetSize < 8) {
            throw new IOException("Wrong packet size: " + packetSize);
        }

        longHeader.length = packetLength;
        longHeader.type = packetType;
        longHeader.subType = packetSubType;
        longHeader.payloadSize = packetSize - 8; // minus the 8 header bytes read above
    }

    private void clearDataPacket() {
        Arrays.fill(dataPacket.data, (byte) 0);
    }

    public MMSHDataPacket getDataPacket() {
        return dataPacket;
    }

    public MMSHHeaderPacket getHeaderPacket() {
        return headerPacket;
    }

    /**
     * Reads one whole packet and returns its type byte. The matching getter must be read before
     * the next call because the data buffer is reused.
     */
    public byte readPacketType() throws IOException {
        return readNextPacket();
    }

    /**
     * Builds the playback request. switchCount only appears in the stream-switch-entry value, so 1
     * gives "ffff:1:0".
     */
    public static Response connect(final OkHttpClient client, final URL url, final int switchCount) throws IOException {
        String switchValue = "ffff:" + switchCount + ":0";

        Request request;
        try {
            Request.Builder httpRequest = new Request.Builder();

            httpRequest.url(url);
            httpRequest.header("Accept", "*/*");
            httpRequest.header("User-Agent", "NSPlayer/4.1.0.3856");
            httpRequest.header("Host", url.getHost() + (url.getPort() == -1 ? "" : (":" + url.getPort())));
            httpRequest.addHeader("Pragma", String.format("no-cache,rate=1.000000,request-context=1"));
            httpRequest.addHeader("Pragma", "xPlayStrm=1");
            httpRequest.addHeader("Pragma", "xClientGUID={c77e7400-738a-11d2-9add-0020af0a3278}");
            httpRequest.addHeader("Pragma", String.format(Locale.US, "stream-switch-count=%d", 1));
            httpRequest.addHeader("Pragma", String.format(Locale.US, "stream-switch-entry=%s", switchValue));

            request = httpRequest.build();

        } catch (Exception e) {
            throw new IOException("Can't create request: " + e.getMessage());
        }

        return client.newCall(request).execute();
    }

    /**
     * Closes the response and the buffered body and drops both packet objects, so afterwards the
     * getters return null and the object cannot be reused.
     */
    public void close() {
        if (response != null) {
            response.close();
        }
        response = null;
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                TuneinLogger.error(MMSH.class.getSimpleName(), e.getMessage());
            }
        }
        input = null;
        headerPacket = null;
        dataPacket = null;
    }
}
