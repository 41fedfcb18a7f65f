/*
 * Decrypts a cache file as a stream, possibly while PandoraCacheOutput is still filling it. The
 * constructor moves past the IV and sets up a CipherInputStream over the file. canRead then holds
 * reads back until enough ciphertext has arrived or the file is complete, and availableBytes
 * estimates what can be read without waiting. Errors become return values: -1 from read, 0 from
 * skip and availableBytes.
 */
package com.telvitor.plugin.pandora.stream;

import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.utils.EncryptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;

/**
 * Reads the audio of a cache file that PandoraCacheOutput writes, decrypting it. Given the IV of
 * a download still running, it reads only what is written so far and finishes once the file has
 * the length of the whole track; given no IV, the file is a finished one and its IV is read from
 * its head. read gives 0 while no data is ready and -1 at the end.
 */
public class PandoraCacheInput implements TrackCache {

    /**
     * Cipher block size and IV length, in bytes.
     */
    private static final int BLOCK = 16;

    private final PandoraTrackItem track;
    private final File file;
    private final FileInputStream fileIn;
    private final CipherInputStream in;
    private final boolean finished;

    public PandoraCacheInput(PandoraTrackItem track, File file, IvParameterSpec iv) throws IOException {
        this.track = track;
        this.file = file;
        fileIn = new FileInputStream(file);
        // A null IV marks a finished file, whose IV is read from its own first bytes.
        finished = iv == null;
        if (finished) {
            iv = EncryptionUtils.readIv(fileIn);
        } else if (fileIn.skip(BLOCK) != BLOCK) {
            // The file stream is closed before throwing, since no other stream owns it yet.
            fileIn.close();
            throw new IOException("Cache file has no Initialization Vector");
        }
        try {
            in = new CipherInputStream(fileIn, EncryptionUtils.createCipher(Cipher.DECRYPT_MODE, track.getKey(), iv));
        } catch (GeneralSecurityException e) {
            // Same as above: the open file stream is closed before the failure is rethrown.
            fileIn.close();
            throw new IOException(e);
        }
    }

    /**
     * The whole track is in the file: the IV and the padded blocks of all its bytes.
     */
    private boolean isComplete() {
        if (finished) {
            return true;
        }
        long size = track.getSize();
        // Whole blocks plus one padding block, after the IV. A 100-byte track needs 16 + (6 + 1) *
        // 16 = 128 bytes. A 96-byte track also needs 128, since a full block of padding follows. A
        // size of 0 or less never counts as complete.
        return size > 0 && file.length() == BLOCK + (size / BLOCK + 1) * BLOCK;
    }

    /**
     * The cipher holds back the last block it has seen, so a read goes ahead only with two blocks
     * at hand, or with the rest of a complete file.
     */
    private boolean canRead() throws IOException {
        return in.available() > 0 || fileIn.available() >= 2 * BLOCK || isComplete();
    }

    public int availableBytes() {
        try {
            // Decrypted bytes already buffered, plus every whole block on disk except the last,
            // which the cipher holds back. With 50 bytes unread in the file that is 50 / 16 - 1 =
            // 2 blocks, or 32 bytes.
            return in.available() + Math.max(0, fileIn.available() / BLOCK - 1) * BLOCK;
        } catch (IOException e) {
            return 0;
        }
    }

    public int read(byte[] buffer, int offset, int length) {
        try {
            // 0 tells the caller to try again later; it is not the end of the stream.
            if (!canRead()) {
                return 0;
            }
            // At the true end, CipherInputStream gives -1.
            return in.read(buffer, offset, length);
        } catch (IOException e) {
            PandoraLogger.logThrowable(e);
            return -1;
        }
    }

    public long skip(long n) {
        try {
            // Skips decrypted bytes; on an error, 0 is reported as skipped.
            return EncryptionUtils.skipBytes(in, n);
        } catch (IOException e) {
            PandoraLogger.logThrowable(e);
            return 0;
        }
    }

    @Override
    public void close() {
        try {
            // Closing the CipherInputStream also closes the file stream under it.
            in.close();
        } catch (IOException e) {
            PandoraLogger.logThrowable(e);
        }
    }
}
