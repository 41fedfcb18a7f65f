/*
 * Holds the constant vocabulary of a framed byte protocol: message types, command and capability
 * identifiers, result and error codes, playback states and flags, browse groups and artwork sizes.
 * ProtocolHelper reads these constants to lay out each frame. A frame has a four-byte header with
 * the type at byte 0, a big-endian length in bytes 1 and 2 and the command at byte 3, and the
 * payload follows. The message-type values use only the top four bits (0xC0, 0x10, 0xF0, 0x40,
 * 0x80). Those above 0x7F turn negative once cast to byte, so comparisons must use the byte
 * constants rather than int literals.
 */
package com.telvitor.connect;

/**
 * Holds only static constants, and the class and every member are package-private, so the values
 * are visible only inside this package.
 */
final class Protocol {

    /**
     * The payload starts at this offset, and the builders allocate HEADER_SIZE plus the payload
     * length for each frame.
     */
    static final int HEADER_SIZE = 4;

    // header
    static final int POS_MESSAGE_TYPE = 0;
    static final int POS_MESSAGE_LEN = 1;
    /**
     * The length field takes two bytes starting at POS_MESSAGE_LEN, so the command byte sits at
     * offset 3 rather than 2.
     */
    static final int POS_COMMAND = 3;
    static final byte NO_FLAGS = 0x00;
    static final byte OTG_CHANGED = 0x01;
    static final int LOG_CMD_START_SESSION = 1;
    static final int LOG_CMD_LOG_DATA = 3;
    /**
     * This is the product of the bulk constants declared further down: 44100 × 16 × 2 = 1,411,200.
     * The qualified Protocol. prefix lets this initializer refer to fields declared later in the
     * class.
     */
    static final int BULK_BITRATE = Protocol.BULK_SAMPLE_RATE * Protocol.BULK_SAMPLE_SIZE * Protocol.BULK_CHANNELS;
    // packet protocol version
    static final byte CURRENT_PROTOCOL_VERSION = 4;
    static final byte AUDIOFOCUS_GAIN = 0;
    static final byte AUDIOFOCUS_LOSS = 1;
    static final byte AUDIOFOCUS_LOSS_TRANSIENT = 2;
    static final byte AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK = 3;
    static final byte DIGITAL_AUDIO_AOA_V1 = 0;
    static final byte DIGITAL_AUDIO_AOA_V2 = 1;
    static final byte AOA_V2_PIE_NO_ISO = 0;
    static final byte AOA_V2_PIE_ISO = 1;
    static final byte DIGITAL_AUDIO_AOA_V2_PIE = 0x40;
    static final byte DIGITAL_AUDIO_AOA_V2_EXT = 0x41;
    static final byte AUDIO_ROUTING_DEFAULT = 0x00;
    static final byte AUDIO_ROUTING_USB = 0x01;
    // Message Types
    // 110 0 0000 ///< Conrol Message
    static final byte MESSAGE_TYPE_CONTROL = (byte) (0x1 << 7 | 0x1 << 6);
    // 000 1 0000 ///< Capabilities Message
    static final byte MESSAGE_TYPE_CAPABILITIES = (byte) (0x0 << 7 | 0x1 << 4);
    // 111 1 0000 ///< Log Message
    static final byte MESSAGE_TYPE_LOG = (byte) (0x1 << 7 | 0x1 << 6 | 0x1 << 5 | 0x1 << 4);
    // 010 0 0000 ///< Bulk Message
    static final byte MESSAGE_TYPE_BULK = (byte) (0x0 << 7 | 0x1 << 6);
    // 100 0 0000 ///< Media Message
    static final byte MESSAGE_TYPE_MEDIA = (byte) (0x1 << 7 | 0x0 << 6);
    // Control Commands
    static final byte CMD_GET_GROUP_ITEMS_COUNT = 1; ///< Get Group Items Count
    static final byte CMD_GROUP_ITEMS_COUNT = 2; ///< Group Items Count
    static final byte CMD_GET_GROUP_ITEMS = 3;    ///< Get Group Items
    static final byte CMD_GROUP_ITEMS = 4;        ///< Group Items
    static final byte CMD_SET_ACTIVE_GROUP_ITEM = 5;    ///< Set Active Group Item
    /**
     * Shares the value 9 with CMD_GET_TRACK_INFO below, so the two cannot both appear as case
     * labels of one switch statement.
     */
    static final byte CMD_GET_DEVICE_NAME = 9;        ///< Get Device Name
    static final byte CAP_PROTOCOL_VERSION = 0x07;
    static final byte CAP_DEVICE_NAME = 0x0A;
    static final byte CAP_SET_DIGITAL_AUDIO_MODE = 0x0B;
    static final byte CAP_GET_ACTIVE_APP_ID = 0x0F;
    static final byte CAP_ACTIVE_APP_ID = 0x10;
    static final byte CAP_SET_AUDIO_ROUTING = 0x17;
    // Error codes
    static final byte ERROR_CODE_COMMAND_UNRECOGNIZED = (byte) 0x82;
    /**
     * These codes hold the same numbers as the COMMAND_RESULT_ error constants further down (0x80,
     * 0x81, 0x82, 0xEE). All are above 0x7F and so negative as Java bytes; for example 0x80 is
     * -128.
     */
    static final byte ERROR_CODE_PARAMS_INVALID = (byte) 0x81;
    static final byte ERROR_CODE_PARAMS_OUT_OF_BOUNDS = (byte) 0x80;
    static final byte ERROR_CODE_INTERNAL_ERROR = (byte) 0xEE;
    static final byte CMD_SET_TRACK_TIME = 19;
    static final byte CMD_CUR_TRACK = 16;
    static final byte CMD_GET_CUR_TRACK = 15;
    static final byte CMD_SET_CUR_TRACK = 13;
    static final byte CMD_GET_TRACK_INFO = 9;
    static final byte CMD_TRACK_INFO = 10;
    static final byte CMD_GET_TRACK_ID3_INFO = 11;
    static final byte CMD_TRACK_ID3_INFO = 12;
    static final byte CMD_GET_TRACK_NAME = 21;
    static final byte CMD_TRACK_NAME = 22;
    static final byte CMD_GET_STATUS = 17;
    static final byte CMD_GET_TRACK_COUNT = 7;
    static final byte CMD_TRACK_COUNT = 8;
    static final byte CMD_STATUS = 18;
    static final byte STATE_PLAY = 1;
    static final byte STATE_PAUSE = 3;
    static final byte STATE_STOP = 5;
    static final byte STATE_NEXT_TRACK = 7;
    static final byte STATE_PREV_TRACK = 9;
    static final byte STATE_SET_TRACK = 11;
    static final byte STATE_SET_RND = 17;
    static final byte STATE_GET_RND = 19;
    static final byte STATE_SET_RPT = 21;
    static final byte STATE_FFW = 13;
    static final byte STATE_FRW = 15;
    static final byte STATE_TRACK_CHANGED = 48;
    static final byte STATE_TRACK_STATE_CHANGED = 50;
    static final byte STATE_AUDIOFOCUS_CHANGED = 52;
    static final byte STATE_RND = 20;
    static final byte STATE_GET_RPT = 23;
    static final byte STATE_RPT = 24;
    static final byte STATE_FORCE_TRACK_STATUS = 47;
    /**
     * Apart from STATUS_STOP at 0, each status is a distinct power of two (1, 2, 4, 8, 16), so one
     * status can be picked out of a combined value with a bitwise AND.
     */
    static final byte STATUS_STOP = 0; // Сигнал свидетельствующий о том, что воспроизведение остановлено
    static final byte STATUS_PLAY = 1; // Сигнал свидетельствующий о том, что воспроизведение началось
    static final byte STATUS_PAUSED = 2; // Сигнал свидетельствующий о том, что воспроизведение поставлено на паузу
    static final byte STATUS_FF = 4; // Сигнал свидетельствующий о том, что воспроизведение перемоталось вперед
    static final byte STATUS_FR = 8; // Сигнал свидетельствующий о том, что воспроизведение перемоталось назад
    static final byte STATUS_POS_CHANGED = 16; // Сигнал свидетельствующий о том, что воспроизведение перемещено
    // Группы
    static final byte GROUP_ALL_SONGS = 0;
    static final byte GROUP_PLAYLISTS = 1;
    static final byte GROUP_ARTISTS = 2;
    static final byte GROUP_ALBUMS = 3;
    static final byte GROUP_GENRES = 4;
    static final byte GROUP_FOLDERS = 5;
    static final byte GROUP_FAVORITIES = 6;
    static final byte GROUP_NOW_PLAYING = 7;
    /**
     * ProtocolHelper.getGroup has no media category for GROUP_MESSAGES or GROUP_APPS and returns
     * null for both.
     */
    static final byte GROUP_MESSAGES = 8;
    static final byte GROUP_APPS = 16;
    // error
    static final byte CMD_ERROR = -1;
    // data
    static final byte COMMAND_STREAM_DATA = 2;
    static final byte COMMAND_SCREEN_DATA = 6;
    static final byte COMMAND_READ_STREAM_DATA = 1;
    static final byte COMMAND_READ_PICTURE_DATA = 3;
    static final byte COMMAND_PICTURE_DATA = 4;
    static final byte COMMAND_READ_SCREEN_DATA = 5;
    // bulk
    static final int BULK_SAMPLE_SIZE = 16;
    static final int BULK_CHANNELS = 2;
    static final int BULK_SAMPLE_RATE = 44100;
    // Artwork
    static final byte CMD_GET_TRACK_COVER = 27;
    /**
     * Each artwork type is a single bit from 0x01 to 0x10, so several can share one mask. Each one
     * pairs with the _SIZE constant of the same name below; for example 0x04 pairs with 128.
     */
    static final byte ARTWORK_TYPE_565_55 = 0x01;
    static final byte ARTWORK_TYPE_565_80 = 0x02;
    static final byte ARTWORK_TYPE_565_128 = 0x04;
    static final byte ARTWORK_TYPE_565_240 = 0x08;
    static final byte ARTWORK_TYPE_565_320 = 0x10;
    /**
     * ACK and COMMAND_RESULT_OK both equal 0, so the two cannot be told apart by value.
     */
    static final byte ACK = 0x0;
    static final byte COMMAND_RESULT_PARAMS_OUT_OF_BOUNDS = (byte) 0x80;
    static final byte COMMAND_RESULT_PARAMS_INVALID = (byte) 0x81;
    static final byte COMMAND_RESULT_COMMAND_UNRECOGNIZED = (byte) 0x82;
    static final byte COMMAND_RESULT_OK = 0x00;
    static final byte COMMAND_RESULT_PENDING = 0x01;
    static final byte COMMAND_RESULT_INTERNAL_ERROR = (byte) 0xEE;
    static final int ARTWORK_TYPE_565_55_SIZE = 55;
    static final int ARTWORK_TYPE_565_80_SIZE = 80;
    static final int ARTWORK_TYPE_565_128_SIZE = 128;
    static final int ARTWORK_TYPE_565_240_SIZE = 240;
    static final int ARTWORK_TYPE_565_320_SIZE = 320;
    // Messages
    static final byte CMD_SET_STATUS = 33; //0x21
    // Playback flags
    static final short PLAYBACK_FLAG_RANDOM = 1 << 0;
    /**
     * Bit 2 is not assigned. ProtocolHelper.isRandom tests bits 0 and 3, and isRepeat tests bits 1
     * and 4, so flags 0x10 count as repeat but not random.
     */
    static final short PLAYBACK_FLAG_REPEAT = 1 << 1;
    static final short PLAYBACK_FLAG_RANDOM_ALL = 1 << 3;
    static final short PLAYBACK_FLAG_REPEAT_ALL = 1 << 4;

}
