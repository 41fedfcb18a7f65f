/*
 * Checks the radio clients' protocol handling against hand-built input. The ICY test interleaves
 * audio with blocks from metadataBlock and reads the result through ShoutcastInputStream. The MMS
 * test installs the plugin's URL handler factory so that custom schemes parse. The HLS test writes
 * two MPEG-TS segments with tsPacket and segment, serves them from a RadioStreamServer over the
 * temporary folder, and reads them through HLSClient. Only the HLS test creates a server, so
 * tearDown stops one only when it is set.
 */
package com.telvitor.plugin.tunein.stream.radio.clients;

import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.plugin.tunein.stream.radio.Stream;
import com.telvitor.plugin.tunein.stream.radio.url.TuneinURLStreamHandlerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import server.RadioStreamServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The protocol rules the radio clients rest on: ICY metadata, MMS URLs, HLS live playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioClientsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RadioStreamServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds one metadata block: a length byte counting 16-byte units, then the text zero-padded
     * to a multiple of 16. For the 33-byte "StreamTitle='Artist A || Song 1';" that is (33 + 15) /
     * 16 * 16 = 48 text bytes, a 49-byte block and a length byte of 3.
     */
    private static byte[] metadataBlock(byte[] text) {
        byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
        block[0] = (byte) ((block.length - 1) / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    @Test
    public void icyMetadataIsStrippedFromTheAudioAndReadAsArtistAndTitle() throws Exception {
        ByteArrayOutputStream icy = new ByteArrayOutputStream();
        // Eight audio bytes come before each block, matching the 8 passed to ShoutcastInputStream
        // below. The audio counts 1 to 24 across the three chunks, so the stripped output can be
        // checked against a plain count.
        icy.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        icy.write(metadataBlock("StreamTitle='Artist A || Song 1';".getBytes("UTF-8")));
        icy.write(new byte[]{9, 10, 11, 12, 13, 14, 15, 16});
        icy.write(0); // an empty block keeps the title
        icy.write(new byte[]{17, 18, 19, 20, 21, 22, 23, 24});
        // not UTF-8, so read as cp1251
        icy.write(metadataBlock("StreamTitle='Кино - Группа крови';".getBytes(Charset.forName("cp1251"))));
        ShoutcastInputStream input = new ShoutcastInputStream(new ByteArrayInputStream(icy.toByteArray()), 8);

        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // A buffer of 5 does not divide the 8-byte chunks, so reads end partway into a chunk.
        byte[] buffer = new byte[5];
        String[] seen = new String[2];
        for (int n; (n = input.read(buffer)) > 0; ) {
            audio.write(buffer, 0, n);
            // This fires only when a read ends at exactly 16 audio bytes, after the second chunk,
            // where the first title must still hold. The assertion on seen therefore also needs a
            // read to stop at that boundary.
            if (audio.size() == 16) {
                seen = new String[]{input.getArtist(), input.getTitle()};
            }
        }
        byte[] expected = new byte[24];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) (i + 1);
        }
        assertArrayEquals(expected, audio.toByteArray());
        // "Artist A || Song 1" splits at the double bar, and the cp1251 title splits at the dash,
        // giving artist and title each time.
        assertArrayEquals(new String[]{"Artist A", "Song 1"}, seen);
        assertEquals("Кино", input.getArtist());
        assertEquals("Группа крови", input.getTitle());
    }

    @Test
    public void mmsUrlsBecomeStreamsWithoutAProbeAndHttpsIsNoMmsUrl() throws Exception {
        // new URL rejects the mmst and rtsp schemes unless a handler factory is installed.
        // setURLStreamHandlerFactory throws an Error when a factory is already set, and the catch
        // absorbs it.
        try {
            URL.setURLStreamHandlerFactory(new TuneinURLStreamHandlerFactory());
        } catch (Error alreadySet) {
            // as the plugin does: one factory per JVM
        }
        // identify builds the Stream from the URL alone, and serverSubType carries the scheme
        // itself.
        Stream mmst = MMSClient.create().identify(new URL("mmst://radio.invalid/live"));
        assertEquals(2, mmst.serverType);
        assertEquals("mmst", mmst.serverSubType);
        assertEquals("audio/x-ms-wma", mmst.contentType);
        assertEquals("rtsp", MMSClient.create().identify(new URL("rtsp://radio.invalid/live")).serverSubType);
        // A scheme MMSClient does not take yields null instead of a Stream.
        assertNull(MMSClient.create().identify(new URL("https://radio.invalid/live")));
    }

    /** A TS packet on PID 0x100 starting a PES packet, with a PCR and a PTS equal to it. */
    private static byte[] tsPacket(long pcr) {
        // Every byte not set below stays 0xff, so the packet always fills 188 bytes.
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xff);
        p[0] = 0x47;
        p[1] = 0x41;
        p[2] = 0x00;
        p[3] = 0x30;
        p[4] = 7;
        p[5] = 0x10;
        p[6] = (byte) (pcr >> 25);
        p[7] = (byte) (pcr >> 17);
        p[8] = (byte) (pcr >> 9);
        p[9] = (byte) (pcr >> 1);
        p[10] = (byte) (((pcr & 1) << 7) | 0x7e);
        p[11] = 0;
        byte[] pes = {0, 0, 1, (byte) 0xc0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | ((pcr >> 29) & 0x0e)), (byte) (pcr >> 22), (byte) ((pcr >> 14) | 1), (byte) (pcr >> 7), (byte) ((pcr << 1) | 1)};
        System.arraycopy(pes, 0, p, 12, pes.length);
        return p;
    }

    private File segment(String name, long firstPcr) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 3; i++) {
                // Packets step 9000 apart. The first segment carries 90000, 99000 and 108000; the
                // second starts at 117000, one step later, so the two segments run on without a
                // gap.
                out.write(tsPacket(firstPcr + i * 9000));
            }
        }
        return file;
    }

    @Test
    public void hlsLivePlaylistIsReadWholeSegmentBySegment() throws Exception {
        File seg0 = segment("n0.ts", 90000);
        File seg1 = segment("n1.ts", 117000);
        // The properties name a stream "news" made of the two segment files, and the playlist URL
        // below asks for it by that name.
        Files.write(new File(folder.getRoot(), "streams.properties").toPath(),
                ("news.format=hls\nnews.segments=n0.ts n1.ts\nnews.duration=10\nnews.bitrate=64\n").getBytes("UTF-8"));
        server = new RadioStreamServer(folder.getRoot());
        server.start(0);

        HLSClient client = HLSClient.create(new PluginPreferences(PluginID.TUNEIN, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL));
        Stream stream = client.identify(new URL(server.address() + "/news/media.m3u8"));
        assertEquals(4, stream.serverType);
        client.setStream(stream);
        client.connect();

        byte[] buffer = new byte[4096];
        assertEquals(0, client.read(buffer, client.getBufferSize())); // the first read fetches the playlist
        // Each later read returns one whole segment, in playlist order: 3 * 188 = 564 bytes, which
        // fits in the 4096-byte buffer.
        for (File expected : new File[]{seg0, seg1}) {
            byte[] bytes = Files.readAllBytes(expected.toPath());
            assertEquals(bytes.length, client.read(buffer, client.getBufferSize()));
            assertArrayEquals(bytes, Arrays.copyOf(buffer, bytes.length));
        }
        client.close();
    }
}
