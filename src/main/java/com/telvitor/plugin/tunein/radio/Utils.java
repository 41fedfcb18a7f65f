/*
 * Static helpers that decode little-endian integers from byte arrays and fill a buffer completely
 * from a stream, throwing EOFException if the stream ends first.
 */
package com.telvitor.plugin.tunein.radio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Puts b[0] in the lowest byte and masks each byte to stop sign extension; e.g.
     * {0x01,0,0,0x80} gives 0x80000001, a negative int.
     */
    public static int leInt(byte[] b) {
        int i = (b[0] & 0xFF);
        i |= (b[1] & 0xFF) << 8;
        i |= (b[2] & 0xFF) << 16;
        i |= (b[3] & 0xFF) << 24;
        return i;
    }

    public static int leUnsignedShort(byte[] b) {
        return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
    }

    public static void readFully(byte[] b, int len, InputStream in) throws IOException {
        int read = 0;
        while (read < len) {
            int count = in.read(b, read, len - read);
            if (count < 0) {
                throw new EOFException();
            }
            read += count;
        }
    }

    public static void readFully(byte[] b, InputStream in) throws IOException {
        int len = b.length;
        readFully(b, len, in);
    }
}
