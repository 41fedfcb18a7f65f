/*
 * Encodes and decodes the frames described by Protocol. Most builders lay out a payload with the
 * big-endian writeInt, writeShort and writeString helpers, then delegate to the four-argument
 * buildMessage, which writes the four-byte header and copies the payload. buildMessageSendCover
 * writes the same header itself. The send overloads pass the finished array to ConnectionManager.
 * getGroup and getGroupIDByCategory translate between protocol group bytes and media-database
 * categories. The class holds no mutable state, so its methods can be called in any order.
 */
package com.telvitor.connect;

import com.telvitor.db.IMediaDB;
import com.telvitor.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class ProtocolHelper {
    public static final String TAG = "ProtocolHelper";

    /**
     * Passes the bytes to the ConnectionManager unchanged, with no framing added here.
     */
    static void send(ConnectionManager connectionManager, byte[] data) {
        connectionManager.send(data);
    }

    /**
     * Frames the data with buildMessage first, so cmdLength is the payload length, not the frame
     * length.
     */
    static void send(ConnectionManager connectionManager, byte messageType, byte cmd, byte[] data, int cmdLength) {
        send(connectionManager, buildMessage(messageType, cmd, data, cmdLength));
    }

    /**
     * Returns null for GROUP_APPS, GROUP_MESSAGES and any unknown byte, so callers must check the
     * result before using it.
     */
    static IMediaDB.CATEGORY_TYPE getGroup(byte group) {
        switch (group) {
            case Protocol.GROUP_ALL_SONGS:
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS;
            case Protocol.GROUP_FAVORITIES:
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_YOUR_MUSIC_SONGS;
            case Protocol.GROUP_NOW_PLAYING:
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_NOW_PLAYING;
            case Protocol.GROUP_ALBUMS:
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS;
            case Protocol.GROUP_APPS:
                break;
            case Protocol.GROUP_ARTISTS:
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS;
            case Protocol.GROUP_FOLDERS:
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_FOLDERS;
            case Protocol.GROUP_GENRES:
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_GENRES;
            case Protocol.GROUP_MESSAGES:
                break;
            case Protocol.GROUP_PLAYLISTS:
                return IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
            default:
                break;
        }
        return null;
    }

    /**
     * Starts from GROUP_ALL_SONGS, so CATEGORY_TYPE_YOUR_MUSIC_SONGS and CATEGORY_TYPE_NOW_PLAYING
     * also yield 0 rather than the groups that getGroup maps to those categories.
     */
    static byte getGroupIDByCategory(IMediaDB.CATEGORY_TYPE type) {
        byte pos = Protocol.GROUP_ALL_SONGS;
        switch (type) {
            case CATEGORY_TYPE_ALBUMS:
                pos = Protocol.GROUP_ALBUMS;
                break;
            case CATEGORY_TYPE_GENRES:
                pos = Protocol.GROUP_GENRES;
                break;
            case CATEGORY_TYPE_ARTISTS:
                pos = Protocol.GROUP_ARTISTS;
                break;
            case CATEGORY_TYPE_SONGS:
                pos = Protocol.GROUP_ALL_SONGS;
                break;
            case CATEGORY_TYPE_FOLDERS:
                pos = Protocol.GROUP_FOLDERS;
                break;
            case CATEGORY_TYPE_PLAYLISTS:
                pos = Protocol.GROUP_PLAYLISTS;
                break;
            case CATEGORY_TYPE_YOUR_MUSIC_SONGS:
                break;
            case CATEGORY_TYPE_NOW_PLAYING:
                break;

        }
        return pos;
    }

    /**
     * Writes most significant byte first, so 0x01020304 becomes 01 02 03 04 at pos to pos+3. The
     * buffer must have four bytes from pos, or an ArrayIndexOutOfBoundsException is thrown.
     */
    static void writeInt(byte[] cmdBuff, int pos, int value) {
        cmdBuff[pos + 0] = (byte) (value >> 24);
        cmdBuff[pos + 1] = (byte) ((value >> 16) & 0xff);
        cmdBuff[pos + 2] = (byte) ((value >> 8) & 0xff);
        cmdBuff[pos + 3] = (byte) ((value) & 0xff);
    }

    /**
     * Writes most significant byte first; for example 300 (0x012C) becomes 01 2C.
     */
    static void writeShort(byte[] cmdBuff, int pos, short value) {
        cmdBuff[pos + 0] = (byte) (value >> 8);
        cmdBuff[pos + 1] = (byte) ((value) & 0xff);
    }

    static void writeBytes(byte[] cmdBuff, int pos, byte[] bytes) {
        System.arraycopy(bytes, 0, cmdBuff, pos, bytes.length);
    }

    /**
     * Only the top byte keeps its sign, and the other three are masked to 0..255. For example FF
     * FF FF FE gives -16777216 + 16711680 + 65280 + 254 = -2.
     */
    public static int parseInt(byte[] cmdBuff, int pos) {
        return (cmdBuff[pos + 0] << 24)
                + ((cmdBuff[pos + 1] & 0xff) << 16)
                + ((cmdBuff[pos + 2] & 0xff) << 8)
                + (cmdBuff[pos + 3] & 0xff);
    }

    /**
     * Masks both bytes before combining them, so 01 2C gives 300, and FF FE gives 65534, which the
     * short cast turns into -2.
     */
    static short parseShort(byte[] cmdBuff, int pos) {
        return (short) ((cmdBuff[pos + 0] & 0xff) << 8 | (cmdBuff[pos + 1] & 0xff));
    }

    /**
     * Writes a one-byte length prefix followed by single-byte character codes. The prefix is
     * str.length() truncated to a byte, so 200 characters store 0xC8 and 300 characters store 44.
     * An exception during the copy, including running past the buffer, is only printed, and the
     * prefix and any bytes already copied stay in place.
     */
    static void writeString(byte[] cmdBuff, int offset, String str) {
        cmdBuff[offset] = (byte) str.length();
        try {
            byte asciiBytes[] = StringUtils.getAsciiBytes(str);
            for (int i = 0; i < str.length(); i++) {
                cmdBuff[offset + i + 1] = asciiBytes[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if either random bit is set, so flags holding only RANDOM_ALL (0x08) still
     * count as random.
     */
    static boolean isRandom(int pFlags) {
        return (pFlags & Protocol.PLAYBACK_FLAG_RANDOM) != 0
                || (pFlags & Protocol.PLAYBACK_FLAG_RANDOM_ALL) != 0;
    }

    /**
     * Applies the same test to bits 1 and 4, so flags 0x02 or 0x10 both return true.
     */
    static boolean isRepeat(int pFlags) {
        return (pFlags & Protocol.PLAYBACK_FLAG_REPEAT) != 0
                || (pFlags & Protocol.PLAYBACK_FLAG_REPEAT_ALL) != 0;
    }

    /**
     * Produces a header-only frame of four bytes whose length field is 1.
     */
    static byte[] buildMessage(byte msgType, byte commandId) {
        return buildMessage(msgType, commandId, null, 0);
    }

    static byte[] buildMessage(byte msgType, byte commandId, byte param) {
        byte[] data = new byte[]{param};
        return buildMessage(msgType, commandId, data, data.length);
    }

    /**
     * Writes each non-empty string as a one-byte count followed by its bytes in the platform
     * default charset. Null and empty entries are skipped with no zero-length marker, so later
     * fields move forward. Counts over 255 wrap in the single byte. If a write fails, data stays
     * null and a header-only frame is built. params itself must not be null.
     */
    static byte[] buildMessage(byte msgType, byte commandId, String[] params) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = null;
        int dataLength = 0;
        try {
            for (String value : params) {
                if (value != null && value.length() > 0) {
                    output.write((byte) value.getBytes().length);
                    output.write(value.getBytes());
                }
            }
            data = output.toByteArray();
            dataLength = data != null ? data.length : 0;
            output.close();
        } catch (IOException e) {
            ProtocolLogger.logE(TAG, "Error converting string command to byte array", e);
        }

        return buildMessage(msgType, commandId, data, dataLength);
    }

    /**
     * The payload is 8 bytes: status at 0, position at 1–2, count at 3–4, sign at 5–6 and flags at
     * 7, with the shorts big-endian, giving a 12-byte frame.
     */
    static byte[] buildMessageForChangedTrack(byte msgType, byte commandId, byte status, short position, short count, short sign, byte flags) {
        byte[] data = new byte[8];
        data[0] = status;
        writeShort(data, 1, position);
        writeShort(data, 3, count);
        writeShort(data, 5, sign);
        data[7] = flags;
        return buildMessage(msgType, commandId, data, data.length);
    }

    /**
     * The payload is a status byte followed by a big-endian int at offsets 1–4, 5 bytes in all.
     */
    static byte[] buildMessageForStatusV2(byte msgType, byte commandId, byte status, int positionTime) {
        byte[] data = new byte[5];
        data[0] = status;
        writeInt(data, 1, positionTime);
        return buildMessage(msgType, commandId, data, data.length);
    }

    /**
     * Extends the V2 layout with a big-endian speed short at offsets 5–6, 7 bytes in all.
     */
    static byte[] buildMessageForStatusV3(byte msgType, byte commandId, byte status, int positionTime, short speed) {
        byte[] data = new byte[7];
        data[0] = status;
        writeInt(data, 1, positionTime);
        writeShort(data, 5, speed);
        return buildMessage(msgType, commandId, data, data.length);
    }

    /**
     * Builds the header itself, puts the four-byte track id at offset 4 and the cover bytes from
     * offset 8. With length 100 the array is 108 bytes and the length field is 105. If coverData
     * is null or length is 0, the cover area stays zeroed; otherwise coverData must hold at least
     * length bytes.
     */
    static byte[] buildMessageSendCover(byte msgType, byte commandId, int trackId, byte[] coverData, int length) {
        byte[] messageBody = new byte[Protocol.HEADER_SIZE + length + 4];
        messageBody[Protocol.POS_MESSAGE_TYPE] = msgType;
        messageBody[Protocol.POS_COMMAND] = commandId;
        writeShort(messageBody, Protocol.POS_MESSAGE_LEN, (short) (messageBody.length - Protocol.HEADER_SIZE + 1));
        writeInt(messageBody, 4, trackId);
        if (coverData != null && length > 0) {
            System.arraycopy(coverData, 0, messageBody, Protocol.HEADER_SIZE + 4, length);
        }
        return messageBody;
    }

    /**
     * The payload is the int as four big-endian bytes.
     */
    static byte[] buildMessage(byte msgType, byte commandId, int param) {
        byte[] data = new byte[]{0, 0, 0, 0};
        writeInt(data, 0, param);
        return buildMessage(msgType, commandId, data, data.length);
    }

    /**
     * @param msgType   message type, e.g: Protocol#MESSAGE_TYPE_CONTROL
     * @param commandId , e.g: Protocol#CMD_GET_TRACK_COUNT
     * @param data      data to send
     * @param length    length of the \c data
     */
    static byte[] buildMessage(byte msgType, byte commandId, byte[] data, int length) {
        // The length field stores the payload length plus one, so 5 payload bytes give 6 in bytes
        // 1–2. Null data forces length 0 and yields a header-only frame. With non-null data,
        // length must not exceed data.length or arraycopy throws, and a smaller length sends only
        // that prefix. The short cast wraps for payloads above 32766.
        if (data == null) {
            length = 0;
        }

        byte[] messageBody = new byte[Protocol.HEADER_SIZE + length];

        messageBody[Protocol.POS_MESSAGE_TYPE] = msgType;
        messageBody[Protocol.POS_COMMAND] = commandId;
        writeShort(messageBody, Protocol.POS_MESSAGE_LEN, (short) (messageBody.length - Protocol.HEADER_SIZE + 1));

        if (data != null && length > 0) {
            System.arraycopy(data, 0, messageBody, Protocol.HEADER_SIZE, length);
        }
        return messageBody;
    }
}
