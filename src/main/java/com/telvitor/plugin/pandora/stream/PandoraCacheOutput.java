/*
 * Creates the cipher from the track key and IV, opens the file and writes the IV before any data,
 * then encrypts each write straight onto disk. write, getBytesWritten, saveCache and close share
 * the object's lock and the closed flag, so once saveCache or close has run, further writes and
 * saves are ignored. saveCache must come last: it appends the cipher's final block, closes the
 * file and only then copies it into the cache folder.
 */
package com.telvitor.plugin.pandora.stream;

import com.telvitor.plugin.pandora.PandoraLogger;
import com.telvitor.plugin.pandora.category.PandoraTrackItem;
import com.telvitor.plugin.pandora.utils.EncryptionUtils;
import com.telvitor.plugin.pandora.utils.PluginUtils;
import com.telvitor.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Writes a track's audio into its cache file, encrypted at rest: the 16-byte IV first, then the
 * data in AES/CBC under a key derived from the track key. The file grows block by block while the
 * track downloads, so PandoraCacheInput can play it meanwhile. saveCache finishes it and, while
 * the cache has room, keeps a copy at the track's place in the cache folder.
 */
public class PandoraCacheOutput implements TrackCache {
    private static final String TAG = PandoraCacheOutput.class.getSimpleName();

    private final PandoraTrackItem track;
    private final File file;
    private final Cipher cipher;
    private final FileOutputStream out;
    /**
     * Counts the plain input lengths passed to write, not the encrypted output.
     */
    private long bytesWritten = 0;
    /**
     * Set once by close; write and saveCache do nothing afterwards.
     */
    private boolean closed = false;

    public PandoraCacheOutput(PandoraTrackItem track, File file, IvParameterSpec iv) throws IOException {
        this.track = track;
        this.file = file;
        try {
            cipher = EncryptionUtils.createCipher(Cipher.ENCRYPT_MODE, track.getKey(), iv);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // The file is opened only after the cipher is made, so a bad key leaves no stream open.
        out = new FileOutputStream(file);
        // The IV goes first, so a reader of the finished file can recover it from there.
        out.write(iv.getIV());
    }

    public synchronized void write(byte[] data, int length) {
        if (closed) {
            return;
        }
        try {
            // update gives only whole encrypted blocks and keeps any remainder for the next call;
            // it can give null while no full block is ready.
            byte[] encrypted = cipher.update(data, 0, length);
            if (encrypted != null) {
                out.write(encrypted);
            }
            bytesWritten += length;
        } catch (IOException e) {
            PandoraLogger.logThrowable(e);
        }
    }

    /**
     * Bytes of audio written so far, before encryption.
     */
    public synchronized long getBytesWritten() {
        return bytesWritten;
    }

    public synchronized void saveCache() throws IOException {
        if (closed) {
            return;
        }
        try {
            // doFinal yields the last block, padding included, which brings the file to its full
            // length.
            out.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            // The file is closed even when the final block fails, so a later call returns early.
            close();
        }
        // The copy is made only after a successful finish, and only while
        // PluginUtils.isCacheAvailable() holds.
        if (PluginUtils.isCacheAvailable()) {
            File cached = new File(track.getFullPath());
            FileUtils.createFolderIfNotExists(cached.getParentFile());
            // The working file is copied, not moved, to the track's full path, after its folder is
            // created.
            FileUtils.copy(file, cached);
            PandoraLogger.logDebug(TAG, "Track cached: %s", track);
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            out.close();
        } catch (IOException e) {
            PandoraLogger.logThrowable(e);
        }
    }
}
