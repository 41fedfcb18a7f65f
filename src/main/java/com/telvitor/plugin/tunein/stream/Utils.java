/*
 * Static helpers for the stream package: a line-based reader and writer for the metadata and break
 * files, and lookups that map buffer offsets to the current metadata record and to the breaks
 * inside a read range. It also holds a Boyer-Moore-Horspool byte search. Each file record is an
 * 8-byte big-endian long followed by newline-terminated text fields. The write methods produce
 * this format, and the read methods parse it back through readLine. The lookups lock the list they
 * scan, matching the locks StreamStorage takes on the same lists.
 */
package com.telvitor.plugin.tunein.stream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class Utils {
    /**
     * Returns the last record whose timestamp is at or below position, stopping at the first
     * larger one, so the list must be in ascending order. Example: timestamps 0, 1000, 5000 with
     * position 3000 give the 1000 record; a first timestamp of 4000 gives null.
     */
    static Metadata findMetadata(List<Metadata> list, long position) {
        Metadata result = null;
        if (list != null && list.size() > 0) {
            synchronized (list) {
                for (Metadata m : list) {
                    if (m.timestamp > position) {
                        break;
                    }
                    result = m;
                }
            }
        }
        return result;
    }

    /**
     * Each break record is an 8-byte position field then one label line, and the loop ends at the
     * first readLine that reaches end of file. A position read without its label line is still
     * added with a null label. Index 2 of the field loop matches no case and reads nothing.
     */
    static List<StreamBreak> readBreaks(FileInputStream fis) throws IOException {
        List<StreamBreak> list = new ArrayList<>(0);
        // Each field must fit in 5000 bytes, since ByteBuffer.put throws BufferOverflowException
        // on a longer line.
        ByteBuffer buffer = ByteBuffer.allocate(5000);
        boolean readOk = true;
        do {
            final int fieldsCount = 3;
            StreamBreak streamBreak = null;
            for (int i = 0; i < fieldsCount; i++) {
                switch (i) {
                    case 0:
                        // maxLength 8 makes newline bytes inside the binary long count as data;
                        // only a newline after the eighth byte ends the field.
                        readOk = readLine(fis, buffer, 8);
                        if (readOk) {
                            streamBreak = new StreamBreak();
                            try {
                                streamBreak.position = buffer.getLong();
                            } catch (BufferUnderflowException e) {
                                throw new IOException("Error reading offsetBytes");
                            }
                        }
                        break;

                    case 1:
                        readOk = readLine(fis, buffer, -1);
                        if (readOk) {
                            streamBreak.label = readString(buffer);
                        }
                        break;
                }
                if (!readOk) {
                    break;
                }
            }
            if (streamBreak != null) {
                list.add(streamBreak);
            }
        } while (readOk);
        return list;
    }

    /**
     * Same loop as readBreaks, with artist and title lines. A record cut off by end of file keeps
     * the fields already read, while end of file before a timestamp adds nothing.
     */
    static List<Metadata> readMetadata(FileInputStream fis) throws IOException {
        List<Metadata> list = new ArrayList<>(0);
        ByteBuffer buffer = ByteBuffer.allocate(5000);

        boolean readOk = true;
        do {
            final int fieldsCount = 3;
            Metadata metadata = null;
            for (int i = 0; i < fieldsCount; i++) {
                switch (i) {
                    default:
                    case 0:
                        readOk = readLine(fis, buffer, 8);
                        if (readOk) {
                            metadata = new Metadata();
                            try {
                                metadata.timestamp = buffer.getLong();
                            } catch (BufferUnderflowException e) {
                                throw new IOException("Error reading offsetBytes");
                            }
                        }
                        break;

                    case 1:
                        readOk = readLine(fis, buffer, -1);
                        if (readOk) {
                            metadata.artist = readString(buffer);
                        }
                        break;

                    case 2:
                        readOk = readLine(fis, buffer, -1);
                        if (readOk) {
                            metadata.title = readString(buffer);
                        }
                        break;
                }
                if (!readOk) {
                    break;
                }
            }
            if (metadata != null) {
                list.add(metadata);
            }
        } while (readOk);
        return list;
    }

    static void writeBreaks(List<StreamBreak> breaks, FileOutputStream fos) throws IOException {
        for (final StreamBreak br : breaks) {
            // The position goes out as 8 big-endian bytes, matching the getLong in readBreaks.
            fos.write(ByteBuffer.allocate(8).putLong(br.position).array());
            fos.write('\n');
            String label = br.label;
            if (label != null) {
                // Newlines and carriage returns are removed so the label stays on one line for
                // readLine. A null label becomes an empty line, which is read back as an empty
                // string.
                label = label.replace("\n", "");
                label = label.replace("\r", "");
                fos.write(label.getBytes());
            }
            fos.write('\n');
        }
    }

    static void writeMetadata(List<Metadata> list, FileOutputStream fos) throws IOException {
        for (final Metadata m : list) {
            fos.write(ByteBuffer.allocate(8).putLong(m.timestamp).array());
            fos.write('\n');
            String artist = m.artist;
            if (artist != null) {
                // Only newlines are removed from artist and title, so a carriage return stays part
                // of the field.
                fos.write(artist.replace("\n", "").getBytes());
            }
            fos.write('\n');
            String title = m.title;
            if (title != null) {
                fos.write(title.replace("\n", "").getBytes());
            }
            fos.write('\n');
        }
    }

    /**
     * splits[0] receives the count, and splits[1..count] the offsets of breaks in [from, to),
     * relative to fromBufferOffset and in list order. Scanning stops once the array's last slot is
     * filled. Example: from 1000 and to 5000 with breaks at 500, 1200, 4999 and 5000 give splits
     * 2, 200, 3999.
     */
    static void collectBreaks(List<StreamBreak> breaks, long fromBufferOffset, long toBufferOffset, int[] splits) {
        // Init breaks length
        int last = 0;
        splits[0] = last;

        // Find breaks
        if (breaks != null && breaks.size() > 0) {
            synchronized (breaks) {
                for (StreamBreak br : breaks) {
                    if ((br.position >= fromBufferOffset) && (br.position < toBufferOffset)) {
                        int pos = (int) (br.position - fromBufferOffset);
                        splits[++last] = pos;
                        if (last >= splits.length - 1) {
                            break;
                        }
                    }
                }
            }
        }
        // Update breaks length
        splits[0] = last;
    }

    /**
     * Decodes the bytes from index 0 up to limit as UTF-8; readLine flips the buffer so limit
     * equals the field length, and limit 0 yields an empty string.
     */
    private static String readString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes, 0, buffer.limit());
        String s = null;
        try {
            s = new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Clears buf, then copies bytes up to a terminating newline, which is not stored. It returns
     * true only when that newline is found; at end of file it returns false, with the bytes read
     * so far still flipped into buf. With maxLength set, newlines among the first maxLength bytes
     * are stored as data, while -1 lets the first newline end the line.
     */
    private static boolean readLine(FileInputStream fis, ByteBuffer buf, int maxLength) throws IOException {
        buf.clear();
        boolean readCompleted = false;
        int b;
        int i = 0;
        do {
            i++;
            b = fis.read();
            if (b == -1) {
                break;
            }
            if (b == '\n') {
                if ((maxLength == -1) || (i > maxLength)) {
                    readCompleted = true;
                    break;
                }
            }
            buf.put((byte) b);
        } while (true);

        buf.flip();
        return readCompleted;
    }

    // Boyer-Moore-Horspool search
    static int indexOf(byte[] data, byte[] pattern) {
        // Returns the first index where pattern occurs in data, or -1. A byte's shift is its
        // distance from the pattern's last position, or the full length for bytes not in the
        // pattern. Example: data "abcab" and pattern "cab" give shifts c=2, a=1. At i=2, 'c' is
        // not the last byte 'b', so i jumps by 2 to 4. There 'b' matches, and so do the earlier
        // 'a' and 'c', giving 2.
        int[] shifts = new int[256];
        for (int i = 0; i < shifts.length; i++) {
            shifts[i] = pattern.length;
        }
        for (int i = 0; i < pattern.length; i++) {
            shifts[toUnsigned(pattern[i])] = pattern.length - i - 1;
        }

        int i = pattern.length - 1;
        byte last = pattern[pattern.length - 1];
        while (i < data.length) {
            byte current = data[i];
            // When the window's last byte matches, the other bytes are compared right to left, and
            // a mismatch advances by one position instead of using the shift table.
            if (current == last) {
                boolean matched = true;
                for (int j = pattern.length - 2; j >= 0; j--) {
                    if (data[i - pattern.length + j + 1] != pattern[j]) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    return i - pattern.length + 1;
                }
                i++;
                continue;
            }
            i += shifts[toUnsigned(current)];
        }
        return -1;
    }

    /**
     * Masks to 0-255 because Java bytes are signed and would otherwise give negative table
     * indexes.
     */
    private static int toUnsigned(byte x) {
        return x & 0xFF;
    }
}
