// Stand-in for the car board: the box in the car that links the head unit's display, the steering-wheel keys and the
// car's audio input to the phone (connect.AALinQConnect), here over the link's ADB-TCP path (127.0.0.1, port 4567 as
// the app names it). No real hardware: a plain program that speaks the link's framed protocol as a board does. It
// opens the link with the capabilities handshake (protocol version, device name, active application, digital audio
// mode), polls the phone's pending status as its keep-alive, reads track info, ID3 tags and covers, sends keys and
// pulls the HW audio stream, and keeps what the phone pushes (track changes, play states, positions).
// Run: java -cp target/classes board.CarBoard [port] [protocol version]  (prints what the car's display would show)
package board;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CarBoard implements Closeable {

    // message types
    public static final int CAPABILITIES = 0x10;
    public static final int MEDIA = 0x80;
    public static final int CONTROL = 0xC0;
    public static final int BULK = 0x40;
    // keys (control commands)
    public static final int KEY_PLAY = 1;
    public static final int KEY_PAUSE = 3;
    public static final int KEY_STOP = 5;
    public static final int KEY_NEXT = 7;
    public static final int KEY_PREV = 9;
    // cover formats: RGB 565, square, of this many pixels a side
    public static final int COVER_55 = 1;
    public static final int COVER_80 = 2;
    public static final int COVER_128 = 4;
    // the phone sends at most 4204 bytes a frame
    private static final int MAX_CHUNK = 4096;
    private static final long TIMEOUT_MS = 10000;

    private final int mProtocol;
    private final int mAudioMode;
    private Socket mSocket;
    private OutputStream mOut;
    // frames the phone answered with, each {type, command, payload bytes...}
    private final LinkedList<byte[]> mInbox = new LinkedList<>();
    // what the phone pushed: track changes {group, group position, track position, absolute track, link}
    private final List<int[]> mTrackChanges = new ArrayList<>();
    private volatile int mPlayState = -1;
    private volatile int mPosition = -1;
    private volatile String mDeviceName;
    private volatile boolean mOpen;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4567;
        int protocol = args.length > 1 ? Integer.parseInt(args[1]) : 3;
        try (CarBoard board = new CarBoard(protocol, 0)) {
            board.connect("127.0.0.1", port, 60000);
            System.out.println("linked to " + board.deviceName());
            String shown = null;
            while (board.isOpen()) {
                Thread.sleep(1000);
                String[] tags = board.id3(-1);
                String line = tags == null ? "-" : tags[0] + " / " + tags[1] + " / " + tags[2] + "  (" + board.playState() + ")";
                if (!line.equals(shown)) {
                    System.out.println(line);
                    shown = line;
                }
            }
        }
    }

    /**
     * @param protocol  the link protocol version the board speaks (1 to 4)
     * @param audioMode 0: the phone's audio comes over this link (HW audio), 1: over USB audio
     */
    public CarBoard(int protocol, int audioMode) {
        mProtocol = protocol;
        mAudioMode = audioMode;
    }

    /** Links to the phone, waiting until it listens, and runs the capabilities handshake. */
    public void connect(String host, int port, long waitMs) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        while (true) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), 1000);
                mSocket = socket;
                break;
            } catch (IOException e) {
                socket.close();
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        mOut = mSocket.getOutputStream();
        mOpen = true;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "CarBoard reader");
        reader.setDaemon(true);
        reader.start();

        send(CAPABILITIES, 7, new byte[]{(byte) mProtocol});
        send(CAPABILITIES, 9, null);
        byte[] name = await(CAPABILITIES, 10, 9);
        mDeviceName = new String(name, 3, name[2] & 0xff, StandardCharsets.UTF_8);
        send(CAPABILITIES, 15, null);
        await(CAPABILITIES, 16, 15);
        if (mProtocol > 2) {
            send(CAPABILITIES, 11, new byte[]{(byte) mAudioMode});
            byte[] ack = await(CAPABILITIES, 0, 11);
            if (ack[3] != 0) {
                throw new IOException("audio mode " + mAudioMode + " refused");
            }
        }

        Thread keepAlive = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mOpen) {
                    try {
                        // the pending status poll: the phone answers with what it has queued, or an empty status
                        send(MEDIA, 17, null);
                        Thread.sleep(250);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }, "CarBoard keep-alive");
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    public boolean isOpen() {
        return mOpen;
    }

    /** The phone's name, as it answered the handshake. */
    public String deviceName() {
        return mDeviceName;
    }

    /** A steering-wheel or head-unit key: KEY_PLAY, KEY_PAUSE, KEY_STOP, KEY_NEXT, KEY_PREV. */
    public void key(int key) throws IOException {
        send(CONTROL, key, null);
    }

    /** Selects a group (0 all songs, 1 playlists, 2 artists, 3 albums, 4 genres, 6 favourites) and an item in it. */
    public void select(int group, int position) throws IOException {
        send(MEDIA, 5, new byte[]{(byte) group, (byte) (position >> 8), (byte) position});
    }

    /** The number of tracks of the selected group item, -1 while the phone still loads them. */
    public int trackCount() throws IOException, InterruptedException {
        send(MEDIA, 7, null);
        byte[] frame = await(MEDIA, 8, 7);
        return frame[1] == 8 ? intAt(frame, 2) : -1;
    }

    /** Picks the track at this index of the selected group item (the phone sets it; the PLAY key starts it). */
    public void play(int index) throws IOException {
        send(MEDIA, 13, intBytes(index));
    }

    /**
     * The track info of a track of the selected group (-1: the track playing): {mime, sample rate, channels, bit rate,
     * duration ms}, or null when the phone has none.
     */
    public String[] trackInfo(int id) throws IOException, InterruptedException {
        send(MEDIA, 9, intBytes(id));
        byte[] frame = await(MEDIA, 10, 9);
        if (frame[1] == 0) {
            return null;
        }
        int at = 2 + 4;
        int sampleRate = intAt(frame, at);
        int channels = frame[at + 4];
        int bitRate = intAt(frame, at + 5);
        at += 9;
        int mimeLength = frame[at] & 0xff;
        String mime = new String(frame, at + 1, mimeLength, StandardCharsets.US_ASCII);
        int duration = intAt(frame, at + 1 + mimeLength);
        return new String[]{mime, String.valueOf(sampleRate), String.valueOf(channels), String.valueOf(bitRate), String.valueOf(duration)};
    }

    /** The ID3 tags of a track of the selected group (-1: the track playing): {title, artist, album, genre}, or null. */
    public String[] id3(int id) throws IOException, InterruptedException {
        send(MEDIA, 11, intBytes(id));
        byte[] frame = await(MEDIA, 12, 11);
        if (frame[1] == 0) {
            return null;
        }
        String[] tags = new String[4];
        int at = 2 + 4;
        for (int i = 0; i < tags.length; i++) {
            int length = frame[at] & 0xff;
            tags[i] = new String(frame, at + 1, length, StandardCharsets.UTF_8);
            at += 1 + length;
        }
        return tags;
    }

    /**
     * The cover of the track playing as RGB 565 pixels of the given format, read in chunks as the display does; null
     * while the phone still prepares it (ask again later).
     */
    public byte[] cover(int format) throws IOException, InterruptedException {
        int side = format == COVER_55 ? 55 : format == COVER_80 ? 80 : 128;
        int size = side * side * 2;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        while (pixels.size() < size) {
            byte[] request = new byte[9];
            request[0] = (byte) format;
            System.arraycopy(intBytes(pixels.size()), 0, request, 1, 4);
            System.arraycopy(intBytes(Math.min(MAX_CHUNK, size - pixels.size())), 0, request, 5, 4);
            send(BULK, 3, request);
            byte[] frame = await(BULK, 4, 3);
            if (frame[1] == 4) {
                pixels.write(frame, 6, frame.length - 6);
            } else if (frame[3] == 1) {
                return null;
            } else {
                throw new IOException("cover refused: " + frame[3]);
            }
        }
        return pixels.toByteArray();
    }

    /** Pulls HW audio from the phone: up to length bytes at the given stream offset (a WAV header first on a new track). */
    public byte[] audio(int offset, int length) throws IOException, InterruptedException {
        byte[] request = new byte[8];
        System.arraycopy(intBytes(offset), 0, request, 0, 4);
        System.arraycopy(intBytes(Math.min(length, MAX_CHUNK)), 0, request, 4, 4);
        send(BULK, 1, request);
        byte[] frame = await(BULK, 2, 1);
        byte[] data = new byte[frame.length - 2];
        System.arraycopy(frame, 2, data, 0, data.length);
        return data;
    }

    /** The track changes the phone pushed, oldest first: {group, group position, track position, absolute track, link}. */
    public List<int[]> trackChanges() {
        synchronized (mTrackChanges) {
            return new ArrayList<>(mTrackChanges);
        }
    }

    /** The play state the phone pushed last: 0 stopped, 1 playing, 2 paused, 4/8 seeking; -1 before any. */
    public int playState() {
        return mPlayState;
    }

    /** The playback position (ms) the phone pushed last, -1 before any. */
    public int position() {
        return mPosition;
    }

    @Override
    public void close() throws IOException {
        mOpen = false;
        if (mSocket != null) {
            mSocket.close();
        }
    }

    private static byte[] intBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static int intAt(byte[] data, int at) {
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | (data[at + 3] & 0xff);
    }

    private synchronized void send(int type, int command, byte[] payload) throws IOException {
        int length = payload == null ? 0 : payload.length;
        byte[] frame = new byte[4 + length];
        frame[0] = (byte) type;
        frame[1] = (byte) ((length + 1) >> 8);
        frame[2] = (byte) (length + 1);
        frame[3] = (byte) command;
        if (payload != null) {
            System.arraycopy(payload, 0, frame, 4, length);
        }
        mOut.write(frame);
        mOut.flush();
    }

    /**
     * Waits for the phone's answer of that type and command, or for its acknowledgement of the request (command 0
     * naming the request, with the result). Returns {type, command, payload...}.
     */
    private byte[] await(int type, int command, int request) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (mInbox) {
            while (true) {
                for (Iterator<byte[]> it = mInbox.iterator(); it.hasNext(); ) {
                    byte[] frame = it.next();
                    boolean answer = command != 0 && (frame[1] & 0xff) == command;
                    boolean ack = frame[1] == 0 && frame.length > 3 && (frame[2] & 0xff) == request;
                    if ((frame[0] & 0xff) == type && (answer || ack)) {
                        it.remove();
                        return frame;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (!mOpen || left <= 0) {
                    throw new IOException("no answer " + type + "/" + command + " from the phone");
                }
                mInbox.wait(left);
            }
        }
    }

    private void read() {
        try {
            InputStream in = mSocket.getInputStream();
            while (mOpen) {
                int type = in.read();
                if (type < 0) {
                    break;
                }
                byte[] size = readFully(in, 2);
                int length = (size[0] & 0xff) << 8 | (size[1] & 0xff);
                byte[] body = readFully(in, length);
                // frames whose size is a multiple of 64 come with one byte more
                if ((3 + length) % 64 == 0) {
                    readFully(in, 1);
                }
                byte[] frame = new byte[1 + body.length];
                frame[0] = (byte) type;
                System.arraycopy(body, 0, frame, 1, body.length);
                take(frame);
            }
        } catch (IOException e) {
            // the link closed
        } finally {
            mOpen = false;
            synchronized (mInbox) {
                mInbox.notifyAll();
            }
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int at = 0;
        while (at < length) {
            int read = in.read(data, at, length - at);
            if (read < 0) {
                throw new IOException("link closed");
            }
            at += read;
        }
        return data;
    }

    private void take(byte[] frame) {
        int type = frame[0] & 0xff;
        int command = frame[1] & 0xff;
        if (type == CONTROL && command == 48) {
            synchronized (mTrackChanges) {
                mTrackChanges.add(new int[]{frame[2], shortAt(frame, 3), shortAt(frame, 5), shortAt(frame, 7), frame[9]});
            }
        } else if (type == CONTROL && command == 50) {
            mPlayState = frame[2];
        } else if (type == CONTROL && mProtocol < 3 && (command == 1 || command == 3 || command == 5)) {
            mPlayState = command == 1 ? 1 : command == 3 ? 2 : 0;
        } else if (type == MEDIA && command == 18) {
            // a status with the position, or the empty answer of the keep-alive poll
            if (frame.length >= 7) {
                mPosition = intAt(frame, 3);
            }
        } else if (type != CONTROL) {
            synchronized (mInbox) {
                mInbox.add(frame);
                mInbox.notifyAll();
            }
        }
    }

    private static int shortAt(byte[] data, int at) {
        return (short) ((data[at] & 0xff) << 8 | (data[at + 1] & 0xff));
    }
}
