/*
 * A JUnit rule that, before each test, fills a temporary folder with three tab-separated tables
 * and three generated audio files, starts YoutubeServer over that folder and stores its address in
 * the app's default shared preferences. After the test it stops the server and deletes the folder.
 * The audio bytes are built bottom-up. m4a renders the tone samples, moov nests the header boxes,
 * and box, ints and shorts produce the size-prefixed, big-endian pieces. Tests read a file back
 * through audio to compare it with what playback produced.
 */
package com.telvitor.plugin.youtube;

import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.YoutubeServer;

/**
 * The site the tests' YouTube plugin reads: a data folder (two videos, two playlists, one user) served by the local
 * replacement server.YoutubeServer on a free port, with the setting "server_youtube" pointing at it. The audio is
 * written here: 16-bit mono PCM tones in an MPEG-4 audio file ('sowt' samples), the morning video in two qualities.
 */
public class YoutubeSite extends ExternalResource {

    /**
     * Created in before and deleted in after, so each test sees a fresh folder; audio resolves
     * file names against its root.
     */
    public final TemporaryFolder folder = new TemporaryFolder();
    public YoutubeServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        File data = folder.getRoot();
        // In the video rows the last column lists the files of a video, comma-separated; the first
        // video has the 8000 Hz file first and the 4000 Hz one second.
        write(data, "videos.tsv", "morning1\tMorning Song\tAlice Band\t1\tmorning1.m4a,morning1-low.m4a\n"
                + "evening2\tEvening Tune\tBob Trio\t1\tevening2.m4a\n");
        write(data, "playlists.tsv", "PLcalm\tCalm Morning\tAlice Band\tmorning1,evening2\n"
                + "PLroad\tRoad Songs\tVarious\tevening2\n");
        write(data, "users.tsv", "alice\tPLcalm\n");
        Files.write(new File(data, "morning1.m4a").toPath(), m4a(8000, 440));
        Files.write(new File(data, "morning1-low.m4a").toPath(), m4a(4000, 440));
        Files.write(new File(data, "evening2.m4a").toPath(), m4a(8000, 660));
        server = new YoutubeServer(data);
        // Port 0 lets the server choose a free port, so address() is only meaningful after start
        // returns.
        server.start(0);
        // commit writes synchronously, so the address is stored before the test body starts the
        // plugin.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_youtube", server.address()).commit();
    }

    @Override
    protected void after() {
        server.stop();
        folder.delete();
    }

    /**
     * Returns the exact bytes served for that name, for example "morning1.m4a"; an unknown name
     * throws an IOException from Files.
     */
    public byte[] audio(String file) throws IOException {
        return Files.readAllBytes(new File(folder.getRoot(), file).toPath());
    }

    private static void write(File folder, String name, String text) throws IOException {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** One second of a sine tone at the given sample rate as an MPEG-4 audio file holding little-endian PCM. */
    static byte[] m4a(int rate, int hz) throws IOException {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // The loop runs rate times, so the tone always lasts one second whatever the rate.
        for (int i = 0; i < rate; i++) {
            // Amplitude 8000 stays well inside the short range, so the cast never wraps; at 8000
            // Hz and 440 Hz one period spans about 18.2 samples, and sample 0 is 0.
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
            // Low byte first: the samples are little-endian, as the 'sowt' entry in moov declares.
            pcm.write(s & 0xff);
            pcm.write((s >> 8) & 0xff);
        }
        byte[] ftyp = box("ftyp", "M4A ".getBytes(StandardCharsets.US_ASCII), ints(0),
                "M4A mp42isom".getBytes(StandardCharsets.US_ASCII));
        // This first moov is built only to learn its length. The chunk offset must point past
        // ftyp, moov and the 8-byte mdat header. The offset is a fixed 4-byte int, so rebuilding
        // with the real value keeps the length unchanged.
        byte[] moov = moov(rate, 0);
        // ftyp is 8 + 4 + 4 + 12 = 28 bytes, so the data starts at 28 + moov length + 8.
        moov = moov(rate, ftyp.length + moov.length + 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ftyp);
        out.write(moov);
        out.write(box("mdat", pcm.toByteArray()));
        return out.toByteArray();
    }

    /**
     * samples receives the rate from m4a; because the tone lasts one second, the same number
     * serves as rate and as sample count.
     */
    private static byte[] moov(int samples, int dataOffset) throws IOException {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] mvhd = box("mvhd", ints(0, 0, 0, samples, samples, 0x10000), shorts(0x100, 0), new byte[8], matrix,
                new byte[24], ints(2));
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, samples), new byte[8], shorts(0, 0, 0x100, 0), matrix, ints(0, 0));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, samples, samples), shorts(0x55c4, 0));
        byte[] hdlr = box("hdlr", ints(0, 0), "soun".getBytes(StandardCharsets.US_ASCII), new byte[13]);
        // The rate is shifted 16 bits left into the upper half of a 32-bit field, so rates above
        // 65535 would not fit.
        byte[] sowt = box("sowt", new byte[6], shorts(1, 0, 0), ints(0), shorts(1, 16, 0, 0), ints(samples << 16));
        // One chunk holds every sample, each 2 bytes long with a duration of 1, and that chunk
        // starts at dataOffset.
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), sowt), box("stts", ints(0, 1, samples, 1)),
                box("stsc", ints(0, 1, 1, samples, 1)), box("stsz", ints(0, 2, samples)), box("stco", ints(0, 1, dataOffset)));
        byte[] minf = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        return box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
    }

    /**
     * The size field counts the 4-byte size and the 4-byte type too, so box("stco", ints(0, 1,
     * offset)) is 12 + 8 = 20 bytes; type must be four ASCII characters.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeInt(body.size() + 8);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        body.writeTo(out);
        return out.toByteArray();
    }

    /**
     * DataOutputStream writes each value as 4 big-endian bytes, the byte order the box fields use.
     */
    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int value : values) {
            data.writeInt(value);
        }
        return out.toByteArray();
    }

    /**
     * Each value is written as 2 big-endian bytes, keeping only its low 16 bits.
     */
    private static byte[] shorts(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int value : values) {
            data.writeShort(value);
        }
        return out.toByteArray();
    }
}
