/*
 * consume is called once per TS payload and keeps only the last packet's PTS and its byte index;
 * getPts and getPtsOffset read those results back.
 */
package com.telvitor.plugin.tunein.utils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.ParsableByteArray;

/**
 * Reads the header of a PES packet that starts in a TS packet's payload, to learn its presentation
 * timestamp and where that timestamp is written, so HLSHelper can rewrite it in place. Unlike
 * ExoPlayer's PesReader it hands the payload to no reader.
 */
final class PesReader2 {

    private long pts = C.TIME_UNSET;
    private long ptsOffset = C.POSITION_UNSET;

    /**
     * @param data  the TS packet's payload, from the reader's position to its limit
     * @param flags 1 when the payload starts a PES packet (payload unit start indicator)
     */
    void consume(ParsableByteArray data, int flags) {
        // Reset first, so a payload without a PTS reports none instead of the previous packet's.
        pts = C.TIME_UNSET;
        ptsOffset = C.POSITION_UNSET;
        // Nine bytes cover the fixed header: start code 3, stream id 1, length 2, two flag bytes
        // and the header length 1.
        if ((flags & 1) == 0 || data.bytesLeft() < 9) {
            return;
        }
        // packet_start_code_prefix 0x000001, stream_id, PES_packet_length
        if (data.readUnsignedInt24() != 0x000001) {
            return;
        }
        data.skipBytes(3);
        // '10' marker and scrambling/priority flags, then PTS_DTS_flags, then the header length
        data.skipBytes(1);
        boolean ptsFlag = (data.readUnsignedByte() & 0x80) != 0;
        int headerDataLength = data.readUnsignedByte();
        // The PTS needs 5 bytes, which both the declared header length and the remaining payload
        // must hold.
        if (!ptsFlag || headerDataLength < 5 || data.bytesLeft() < 5) {
            return;
        }
        ptsOffset = data.getPosition();
        byte[] bytes = data.getData();
        int p = data.getPosition();
        // The 33 bits are spread over 5 bytes, with a marker bit in the low bit of bytes 0, 2 and
        // 4 that is masked off here; the bytes 21 00 01 00 03 give 1.
        pts = ((long) (bytes[p] & 0x0E) << 29)
                | ((long) (bytes[p + 1] & 0xFF) << 22)
                | ((long) (bytes[p + 2] & 0xFE) << 14)
                | ((long) (bytes[p + 3] & 0xFF) << 7)
                | ((bytes[p + 4] & 0xFE) >> 1);
        data.skipBytes(5);
    }

    /**
     * The 33-bit PTS in 90 kHz units, or C.TIME_UNSET when the packet carries none.
     */
    long getPts() {
        return pts;
    }

    /**
     * The index of the PTS's first byte in the consumed array, or C.POSITION_UNSET.
     */
    long getPtsOffset() {
        return ptsOffset;
    }
}
