/*
 * Holds a protobuf message that pairs a file id in bytes (tag 1) with a Format enum (tag 2), along
 * with its builder and Wire adapters. Decoding reads tags into a Builder, and build() creates the
 * immutable message. A format number with no matching constant does not fail the decode: it is
 * kept as an unknown varint under tag 2, so encode writes it back while format stays null. Format
 * maps each constant to a wire number from 0 to 9, and fromValue maps numbers back.
 */
package com.telvitor.plugin.spotify.playback;

import com.squareup.wire.EnumAdapter;
import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireEnum;
import com.squareup.wire.internal.Internal;

import java.io.IOException;

import okio.ByteString;

public final class AudioFile extends Message<AudioFile, AudioFile.Builder> {
  public static final ProtoAdapter<AudioFile> ADAPTER = new ProtoAdapter_AudioFile();

  private static final long serialVersionUID = 0L;

  public final ByteString file_id;

  public final Format format;

  static {
    ByteString defaultFileId = ByteString.EMPTY;
    Format defaultFormat = Format.OGG_VORBIS_96;
  }

  public AudioFile(ByteString file_id, Format format, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    // No defaults are filled in, so either field can be null when it was missing from the input.
    this.file_id = file_id;
    this.format = format;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AudioFile)) return false;
    AudioFile o = (AudioFile) other;
    return unknownFields().equals(o.unknownFields())
        && Internal.equals(file_id, o.file_id)
        && Internal.equals(format, o.format);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      // A null field adds 0, so a message with neither field hashes to the hash of its unknown
      // fields.
      result = result * 37 + (file_id != null ? file_id.hashCode() : 0);
      result = result * 37 + (format != null ? format.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Only non-null fields are printed; with both null the output is "AudioFile{}".
    if (file_id != null) builder.append(", file_id=").append(file_id);
    if (format != null) builder.append(", format=").append(format);
    return builder.replace(0, 2, "AudioFile{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<AudioFile, Builder> {
    public ByteString file_id;

    public Format format;

    public Builder() {
    }

    public Builder setFileId(ByteString file_id) {
      this.file_id = file_id;
      return this;
    }

    public Builder setFormat(Format format) {
      this.format = format;
      return this;
    }

    @Override
    public AudioFile build() {
      return new AudioFile(file_id, format, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_AudioFile extends ProtoAdapter<AudioFile> {
    public ProtoAdapter_AudioFile() {
      super(FieldEncoding.LENGTH_DELIMITED, AudioFile.class);
    }

    @Override
    public int encodedSize(AudioFile value) {
      // The tags and adapters here must match encode exactly, because size and bytes are computed
      // separately.
      return ProtoAdapter.BYTES.encodedSizeWithTag(1, value.file_id)
          + AudioFile.Format.ADAPTER.encodedSizeWithTag(2, value.format)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, AudioFile value) throws IOException {
      ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.file_id);
      AudioFile.Format.ADAPTER.encodeWithTag(writer, 2, value.format);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public AudioFile decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // A repeated tag 1 overwrites the earlier value, so the last file id on the wire wins.
          case 1: builder.setFileId(ProtoAdapter.BYTES.decode(reader)); break;
          case 2: {
            try {
              // The enum adapter throws when fromValue returns null, for example for wire number
              // 12.
              builder.setFormat(AudioFile.Format.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              // The raw number is kept under its own tag as a varint, so unknown formats from
              // newer senders are not lost.
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          }
          default: {
            // An unrecognised tag is read with the adapter for its wire type and kept for
            // re-encoding.
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }
  }

  public enum Format implements WireEnum {
    /**
     * The number in parentheses is the value written on the wire, not the ordinal; fromValue and
     * getValue both rely on it.
     */
    OGG_VORBIS_96(0),

    OGG_VORBIS_160(1),

    OGG_VORBIS_320(2),

    MP3_256(3),

    MP3_320(4),

    MP3_160(5),

    MP3_96(6),

    MP3_160_ENC(7),

    AAC_24(8),

    AAC_48(9);

    public static final ProtoAdapter<Format> ADAPTER = new ProtoAdapter_Format();

    private final int value;

    private Format(int value) {
      this.value = value;
    }

    @Override
    public int getValue() {
      return value;
    }

    /**
     * Maps a wire number back to its constant, for example 5 to MP3_160, and returns null for any
     * number outside 0 to 9.
     */
    public static Format fromValue(int value) {
      switch (value) {
        case 0: return OGG_VORBIS_96;
        case 1: return OGG_VORBIS_160;
        case 2: return OGG_VORBIS_320;
        case 3: return MP3_256;
        case 4: return MP3_320;
        case 5: return MP3_160;
        case 6: return MP3_96;
        case 7: return MP3_160_ENC;
        case 8: return AAC_24;
        case 9: return AAC_48;
        default: return null;
      }
    }

    /**
     * Delegates to Format.fromValue; a null result makes EnumAdapter raise the exception that
     * AudioFile's decode catches.
     */
    private static final class ProtoAdapter_Format extends EnumAdapter<Format> {
      ProtoAdapter_Format() {
        super(Format.class);
      }

      @Override
      protected Format fromValue(int value) {
        return Format.fromValue(value);
      }
    }
  }
}
