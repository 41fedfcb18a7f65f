/*
 * Plays back a recorded stream kept as a directory holding audio.dat plus optional meta.dat and
 * breaks.dat. openRecord loads all three, and read then pulls bytes from the audio file, advances
 * the byte position, updates the current metadata for that position and collects the breaks
 * crossed. seek reopens the audio file and skips forward to the offset, and close releases
 * everything.
 */
package com.telvitor.plugin.tunein.stream;

import com.telvitor.media.IStreamCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class StreamRecord {
    private List<StreamBreak> breaks = new ArrayList<>(0);
    private List<Metadata> metadataList = new ArrayList<>(0);
    private Metadata currentMetadata = null;
    private InputStream stream;
    private File audioFile;
    /**
     * Byte offset in audio.dat of the next byte to be read; read and seek keep it in step with the
     * stream.
     */
    private long position;

    /**
     * The directory must exist and audio.dat must open; meta.dat and breaks.dat are optional, and
     * when absent the empty lists from the field initialisers stay in place.
     */
    private void load(File dir) throws IOException {
        if (!dir.exists()) {
            throw new IOException("Record dir doesn't exist: " + dir);
        }
        audioFile = new File(dir, "audio.dat");
        try {
            reopenAudio();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            throw new IStreamCache.UnableToOpenRecordAudioDataException(e1);
        }
        final File fileMeta = new File(dir, "meta.dat");
        if (fileMeta.exists()) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(fileMeta);
                metadataList = Utils.readMetadata(input);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new IOException("Unable to open record meta data : " + e.getMessage());
            }
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final File fileBreaks = new File(dir, "breaks.dat");
        if (fileBreaks.exists()) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(fileBreaks);
                breaks = Utils.readBreaks(input);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new IOException("Unable to open record breaks data : " + e.getMessage());
            }
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static StreamRecord openRecord(File dir) throws IOException {
        StreamRecord record = new StreamRecord();
        record.load(dir);
        return record;
    }

    /**
     * Any previous stream is closed first, and errors from that close are only printed.
     */
    private void reopenAudio() throws FileNotFoundException {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stream = new FileInputStream(audioFile);
    }

    public Metadata getCurrentMetadata() {
        return currentMetadata;
    }

    /**
     * The range from the old to the new position is passed to Utils.collectBreaks with reqNum;
     * e.g. at position 1000 a 500-byte read covers 1000 to 1500 and the metadata is looked up at
     * 1500.
     */
    public int read(byte[] data, int[] reqNum, int offset, int count) throws IOException {
        long startPosition = position;
        int read = stream.read(data, offset, count);
        position += read;
        currentMetadata = Utils.findMetadata(metadataList, position);
        Utils.collectBreaks(breaks, startPosition, position, reqNum);
        return read;
    }

    /**
     * The file is reopened so skipping starts from byte 0; position is then set to the requested
     * offset.
     */
    public void seek(long offset) throws IOException {
        reopenAudio();
        stream.skip(offset);
        position = offset;
    }

    /**
     * All fields are cleared, so read and seek must not be called after close.
     */
    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stream = null;
        audioFile = null;
        if (metadataList != null) {
            metadataList.clear();
        }
        metadataList = null;
        if (breaks != null) {
            breaks.clear();
        }
        breaks = null;
    }
}
