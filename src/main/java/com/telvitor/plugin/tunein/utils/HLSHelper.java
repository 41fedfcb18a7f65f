/*
 * Works on MPEG transport stream bytes, using ExoPlayer's TsUtil to find PCR clock values on PID
 * 0x100. getTotalDuration drives a TsDurationReader over each file, reopening the file whenever
 * the reader asks to seek, and sums the per-file durations. The byte-array helpers find the first
 * or last PCR or the gap between the first two PCRs. adjustTimestamps shifts every PCR back by an
 * offset and overwrites the PTS in the same packet, relying on parsePts, encodePcr and encodePts.
 */
package com.telvitor.plugin.tunein.utils;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.ts.TsUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.telvitor.plugin.tunein.TuneinLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class HLSHelper {
    /**
     * 600 TS packets of 188 bytes each; findLastPcr only searches this many trailing bytes.
     */
    private final static int FILE_READ_SIZE = 112800;

    /**
     * Returns milliseconds summed over the files. As soon as any non-empty file yields no
     * duration, including when reading it threw, it returns C.TIME_UNSET instead.
     */
    public static long getTotalDuration(List<File> fileList) {
        long time = 0;

        TsDurationReader tsDurationReader;
        PositionHolder positionHolder;
        ExtractorInput extractorInput;

        for (File file : fileList) {
            tsDurationReader = new TsDurationReader();
            positionHolder = new PositionHolder();
            extractorInput = null;
            FileDataSource fileDataSource = null;

            try {
                long fileLength = file.length();
                // Empty files are skipped and add nothing to the total.
                if (fileLength == 0) {
                    continue;
                }

                fileDataSource = new FileDataSource();
                Uri fileUri = Uri.fromFile(file);
                DataSpec dataSpec = new DataSpec(fileUri);
                fileDataSource.open(dataSpec);

                extractorInput = new DefaultExtractorInput(fileDataSource,
                                                           0,
                                                           fileLength);

                int pos = 0;
                // Caps the loop at 21 calls. A large file needs five: seek to the tail, read it,
                // seek to 0, read, compute. A file of at most 112800 bytes needs three, since both
                // windows then start at offset 0.
                while (!tsDurationReader.isFinished() && pos++ <= 20) {
                    int status = tsDurationReader.readDuration(extractorInput, positionHolder, 256);
                    if (status == Extractor.RESULT_END_OF_INPUT) {
                        break;
                    }
                    // The input cannot move itself, so the file is reopened at the requested
                    // offset and wrapped with that start position. This makes the reader's
                    // getPosition check match on the next call.
                    if (status == Extractor.RESULT_SEEK) {
                        fileDataSource.close();
                        fileUri = Uri.fromFile(file);
                        fileDataSource.open(new DataSpec(fileUri,
                                                         positionHolder.position,
                                                         fileLength,
                                                         null));
                        extractorInput = new DefaultExtractorInput(fileDataSource,
                                                           positionHolder.position,
                                                           fileLength);
                    }
                }
            } catch (IOException | InterruptedException e) {
                TuneinLogger.error(HLSHelper.class.getSimpleName(), "getDuration(): " + e.getMessage());
            } finally {
                if (fileDataSource != null) {
                    try {
                        fileDataSource.close();
                    } catch (IOException e) {
                        TuneinLogger.error(HLSHelper.class.getSimpleName(), "getDuration(): " + e.getMessage());
                    }
                }
            }

            long duration = tsDurationReader.getDuration();
            // One unmeasurable file makes the whole result C.TIME_UNSET, and durations already
            // added are dropped.
            if (duration == C.TIME_UNSET) {
                return duration;
            }

            // The reader gives microseconds; for example, 10000000 becomes 10000 ms.
            time += duration / 1000;
        }

        return time;
    }

    /**
     * Scans backwards through at most the last 112800 bytes, trying each 0x47 sync byte as a
     * packet start. Returns the first PCR found on PID 0x100, or C.TIME_UNSET, which is the
     * literal -9223372036854775807.
     */
    public static long findLastPcr(byte[] array) {
        int arraySize = array.length;
        int searchZoneSize = (int)Math.min(FILE_READ_SIZE, arraySize);
        int searchZoneMinOffset = arraySize - searchZoneSize;
        long search_res;
        ParsableByteArray parsebleArray = new ParsableByteArray(array);
        for (int i = arraySize - 1; i >= searchZoneMinOffset; --i) {
            if (array[i] == 0x47) {
                search_res = TsUtil.readPcrFromPacket(parsebleArray, i, 0x100);
                if (search_res != -9223372036854775807L) {
                    return search_res;
                }
            }
        }
        return -9223372036854775807L;
    }

    /**
     * Walks packet by packet from the first sync byte, stepping 188 bytes, and returns the second
     * PCR minus the first. With only one PCR it returns that PCR itself, and with none it returns
     * 0.
     */
    public static long getPcrSpan(byte[] array) {
        final int arraySize = array.length;
        long pcr;
        long firstPcr = 0;
        int i = 0;
        do {
            i = TsUtil.findSyncBytePosition(array, i, arraySize);
            if (i >= arraySize) {
                break;
            }
            pcr = TsUtil.readPcrFromPacket(new ParsableByteArray(array), i, 0x100);
            if (pcr != C.TIME_UNSET) {
                // A first PCR of exactly 0 counts as not yet seen, so the next PCR is taken as the
                // first instead.
                if (firstPcr != 0) {
                    return  pcr - firstPcr;
                }
                firstPcr = pcr;
            }
            i += 188;
        } while (true);
        return firstPcr;
    }

    private static void writeTimestamp(byte[] array, int position, long timestamp) {
        byte[] bytes = encodePts(timestamp);
        for (byte b : bytes) {
            array[position++] = b;
        }
    }

    public static long findFirstPcr(byte[] array) {
        ParsableByteArray parsebleArray = new ParsableByteArray(array);
        int i = parsebleArray.getPosition();
        int arrayLimit = parsebleArray.limit();
        long result;
        while (i < arrayLimit) {
            if (parsebleArray.getData()[i] == 71) {
                result = TsUtil.readPcrFromPacket(parsebleArray, i, 0x100);
                if (result != -9223372036854775807L) {
                    return result;
                }
            }
            ++i;
        }
        return -9223372036854775807L;
    }

    private static void writePcr(byte[] array, int position, long pcr) {
        // Skips the 4-byte TS header plus the adaptation field length and flags bytes, landing on
        // the PCR field.
        position += 6;
        byte[] bytes = encodePcr(pcr);
        for (byte b : bytes) {
            array[position++] = b;
        }
    }

    /**
     * Rebases in place. Each packet with a PCR on PID 0x100 gets PCR minus offset, and its PES
     * PTS, if present, is set to that same new value. Example: PCR 2700000 with offset 900000
     * becomes 1800000 for both.
     */
    public static void adjustTimestamps(byte[] array, long offset) {
        final int TS_PACKET_LEN = 188;
        final int arraySize = array.length - 1;
        int index = 0;
        do {
            index = TsUtil.findSyncBytePosition(array, index, arraySize);
            if (index >= arraySize) {
                return;
            }
            long pcr = TsUtil.readPcrFromPacket(new ParsableByteArray(array), index, 0x100);
            if (pcr != C.TIME_UNSET) {
                long newPcr = pcr - offset;
                writePcr(array, index, newPcr);
                ParsableByteArray parsablePes = new ParsableByteArray(array);
                parsablePes.setPosition(index);
                parsablePes.setLimit(index + TS_PACKET_LEN);
                try {
                    PtsData ptsData = parsePts(parsablePes);
                    // rewrite the PTS only when it differs from the new PCR
                    if (ptsData != null && ptsData.pts != newPcr) {
                        writeTimestamp(array, (int)ptsData.offset, newPcr);
                    }
                } catch (ParserException e) {
                    // A malformed PES header skips only the PTS rewrite; the PCR has already been
                    // written and the scan goes on.
                    e.printStackTrace();
                }
            }
            index += TS_PACKET_LEN;
        } while (true);
    }

    private static final class PtsData {
        long pts;
        long offset;

        private PtsData(long pts, long offset) {
            this.pts = pts;
            this.offset = offset;
        }
    }

    /**
     * Reads the 4-byte TS header at the current position, skips any adaptation field and hands the
     * rest to PesReader2. Returns null for packets flagged with a transport error or having no
     * payload.
     */
    private static PtsData parsePts(ParsableByteArray parsablePes) throws ParserException {
        int temp = parsablePes.readInt();

        if ((temp & 0x800000) != 0) { // transport error indicator
            return null;
        }

        boolean payloadUnitStartIndicator = (temp & 0x400000) != 0;

        // payload reader flags: 1 = payload unit start, 2 = random access
        int flags = payloadUnitStartIndicator ? 1 : 0;

        boolean hasAdaptionField = (temp & 0x20) != 0;
        boolean hasPayload = (temp & 0x10) != 0;

        if (!hasPayload) {
            return null;
        }

        // adaptation field
        if (hasAdaptionField) {
            int adaptationFieldLength = parsablePes.readUnsignedByte();

            int additionalFlags = parsablePes.readUnsignedByte();

            if ((additionalFlags & 0x40) != 0) {
                flags |= 2; // random access indicator
            }

            // The length byte counts the flags byte already read, so skipping length - 1 lands
            // just after the adaptation field.
            parsablePes.skipBytes(adaptationFieldLength - 1);
        }

        PesReader2 pesReader = new PesReader2();
        pesReader.consume(parsablePes, flags);

        return new PtsData(pesReader.getPts(), pesReader.getPtsOffset());
    }

    /**
     * Packs a 33-bit PCR base into bytes 0 to 4, with its lowest bit as the top bit of byte 4. The
     * remaining bits of byte 4 and all of byte 5, which hold the reserved bits and the 9-bit
     * extension, are written as zero.
     */
    private static byte[] encodePcr(long pcr) {
        byte[] array = new byte[6];

        long all = pcr;
        array[0] = (byte) (all >> 25);
        array[1] = (byte) (all >> 17);
        array[2] = (byte) (all >> 9);
        array[3] = (byte) (all >> 1);
        array[4] = (byte) (all << 7);

        return array;
    }

    /**
     * Builds the 5-byte PES PTS field: the 4-bit prefix 0010, then bits 32-30, 29-15 and 14-0 of
     * pts, each group followed by a marker bit set to 1.
     */
    private static byte[] encodePts(long pts) {
        byte[] array = new byte[5];

        // PTS-only prefix with marker bits set.
        array[0] = (byte) (0x20L | 0x01 | ((pts >> 30) << 1));
        array[1] = (byte) ((((pts >> 15) << 1) | 1) >> 8);
        array[2] = (byte) (((pts >> 15) << 1) | 1);
        array[3] = (byte) ((((pts & 0x7FFF) << 1) | 1) >> 8);
        array[4] = (byte) (((pts & 0x7FFF) << 1) | 1);

        return array;
    }
}
