/*
 * Holds a protobuf message whose only known field is a repeated list of Album entries under tag 1,
 * read and written through the Wire library. Decoding appends each album to a Builder's mutable
 * list, and build() turns that list into an immutable copy inside the message. Fields with any
 * other tag are kept as unknown fields and written again after the albums, so a decode and
 * re-encode keeps them. Equality and the cached hash cover both the album list and the unknown
 * fields.
 */
package com.telvitor.plugin.spotify.playback;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

public final class AlbumGroup extends Message<AlbumGroup, AlbumGroup.Builder> {
  public static final ProtoAdapter<AlbumGroup> ADAPTER = new ProtoAdapter_AlbumGroup();

  private static final long serialVersionUID = 0L;

  public final List<Album> album;

  public AlbumGroup(List<Album> album, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    // The builder's list is copied, so changing it after build() does not change this message.
    this.album = Internal.immutableCopyOf("album", album);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AlbumGroup)) return false;
    AlbumGroup o = (AlbumGroup) other;
    return unknownFields().equals(o.unknownFields())
        && album.equals(o.album);
  }

  @Override
  public int hashCode() {
    // The inherited hashCode field caches the result, and zero means "not yet computed", so a hash
    // that really works out to 0 is computed again on each call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + album.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (!album.isEmpty()) builder.append(", album=").append(album);
    // Each field is written with a leading ", ", and replace(0, 2, ...) overwrites the first one;
    // with an empty list the builder is empty and the result is "AlbumGroup{}".
    return builder.replace(0, 2, "AlbumGroup{").append('}').toString();
  }

  private static final class ProtoAdapter_AlbumGroup extends ProtoAdapter<AlbumGroup> {
    public ProtoAdapter_AlbumGroup() {
      super(FieldEncoding.LENGTH_DELIMITED, AlbumGroup.class);
    }

    @Override
    public int encodedSize(AlbumGroup value) {
      // This must add up the same bytes that encode writes (tagged albums plus raw unknown bytes),
      // or length prefixes in enclosing messages would be wrong.
      return Album.ADAPTER.asRepeated().encodedSizeWithTag(1, value.album)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, AlbumGroup value) throws IOException {
      Album.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.album);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public AlbumGroup decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 once the message begun by beginMessage is used up.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          // Each tag-1 record adds one album, so the list keeps the order the albums had on the
          // wire.
          case 1: builder.album.add(Album.ADAPTER.decode(reader)); break;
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

  public static final class Builder extends Message.Builder<AlbumGroup, Builder> {
    public List<Album> album;

    public Builder() {
      album = Internal.newMutableList();
    }

    @Override
    public AlbumGroup build() {
      return new AlbumGroup(album, super.buildUnknownFields());
    }
  }
}
