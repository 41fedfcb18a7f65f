/*
 * Static helpers that fill a buffer completely from a stream, throwing EOFException if it ends
 * early, and decode little-endian 16-bit unsigned and 32-bit values from an array's first bytes.
 */
package com.telvitor.plugin.tunein.stream.radio.clients;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class Utils {
    static void readFully(byte[] b, InputStream source) throws IOException {
        Utils.readFully(b, b.length, source);
    }

    /**
     * Example: bytes 0x34, 0x12 give 0x1234.
     */
    static int readUnsignedShortLE(byte[] b) {
        return (b[0]&0xff)|((b[1]&0xff)<<8);
    }

    static void readFully(byte[] b, int len, InputStream source) throws IOException {
        int off = 0;

        while (off < len) {
            int bytesRead = source.read(b, off, len - off);
            if (bytesRead < 0) {
                throw new EOFException();
            }

            off += bytesRead;
        }
    }

    static int readIntLE(byte[] b) {
        return (b[0]&0xff)|((b[1]&0xff)<<8)|((b[2]&0xff)<<16)|((b[3]&0xff)<<24);
    }
}
