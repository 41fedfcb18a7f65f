/*
 * Dispatches framed commands from the accessory board over a ConnectionManager, answers them, and
 * pushes player changes back to the board. Incoming byte arrays enter through the registered
 * command callback into synchronized parseCommand, which routes by message type to the
 * capabilities, media, control, bulk and log parsers. Replies go out either directly through
 * ProtocolHelper or into the shared PendingStates queue, which sendPendingStatus drains one
 * message per board status poll. Player events travel the other way through onMediaStateChanged
 * and onAudiofocusChanged, which only queue messages. The stream comes from init, control and
 * database from attach, and the connection from openConnection; no media, control or bulk command
 * is served until a protocol-version capability sets mIsEnabled.
 */
package com.telvitor.connect;

import android.media.AudioManager;

import androidx.core.util.Pair;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.utils.MediaPathUtils;
import com.telvitor.dashlinq.utils.MediaUtils;
import com.telvitor.dashlinq.utils.RewindControl;
import com.telvitor.dashlinq.utils.actions.CategoryItemLoader;
import com.telvitor.db.Category;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.db.OutdatedCountException;
import com.telvitor.db.TrackCategoryItem;
import com.telvitor.db.UnknownCountException;
import com.telvitor.media.HardwareTrack;
import com.telvitor.media.IMediaControl;
import com.telvitor.media.IMediaStream;
import com.telvitor.media.MediaPathItem;
import com.telvitor.media.MediaStream;
import com.telvitor.utils.DeviceUtils;
import com.telvitor.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Тут происходит раздача команд от борда и обработка сообщений и возврат ответов
 */
class BoardHandler {

    /**
     * Log line for state events that are not frequent: event, playback state, origin.
     */
    private static final String EVENT_FORMAT = "EVENT: %s, %s, %s";
    public static final String TAG = "BoardHandler";

    /**
     * Size of the canonical PCM WAV header; on a new PCM track this many bytes at the start of
     * mCache are kept free and later overwritten by the header from MediaUtils.
     */
    private static final int WAV_HEADER_SIZE = 44;

    /**
     * Receives LOG_CMD_LOG_DATA text; it is opened and closed together with the connection in
     * openConnection and closeConnection.
     */
    private final HWLoggerHelper mHwLoggerHelper;

    /**
     * Set by pluginDeactivate; while true, sendPlay and sendPause queue nothing, and the next
     * CMD_SET_CUR_TRACK queues a stop instead of changing track. It is cleared by pluginActivate
     * when control and connection exist, by that CMD_SET_CUR_TRACK, or when sendPendingStatus
     * transmits a STATUS_STOP track-state change.
     */
    private volatile boolean mNeedHWReconnect;

    /**
     * Set to MEDIA_CONTROL_SET_TRACK when the board itself picks a track, so that
     * onMediaStateChanged swallows the following HW-originated track-changed event once instead of
     * re-announcing the track to the board.
     */
    private IMediaControl.MEDIA_CONTROL_EVENT mMediaControlEvent;

    /**
     * Number of upcoming board position reports to ignore. It is set to
     * POSITION_CHANGED_FROM_UI_CNTR after a GUI seek or a track change, and each matching status
     * message decrements it, so with 6 the seventh status is the first whose position is applied.
     * While it is non-zero, CMD_SET_TRACK_TIME is ignored too, without decrementing it.
     */
    private volatile int mPositionChangedFromGuiCntr = 0;

    /* Последняя позиция, полученная при ожидании заголовка трека */
    private volatile int mLastHeaderPosition = 0;

    /**
     * Stream whose HardwareTrack supplies audio data, format and position; set by init. Capability
     * and bulk commands return without reply while it is null.
     */
    private volatile IMediaStream mMediaStream;
    /**
     * Group and in-group position chosen by CMD_SET_ACTIVE_GROUP_ITEM; later track-count,
     * track-info, track-name and set-track requests resolve against this pair. openConnection
     * resets the group to playlists but leaves the position.
     */
    private volatile byte mAskedGroup;
    private short mAskedGroupPos = 0;
    /**
     * Reset to playlists in openConnection and otherwise read only in debug logging.
     */
    private volatile byte mGroup;

    /**
     * False until a supported protocol version arrives; while false, media, control and bulk
     * commands are answered with COMMAND_RESULT_INTERNAL_ERROR, and the WAV read loop stops as
     * soon as it turns false.
     */
    private volatile boolean mIsEnabled = false;
    /**
     * Protocol version reported by the board. Below 3 the code uses separate STATE_* control
     * messages and CMD_STATUS; from 3 on it uses STATE_TRACK_STATE_CHANGED with a status byte,
     * CMD_SET_STATUS and the V3 seek and flags messages.
     */
    private volatile int mProtocolVersion = 0;

    /**
     * Negotiated digital audio mode, always stored as DIGITAL_AUDIO_AOA_V1 or DIGITAL_AUDIO_AOA_V2
     * because the EXT variant is folded into V2. V1 means bulk transfer through this handler, and
     * only then are board positions applied to the hardware track.
     */
    private volatile int mAudioMode;
    /**
     * Last playback flag word received from the board in a status message. It is compared with new
     * flags to detect random and repeat changes, sent back in V3 seek and flags messages, and
     * reset to 0 in openConnection.
     */
    private volatile short mPlaybackFlags;

    /**
     * When true, the board may not switch to the V2 USB audio modes. It is set by init or by a
     * DIGITAL_AUDIO_AOA_V2_PIE request and cleared only by init.
     */
    private volatile boolean mUsbStreamingDisabled = false;

    /**
     * IDs of all tracks, loaded in pluginActivate; a track's index in this list is reported in
     * CMD_TRACK_INFO. It is null without a database or after a load failure, and index 0 is
     * reported then.
     */
    private List<Integer> mAllTracks;

    private volatile IMediaControl mMediaControl;
    private volatile IMediaDB mMediaDB;
    private volatile ConnectionManager mConnection;
    private volatile IBoardHandlerCallback mCallback;

    /**
     * Upper bound for one bulk packet and the size of mCache; requested stream and cover lengths
     * are clamped to it.
     */
    private static final int MAX_PACKET_SIZE = 8192;
    /**
     * How many board status messages are ignored after a GUI seek or a track change.
     */
    private static final int POSITION_CHANGED_FROM_UI_CNTR = 6;

    /**
     * Last playback time in ms derived from the board's file offset on protocols below 3. A jump
     * backward, or more than 3500 ms forward, from this value becomes a player seek. It is reset
     * to 0 when the board selects a track.
     */
    private int mCurrentPosMS = 0;
    /**
     * While true, the next stream packet starts a new track. Below protocol 3 the WAV reader waits
     * for a valid sample rate, from 3 on it returns an empty packet until then, and PCM gets a WAV
     * header in front. It also routes position reports through the mLastHeaderPosition filter.
     */
    private volatile boolean mSendTrackHeader = false; // требование заголовка файла
    /**
     * Shared scratch buffer for outgoing packets (device name, app id, stream data). Every use is
     * reached through the synchronized parseCommand, so only one reply is built in it at a time.
     */
    private byte[] mCache = new byte[MAX_PACKET_SIZE];
    /**
     * Buffer handed to readCover; the first readSize bytes of it are sent in the picture reply.
     */
    private volatile byte[] mCoverBuffer = new byte[MAX_PACKET_SIZE];

    /**
     * Passed to the MediaDBHelper group and track lookups; set by attach.
     */
    private volatile boolean mIsForcedIMediaDBUsage = false;
    /**
     * When true, every cover read is refused with a fixed result code without touching the cover
     * loader.
     */
    private volatile boolean mDenyTrackCoverUsage = false;

    /**
     * One callback instance, registered on each connection, that forwards raw frames to
     * parseCommand.
     */
    private final ConnectionManagerCommandCallback mConnectionManagerDataCallback = new ConnectionManagerCommandCallback();
    /**
     * Loads item counts in the background when a category's track count is unknown or outdated. It
     * is initialized in pluginActivate and cancelled in pluginDeactivate.
     */
    private final CategoryItemLoader mItemLoader = new CategoryItemLoader();
    /**
     * Drives fast-forward and rewind scanning for the hardware origin. STATE_FFW and STATE_FRW
     * start it; status messages and settled playback states stop it.
     */
    private final RewindControl mRewindControl = new RewindControl(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW);
    /**
     * Built around the same PendingStates queue. changedTrack is invoked on every track change or
     * state replay, and readCover serves cover bytes.
     */
    private final HWProtocolHelper mHWProtocolHelper;
    /**
     * Queue of outgoing state messages. Producers call its send*Cmd methods, and sendPendingStatus
     * takes one message per board status poll.
     */
    private final PendingStates mPendingStates;

    /**
     * Set when the board sends STATE_FORCE_TRACK_STATUS and cleared by a successful
     * protocol-version capability. While true, stream reads bypass WAV handling, playback-state
     * changes from both GUI and HW are forwarded, and HW track changes are always announced.
     */
    private boolean bWirelinqAttached;

    /**
     * Longest time, in ms, that the WAV reader waits for the hardware track to report a valid
     * sample rate on protocols below 3.
     */
    final static int HW_TIMEOUT = 5000;

    /**
     * Only the logger helper and the shared PendingStates and HWProtocolHelper pair are built
     * here; everything else arrives through init, attach and openConnection.
     */
    BoardHandler() {
        if (ProtocolLogger.DEBUG) {
            Logger.i(TAG, " Create BoardHandler");
        }
        mHwLoggerHelper = new HWLoggerHelper();
        // pending state
        mPendingStates = new PendingStates();
        mHWProtocolHelper = new HWProtocolHelper(mPendingStates);
    }

    /**
     * Returns the track the media control holds for the HW origin. With no control or no track it
     * throws InternalErrorException, which parseMediaCommand answers with
     * COMMAND_RESULT_INTERNAL_ERROR.
     */
    private TrackCategoryItem getCurrentTrackFromMediaControl() throws ConnectExceptions.InternalErrorException {
        final IMediaControl mediaControl = mMediaControl;
        if (mediaControl != null) {
            final IMediaControl.MediaState ms = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW);
            final TrackCategoryItem trackCategoryItem = ms.mTrack;
            if (trackCategoryItem != null) {
                return trackCategoryItem;
            }
        }
        throw new ConnectExceptions.InternalErrorException("In to MediaControl no track");
    }

    /**
     * Turns the random bit of a player flag word into the single 0 or 1 byte carried by STATE_RND.
     */
    private static byte getRandomMode(final int flags) {
        return (ProtocolHelper.isRandom(flags)) ? (byte) 1 : (byte) 0;
    }

    /**
     * Turns the repeat bit of a player flag word into the single 0 or 1 byte carried by STATE_RPT.
     */
    private static byte getRepeatMode(final int flags) {
        return (ProtocolHelper.isRepeat(flags)) ? (byte) 1 : (byte) 0;
    }

    /**
     * XOR keeps only the bits that differ between the two words, so this is true exactly when the
     * random bit differs; the same holds for repeat below.
     */
    private static boolean isChangeRandom(final int currentFlags, final int newFlags) {
        return ProtocolHelper.isRandom(currentFlags ^ newFlags);
    }

    private static boolean isChangeRepeat(final int currentFlags, final int newFlags) {
        return ProtocolHelper.isRepeat(currentFlags ^ newFlags);
    }

    /**
     * Accepts only the seven browseable groups. With any other value, CMD_SET_ACTIVE_GROUP_ITEM
     * keeps the previous selection and sends no reply.
     */
    private static boolean isValidGroup(final byte group) {
        if (group == Protocol.GROUP_ALL_SONGS
                || group == Protocol.GROUP_PLAYLISTS
                || group == Protocol.GROUP_ARTISTS
                || group == Protocol.GROUP_ALBUMS
                || group == Protocol.GROUP_GENRES
                || group == Protocol.GROUP_FAVORITIES
                || group == Protocol.GROUP_APPS) {
            return true;
        } else {
            if (ProtocolLogger.DEBUG) {
                Logger.d(TAG, String.format(Locale.US, "======= INVALID GROUP <%d> received", group));
            }
            return false;
        }
    }

    /**
     * Handles cover reads and stream-data reads. Nothing is sent when the stream is missing, and a
     * link that is not yet enabled gets an INTERNAL_ERROR ack.
     */
    private void parseBulkCommand(final byte[] buf) {
        if (mMediaStream == null) {
            Logger.e(TAG, "parseBulkCommand() media stream is null");
            return;
        }

        final byte command = buf[Protocol.POS_COMMAND];
        if (!mIsEnabled) {
            sendAck(Protocol.MESSAGE_TYPE_BULK, command, Protocol.COMMAND_RESULT_INTERNAL_ERROR);
            return;
        }

        switch (command) {
            case Protocol.COMMAND_READ_PICTURE_DATA: // чтение обложки
                if (mDenyTrackCoverUsage) {
                    sendAck(Protocol.MESSAGE_TYPE_BULK, Protocol.COMMAND_READ_PICTURE_DATA, (byte) -125);
                    break;
                }

                // Request layout: byte 4 is the image type, the int at 5 is the offset and the int
                // at 9 is the length. A negative length is rejected, and a length above
                // MAX_PACKET_SIZE is cut to it, so a request for 20000 bytes returns at most 8192.
                final byte imageType = buf[4];
                final int offset = ProtocolHelper.parseInt(buf, 5);
                final int requestedSize = ProtocolHelper.parseInt(buf, 9);
                if (requestedSize < 0) {
                    sendAck(Protocol.MESSAGE_TYPE_BULK, Protocol.COMMAND_READ_PICTURE_DATA, Protocol.COMMAND_RESULT_PARAMS_INVALID);
                    break;
                }
                final int size = Math.min(requestedSize, MAX_PACKET_SIZE);

                if (size > mCoverBuffer.length) {
                    // если у нас буфер меньше,
                    // то увеличиваем его до требуемого
                    mCoverBuffer = new byte[size];
                }

                final int desiredImageSize;

                // Maps the artwork type to the pixel-data size the loader should produce; an
                // unknown type is rejected as invalid.
                switch (imageType) {
                    case Protocol.ARTWORK_TYPE_565_55:
                        desiredImageSize = Protocol.ARTWORK_TYPE_565_55_SIZE;
                        break;
                    case Protocol.ARTWORK_TYPE_565_80:
                        desiredImageSize = Protocol.ARTWORK_TYPE_565_80_SIZE;
                        break;
                    case Protocol.ARTWORK_TYPE_565_128:
                        desiredImageSize = Protocol.ARTWORK_TYPE_565_128_SIZE;
                        break;
                    case Protocol.ARTWORK_TYPE_565_240:
                        desiredImageSize = Protocol.ARTWORK_TYPE_565_240_SIZE;
                        break;
                    case Protocol.ARTWORK_TYPE_565_320:
                        desiredImageSize = Protocol.ARTWORK_TYPE_565_320_SIZE;
                        break;
                    default:
                        sendAck(Protocol.MESSAGE_TYPE_BULK, Protocol.COMMAND_READ_PICTURE_DATA, Protocol.COMMAND_RESULT_PARAMS_INVALID);
                        return;
                }

                // A non-negative readSize is the byte count placed in mCoverBuffer and is sent
                // back with the requested offset. PREPARING_STATE means the cover is not ready, so
                // the board gets PENDING; any other negative value is reported as invalid
                // parameters.
                final int readSize = mHWProtocolHelper.readCover(desiredImageSize, mCoverBuffer, offset, size);

                if (readSize >= 0) {
                    final byte[] message = ProtocolHelper.buildMessageSendCover(Protocol.MESSAGE_TYPE_BULK,
                            Protocol.COMMAND_PICTURE_DATA, offset, mCoverBuffer, readSize);

                    final ConnectionManager connection = mConnection;
                    if (connection != null) {
                        ProtocolHelper.send(connection, message);
                    } else {
                        if (ProtocolLogger.DEBUG) {
                            Logger.w(TAG, "not send, callback is NULL");
                        }
                    }
                } else if (readSize == HWCoverLoader.PREPARING_STATE) {
                    /* Файл не открыт */
                    sendAck(Protocol.MESSAGE_TYPE_BULK, Protocol.COMMAND_READ_PICTURE_DATA, Protocol.COMMAND_RESULT_PENDING);
                } else {
                    sendAck(Protocol.MESSAGE_TYPE_BULK, Protocol.COMMAND_READ_PICTURE_DATA, Protocol.COMMAND_RESULT_PARAMS_INVALID);
                }
                break;
            case Protocol.COMMAND_READ_STREAM_DATA: // чтение потоковых данных
                // Wirelinq reads ignore the file position and use only the length at byte 8.
                // Otherwise the file position at byte 4 lets the WAV path detect seeks.
                if (bWirelinqAttached) {
                    sendBulkStreamDataWirelinq(ProtocolHelper.parseInt(buf, 8));
                } else {
                    sendBulkStreamDataWAV(ProtocolHelper.parseInt(buf, 4), ProtocolHelper.parseInt(buf, 8));
                }
                break;
            default:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, String.format("Received unrecognized media command: 0x%02X", command));
                }
                break;
        }
    }

    /**
     * Negotiates the link: protocol version, device name, active app id, digital audio mode and
     * audio routing. It runs even while mIsEnabled is false, since this is what enables the link.
     */
    private void parseCapabilities(final byte[] buf) {
        if (mMediaStream == null) {
            Logger.e(TAG, "parseCapabilities() media stream is null");
            return;
        }

        final byte command = buf[Protocol.POS_COMMAND];
        switch (command) {
            case Protocol.CAP_PROTOCOL_VERSION: // версия протокола
                // The link is disabled first and re-enabled only for versions 2 to 4. Version 1
                // passes the range check but enables nothing and sends no ack, while 0, negative
                // values and values above 4 get PARAMS_INVALID.
                mProtocolVersion = buf[4];
                mIsEnabled = false;
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "<================== " + "received PROTOCOL_VERSION " + mProtocolVersion + " from ACC");
                }

                try {
                    if (mProtocolVersion <= 4 && mProtocolVersion > 0) {
                        if (ProtocolLogger.DEBUG) {
                            Logger.d(TAG, "=================== ENABLE COMMUNICATION");
                        }

                        // Version 2 declares WAV and turns bulk mode on at once. Version 3
                        // declares WAV and leaves the bulk setting to the later audio-mode
                        // command. Version 4 only enables the link.
                        if (mProtocolVersion == 2) {
                            mMediaStream.setHardwareMediaTypes(new IMediaStream.StreamMimeType[]{IMediaStream.StreamMimeType.STREAM_MIME_WAV});
                            mIsEnabled = true;
                            if (ProtocolLogger.DEBUG) {
                                Logger.d(TAG, "<================== " + "Digital Audio is set to: BULK");
                            }
                            mMediaStream.setAudioModeBulk(true);
                        } else if (mProtocolVersion == 3) {
                            mMediaStream.setHardwareMediaTypes(new IMediaStream.StreamMimeType[]{IMediaStream.StreamMimeType.STREAM_MIME_WAV});
                            mIsEnabled = true;
                        } else if (mProtocolVersion == 4) {
                            mIsEnabled = true;
                        }
                        // A successful negotiation reports the connection and leaves any earlier
                        // Wirelinq mode.
                        if (mIsEnabled) {
                            final IBoardHandlerCallback callback = mCallback;
                            if (callback != null) {
                                callback.onConnect();
                            }
                            bWirelinqAttached = false;
                        }
                    } else {
                        if (ProtocolLogger.DEBUG) {
                            Logger.d(TAG, "=================== DISABLE COMMUNICATION");
                        }
                        sendAck(Protocol.MESSAGE_TYPE_CAPABILITIES, command, Protocol.COMMAND_RESULT_PARAMS_INVALID);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "=================== Error during version checking" +
                            e.getMessage(), e);
                }

                break;
            case Protocol.CMD_GET_DEVICE_NAME: // имя устройства
                // The reply is a length byte followed by the name bytes in the platform default
                // charset, so a 6-byte name goes out as 7 bytes with mCache[0] = 6.
                final String deviceName = DeviceUtils.getDeviceName();
                final byte[] nameBytes = deviceName.getBytes();

                System.arraycopy(nameBytes, 0, mCache, 1, nameBytes.length);
                mCache[0] = (byte) nameBytes.length;

                send(Protocol.MESSAGE_TYPE_CAPABILITIES, Protocol.CAP_DEVICE_NAME, mCache, nameBytes.length + 1);

                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "<================== " + "received CMD_GET_DEVICE_NAME from ACC " + deviceName);
                }

                break;
            case Protocol.CAP_GET_ACTIVE_APP_ID: // режим работы
                // Two-byte reply: both bytes are zero when the stream service is connected and
                // both are 0xFF otherwise.
                if (StreamServiceConnection.get().isConnectedToService()) {
                    mCache[1] = 0;
                    mCache[0] = 0;
                } else { // сервис не подключен
                    mCache[1] = (byte) 0xFF;
                    mCache[0] = (byte) 0xFF;
                }
                send(Protocol.MESSAGE_TYPE_CAPABILITIES, Protocol.CAP_ACTIVE_APP_ID, mCache, 2);
                break;
            case Protocol.CAP_SET_DIGITAL_AUDIO_MODE: // режим цифрового аудио
                boolean disable = false;
                final IBoardHandlerCallback callback = mCallback;

                // DIGITAL_AUDIO_AOA_V2_PIE is acknowledged OK but forces bulk mode V1 and disables
                // USB streaming until init resets it. The callback learns about forced USB
                // streaming on every mode request, with true only here.
                if (buf[4] == Protocol.DIGITAL_AUDIO_AOA_V2_PIE) {
                    // запретить выдачу звука по юсб
                    mUsbStreamingDisabled = true;
                    mAudioMode = Protocol.DIGITAL_AUDIO_AOA_V1;

                    if (callback != null) callback.onForcedUsbStreaming(true);
                    sendAck(Protocol.MESSAGE_TYPE_CAPABILITIES, Protocol.CAP_SET_DIGITAL_AUDIO_MODE, Protocol.COMMAND_RESULT_OK);
                    disable = true;
                } else {
                    if (callback != null) callback.onForcedUsbStreaming(false);

                    // With USB streaming disabled, V2 and V2_EXT fall into the rejecting branch
                    // below; for example, a V2 request then yields mode V1 and PARAMS_INVALID.
                    if ((buf[4] == Protocol.DIGITAL_AUDIO_AOA_V2 || buf[4] == Protocol.DIGITAL_AUDIO_AOA_V2_EXT)
                            && mUsbStreamingDisabled) {
                        // при запрещённом USB-стриминге режим 1 не принимается
                        disable = true;
                    }

                    // Accepted modes are stored with V2_EXT folded into V2; any other byte resets
                    // the mode to V1 and is reported invalid.
                    if (!disable
                            && (buf[4] == Protocol.DIGITAL_AUDIO_AOA_V1
                            || buf[4] == Protocol.DIGITAL_AUDIO_AOA_V2
                            || buf[4] == Protocol.DIGITAL_AUDIO_AOA_V2_EXT)) {

                        mAudioMode = buf[4];
                        if (mAudioMode == Protocol.DIGITAL_AUDIO_AOA_V2_EXT) {
                            mAudioMode = Protocol.DIGITAL_AUDIO_AOA_V2;
                        }
                        sendAck(Protocol.MESSAGE_TYPE_CAPABILITIES, Protocol.CAP_SET_DIGITAL_AUDIO_MODE, Protocol.COMMAND_RESULT_OK);
                    } else {
                        mAudioMode = Protocol.DIGITAL_AUDIO_AOA_V1;
                        sendAck(Protocol.MESSAGE_TYPE_CAPABILITIES, Protocol.CAP_SET_DIGITAL_AUDIO_MODE, Protocol.COMMAND_RESULT_PARAMS_INVALID);
                    }
                }

                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "<================== " + "Digital Audio is set to: " + mAudioMode
                            + ", requested: " + buf[4] + ", disableUsbStream: " + disable);
                }

                // The stream runs in bulk mode exactly when the resulting mode is V1, whichever
                // branch was taken above.
                mMediaStream.setAudioModeBulk(mAudioMode == Protocol.DIGITAL_AUDIO_AOA_V1);
                break;
            // USB routing is selected only after V2 was negotiated; otherwise the board gets
            // PARAMS_INVALID.
            case Protocol.CAP_SET_AUDIO_ROUTING: // маршрутизация аудио
                int commandResult = Protocol.COMMAND_RESULT_PARAMS_INVALID;
                if (mAudioMode == Protocol.DIGITAL_AUDIO_AOA_V2) {
                    selectUSBRouteAudio();
                    commandResult = Protocol.COMMAND_RESULT_OK;
                } else {
                    if (ProtocolLogger.DEBUG) {
                        Logger.w(TAG, "=======> Audio routing is not set, AudioMode != Protocol.DIGITAL_AUDIO_AOA_V2");
                    }
                }
                sendAck(Protocol.MESSAGE_TYPE_CAPABILITIES, Protocol.CAP_SET_AUDIO_ROUTING, (byte) commandResult);
                break;
            default:
                sendAck(Protocol.MESSAGE_TYPE_CAPABILITIES, command, Protocol.COMMAND_RESULT_COMMAND_UNRECOGNIZED);
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "=======> Command not processed, buf= " + Logger.bytesToHex(buf, 25));
                }
                break;
        }
    }

    /**
     * Single entry for every incoming frame. It is synchronized, so frames are handled one at a
     * time and no two frame handlers touch mCache or the state fields at once; the wait calls in
     * the WAV reader and in waitUntilConnectionIsReady rely on holding this monitor. Unknown
     * message types are ignored without an ack.
     */
    private synchronized void parseCommand(byte[] buf) {
        switch (buf[Protocol.POS_MESSAGE_TYPE]) {
            case Protocol.MESSAGE_TYPE_CAPABILITIES:
                parseCapabilities(buf);
                break;
            case Protocol.MESSAGE_TYPE_MEDIA:
                parseMediaCommand(buf);
                break;
            case Protocol.MESSAGE_TYPE_CONTROL:
                parseControlCommand(buf);
                break;
            case Protocol.MESSAGE_TYPE_BULK:
                parseBulkCommand(buf);
                break;
            case Protocol.MESSAGE_TYPE_LOG:
                parseLogCommand(buf);
                break;
            default:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "BoardHandler:Received unrecognized command: " + buf[0]);
                }
                break;
        }
    }

    /**
     * Transport and mode commands. After waiting up to about one second for control and
     * connection, it answers with a fixed error code if either is still missing.
     */
    private void parseControlCommand(byte[] buf) {
        final byte cmd = buf[Protocol.POS_COMMAND];
        if (!mIsEnabled) {
            sendAck(Protocol.MESSAGE_TYPE_CONTROL, cmd, Protocol.COMMAND_RESULT_INTERNAL_ERROR);
            return;
        }

        waitUntilConnectionIsReady();
        final IMediaControl mediaControl = mMediaControl;
        final ConnectionManager connection = mConnection;
        if (mediaControl == null || connection == null) {
            sendAck(Protocol.MESSAGE_TYPE_CONTROL, cmd, (byte) -125);
            return;
        }

        switch (cmd) {
            case Protocol.STATE_PLAY: // play
                mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
                break;
            case Protocol.STATE_PAUSE: // pause
                // A pause is forwarded only when the player is not already paused, so repeated
                // pause commands produce no further pause events.
                if (mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW).mPlaybackState
                        != IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PAUSE)
                    mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                break;
            case Protocol.STATE_STOP: // stop
                // On protocol 2 a stop request is handled as a pause.
                if (mProtocolVersion == 2)
                    mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
                else
                    mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_STOP);
                break;
            case Protocol.STATE_NEXT_TRACK:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "==> received control STATE_NEXT_TRACK from  ACC");
                }
                // The next stream packet starts a new track, so the valid-format and header
                // handling must run again.
                mSendTrackHeader = true;
                mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
                break;
            case Protocol.STATE_PREV_TRACK:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "==> received control STATE_PREV_TRACK from  ACC");
                }
                mSendTrackHeader = true;
                mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);
                break;
            case Protocol.STATE_FFW:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "==> received control STATE_FFW from  ACC");
                }
                // The scan state is queued for the board first; then RewindControl starts and
                // takes the first step. Later steps come from status messages on protocol 3 and
                // up, and the scan ends on a play, pause or stop state change.
                sendPlaybackState(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_FAST_FORWARD);
                mRewindControl.startRewind();
                mRewindControl.hwScanForward(mMediaControl);
                break;
            case Protocol.STATE_FRW:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "==> received control STATE_FRW from  ACC");
                }
                sendPlaybackState(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_FAST_REWIND);
                mRewindControl.startRewind();
                mRewindControl.hwScanBackward(mMediaControl);
                break;
            case Protocol.STATE_SET_RND:
                // Byte 4 goes to the media control unchanged as the random value; STATE_SET_RPT
                // below does the same for repeat.
                byte rnd = buf[4];
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "==> received control STATE_SET_RND from  ACC | rnd=" + rnd);
                }
                mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_RANDOM, rnd);
                break;
            case Protocol.STATE_GET_RND:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "==> received control STATE_GET_RND from  ACC");
                }

                // Answers with the player's current random bit as 0 or 1, sent immediately rather
                // than through the pending queue.
                final byte cmd_rnd = getRandomMode(mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW).mPlayerModeFlags);

                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "<== post STATE_RND " + cmd_rnd + " to ACC");
                }

                ProtocolHelper.send(connection, ProtocolHelper.buildMessage(Protocol.MESSAGE_TYPE_CONTROL, Protocol.STATE_RND, cmd_rnd));
                break;
            case Protocol.STATE_SET_RPT:
                byte rpt = buf[4];
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "==> received control STATE_SET_RPT from  ACC | rpt=" + rpt);
                }
                mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_REPEAT, rpt);
                break;
            case Protocol.STATE_GET_RPT:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "==> received control STATE_GET_RPT from  ACC");
                }
                final byte cmd_rpt = getRepeatMode(mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW).mPlayerModeFlags);
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "<== post STATE_RND " + cmd_rpt + " to ACC");
                }
                ProtocolHelper.send(connection, ProtocolHelper.buildMessage(Protocol.MESSAGE_TYPE_CONTROL, Protocol.STATE_RPT, cmd_rpt));
                break;
            case Protocol.STATE_FORCE_TRACK_STATUS:
                // Switches to Wirelinq mode and replays the current state. The queue is emptied,
                // the track is re-announced, then seek position, playback state and, on protocol 3
                // and up, audio focus gain are queued. Each sendPendingStatus in between sends at
                // most one queued message, or a bare CMD_STATUS when the queue is empty.
                mLastHeaderPosition = 0;
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "==> STATE_FORCE_TRACK_STATUS from ACC");
                }

                App.get().getDefSharedPref().edit().putBoolean("needShowWirelinqAd", true).apply();

                bWirelinqAttached = true;
                mSendTrackHeader = true;
                final IMediaControl.MediaState mediaState = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW);
                mPendingStates.clear();
                mHWProtocolHelper.changedTrack(mProtocolVersion, StreamServiceConnection.get().getMediaDB(), mediaState, bWirelinqAttached);
                sendPendingStatus();
                sendSeek(mediaState.mTrackPlaybackPosition);
                sendPendingStatus();
                sendPlaybackState(mediaState.mPlaybackState);
                sendPendingStatus();
                if (mProtocolVersion >= 3) {
                    mPendingStates.sendControlCmd(Protocol.STATE_AUDIOFOCUS_CHANGED, Protocol.AUDIOFOCUS_GAIN);
                    sendPendingStatus();
                }
                break;
            default:
                sendAck(Protocol.MESSAGE_TYPE_CAPABILITIES, cmd, Protocol.COMMAND_RESULT_COMMAND_UNRECOGNIZED);
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "==> Received unrecognized control command: " + cmd);
                }
                break;
        }
    }

    /**
     * Relays log text from the board into HWLoggerHelper; any other log command is ignored without
     * an ack.
     */
    private void parseLogCommand(byte[] buf) {
        final byte cmd = buf[Protocol.POS_COMMAND];
        switch (cmd) {
            case Protocol.LOG_CMD_START_SESSION: // начало сессии
                if (ProtocolLogger.DEBUG) {
                    Logger.v(TAG, "LOG: Session started");
                }

                sendAck(Protocol.MESSAGE_TYPE_LOG, cmd, Protocol.COMMAND_RESULT_OK);
                break;
            case Protocol.LOG_CMD_LOG_DATA: { // порция данных лога
                // парсим строку из команды
                int len = ProtocolHelper.parseShort(buf, Protocol.POS_MESSAGE_LEN);
                String message;
                try {
                    message = new String(buf, 4, len - 1, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    message = e.getMessage();
                    Logger.e(TAG, e.getMessage(), e);
                }

                if (ProtocolLogger.DEBUG) {
                    Logger.i(TAG, "LOG: Data added. Len=" + len + " Msg=" + message);
                }

                mHwLoggerHelper.writeLogData(message);
                break;
            }
        }
    }

    /**
     * Browsing, track selection, status and seek commands. Exceptions thrown by the helpers become
     * acks at the end: internal errors and any other throwable give INTERNAL_ERROR, out of bounds
     * gives PARAMS_OUT_OF_BOUNDS, invalid params or database errors give PARAMS_INVALID, and an
     * invalid group is only logged.
     */
    private void parseMediaCommand(byte[] buf) {
        final byte cmd = buf[Protocol.POS_COMMAND];
        // Length field from the frame header; it selects 16- or 32-bit track ids and tells whether
        // a status message carries flags.
        final short len = ProtocolHelper.parseShort(buf, Protocol.POS_MESSAGE_LEN);

        if (!mIsEnabled) {
            sendAck(Protocol.MESSAGE_TYPE_MEDIA, cmd, Protocol.COMMAND_RESULT_INTERNAL_ERROR);
            return;
        }


        // Blocks for up to about a second, as described at waitUntilConnectionIsReady.
        waitUntilConnectionIsReady();

        final IMediaControl mediaControl = mMediaControl;
        final IMediaDB mediaDB = mMediaDB;
        final IMediaStream mediaStream = mMediaStream;
        final ConnectionManager connection = mConnection;
        if (mediaControl == null || mediaDB == null || connection == null || mediaStream == null) {
            if (ProtocolLogger.DEBUG) {
                Logger.e(TAG, "parseMediaCommand() error: " + "mediaControl:" + mediaControl + ", " +
                        "mediaDB: " + mediaDB + ", connection: " + connection + ", mediaStream: " + mediaStream);
            }
            sendAck(Protocol.MESSAGE_TYPE_MEDIA, cmd, (byte) -125);
        }

        try {
            switch (cmd) {
                case Protocol.CMD_ERROR:
                    Logger.e(TAG, "CMD_ERROR: " + cmd);
                    break;
                case Protocol.CMD_GET_GROUP_ITEMS_COUNT: // количество элементов группы
                    // Byte 4 is the group; the count comes from MediaDBHelper and is sent at once.
                    sendGroupItemsCount(buf[4]);
                    break;
                case Protocol.CMD_GET_GROUP_ITEMS: // элементы группы
                    final byte group = buf[4];
                    // The start index is at byte 5. The end index at byte 7 is used only when the
                    // buffer extends past byte 7; otherwise a single item, from start to start, is
                    // requested.
                    final short offset = ProtocolHelper.parseShort(buf, 5);

                    sendGroupItems(group, offset, 7 < buf.length ? ProtocolHelper.parseShort(buf, 7) : offset);
                    break;
                case Protocol.CMD_SET_ACTIVE_GROUP_ITEM: { // выбор группы и позиции в ней
                    // An unknown group leaves the previous group and position in place and sends
                    // no reply.
                    final byte askedGroup = buf[4];
                    if (!isValidGroup(askedGroup)) {
                        break;
                    }
                    mAskedGroup = askedGroup;
                    mAskedGroupPos = ProtocolHelper.parseShort(buf, 5);
                    break;
                }
                case Protocol.CMD_GET_TRACK_COUNT: // количество треков
                    sendTrackCount(mAskedGroup, mAskedGroupPos);
                    break;
                case Protocol.CMD_GET_TRACK_INFO: // информация о треке
                    sendTrackInfo(buf, mAskedGroup, mAskedGroupPos, Protocol.CMD_TRACK_INFO);
                    break;
                case Protocol.CMD_GET_TRACK_ID3_INFO: // ID3 информация о треке
                    sendTrackInfo(buf, mAskedGroup, mAskedGroupPos, Protocol.CMD_TRACK_ID3_INFO);
                    break;
                case Protocol.CMD_SET_CUR_TRACK:
                    // With a length field of 3 the id is a 16-bit value at byte 4; otherwise it is
                    // a 32-bit value.
                    final int id = (len == 3) ? ProtocolHelper.parseShort(buf, 4)
                            : ProtocolHelper.parseInt(buf, 4);

                    if (mediaControl == null || mediaDB == null) {
                        if (ProtocolLogger.DEBUG) {
                            Logger.e(TAG, "mediaControl or mediaDB is null");
                        }
                        break;
                    }

                    if (ProtocolLogger.DEBUG) {
                        Logger.d(TAG, "==> received media CMD_SET_CUR_TRACK from ACC | track=" + id + " vs " + mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW).mTrackIndex + " grp " + mAskedGroup + "/" + mGroup + "/" + mAskedGroupPos);
                    }

                    // Prepares for the new track. The header becomes pending, file-position
                    // tracking restarts at 0, the expected HW track-changed event is marked to be
                    // swallowed, and queued states are dropped.
                    mSendTrackHeader = true;

                    mCurrentPosMS = 0;
                    mMediaControlEvent = IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK;

                    mPendingStates.clear();

                    // After pluginDeactivate, the first track request only queues a stop and
                    // clears the flag; it does not change the track.
                    if (mNeedHWReconnect) {
                        mNeedHWReconnect = false;
                        sendStop();
                        break;
                    }

                    setTrack(mediaControl, mediaDB, id);
                    break;
                case Protocol.CMD_GET_CUR_TRACK:
                    mLastHeaderPosition = 0;
                    if (ProtocolLogger.DEBUG) {
                        Logger.d(TAG, "==> received media CMD_GET_CUR_TRACK from ACC");
                    }

                    if (mediaControl == null || connection == null) {
                        Logger.e(TAG, "mediaControl or connection is null");
                        break;
                    }

                    // Reports the media control's current track index, sent immediately.
                    final int id_cur = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW).mTrackIndex;

                    if (ProtocolLogger.DEBUG) {
                        Logger.d(TAG, "<== post CMD_CUR_TRACK " + id_cur + " to ACC");
                    }

                    ProtocolHelper.send(connection, ProtocolHelper.buildMessage(Protocol.MESSAGE_TYPE_MEDIA, Protocol.CMD_CUR_TRACK, id_cur));

                    break;
                case Protocol.CMD_GET_STATUS: // запрос отложенного статуса
                    sendPendingStatus();
                    break;
                case Protocol.CMD_GET_TRACK_NAME:
                    sendTrackNameList(buf, mAskedGroup, mAskedGroupPos);
                    break;
                case Protocol.CMD_STATUS:
                // Protocols below 3 report status with CMD_STATUS and protocol 3 and up with
                // CMD_SET_STATUS; a message of the other kind for the current version is ignored
                // entirely.
                case Protocol.CMD_SET_STATUS: // статус воспроизведения: 18 для протокола < 3, 33 для протокола > 2
                    if (mProtocolVersion < 3 && cmd == Protocol.CMD_STATUS || mProtocolVersion > 2 && cmd == Protocol.CMD_SET_STATUS) {
                        // The board position is the int at byte 5; the guard counter and header
                        // filter below decide whether it is applied.
                        int itemOffset = ProtocolHelper.parseInt(buf, 5);

                        if (mPositionChangedFromGuiCntr == 0) {
                            // While a header is pending, a position is applied only if no header
                            // position was seen yet, if it moved past the last one, or if the
                            // track is at 0 and the board reports exactly 1000. It is recorded
                            // either way: with a last value of 4000, a report of 3000 is not
                            // applied, and a following 3500 is.
                            if (mSendTrackHeader) {
                                if (ProtocolLogger.DEBUG)
                                    Logger.v(TAG, String.format(Locale.ENGLISH, "==> SET POSITION %d <%d> for new stream, skipping", itemOffset, len));

                                if (mLastHeaderPosition == 0
                                        || itemOffset > mLastHeaderPosition
                                        || (mediaStream != null && mediaStream.getHardwareTrack().getPositionMS() == 0 && itemOffset == 1000)
                                ) {
                                    // Positions drive the hardware track only in V1 bulk mode.
                                    if (mAudioMode == Protocol.DIGITAL_AUDIO_AOA_V1 && mediaStream != null) {
                                        mediaStream.getHardwareTrack().setPosition(itemOffset);
                                    }
                                }

                                mLastHeaderPosition = itemOffset;
                            } else {
                                if (mAudioMode == Protocol.DIGITAL_AUDIO_AOA_V1 && mediaStream != null) {
                                    mediaStream.getHardwareTrack().setPosition(itemOffset);
                                }
                            }
                        } else {
                            // During the guard window the position is dropped, but the flags below
                            // are still processed.
                            mPositionChangedFromGuiCntr--;
                        }

                        // Longer messages carry a flag word at byte 9. Only a change from
                        // mPlaybackFlags is forwarded, as separate random and repeat events, so
                        // repeating the same flags triggers nothing.
                        if (len > 5) {
                            short sFlags = ProtocolHelper.parseShort(buf, 9);
                            if (mPlaybackFlags != sFlags) {
                                if (ProtocolLogger.DEBUG) {
                                    Logger.d(TAG, " CMD_STATUS: FLAGS " + sFlags + " -> " + mPlaybackFlags + " len " + len + " cmd " + cmd);
                                }

                                setRandomFlagFromHW(sFlags);
                                setRepeatFlagFromHW(sFlags);

                                mPlaybackFlags = sFlags;
                            }
                        }

                        // On protocol 3 and up, outside bulk mode, each status during an active
                        // scan either moves it one more step in the reported direction or ends it.
                        if (mProtocolVersion > 2) {
                            if (mAudioMode != Protocol.DIGITAL_AUDIO_AOA_V1 && mRewindControl.isStarted()) {
                                byte playbackEventFlags = buf[4];
                                if (playbackEventFlags == Protocol.STATUS_FF) {
                                    mRewindControl.hwScanForward(mMediaControl);
                                } else if (playbackEventFlags == Protocol.STATUS_FR) {
                                    mRewindControl.hwScanBackward(mMediaControl);
                                } else {
                                    mRewindControl.stopRewind();
                                }
                            }
                        }
                    }
                    break;
                case Protocol.CMD_SET_TRACK_TIME: // перемотка по времени
                    // A seek from the board resets the header-position filter; it is still ignored
                    // while the GUI guard counter runs.
                    mLastHeaderPosition = 0;
                    if (mPositionChangedFromGuiCntr == 0) {
                        if (mediaStream != null) {
                            int seekTime = ProtocolHelper.parseInt(buf, 4);
                            final int curPos = mediaStream.getHardwareTrack().getPositionMS();

                            if (ProtocolLogger.DEBUG) {
                                Logger.d(TAG, String.format(Locale.ENGLISH, "SEEK time ms=%d from %d send header %b", seekTime, curPos, mSendTrackHeader));
                            }

                            // Only backward moves and forward jumps above 3500 ms become a player
                            // seek. With the track at 10000 ms, a request for 12000 only moves the
                            // hardware position, while 15000 or 9000 also seek the player, and an
                            // equal position raises no seek.
                            if (mediaControl != null
                                    && (curPos > seekTime
                                    || (curPos < seekTime && (seekTime - curPos > 3500)))
                            ) {

                                mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW,
                                        IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, seekTime);
                            }

                            mediaStream.getHardwareTrack().setPosition(seekTime);
                        }
                    }
                    break;
                default:
                    sendAck(Protocol.MESSAGE_TYPE_MEDIA, cmd, Protocol.COMMAND_RESULT_COMMAND_UNRECOGNIZED);
                    if (ProtocolLogger.DEBUG) {
                        Logger.v(TAG, String.format("Received unrecognized media command: 0x%02X", cmd));
                    }
                    break;
            }
        } catch (ConnectExceptions.InternalErrorException ieEx) {
            Logger.e(TAG, ieEx.getMessage(), ieEx);
            sendAck(Protocol.MESSAGE_TYPE_MEDIA, cmd, Protocol.COMMAND_RESULT_INTERNAL_ERROR);
        } catch (ConnectExceptions.InvalidGroupException igEx) {
            Logger.e(TAG, igEx.getMessage(), igEx);
        } catch (ConnectExceptions.ParamsOutOfBoundsException opobEx) {
            Logger.e(TAG, opobEx.getMessage(), opobEx);
            sendAck(Protocol.MESSAGE_TYPE_MEDIA, cmd, Protocol.COMMAND_RESULT_PARAMS_OUT_OF_BOUNDS);
        } catch (ConnectExceptions.ParamsInvalidException | MediaDBException ipEx) {
            Logger.e(TAG, ipEx.getMessage(), ipEx);
            sendAck(Protocol.MESSAGE_TYPE_MEDIA, cmd, Protocol.COMMAND_RESULT_PARAMS_INVALID);
        } catch (Throwable tEx) {
            Logger.e(tEx.getMessage());
            sendAck(Protocol.MESSAGE_TYPE_MEDIA, cmd, Protocol.COMMAND_RESULT_INTERNAL_ERROR);
        }
    }

    /**
     * Asks the stream service's route manager to route audio over USB. A service failure is only
     * logged, and the caller still acks OK.
     */
    private static void selectUSBRouteAudio() {
        final IStreamService streamService;
        try {
            streamService = StreamServiceConnection.getService();
            streamService.getRouteManager().selectUSBRoute();
            if (ProtocolLogger.DEBUG) {
                Logger.d(TAG, "=======> Audio routing is set to: USB");
            }

        } catch (IStreamService.StreamServiceException e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Adapter registered with the connection in openConnection and removed in closeConnection.
     */
    private final class ConnectionManagerCommandCallback implements ConnectionManager.IConnectionManagerCommandCallback {
        @Override
        public void onCommand(byte[] data) {
            parseCommand(data);
        }
    }

    /**
     * Sends a typed frame with the first length bytes of data; without an open connection the
     * frame is dropped with an error log.
     */
    private void send(final byte type, final byte subType, final byte[] data, final int length) {
        final ConnectionManager connection = mConnection;
        if (connection != null) {
            ProtocolHelper.send(connection, type, subType, data, length);
        } else {
            Logger.e("not send, callback is NULL");
        }
    }

    /**
     * An ack carries the echoed command byte and a one-byte result.
     */
    private void sendAck(final byte type, final byte command, final byte result) {
        send(type, Protocol.ACK, new byte[]{command, result}, 2);
    }

    /**
     * Answers a non-Wirelinq stream read with up to MAX_PACKET_SIZE bytes from the hardware track.
     * It first makes sure the format is known when a track starts, and on older protocols turns
     * the board's file offset into a time to detect seeks. It then reads, padding with silence or
     * giving up after five empty polls, and puts a WAV header in front of the first PCM packet.
     */
    private void sendBulkStreamDataWAV(int filepos, int datalen) {
        final IMediaStream mediaStream = mMediaStream;
        if (mediaStream == null) {
            Logger.e(TAG, "parseBulkCommand() media stream is null");
            return;
        }

        if (datalen > MAX_PACKET_SIZE) {
            datalen = MAX_PACKET_SIZE;
        }

        HardwareTrack mHWTrack = mediaStream.getHardwareTrack();

        if (mSendTrackHeader) {
            // Below protocol 3 it blocks in 50 ms steps, up to HW_TIMEOUT, for a valid sample
            // rate; Thread.sleep keeps the parseCommand monitor, so other frames wait meanwhile.
            // From protocol 3 on it replies at once with a zero-length packet.
            if(mProtocolVersion < 3) {
                long waitTime = System.currentTimeMillis();
                while (mHWTrack.getSampleRate() < 0 && (System.currentTimeMillis() - waitTime) <= HW_TIMEOUT) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Logger.d(TAG, "HardwareTrack is INVALID, waiting...");
                    }
                }
            } else {
                if (mHWTrack.getSampleRate() < 0) {
                    if (ProtocolLogger.DEBUG) {
                        Logger.d(TAG, "HardwareTrack is INVALID, skip bulk packet...");
                    }

                    send(Protocol.MESSAGE_TYPE_BULK, Protocol.COMMAND_STREAM_DATA, mCache, 0);

                    return;
                }
            }
        } else {
            // Only when no header is pending and the protocol is below 3 is the file offset
            // converted to milliseconds to detect seeks made by the board.
            if(mProtocolVersion < 3) {
                int sHW = mHWTrack.getSampleRate();
                int channels = mHWTrack.getChannels();
                int bps = mHWTrack.getBitsPerSample();
                int bitrate = mHWTrack.getBitRate();

                IMediaStream.StreamMimeType mime = mHWTrack.getMimeType();
                if (sHW > 0) {
                    int timePos = 0;

                    if (mime == IMediaStream.StreamMimeType.STREAM_MIME_PCM || mime == IMediaStream.StreamMimeType.STREAM_MIME_WAV) {
                        // считаем смещение
                        int Bps = channels * (bps / 8);
                        // For PCM and WAV, bytes per ms are channels × bytes per sample × (rate /
                        // 1000, integer division). Stereo 16-bit at 44100 Hz gives 4 × 44 = 176,
                        // so offset 1,760,000 maps to 10000 ms.
                        timePos = filepos / (Bps * (sHW / 1000));
                    } else {
                        // сжатые форматы: позиция по битрейту
                        if (bitrate > 0) {
                            // For compressed formats, bitrate / 8000 is bytes per ms, so at 128000
                            // bit/s offset 160000 maps to 10000 ms; with no bitrate the time stays
                            // 0.
                            timePos = ((int) (filepos / (bitrate / 8000f)));
                        }
                    }

                    // With mCurrentPosMS at 10000, a time of 9000 or 14000 seeks the player and
                    // 12000 does not; the new time is stored in every case.
                    if (timePos < mCurrentPosMS || (timePos - mCurrentPosMS) > 3500) {
                        // позиция ушла назад или прыгнула вперёд больше чем на 3.5 c
                        final IMediaControl mediaControl = mMediaControl;
                        if (mediaControl != null) {
                            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SEEK, timePos);
                        }
                        if (ProtocolLogger.DEBUG) {
                            Logger.d(TAG, "==> CMD_READ_STREAM_DATA " + filepos + " ==> SEEK " + timePos);
                        }
                    }

                    mCurrentPosMS = timePos;
                }

            }
        }

        // For PCM the first 44 bytes of mCache are kept free and the read shrinks by the same
        // amount, so a request for 8192 reads at most 8148 bytes and still sends no more than
        // 8192. Non-PCM tracks clear the header flag without sending a header.
        int issendWAVHeader = 0;
        if (mSendTrackHeader) {
            if (ProtocolLogger.DEBUG) {
                Logger.d(TAG, "HardwareTrack mime: " + mHWTrack.getMimeType());
            }
            // для PCM перед данными оставляем место под WAV-заголовок
            if (mHWTrack.getMimeType() == IMediaStream.StreamMimeType.STREAM_MIME_PCM) {
                issendWAVHeader = WAV_HEADER_SIZE;
                datalen -= WAV_HEADER_SIZE;
            } else {
                mSendTrackHeader = false;
                issendWAVHeader = 0;
            }
        }

        // The loop sends once and ends. Only empty reads at offset 0 repeat it, up to five times,
        // each with a 10 ms wait on this object's monitor, which is held through parseCommand. An
        // empty read at a non-zero offset sends datalen zero bytes instead, and the loop also ends
        // if the link is disabled.
        boolean bRead = true;
        int iTimeOutHW = 5;
        while (mIsEnabled && bRead && iTimeOutHW > 0) {
            final int readBytes = mHWTrack.read(mCache, issendWAVHeader,
                    (datalen > MAX_PACKET_SIZE ? MAX_PACKET_SIZE : datalen), !mediaStream.isEOF());

            if (readBytes == 0) { // еще данных нет
                if (filepos != 0) {
                    // отдаём тишину
                    Arrays.fill(mCache, 0, datalen, (byte) 0);
                    if (ProtocolLogger.DEBUG) {
                        Logger.d(TAG, "==> 0000 filled data " + datalen);
                    }
                    iTimeOutHW = 5;   // обнуляю таймаут ожидания данных
                } else { // позиция 0 - ждём новых данных
                    iTimeOutHW--;
                    try {
                        this.wait(10);
                    } catch (InterruptedException e) {
                        if (ProtocolLogger.DEBUG && iTimeOutHW == 0) {
                            Logger.w(TAG, "Data cannot be read for long time. Something is wrong. Deadlock ?");
                        }
                    }
                    continue;
                }
            } else {
                if (ProtocolLogger.DEBUG) {
                    if (datalen != readBytes) {
                        Logger.d(TAG, "!!!! " + datalen + " requested, but " + readBytes + " read");
                    }
                }
                datalen = readBytes;
            }

            // The header is built from the live track format and written over the reserved bytes,
            // and datalen becomes the bytes read plus 44.
            if (mSendTrackHeader) {
                final byte[] wavHeader = MediaUtils.headerAsByteArray(mHWTrack.getChannels(),
                        mHWTrack.getSampleRate(), mHWTrack.getBitsPerSample());

                System.arraycopy(wavHeader, 0, mCache, 0, WAV_HEADER_SIZE);
                datalen += WAV_HEADER_SIZE;
                mSendTrackHeader = false;
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "==> Sending WAV header chan " + mHWTrack.getChannels() + " sr " + mHWTrack.getSampleRate()
                            + " sample " + mHWTrack.getBitsPerSample() + " length " + (readBytes + WAV_HEADER_SIZE));
                }
            }

            send(Protocol.MESSAGE_TYPE_BULK, Protocol.COMMAND_STREAM_DATA, mCache, datalen);

            if (ProtocolLogger.DEBUG) {
                if (filepos == 0) {
                    Logger.d(TAG, "==> len " + datalen + " hdr " + Logger.bytesToHex(mCache, 10) + "/" + Logger.bytesToHex(Arrays.copyOfRange(mCache, datalen - 10, datalen), 10));
                }
            }

            bRead = false;
        }
        // After five empty polls at offset 0, the board gets a zero-length stream packet.
        if (iTimeOutHW == 0) {
            // таймаут хардварной шины истек
            send(Protocol.MESSAGE_TYPE_BULK, Protocol.COMMAND_STREAM_DATA, mCache, 0);
        }
    }

    /**
     * Wirelinq path: one read of at most MAX_PACKET_SIZE bytes into the start of mCache, sent as
     * it is, with no header, silence or seek handling.
     */
    private void sendBulkStreamDataWirelinq(int datalen) {
        final IMediaStream mediaStream = mMediaStream;
        if (mediaStream == null) {
            if (ProtocolLogger.DEBUG) {
                Logger.e(TAG, "parseBulkCommand() media stream is null");
            }
            return;
        }

        final int readBytes = mediaStream.getHardwareTrack().read(mCache, 0,
                datalen > MAX_PACKET_SIZE ? MAX_PACKET_SIZE : datalen, !mediaStream.isEOF());

        send(Protocol.MESSAGE_TYPE_BULK, Protocol.COMMAND_STREAM_DATA, mCache, readBytes);
    }

    /**
     * Reports a GUI change of random or repeat. Below protocol 3 a STATE_RPT or STATE_RND message
     * is queued only for a bit that differs from the board's last flags. From protocol 3 on, a
     * copy of mPlaybackFlags gets both bits set or cleared from the player and is queued with the
     * current position; mPlaybackFlags itself is not updated here.
     */
    private void sendChangedModeFlags(IMediaControl.MediaState ms) {
        if (mProtocolVersion < 3) {
            if (isChangeRepeat(ms.mPlayerModeFlags, mPlaybackFlags)) {
                mPendingStates.sendControlCmd(Protocol.STATE_RPT, getRepeatMode(ms.mPlayerModeFlags));
            }
            if (isChangeRandom(ms.mPlayerModeFlags, mPlaybackFlags)) {
                mPendingStates.sendControlCmd(Protocol.STATE_RND, getRandomMode(ms.mPlayerModeFlags));
            }
        } else {
            short playbackFlags = mPlaybackFlags;

            // бит 2 - повтор
            if (getRepeatMode(ms.mPlayerModeFlags) == 1) {
                playbackFlags |= Protocol.PLAYBACK_FLAG_REPEAT;
            } else {
                playbackFlags &= (short) ~Protocol.PLAYBACK_FLAG_REPEAT;
            }

            // бит 1 - случайный порядок
            if (getRandomMode(ms.mPlayerModeFlags) == 1) {
                playbackFlags |= Protocol.PLAYBACK_FLAG_RANDOM;
            } else {
                playbackFlags &= (short) ~Protocol.PLAYBACK_FLAG_RANDOM;
            }

            mPendingStates.sendFlagsCmd(ms.mTrackPlaybackPosition, playbackFlags);

            if (ProtocolLogger.DEBUG) {
                Logger.w(TAG, "PLAYBACK FLAGS: " + playbackFlags);
            }
        }
    }

    /**
     * Fetches the item names for indexes idxStart to idxEnd of a group and sends them as one
     * CMD_GROUP_ITEMS message. It returns silently without connection or database, and helper
     * exceptions reach the ack mapping in parseMediaCommand.
     */
    private void sendGroupItems(final byte group, final short idxStart, final short idxEnd)
            throws ConnectExceptions.InternalErrorException,
            ConnectExceptions.InvalidGroupException, ConnectExceptions.ParamsInvalidException, MediaDBException {
        final ConnectionManager connection = mConnection;
        final IMediaDB mediaDB = mMediaDB;
        if (connection == null || mediaDB == null) return;

        final String[] data = MediaDBHelper.getItems(mediaDB, group, idxStart, idxEnd, bWirelinqAttached);

        if (ProtocolLogger.DEBUG) {
            Logger.d(TAG, String.format(Locale.US, "==> received media CMD_GET_GROUP_ITEMS <%d> <%d> <%d> from ACC", group, idxStart, idxEnd));
            Logger.d(TAG, "<== post CMD_GROUP_ITEMS to ACC: " + Arrays.toString(data));
        }
        ProtocolHelper.send(connection, ProtocolHelper.buildMessage(Protocol.MESSAGE_TYPE_MEDIA, Protocol.CMD_GROUP_ITEMS, data));
    }

    /**
     * Sends the group's item count; it is silent when connection or database is missing.
     */
    private void sendGroupItemsCount(byte group) {
        final ConnectionManager connection = mConnection;
        final IMediaDB mediaDB = mMediaDB;
        if (connection == null || mediaDB == null) return;

        int cnt = MediaDBHelper.getItemsCount(mediaDB, group);
        ProtocolHelper.send(connection, ProtocolHelper.buildMessage(Protocol.MESSAGE_TYPE_MEDIA, Protocol.CMD_GROUP_ITEMS_COUNT, cnt));
    }

    /**
     * Queues a pause in the form for the protocol version; it is skipped while mNeedHWReconnect is
     * set.
     */
    private void sendPause() {
        if (mNeedHWReconnect) return;
        if (Logger.DEBUG) {
            Logger.v("sendPause");
        }

        if (mProtocolVersion < 3) {
            mPendingStates.sendControlCmd(Protocol.STATE_PAUSE);
        } else {
            mPendingStates.sendControlCmd(Protocol.STATE_TRACK_STATE_CHANGED, Protocol.STATUS_PAUSED);
        }
    }

    /**
     * Reply to a status poll: it sends the next queued state message if there is one, otherwise a
     * bare CMD_STATUS, so each call with a connection sends exactly one frame. Messages other than
     * status are logged with the remaining queue size.
     */
    private void sendPendingStatus() {
        final ConnectionManager connection = mConnection;
        if (connection == null) {
            return;
        }

        final byte[] sendData = mPendingStates.getSendData();
        if (sendData != null) {
            if (sendData[Protocol.POS_COMMAND] != Protocol.CMD_STATUS) {
                ProtocolLogger.printMsg(TAG, ": <== (pending size=" + mPendingStates.size() + ") post long command: ", sendData, sendData.length);
            }

            // отправка состояния "стоп" снимает требование переподключения
            if (sendData[Protocol.POS_COMMAND] == Protocol.STATE_TRACK_STATE_CHANGED
                    && sendData[4] == Protocol.STATUS_STOP) {
                mNeedHWReconnect = false;
            }

            ProtocolHelper.send(connection, sendData);
        } else {
            ProtocolHelper.send(connection, ProtocolHelper.buildMessage(Protocol.MESSAGE_TYPE_MEDIA, Protocol.CMD_STATUS));
        }
    }

    /**
     * Queues play in the form for the protocol version; it is skipped while mNeedHWReconnect is
     * set.
     */
    private void sendPlay() {
        if (mNeedHWReconnect) return;
        if (Logger.DEBUG) {
            Logger.v("sendPlay");
        }
        if (mProtocolVersion < 3) {
            mPendingStates.sendControlCmd(Protocol.STATE_PLAY);
        } else {
            mPendingStates.sendControlCmd(Protocol.STATE_TRACK_STATE_CHANGED, Protocol.STATUS_PLAY);
        }
    }

    /**
     * Maps a player state to queued board messages. Scans use STATE_FFW or STATE_FRW below
     * protocol 3 and STATE_TRACK_STATE_CHANGED with STATUS_FF or STATUS_FR from 3 on; stop and
     * pause are both sent as pause, and play as play. Any other state queues nothing.
     */
    private void sendPlaybackState(IMediaControl.MEDIA_PLAYBACK_STATE state) {
        switch (state) {
            case MEDIA_PLAYBACK_FAST_FORWARD:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "STATE - forward");
                }
                if (mProtocolVersion < 3)
                    mPendingStates.sendControlCmd(Protocol.STATE_FFW);
                else
                    mPendingStates.sendControlCmd(Protocol.STATE_TRACK_STATE_CHANGED, Protocol.STATUS_FF);
                break;

            case MEDIA_PLAYBACK_FAST_REWIND:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "STATE - rewind");
                }
                if (mProtocolVersion < 3)
                    mPendingStates.sendControlCmd(Protocol.STATE_FRW);
                else
                    mPendingStates.sendControlCmd(Protocol.STATE_TRACK_STATE_CHANGED, Protocol.STATUS_FR);
                break;

            case MEDIA_PLAYBACK_STOP:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "STATE - stop");
                }
                sendPause();
                break;

            case MEDIA_PLAYBACK_PLAY:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "STATE - play");
                }
                sendPlay();
                break;

            case MEDIA_PLAYBACK_PAUSE:
                if (ProtocolLogger.DEBUG) {
                    Logger.d(TAG, "STATE - pause");
                }
                sendPause();
                break;
        }
    }

    /**
     * Queues the position in the seek message for the protocol version; from protocol 3 on it also
     * carries the last board flags.
     */
    private void sendSeek(long pos) {
        if (mProtocolVersion < 3) {
            mPendingStates.sendSeekV2Cmd(pos);
        } else {
            mPendingStates.sendSeekV3Cmd(pos, mPlaybackFlags);
        }
    }

    /**
     * Counts the tracks in the category at group and dir_idx. If the count is unknown or outdated,
     * a background load starts and PENDING is acked; if a load is already running and getLoadTime
     * exceeds 5000, a count of 0 is sent instead of PENDING.
     */
    private void sendTrackCount(final byte group, final short dir_idx)
            throws ConnectExceptions.InternalErrorException,
            ConnectExceptions.InvalidGroupException,
            ConnectExceptions.ParamsOutOfBoundsException, MediaDBException {
        final ConnectionManager connection = mConnection;
        final IMediaDB mediaDB = mMediaDB;
        if (connection == null || mediaDB == null) return;

        final CategoryItem cItem = MediaDBHelper.getGroup(mediaDB, group, dir_idx, mIsForcedIMediaDBUsage);
        try {
            int count = cItem.getCategoryItemsCount(IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_TRACKS);
            ProtocolHelper.send(connection, ProtocolHelper.buildMessage(Protocol.MESSAGE_TYPE_MEDIA, Protocol.CMD_TRACK_COUNT, count));
        } catch (UnknownCountException | OutdatedCountException e) {
            if (!mItemLoader.isLoading(cItem)) {
                mItemLoader.load(cItem);
            } else {
                long loadTime = mItemLoader.getLoadTime();
                if (loadTime > 5000) {
                    ProtocolHelper.send(connection, ProtocolHelper.buildMessage(Protocol.MESSAGE_TYPE_MEDIA, Protocol.CMD_TRACK_COUNT, 0));
                    return;
                }
            }

            sendAck(Protocol.MESSAGE_TYPE_MEDIA, Protocol.CMD_GET_TRACK_COUNT, Protocol.COMMAND_RESULT_PENDING);
            return;
        }
    }

    /**
     * Builds CMD_TRACK_INFO (format, bulk flag, index in mAllTracks) or the ID3 info for one track
     * and sends it immediately.
     */
    private void sendTrackInfo(final byte[] buf, final byte group, final short dir_idx, final byte respCmd)
            throws ConnectExceptions.InternalErrorException,
            ConnectExceptions.InvalidGroupException,
            ConnectExceptions.ParamsInvalidException,
            ConnectExceptions.ParamsOutOfBoundsException, MediaDBException {

        final ConnectionManager connection = mConnection;
        final IMediaDB mediaDB = mMediaDB;
        final IMediaStream mediaStream = mMediaStream;
        if (connection == null || mediaDB == null || mediaStream == null) {
            Logger.e(TAG, "sendTrackInfo() error: " + "mediaDB: " + mediaDB + ", connection: " +
                    connection + ", mediaStream: " + mediaStream);
            return;
        }

        final int reqId;
        // The id is 16-bit when the length field is 3 and 32-bit otherwise; -1 selects the track
        // the player currently holds.
        if (ProtocolHelper.parseShort(buf, Protocol.POS_MESSAGE_LEN) == 3) {
            reqId = ProtocolHelper.parseShort(buf, 4);
        } else {
            reqId = ProtocolHelper.parseInt(buf, 4);
        }

        // -1 - текущий трек
        final TrackCategoryItem track = (reqId == -1)
                ? getCurrentTrackFromMediaControl()
                : MediaDBHelper.getTrack(mediaDB, group, dir_idx, reqId, mIsForcedIMediaDBUsage);

        final byte[] data;
        if (respCmd == Protocol.CMD_TRACK_INFO) {
            final String format = MediaStream.getMimeString(
                    mediaStream.getAvailableMimeFormat(track.getMimeType()));
            final boolean musicxchange = mediaStream.isHWBulkMode();
            final List<Integer> allTracks = mAllTracks;
            // indexOf gives -1 for a track missing from mAllTracks, and it stays -1 after the cast
            // to short; without a list, 0 is sent.
            final short itdInTheList = (allTracks == null)
                    ? 0
                    : (short) allTracks.indexOf(track.getID());

            data = MediaDBHelper.buildTrackInfo(format, track, musicxchange, itdInTheList);
        } else {
            data = MediaDBHelper.buildTrackID3Info(track, bWirelinqAttached);
        }

        if (ProtocolLogger.DEBUG) {
            if (respCmd == Protocol.CMD_TRACK_INFO) {
                Logger.d(TAG, String.format(Locale.ENGLISH,
                        "<== post CMD_TRACK_INFO for track#<%d> title @ <%s> mime @ <%s> count send byte <%d>",
                        track.getID(), track.getTitle(), track.getMimeType(), data.length));
            } else if (respCmd == Protocol.CMD_TRACK_ID3_INFO) {
                Logger.d(TAG, String.format(Locale.ENGLISH,
                        "<== post CMD_TRACK_ID3_INFO for track#<%d> title @ <%s> count send byte <%d>",
                        track.getID(), track.getTitle(), data.length));
            }
        }
        ProtocolHelper.send(connection, Protocol.MESSAGE_TYPE_MEDIA, respCmd, data, data.length);
    }

    private void sendTrackNameList(final byte[] buf, final byte group, final short dir_idx)
            throws ConnectExceptions.InternalErrorException,
            ConnectExceptions.InvalidGroupException,
            ConnectExceptions.ParamsInvalidException,
            ConnectExceptions.ParamsOutOfBoundsException, MediaDBException {
        final ConnectionManager connection = mConnection;
        final IMediaDB mediaDB = mMediaDB;
        final IMediaStream mediaStream = mMediaStream;
        if (connection == null || mediaDB == null || mediaStream == null) {
            Logger.e(TAG, "sendTrackNameList() error: " + "mediaDB: " + mediaDB + ", connection: " +
                    connection + ", mediaStream: " + mediaStream);
            return;
        }

        // The start index is at byte 4, and the end at byte 6 is used only if the buffer is longer
        // than 6 bytes; otherwise just the start index is requested. Names come from the asked
        // group and position.
        final short idxStart = ProtocolHelper.parseShort(buf, 4);
        final short idxEnd = (6 < buf.length)
                ? ProtocolHelper.parseShort(buf, 6)
                : idxStart;

        final String[] data = MediaDBHelper.getTrackNames(mediaDB, group, dir_idx,
                idxStart, idxEnd, mIsForcedIMediaDBUsage, bWirelinqAttached);

        if (ProtocolLogger.DEBUG) {
            Logger.d(TAG, "==> CMD_GET_TRACK_NAME from ACC. FROM " + idxStart + " TO " + idxEnd);
            Logger.d(TAG, String.format(Locale.US, "<== post CMD_TRACK_NAME list count <%d>", data.length));
        }

        ProtocolHelper.send(connection, ProtocolHelper.buildMessage(Protocol.MESSAGE_TYPE_MEDIA,
                Protocol.CMD_TRACK_NAME, data));
    }

    /**
     * Passes only the random bit of the board flags as the event value, so the value is 0 or that
     * bit's value, not necessarily 1.
     */
    private void setRandomFlagFromHW(final short rndFlag) {
        if (ProtocolLogger.DEBUG) {
            Logger.w(TAG, "set rnd= " + (rndFlag & Protocol.PLAYBACK_FLAG_RANDOM));
        }

        final IMediaControl mediaControl = mMediaControl;
        if (mediaControl != null) {
            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW,
                    IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_RANDOM,
                    rndFlag & Protocol.PLAYBACK_FLAG_RANDOM);
        }
    }

    /**
     * Passes only the repeat bit of the board flags as the event value, so the value is 0 or that
     * bit's value.
     */
    private void setRepeatFlagFromHW(final short rptFlag) {
        if (ProtocolLogger.DEBUG) {
            Logger.w(TAG, "set rpt= " + (rptFlag & Protocol.PLAYBACK_FLAG_REPEAT));
        }

        final IMediaControl mediaControl = mMediaControl;
        if (mediaControl != null) {
            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW,
                    IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_REPEAT,
                    rptFlag & Protocol.PLAYBACK_FLAG_REPEAT);
        }
    }

    /**
     * On the on-the-go playlist the track is set within the player's current category and path.
     * Otherwise the path for the asked group and position is resolved, and the track is set there
     * with a final argument of 0.
     */
    private void setTrack(IMediaControl mediaControl, IMediaDB mediaDB, int track_id)
            throws ConnectExceptions.InternalErrorException,
            ConnectExceptions.InvalidGroupException,
            ConnectExceptions.ParamsOutOfBoundsException, MediaDBException {
        if (MediaDBHelper.isOnTheGoPlaylist(mAskedGroup, mAskedGroupPos)) {
            setTrackInPlayingNow(mediaControl, track_id);
        } else {
            final Pair<IMediaDB.CATEGORY_TYPE, MediaPathItem[]> data =
                    MediaDBHelper.getMediaPath(mediaDB, mAskedGroup, mAskedGroupPos);

            mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW,
                    IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                    data.first, data.second, track_id, 0);
        }
    }

    /**
     * Reuses the player's current category and path. Without a category it falls back to the
     * playlists category with a single path item at index 0.
     */
    private static void setTrackInPlayingNow(IMediaControl mc, final int trackIndex) {
        IMediaDB.CATEGORY_TYPE category;
        MediaPathItem[] path;
        final IMediaControl.MediaState ms = mc.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW);
        final Category cat = ms.mCategory;

        if (cat != null) {
            category = cat.getType();
            path = MediaPathUtils.convertPathItems(ms.mPathCategoryItem);
        } else {
            category = IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_PLAYLISTS;
            path = new MediaPathItem[]{new MediaPathItem(category, 0)};
        }

        mc.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW,
                IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK,
                category, path, trackIndex, 0);
    }

    /**
     * Polls up to 50 times with 20 ms waits, about one second in all, for control and connection.
     * wait releases the parseCommand monitor it runs under, and the method returns either way, so
     * callers still check for null.
     */
    private void waitUntilConnectionIsReady() {
        int timeout = 50;

        while ((mMediaControl == null || mConnection == null) && timeout > 0) {
            try {
                this.wait(20);
                timeout--;
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /**
     * Stores the cover-deny flag that every cover request reads.
     */
    void applyIsDenyDisplayTrackCover(final boolean value) {
        mDenyTrackCoverUsage = value;
    }

    /**
     * Supplies control and database; until then, control and media commands wait briefly and then
     * fail. pluginDeactivate clears both.
     */
    void attach(final IMediaControl mediaControl, final IMediaDB mediaDB,
                final boolean isForcedIMediaDBUsage) {
        if (ProtocolLogger.DEBUG) {
            Logger.d(TAG, "attach()");
        }

        mMediaControl = mediaControl;
        mMediaDB = mediaDB;
        mIsForcedIMediaDBUsage = isForcedIMediaDBUsage;
    }

    /**
     * Unregisters the frame callback before dropping the connection, disables the link, pauses HW
     * playback if it was playing, and closes the logger.
     */
    void closeConnection() {
        if (ProtocolLogger.DEBUG) {
            Logger.i(TAG, "BoardHandler:closeConnection");
        }

        final ConnectionManager connection = mConnection;
        if (connection != null) {
            connection.setCommandCallback(null);
        }

        mConnection = null;
        mIsEnabled = false;
        final IMediaControl mediaControl = mMediaControl;
        if (mediaControl != null) {
            if (mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW).mPlaybackState ==
                    IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW,
                        IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
            }
        }
        mHwLoggerHelper.closeConnection();
    }

    /**
     * Sets the stream and the USB-streaming restriction; a null stream makes capability and bulk
     * commands return without reply.
     */
    void init(IMediaStream mediaStream, final boolean isUsbStreamingDisabled) {
        if (ProtocolLogger.DEBUG) {
            Logger.i(TAG, "init() usbStreamingDisabled: " + isUsbStreamingDisabled);
        }

        mMediaStream = mediaStream;
        mUsbStreamingDisabled = isUsbStreamingDisabled;
    }

    boolean isUsbStreamingDisabled() {
        return mUsbStreamingDisabled;
    }

    /**
     * Mirrors Android audio-focus changes to the board through the pending queue. Gain is followed
     * by play when playback should start, a duck notice is sent alone, and transient or permanent
     * loss is followed by a pause; other codes are ignored.
     */
    void onAudiofocusChanged(final int audioFocus, final boolean isStartPlaying) {
        if (ProtocolLogger.DEBUG) {
            Logger.d(TAG, "onAudiofocusChanged(): audioFocus: " + audioFocus +
                    ", startPlaying: " + isStartPlaying);
        }
        switch (audioFocus) {
            case AudioManager.AUDIOFOCUS_GAIN: {
                mPendingStates.sendControlCmd(Protocol.STATE_AUDIOFOCUS_CHANGED, Protocol.AUDIOFOCUS_GAIN);
                if (isStartPlaying) {
                    sendPlay();
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                mPendingStates.sendControlCmd(Protocol.STATE_AUDIOFOCUS_CHANGED, Protocol.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                mPendingStates.sendControlCmd(Protocol.STATE_AUDIOFOCUS_CHANGED, Protocol.AUDIOFOCUS_LOSS_TRANSIENT);
                sendPause();
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS: {
                mPendingStates.sendControlCmd(Protocol.STATE_AUDIOFOCUS_CHANGED, Protocol.AUDIOFOCUS_LOSS);
                sendPause();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Turns player events into queued board messages; nothing is sent directly from here.
     */
    void onMediaStateChanged(final IMediaControl.MEDIA_CONTROL_ORIGIN controlOrigin,
                             final IMediaControl.MEDIA_STATE_CHANGED_EVENT stateChangedEvent,
                             final IMediaControl.MediaState ms) {
        if (mPendingStates == null) {
            if (ProtocolLogger.DEBUG) {
                Logger.w(TAG, "mPendingStates == null ");
            }
            return;
        }

        if (ProtocolLogger.DEBUG
                && stateChangedEvent != IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_POSITION
                && stateChangedEvent != IMediaControl.MEDIA_STATE_CHANGED_EVENT.MEDIA_STATE_CHANGED_PLAYBACK_UPDATE) {
            // do not log often changed states
            Logger.d(TAG, String.format(EVENT_FORMAT, stateChangedEvent, ms.mPlaybackState, controlOrigin));
        }

        switch (stateChangedEvent) {
            case MEDIA_STATE_CHANGED_TRACK_STATE:
                // Playback-state changes are echoed to the board only when they come from the GUI
                // or in Wirelinq mode, so HW-originated changes are not sent back. Any settled
                // state ends an active scan.
                if (controlOrigin == IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI ||
                        (bWirelinqAttached)) {
                    sendPlaybackState(ms.mPlaybackState);
                }

                switch (ms.mPlaybackState) {
                    case MEDIA_PLAYBACK_PLAY:
                    case MEDIA_PLAYBACK_PAUSE:
                    case MEDIA_PLAYBACK_STOP:
                        mRewindControl.stopRewind();
                        break;
                }
                break;

            case MEDIA_STATE_CHANGED_FINISHED:
                // nothing todo
                break;
            case MEDIA_STATE_CHANGED_TRACK:
            case MEDIA_STATE_CHANGED_ALL:
                // Outside Wirelinq mode, the first HW track change after the board's own
                // CMD_SET_CUR_TRACK is consumed here and not re-announced.
                if (!bWirelinqAttached && controlOrigin == IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW) {
                    if (mMediaControlEvent == IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_SET_TRACK) {
                        mMediaControlEvent = null;
                        break;
                    }
                }

                // Every other track change makes a header pending, re-announces the track through
                // the helper, opens the six-message position guard and ends any scan.
                mSendTrackHeader = true;

                mHWProtocolHelper.changedTrack(mProtocolVersion, mMediaDB, ms, bWirelinqAttached);

                mPositionChangedFromGuiCntr = POSITION_CHANGED_FROM_UI_CNTR;

                if (mRewindControl.isStarted()) {
                    mRewindControl.stopRewind();
                }

                break;

            case MEDIA_STATE_CHANGED_POSITION:
                // Position ticks are reported only in V2 mode, as a flags message carrying the
                // position.
                if (mAudioMode == Protocol.DIGITAL_AUDIO_AOA_V2) {
                    mPendingStates.sendFlagsCmd(ms.mTrackPlaybackPosition, mPlaybackFlags);
                }
                break;

            case MEDIA_STATE_CHANGED_SEEK:
                // Only GUI seeks are reported; resetting the guard counter and the header filter
                // keeps board status messages from overriding the new position.
                if (controlOrigin == IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI) {
                    mPositionChangedFromGuiCntr = POSITION_CHANGED_FROM_UI_CNTR;

                    mLastHeaderPosition = 0;

                    sendSeek(ms.mTrackPlaybackPosition);
                }
                break;

            case MEDIA_STATE_CHANGED_MODE:
                // Only GUI mode changes are reported, because HW ones arrive as board status
                // flags.
                if (controlOrigin == IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI) {
                    sendChangedModeFlags(ms);
                }
                break;

            default:
                if (ProtocolLogger.DEBUG) {
                    Logger.w(TAG, "Not supported " + stateChangedEvent.toString());
                }
        }
    }

    /**
     * Registers the frame callback and resets the negotiated state: the link stays disabled until
     * a protocol version arrives, flags go to 0, groups go back to playlists and the audio mode to
     * V1. HW playback that is playing is paused, and the logger and protocol helper are told about
     * the new connection.
     */
    public void openConnection(ConnectionManager connection) {
        if (ProtocolLogger.DEBUG) {
            Logger.i(TAG, "BoardHandler:openConnection");
        }

        connection.setCommandCallback(mConnectionManagerDataCallback);
        mConnection = connection;
        mIsEnabled = false;

        mPlaybackFlags = 0;
        mAskedGroup = Protocol.GROUP_PLAYLISTS;
        mGroup = Protocol.GROUP_PLAYLISTS;
        mAudioMode = Protocol.DIGITAL_AUDIO_AOA_V1;

        final IMediaControl mediaControl = mMediaControl;
        if (mediaControl != null) {
            if (mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW).mPlaybackState
                    == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY) {
                mediaControl.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW,
                        IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE);
            }
        }
        mHwLoggerHelper.openConnection();
        mHWProtocolHelper.onOpenConnection();
    }

    /**
     * Prepares browsing and state reporting. It starts the item loader, caches all track ids (null
     * on failure or without a database), and marks queue and helper attached. When control and
     * connection are both present, it clears the reconnect requirement and re-announces the
     * current track from an emptied queue.
     */
    void pluginActivate() {
        if (ProtocolLogger.DEBUG) {
            Logger.d(TAG, "pluginActivate()");
        }
        mItemLoader.init();
        final IMediaDB mediaDB = mMediaDB;
        if (mediaDB != null) {
            try {
                int[] tracks = MediaDBHelper.getAllTracks(mediaDB);
                mAllTracks = new ArrayList<>();
                for (int t : tracks) mAllTracks.add(t);
            } catch (MediaDBException e1) {
                mAllTracks = null;
            }
        } else {
            mAllTracks = null;
        }

        mPendingStates.setAttached(true);

        mHWProtocolHelper.setAttached();

        final IMediaControl mediaControl = mMediaControl;
        final ConnectionManager connection = mConnection;
        if (mediaControl != null && connection != null) {
            final IMediaControl.MediaState ms = mediaControl.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_HW);
            mNeedHWReconnect = false;
            mPendingStates.clear();
            mHWProtocolHelper.changedTrack(mProtocolVersion, StreamServiceConnection.get().getMediaDB(), ms, bWirelinqAttached);
        }
    }

    /**
     * Cancels loading, releases queue and helper, drops control, database and track list, and sets
     * mNeedHWReconnect, so play and pause are suppressed and the next track request only queues a
     * stop.
     */
    void pluginDeactivate() {
        if (ProtocolLogger.DEBUG) {
            Logger.d(TAG, "pluginDeactivate()");
        }
        mItemLoader.cancel();
        mPendingStates.release();
        mHWProtocolHelper.release();
        mMediaDB = null;
        mMediaControl = null;
        mAllTracks = null;
        mNeedHWReconnect = true;
    }

    /**
     * Queues a stop in the form for the protocol version. Unlike play and pause, it is queued even
     * while mNeedHWReconnect is set, and transmitting the protocol 3 form clears that flag in
     * sendPendingStatus.
     */
    void sendStop() {
        if (Logger.DEBUG) {
            Logger.v("sendStop");
        }

        if (mProtocolVersion < 3) {
            mPendingStates.sendControlCmd(Protocol.STATE_STOP);
        } else {
            mPendingStates.sendControlCmd(Protocol.STATE_TRACK_STATE_CHANGED, Protocol.STATUS_STOP);
        }
    }

    void setCallback(IBoardHandlerCallback callback) {
        mCallback = callback;
    }

    /**
     * Notified on a successful protocol negotiation and on every digital-audio-mode request, with
     * true only for the PIE mode.
     */
    interface IBoardHandlerCallback {
        void onConnect();

        void onForcedUsbStreaming(boolean isForced);
    }

}
