/*
 * Builds a WAV file in memory as nested RIFF chunks and writes it out in one go: a fmt chunk, a
 * LIST/INFO chunk of tags, then the PCM samples, all wrapped in one RIFF chunk. Every id, length
 * and payload goes through chunk(), so each length field matches its payload.
 */
package com.telvitor.db.localdb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes the small real audio files the tests use: 16-bit PCM WAV (a sine tone) with its tags in a RIFF INFO list.
 */
public final class TestTracks {

    private TestTracks() {
    }

    /** A mono 8 kHz WAV of the given length with title, artist, album, genre and track number tags. */
    public static File wav(File file, String title, String artist, String album, String genre, int track, int millis)
            throws IOException {
        int rate = 8000;
        // For 20000 ms this gives 160000 samples and 320000 bytes of PCM; rate * millis must stay
        // within int range, which holds up to about 268 seconds.
        int samples = rate * millis / 1000;
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine at amplitude 8000, out of a possible 32767.
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        ByteBuffer format = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // The standard fmt fields in order: PCM format 1, one channel, sample rate, byte rate (two
        // bytes per sample), block align 2 and 16 bits per sample.
        format.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);

        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        chunk(info, "INAM", text(title));
        chunk(info, "IART", text(artist));
        chunk(info, "IPRD", text(album));
        chunk(info, "IGNR", text(genre));
        chunk(info, "ITRK", text(String.valueOf(track)));

        ByteArrayOutputStream wave = new ByteArrayOutputStream();
        wave.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        chunk(wave, "fmt ", format.array());
        chunk(wave, "LIST", info.toByteArray());
        chunk(wave, "data", pcm.array());

        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        chunk(riff, "RIFF", wave.toByteArray());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(riff.toByteArray());
        }
        return file;
    }

    private static byte[] text(String value) {
        // The new array is zero-filled, so its extra last byte ends the string with NUL; a
        // ten-character tag becomes 11 bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] terminated = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, terminated, 0, bytes.length);
        return terminated;
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] data) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
        out.write(data);
        // RIFF chunks start on even offsets, so an 11-byte payload gets one pad byte while its
        // size field still says 11.
        if ((data.length & 1) == 1) {
            out.write(0);
        }
    }
}
