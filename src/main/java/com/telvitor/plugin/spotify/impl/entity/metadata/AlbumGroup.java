/*
 * Protobuf message holding a repeated list of Album entries under field tag 1. Instances are
 * immutable; the mutable Builder creates them, either empty or seeded from an existing message by
 * newBuilder. The nested adapter writes the albums and then any unknown fields. It decodes by
 * appending each tag-1 element to a builder and keeping other tags as unknown fields, and redacts
 * by redacting each album and dropping unknown fields.
 */
package com.telvitor.plugin.spotify.impl.entity.metadata;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

public final class AlbumGroup extends Message<AlbumGroup, AlbumGroup.Builder> {
    public static final ProtoAdapter<AlbumGroup> ADAPTER = new ProtoAdapter_AlbumGroup();

    private static final long serialVersionUID = 0L;

    @WireField(
            tag = 1,
            adapter = "entity.Album#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<Album> album;

    public AlbumGroup(List<Album> album) {
        this(album, ByteString.EMPTY);
    }

    public AlbumGroup(List<Album> album, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        // Stores an immutable copy, so later edits to the caller's or a builder's list do not
        // reach this message.
        this.album = Internal.immutableCopyOf("album", album);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof AlbumGroup)) return false;
        AlbumGroup o = (AlbumGroup) other;
        // Unknown fields count toward equality, so groups with equal albums but different unparsed
        // bytes differ.
        return unknownFields().equals(o.unknownFields())
                && album.equals(o.album);
    }

    @Override
    public int hashCode() {
        // The hash is cached in the inherited field, with zero meaning not yet computed, so a true
        // hash of zero is recomputed on each call.
        int result = hashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            // Example: an unknown-field hash of 5 and a list hash of 2 give 5*37+2 = 187.
            result = result * 37 + album.hashCode();
            hashCode = result;
        }
        return result;
    }

    @Override
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.album = Internal.copyOf("album", album);
        builder.addUnknownFields(unknownFields());
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (!album.isEmpty()) builder.append(", album=").append(album);
        // Each field is appended with a leading ", " and the replace turns those two characters
        // into the prefix; with no albums the builder is empty and the result is "AlbumGroup{}".
        return builder.replace(0, 2, "AlbumGroup{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<AlbumGroup, Builder> {
        public List<Album> album;

        public Builder() {
            album = Internal.newMutableList();
        }

        public Builder album(List<Album> album) {
            // The list is stored by reference, not copied, until build.
            Internal.checkElementsNotNull(album);
            this.album = album;
            return this;
        }

        @Override
        public AlbumGroup build() {
            return new AlbumGroup(album, super.buildUnknownFields());
        }
    }

    private static final class ProtoAdapter_AlbumGroup extends ProtoAdapter<AlbumGroup> {
        public ProtoAdapter_AlbumGroup() {
            super(FieldEncoding.LENGTH_DELIMITED, AlbumGroup.class);
        }

        @Override
        public int encodedSize(AlbumGroup value) {
            return Album.ADAPTER.asRepeated().encodedSizeWithTag(1, value.album)
                    + value.unknownFields().size();
        }

        @Override
        public void encode(ProtoWriter writer, AlbumGroup value) throws IOException {
            Album.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.album);
            // Rewriting unknown bytes verbatim lets fields this class does not define survive a
            // decode and encode round trip.
            writer.writeBytes(value.unknownFields());
        }

        @Override
        public AlbumGroup decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();
            long token = reader.beginMessage();
            for (int tag; (tag = reader.nextTag()) != -1; ) {
                switch (tag) {
                    case 1:
                        // Each tag-1 occurrence adds one album, so entries accumulate in wire
                        // order.
                        builder.album.add(Album.ADAPTER.decode(reader));
                        break;
                    default: {
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                        builder.addUnknownField(tag, fieldEncoding, value);
                    }
                }
            }
            reader.endMessage(token);
            return builder.build();
        }

        @Override
        public AlbumGroup redact(AlbumGroup value) {
            Builder builder = value.newBuilder();
            Internal.redactElements(builder.album, Album.ADAPTER);
            // Unknown fields are dropped because their contents cannot be redacted individually.
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
