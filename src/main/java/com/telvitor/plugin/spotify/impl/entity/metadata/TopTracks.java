/*
 * Immutable Wire protobuf message pairing a country string with a repeated list of Track messages,
 * plus any unrecognised bytes. ProtoAdapter_TopTracks decodes into a Builder tag by tag, handing
 * each track body to Track.ADAPTER. It encodes tag 1, then each track under tag 2, then the
 * retained unknown bytes.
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

public final class TopTracks extends Message<TopTracks, TopTracks.Builder> {
    public static final ProtoAdapter<TopTracks> ADAPTER = new ProtoAdapter_TopTracks();
    public static final String DEFAULT_COUNTRY = "";
    private static final long serialVersionUID = 0L;
    @WireField(
            tag = 1,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String country;
    /**
     * One list element per tag-2 occurrence, in arrival order; the list is empty rather than null
     * when the tag is absent.
     */
    @WireField(
            tag = 2,
            adapter = "entity.Track#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<Track> track;

    public TopTracks(String country, List<Track> track) {
        this(country, track, ByteString.EMPTY);
    }

    public TopTracks(String country, List<Track> track, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.country = country;
        // Immutable copy, so the caller's list can change afterwards without affecting this
        // message.
        this.track = Internal.immutableCopyOf("track", track);
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof TopTracks)) {
            return false;
        } else {
            TopTracks o = (TopTracks) other;
            // Compares the unknown bytes first, then country with null matching only null, then
            // the track list element by element.
            return !this.unknownFields().equals(o.unknownFields()) ? false : (!Internal.equals(this.country, o.country) ? false : this.track.equals(o.track));
        }
    }

    public int hashCode() {
        // A value of 0 in the inherited cache means not yet computed, so a true hash of 0 is
        // recomputed on every call.
        int result = this.hashCode;
        if (result == 0) {
            result = this.unknownFields().hashCode();
            result = result * 37 + (this.country != null ? this.country.hashCode() : 0);
            result = result * 37 + this.track.hashCode();
            this.hashCode = result;
        }

        return result;
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.country = this.country;
        // Mutable copy, which redact later rewrites in place without touching this message.
        builder.track = Internal.copyOf("track", this.track);
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (this.country != null) {
            builder.append(", country=").append(this.country);
        }

        if (!this.track.isEmpty()) {
            builder.append(", track=").append(this.track);
        }

        // With country "SE" and no tracks, ", country=SE" becomes "TopTracks{country=SE}"; an
        // empty message prints "TopTracks{}".
        return builder.replace(0, 2, "TopTracks{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<TopTracks, Builder> {
        public String country;
        public List<Track> track;

        public Builder() {
            this.track = Internal.newMutableList();
        }

        public Builder country(String country) {
            this.country = country;
            return this;
        }

        /**
         * Rejects null elements; the list is stored by reference until build copies it.
         */
        public Builder track(List<Track> track) {
            Internal.checkElementsNotNull(track);
            this.track = track;
            return this;
        }

        public TopTracks build() {
            return new TopTracks(this.country, this.track, this.buildUnknownFields());
        }
    }

    private static final class ProtoAdapter_TopTracks extends ProtoAdapter<TopTracks> {
        public ProtoAdapter_TopTracks() {
            super(FieldEncoding.LENGTH_DELIMITED, TopTracks.class);
        }

        public int encodedSize(TopTracks value) {
            // Must equal the bytes encode writes. A null country adds nothing, and each track adds
            // its tag, length prefix and body.
            return STRING.encodedSizeWithTag(1, value.country) + Track.ADAPTER.asRepeated().encodedSizeWithTag(2, value.track) + value.unknownFields().size();
        }

        public void encode(ProtoWriter writer, TopTracks value) throws IOException {
            STRING.encodeWithTag(writer, 1, value.country);
            Track.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.track);
            writer.writeBytes(value.unknownFields());
        }

        public TopTracks decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();

            // Paired with endMessage to check that the length-delimited body is fully consumed.
            long token = reader.beginMessage();

            while (true) {
                int tag = reader.nextTag();
                if (tag == -1) {
                    reader.endMessage(token);
                    return builder.build();
                }

                switch (tag) {
                    case 1:
                        builder.country(STRING.decode(reader));
                        break;
                    case 2:
                        // Tracks are appended, so repeated tags accumulate in wire order.
                        builder.track.add(Track.ADAPTER.decode(reader));
                        break;
                    default:
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        // Other tags are kept raw, by their wire encoding, so encode can write
                        // them back.
                        builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
                }
            }
        }

        public TopTracks redact(TopTracks value) {
            Builder builder = value.newBuilder();
            // Each Track is replaced in place by its redacted form before this message's own
            // unknown fields are cleared.
            Internal.redactElements(builder.track, Track.ADAPTER);
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
