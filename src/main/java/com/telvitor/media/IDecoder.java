/*
 * Declares the operations a decoder must offer, plus two data holders: Info, with track format and
 * tag metadata, and StreamInfo, with the details of one stream. Info keeps each tag as raw bytes
 * plus a length. Its getters turn them into strings through parseMetaTag, which picks a charset
 * from the media type, the tag version and, for ID3v2, an encoding mark byte.
 */
package com.telvitor.media;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public interface IDecoder {

    int decode(byte[] src, int srcPos, byte[] dst, int dst_bytes);

    StreamInfo getStreamInfo(int streamNum);

    byte[] resampleTo44100(byte[] src, int srcPos, int dst_bytes, int intermediateSampleRate);

    void resync();

    void seek(int position);

    void setEQ(int type, byte[] data);

    Info start();

    void stop();

    /**
     * Apart from tagVersion, the private fields here have no setters; only the constructor and the
     * getters read or write them.
     */
    final class Info {

        /**
         * Sets the size of the title, artist, album and genre buffers to 120 bytes; trackNum gets
         * 20.
         */
        final int MAX_TAG_LENGTH = 120;
        public int channels;
        public int sampleRate;
        public int bitRate;
        private long duration;
        public int hasMetaInfo;
        public int year;
        private byte[] trackNum = new byte[20];
        private byte[] title = new byte[MAX_TAG_LENGTH];
        private byte[] artist = new byte[MAX_TAG_LENGTH];
        private byte[] album = new byte[MAX_TAG_LENGTH];
        private byte[] genre = new byte[MAX_TAG_LENGTH];
        private int trackNumLen;
        private int titleLen;
        private int artistLen;
        private int albumLen;
        private int genreLen;
        private byte[] albumCover;
        private String mediaType;
        /**
         * UTF-8 is the fallback for media types that have no specific rule and for unknown ID3
         * marks.
         */
        private Charset utf8Charset = Charset.forName("UTF-8");
        private Charset nonASCIICharset;
        private int tagVersion;

        private int minDataPacketSize;
        private int headerLength;
        private int streamsCount;

        public Info(String mimeType, String defaultCharsetString) {
            mediaType = mimeType;
            // Charset.forName throws on an unknown or unsupported name, so creating an Info, and
            // therefore a Decoder, fails at this line.
            nonASCIICharset = Charset.forName(defaultCharsetString);
        }

        /**
         * Picks the charset for a tag. An mp3 tag with a version other than 10 carries an encoding
         * mark in byte 0. wma uses UTF-16LE, an mp3 tag of version 10 uses the default charset,
         * and anything else uses UTF-8.
         */
        private String parseMetaTag(byte[] buffer, int length) {
            Charset charset = utf8Charset;
            if (length <= 0)
                return "";

            int headerSize = 0;

            if (mediaType.equals("mp3") && tagVersion != 10) // id3v2
            {
                // The mark byte is not text, so it is taken out of the length and skipped later
                // through headerSize 1.
                length--;

                switch (buffer[0]) { // id3 encoding MARK
                    case 0x00: {
                        charset = nonASCIICharset;
                        break;
                    }
                    case 0x01: {
                        charset = Charset.forName("UTF-16");
                        break;
                    }
                    case 0x02: {
                        charset = Charset.forName("UTF-16BE");
                        break;
                    }
                    case 0x03: {
                        charset = Charset.forName("UTF-8");
                        break;
                    }
                };
                // Cuts the text at the first pair of zero bytes, aligned to whole characters for
                // UTF-16. Example: [mark,'A','B',0,0] with
                // length 5 becomes length 4, then 2, which gives "AB".
                if (1 < length) {
                    // UTF-16 marks scan two bytes at a time so that the zero pair is found at a
                    // character boundary.
                    int step = (buffer[0] == 0x01 || buffer[0] == 0x02) ? 2 : 1;
                    for (int i = 1; i < 1 + length - 1; i += step) {
                        if (buffer[i] == buffer[i + 1] && buffer[i] == 0) {
                            length = i - 1;
                            break;
                        }
                    }
                }
                headerSize = 1;
            } else if (mediaType.equals("wma"))
                charset = Charset.forName("UTF-16LE");
            else if (mediaType.equals("mp3") && tagVersion == 10)
                charset = nonASCIICharset;

            String ret;

            try {
                // Decodes length bytes starting after any mark byte; for example, [mark,'A','B']
                // with length 2 after the cut gives "AB".
                ret = new String(buffer, headerSize, length, charset.name());
            } catch (UnsupportedEncodingException e) {
                // will never happens
                e.printStackTrace();
                ret = new String(buffer, headerSize, length);
            }
            return ret;
        }

        public String getAlbum() {
            if (albumLen == 0)
                return "";

            return parseMetaTag(album, albumLen);
        }

        public String getArtist() {
            if (artistLen == 0)
                return "";

            return parseMetaTag(artist, artistLen);
        }

        public int getBitRate() {
            return bitRate;
        }

        public int getChannels() {
            return channels;
        }

        public byte[] getCover() {
            return albumCover;
        }

        public long getDuration() {
            return duration;
        }

        public String getGenre() {
            if (genreLen == 0)
                return "";

            return parseMetaTag(genre, genreLen);

        }

        public int getHeaderLength() {
            return headerLength;
        }

        public int getMinDataPacketSize() {
            return minDataPacketSize;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getStreamsCount() {
            return streamsCount;
        }

        public int getTagVersion() {
            return tagVersion;
        }

        public void setTagVersion(int version) {
            tagVersion = version;
        }

        public String getTitle() {
            if (titleLen == 0)
                return "";

            return parseMetaTag(title, titleLen);
        }

        public String getTrackNum() {
            // Has no zero-length check, but parseMetaTag returns "" for lengths up to 0. The
            // result is trimmed of surrounding whitespace.
            return parseMetaTag(trackNum, trackNumLen).trim();
        }

        public int getYear() {
            return year;
        }

        public boolean hasMetaInfo() {
            return hasMetaInfo != 0;
        }
    }

    /**
     * Filled by Decoder.getStreamInfo through its native call for the requested stream number.
     */
    final class StreamInfo {
        public int streamNum;
        public int sampleRate;
        public int channels;
        public int codecId;
        public int bitRate;
        public byte[] extraData;
    }
}
