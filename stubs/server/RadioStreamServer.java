// Replacement for the radio stations' stream servers, not those servers: it streams the audio it is given, as live
// radio does (endless, paced at the stream's bit rate after a two-second burst), in the formats the web radio plugin
// reads. Mounts are listed in <data>/streams.properties:
//   jazz.format=icy     jazz.file=jazz.mp3   jazz.type=audio/mpeg   jazz.bitrate=128 (kbit/s)
//   jazz.name=Jazz 101  jazz.genre=Jazz      jazz.metaint=4096      jazz.titles=Artist A - Song 1|Artist B - Song 2
//   format icy:   /jazz is Shoutcast/ICY; the title changes each time the file starts over
//   format audio: /jazz is plain HTTP audio
//   format mms:   /jazz is MMS over HTTP (MMSH framing); the file is an ASF file
//   format hls:   /news.m3u8 is a master playlist of the live media playlist /news/media.m3u8, whose segments cycle
//                 through news.segments (TS files) of news.duration seconds each
// and /<mount>.pls, /<mount>.m3u and /<mount>.asx are playlist files pointing at /<mount>.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class RadioStreamServer extends LocalServer {

    private final long startMillis = System.currentTimeMillis();

    public RadioStreamServer(File data) {
        super(data);
    }

    public static void main(String[] args) throws IOException {
        run(new RadioStreamServer(new File(args[0])), args);
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Properties mounts = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(new File(data, "streams.properties")),
                StandardCharsets.UTF_8)) {
            mounts.load(in);
        }
        int dot = path.lastIndexOf('.');
        int slash = path.indexOf('/');
        String mount = slash > 0 ? path.substring(0, slash) : dot > 0 ? path.substring(0, dot) : path;
        String format = mounts.getProperty(mount + ".format");
        if (format == null) {
            notFound(exchange);
            return;
        }
        String url = base + "/" + mount;
        if (path.equals(mount + ".pls")) {
            send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + url + "\nTitle1="
                    + mounts.getProperty(mount + ".name", mount) + "\nLength1=-1\nVersion=2\n");
        } else if (path.equals(mount + ".m3u")) {
            send(exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + mounts.getProperty(mount + ".name", mount) + "\n" + url + "\n");
        } else if (path.equals(mount + ".asx")) {
            send(exchange, "video/x-ms-asf", "<asx version=\"3.0\"><entry><ref href=\"" + url + "\"/></entry></asx>\n");
        } else if (format.equals("hls")) {
            hls(exchange, mounts, mount, path, url);
        } else if (path.equals(mount)) {
            byte[] file = Files.readAllBytes(new File(data, mounts.getProperty(mount + ".file")).toPath());
            int bytesPerSecond = Integer.parseInt(mounts.getProperty(mount + ".bitrate", "128")) * 1000 / 8;
            if (format.equals("icy")) {
                icy(exchange, mounts, mount, file, bytesPerSecond, base);
            } else if (format.equals("mms")) {
                mmsh(exchange, file, bytesPerSecond);
            } else {
                exchange.getResponseHeaders().set("Content-Type", mounts.getProperty(mount + ".type", "audio/mpeg"));
                exchange.sendResponseHeaders(200, 0);
                Pacer pacer = new Pacer(exchange.getResponseBody(), bytesPerSecond);
                for (int offset = 0; ; ) {
                    int length = Math.min(1024, file.length - offset);
                    pacer.write(file, offset, length);
                    offset = (offset + length) % file.length;
                }
            }
        } else {
            notFound(exchange);
        }
    }

    /** Shoutcast/ICY: audio with a StreamTitle metadata block after every metaint bytes when the client asks. */
    private static void icy(HttpExchange exchange, Properties mounts, String mount, byte[] file, int bytesPerSecond,
                            String base) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", mounts.getProperty(mount + ".type", "audio/mpeg"));
        headers.set("icy-name", mounts.getProperty(mount + ".name", mount));
        headers.set("icy-genre", mounts.getProperty(mount + ".genre", ""));
        headers.set("icy-br", Integer.toString(bytesPerSecond * 8 / 1000));
        headers.set("icy-url", base);
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        int metaInt = Integer.parseInt(mounts.getProperty(mount + ".metaint", "8192"));
        if (metadata) {
            headers.set("icy-metaint", Integer.toString(metaInt));
        }
        List<String> titles = Arrays.asList(mounts.getProperty(mount + ".titles", "").split("\\|"));
        exchange.sendResponseHeaders(200, 0);
        Pacer pacer = new Pacer(exchange.getResponseBody(), bytesPerSecond);
        long sent = 0;
        int sinceMeta = 0;
        while (true) {
            int offset = (int) (sent % file.length);
            int length = Math.min(file.length - offset, metadata ? metaInt - sinceMeta : 1024);
            length = Math.min(length, 1024);
            pacer.write(file, offset, length);
            sent += length;
            sinceMeta += length;
            if (metadata && sinceMeta == metaInt) {
                // the title of the pass through the file the audio so far belongs to
                String title = titles.get((int) ((sent - 1) / file.length % titles.size()));
                byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                block[0] = (byte) ((block.length - 1) / 16);
                System.arraycopy(text, 0, block, 1, text.length);
                pacer.out.write(block);
                sinceMeta = 0;
            }
        }
    }

    /**
     * MMS over HTTP: the ASF header as an $H packet, then (for a play request, Pragma xPlayStrm=1) the file's data
     * packets as $D packets, over and over.
     */
    private static void mmsh(HttpExchange exchange, byte[] asf, int bytesPerSecond) throws IOException {
        int headerSize = (int) readLE(asf, 16, 8);
        int packetSize = 0;
        // the header's objects start after its GUID, size, object count and two reserved bytes
        for (int at = 30; at + 24 <= headerSize; at += (int) readLE(asf, at + 16, 8)) {
            if (readLE(asf, at, 4) == 0x8CABDCA1L) { // File Properties Object: minimum data packet size
                packetSize = (int) readLE(asf, at + 92, 4);
            }
            if (readLE(asf, at + 16, 8) <= 0) {
                break;
            }
        }
        List<String> pragma = exchange.getRequestHeaders().get("Pragma");
        boolean play = pragma != null && pragma.toString().contains("xPlayStrm=1");
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", play ? "application/x-mms-framed" : "application/vnd.ms.wms-hdr.asfv1");
        headers.set("Pragma", "client-id=" + (exchange.getRemoteAddress().getPort() & 0xffff));
        headers.set("Supported", "com.microsoft.wm.srvppair, com.microsoft.wm.sswitch, com.microsoft.wm.startupprofile");
        exchange.sendResponseHeaders(200, 0);
        Pacer pacer = new Pacer(exchange.getResponseBody(), bytesPerSecond);
        pacer.out.write(mmshPacket('H', 0, asf, 0, headerSize));
        int dataStart = headerSize + 50; // the Data Object's own header
        if (!play || packetSize <= 0 || asf.length < dataStart + packetSize) {
            pacer.out.close();
            return;
        }
        int packets = (asf.length - dataStart) / packetSize;
        for (int sequence = 0; ; sequence++) {
            byte[] packet = mmshPacket('D', sequence, asf, dataStart + sequence % packets * packetSize, packetSize);
            pacer.write(packet, 0, packet.length);
        }
    }

    private static byte[] mmshPacket(char type, int sequence, byte[] source, int offset, int length) {
        byte[] packet = new byte[12 + length];
        packet[0] = '$';
        packet[1] = (byte) type;
        writeLE(packet, 2, 8 + length, 2);
        writeLE(packet, 4, sequence, 4);
        packet[9] = (byte) (type == 'H' ? 0x0c : 0x04);
        writeLE(packet, 10, 8 + length, 2);
        System.arraycopy(source, offset, packet, 12, length);
        return packet;
    }

    /** HLS: a master playlist, a live media playlist of the three latest segments, and the segments. */
    private void hls(HttpExchange exchange, Properties mounts, String mount, String path, String url) throws IOException {
        String[] segments = mounts.getProperty(mount + ".segments", "").trim().split("\\s+");
        int duration = Integer.parseInt(mounts.getProperty(mount + ".duration", "2"));
        int bandwidth = Integer.parseInt(mounts.getProperty(mount + ".bitrate", "64")) * 1000;
        if (path.equals(mount + ".m3u8")) {
            // sent without a length, as live origins do
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=" + bandwidth + "\n" + url + "/media.m3u8\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals(mount + "/media.m3u8")) {
            long first = (System.currentTimeMillis() - startMillis) / (duration * 1000L);
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + duration
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long sequence = first; sequence < first + 3; sequence++) {
                playlist.append("#EXTINF:").append(duration).append(".0,\n").append(url).append('/').append(sequence).append(".ts\n");
            }
            send(exchange, "application/vnd.apple.mpegurl", playlist.toString());
        } else if (path.matches(mount + "/\\d+\\.ts")) {
            long sequence = Long.parseLong(path.substring(mount.length() + 1, path.length() - 3));
            File segment = new File(data, segments[(int) (sequence % segments.length)]);
            send(exchange, 200, "video/mp2t", Files.readAllBytes(segment.toPath()));
        } else {
            notFound(exchange);
        }
    }

    private static long readLE(byte[] b, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (b[offset + i] & 0xff);
        }
        return value;
    }

    private static void writeLE(byte[] b, int offset, long value, int length) {
        for (int i = 0; i < length; i++) {
            b[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /** Writes no faster than the bit rate, after a two-second burst; a client that hangs up ends the stream. */
    private static final class Pacer {
        final OutputStream out;
        final int bytesPerSecond;
        final long start = System.currentTimeMillis();
        long written;

        Pacer(OutputStream out, int bytesPerSecond) {
            this.out = out;
            this.bytesPerSecond = bytesPerSecond;
        }

        void write(byte[] b, int offset, int length) throws IOException {
            long due = (written - 2L * bytesPerSecond) * 1000 / bytesPerSecond - (System.currentTimeMillis() - start);
            if (due > 0) {
                try {
                    Thread.sleep(due);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            out.write(b, offset, length);
            out.flush();
            written += length;
        }
    }
}
