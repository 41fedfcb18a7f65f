/*
 * Helpers that decode little-endian integers from byte arrays and fill buffers completely from a
 * stream.
 */
package com.telvitor.plugin.tunein.radio.clients;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/* package */ class Utils {
    /**
     * Reads b[0..3] as a little-endian int, e.g. bytes 01 02 00 00 give 513.
     */
    static int leInt(byte[] b) {
        return ((b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16)
                | ((b[3] & 0xFF) << 24));
    }

    /**
     * Reads b[0..1] as a value from 0 to 65535.
     */
    static int leUnsignedShort(byte[] b) {
        return ((b[0] & 0xFF)) | ((b[1] & 0xFF) << 8);
    }

    /**
     * Loops until the first `bytes` positions of buf are filled, since read may return less; end
     * of stream before that throws EOFException.
     */
    static void readFully(byte[] buf, int bytes, InputStream inputStream) throws IOException {
        int readLen = 0;
        int off = 0;
        while (off < bytes) {
            readLen = inputStream.read(buf, off, bytes - off);
            if (readLen < 0) {
                throw new EOFException();
            }
            off += readLen;
        }
    }

    static void readFully(byte[] buf, InputStream inputStream) throws IOException {
        readFully(buf, buf.length, inputStream);
    }
}
