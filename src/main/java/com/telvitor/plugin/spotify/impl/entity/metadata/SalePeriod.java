/*
 * Immutable Wire protobuf message holding a repeated list of Restriction messages, optional start
 * and end Date messages, and any unrecognised bytes. ProtoAdapter_SalePeriod decodes it tag by tag
 * into a Builder, handing each nested body to Restriction.ADAPTER or Date.ADAPTER, and encodes the
 * same three tags in order followed by the retained unknown bytes. Redaction goes into every
 * nested message before dropping this message's unknown fields.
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

public final class SalePeriod extends Message<SalePeriod, SalePeriod.Builder> {
    public static final ProtoAdapter<SalePeriod> ADAPTER = new ProtoAdapter_SalePeriod();
    private static final long serialVersionUID = 0L;
    /**
     * Each tag-1 occurrence on the wire is one Restriction, kept in arrival order; the list is
     * empty rather than null when none were present.
     */
    @WireField(
            tag = 1,
            adapter = "entity.Restriction#ADAPTER",
            label = WireField.Label.REPEATED
    )
    public final List<Restriction> restriction;
    @WireField(
            tag = 2,
            adapter = "entity.Date#ADAPTER"
    )
    public final Date start;
    @WireField(
            tag = 3,
            adapter = "entity.Date#ADAPTER"
    )
    public final Date end;

    public SalePeriod(List<Restriction> restriction, Date start, Date end) {
        this(restriction, start, end, ByteString.EMPTY);
    }

    public SalePeriod(List<Restriction> restriction, Date start, Date end, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        // Copied into an immutable list, so changes to the caller's or Builder's list after
        // construction have no effect.
        this.restriction = Internal.immutableCopyOf("restriction", restriction);
        this.start = start;
        this.end = end;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof SalePeriod)) {
            return false;
        } else {
            SalePeriod o = (SalePeriod) other;
            // Compares the unknown bytes first, then the list element by element, then the two
            // dates, where null matches only null.
            return !this.unknownFields().equals(o.unknownFields()) ? false : (!this.restriction.equals(o.restriction) ? false : (!Internal.equals(this.start, o.start) ? false : Internal.equals(this.end, o.end)));
        }
    }

    public int hashCode() {
        // Cached in the inherited hashCode field, where 0 doubles as not computed, so a true hash
        // of 0 is recomputed on each call.
        int result = this.hashCode;
        if (result == 0) {
            result = this.unknownFields().hashCode();
            result = result * 37 + this.restriction.hashCode();
            result = result * 37 + (this.start != null ? this.start.hashCode() : 0);
            result = result * 37 + (this.end != null ? this.end.hashCode() : 0);
            this.hashCode = result;
        }

        return result;
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        // Mutable copy of the list, so Builder edits, including the in-place element replacement
        // done by redact, leave this message intact.
        builder.restriction = Internal.copyOf("restriction", this.restriction);
        builder.start = this.start;
        builder.end = this.end;
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (!this.restriction.isEmpty()) {
            builder.append(", restriction=").append(this.restriction);
        }

        if (this.start != null) {
            builder.append(", start=").append(this.start);
        }

        if (this.end != null) {
            builder.append(", end=").append(this.end);
        }

        // With only start set, ", start=..." has its leading two characters replaced to give
        // "SalePeriod{start=...}"; with nothing set the result is "SalePeriod{}".
        return builder.replace(0, 2, "SalePeriod{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<SalePeriod, Builder> {
        public List<Restriction> restriction;
        public Date start;
        public Date end;

        public Builder() {
            this.restriction = Internal.newMutableList();
        }

        /**
         * Null elements are rejected here; the list is stored by reference until build copies it.
         */
        public Builder restriction(List<Restriction> restriction) {
            Internal.checkElementsNotNull(restriction);
            this.restriction = restriction;
            return this;
        }

        public Builder start(Date start) {
            this.start = start;
            return this;
        }

        public Builder end(Date end) {
            this.end = end;
            return this;
        }

        public SalePeriod build() {
            return new SalePeriod(this.restriction, this.start, this.end, this.buildUnknownFields());
        }
    }

    private static final class ProtoAdapter_SalePeriod extends ProtoAdapter<SalePeriod> {
        public ProtoAdapter_SalePeriod() {
            super(FieldEncoding.LENGTH_DELIMITED, SalePeriod.class);
        }

        public int encodedSize(SalePeriod value) {
            // Each Restriction entry adds its own tag, length prefix and body size, and a null
            // date adds nothing. The total must match what encode writes.
            return Restriction.ADAPTER.asRepeated().encodedSizeWithTag(1, value.restriction) + Date.ADAPTER.encodedSizeWithTag(2, value.start) + Date.ADAPTER.encodedSizeWithTag(3, value.end) + value.unknownFields().size();
        }

        public void encode(ProtoWriter writer, SalePeriod value) throws IOException {
            Restriction.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.restriction);
            Date.ADAPTER.encodeWithTag(writer, 2, value.start);
            Date.ADAPTER.encodeWithTag(writer, 3, value.end);
            writer.writeBytes(value.unknownFields());
        }

        public SalePeriod decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();

            // The token ties this read to its length prefix, and endMessage checks that the body
            // was fully consumed.
            long token = reader.beginMessage();

            while (true) {
                int tag = reader.nextTag();
                if (tag == -1) {
                    reader.endMessage(token);
                    return builder.build();
                }

                switch (tag) {
                    case 1:
                        // Each nested Restriction is decoded by its own adapter over its
                        // length-delimited slice and then appended.
                        builder.restriction.add(Restriction.ADAPTER.decode(reader));
                        break;
                    case 2:
                        // A repeated start tag replaces the earlier Date, and the same holds for
                        // end.
                        builder.start(Date.ADAPTER.decode(reader));
                        break;
                    case 3:
                        builder.end(Date.ADAPTER.decode(reader));
                        break;
                    default:
                        // Unrecognised tags are read raw by their wire encoding and stored for
                        // re-encoding.
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
                }
            }
        }

        public SalePeriod redact(SalePeriod value) {
            Builder builder = value.newBuilder();
            // Internal.redactElements returns nothing, so it rewrites the Builder's list in place
            // with each element's redacted form. That list is the copy made by newBuilder.
            Internal.redactElements(builder.restriction, Restriction.ADAPTER);
            // Null dates are skipped, so the Date adapter's redact is only given a present
            // message.
            if (builder.start != null) {
                builder.start = Date.ADAPTER.redact(builder.start);
            }

            if (builder.end != null) {
                builder.end = Date.ADAPTER.redact(builder.end);
            }

            // Unknown fields are dropped last, after the nested messages have had theirs removed.
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
