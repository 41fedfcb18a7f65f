/*
 * Immutable protobuf message on the Wire runtime that carries two country strings, a restriction
 * type and a repeated list of strings, plus any unrecognised bytes. Instances are made through the
 * constructors or the Builder. ProtoAdapter_Restriction converts between these objects and wire
 * format: decode fills a Builder tag by tag and then calls build, while encode and encodedSize
 * walk the same tags 2 to 5 in order and append the retained unknown bytes. The nested Type enum
 * has its own adapter, and numbers it cannot map are kept as unknown fields so that a decode and
 * re-encode round trip still writes them.
 */
package com.telvitor.plugin.spotify.impl.entity.metadata;

import com.squareup.wire.EnumAdapter;
import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireEnum;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import java.io.IOException;
import java.util.List;

import okio.ByteString;

public final class Restriction extends Message<Restriction, Restriction.Builder> {
    /**
     * Shared adapter, handed to the Message base class in the constructor and used by messages
     * that nest this one, such as the repeated field in SalePeriod.
     */
    public static final ProtoAdapter<Restriction> ADAPTER = new ProtoAdapter_Restriction();
    public static final Type DEFAULT_TYP = Type.STREAMING;
    public static final String DEFAULT_COUNTRIES_ALLOWED = "";
    public static final String DEFAULT_COUNTRIES_FORBIDDEN = "";
    private static final long serialVersionUID = 0L;
    @WireField(
            tag = 2,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String countries_allowed;
    @WireField(
            tag = 3,
            adapter = "com.squareup.wire.ProtoAdapter#STRING"
    )
    public final String countries_forbidden;
    @WireField(
            tag = 4,
            adapter = "entity.Restriction$Type#ADAPTER"
    )
    public final Type typ;
    /**
     * Each occurrence of tag 5 on the wire becomes one list element, in arrival order; the
     * constructor copies it into an immutable list, so after construction it is never null.
     */
    @WireField(
            tag = 5,
            adapter = "com.squareup.wire.ProtoAdapter#STRING",
            label = WireField.Label.REPEATED
    )
    public final List<String> catalogue_str;

    public Restriction(String countries_allowed, String countries_forbidden, Type typ, List<String> catalogue_str) {
        this(countries_allowed, countries_forbidden, typ, catalogue_str, ByteString.EMPTY);
    }

    /**
     * The list is copied into an immutable list, so later changes to the caller's list or a
     * Builder's list do not reach this message. The unknownFields bytes are kept for re-encoding.
     */
    public Restriction(String countries_allowed, String countries_forbidden, Type typ, List<String> catalogue_str, ByteString unknownFields) {
        super(ADAPTER, unknownFields);
        this.countries_allowed = countries_allowed;
        this.countries_forbidden = countries_forbidden;
        this.typ = typ;
        this.catalogue_str = Internal.immutableCopyOf("catalogue_str", catalogue_str);
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof Restriction)) {
            return false;
        } else {
            Restriction o = (Restriction) other;
            // Compares the unknown bytes first and then each field in tag order, returning false
            // at the first difference. Internal.equals lets null match only null, while the list
            // is compared element by element.
            return !this.unknownFields().equals(o.unknownFields()) ? false : (!Internal.equals(this.countries_allowed, o.countries_allowed) ? false : (!Internal.equals(this.countries_forbidden, o.countries_forbidden) ? false : (!Internal.equals(this.typ, o.typ) ? false : this.catalogue_str.equals(o.catalogue_str))));
        }
    }

    public int hashCode() {
        // The inherited hashCode field caches the result, and 0 means not yet computed, so a
        // message whose hash really is 0 is recomputed on each call. Each field is folded in with
        // multiplier 37, with null counting as 0.
        int result = this.hashCode;
        if (result == 0) {
            result = this.unknownFields().hashCode();
            result = result * 37 + (this.countries_allowed != null ? this.countries_allowed.hashCode() : 0);
            result = result * 37 + (this.countries_forbidden != null ? this.countries_forbidden.hashCode() : 0);
            result = result * 37 + (this.typ != null ? this.typ.hashCode() : 0);
            result = result * 37 + this.catalogue_str.hashCode();
            this.hashCode = result;
        }

        return result;
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.countries_allowed = this.countries_allowed;
        builder.countries_forbidden = this.countries_forbidden;
        builder.typ = this.typ;
        // Mutable copy, so edits made through the Builder do not touch this message's immutable
        // list.
        builder.catalogue_str = Internal.copyOf("catalogue_str", this.catalogue_str);
        // Carries the unknown fields across so that rebuilding keeps them.
        builder.addUnknownFields(this.unknownFields());
        return builder;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (this.countries_allowed != null) {
            builder.append(", countries_allowed=").append(this.countries_allowed);
        }

        if (this.countries_forbidden != null) {
            builder.append(", countries_forbidden=").append(this.countries_forbidden);
        }

        if (this.typ != null) {
            builder.append(", typ=").append(this.typ);
        }

        if (!this.catalogue_str.isEmpty()) {
            builder.append(", catalogue_str=").append(this.catalogue_str);
        }

        // Each present field is appended with a leading ", " and the first two characters are then
        // replaced by the type name. With only typ set, ", typ=STREAMING" becomes
        // "Restriction{typ=STREAMING}". With nothing set the buffer is empty, replace clamps the
        // end to 0, and the result is "Restriction{}".
        return builder.replace(0, 2, "Restriction{").append('}').toString();
    }

    public static final class Builder extends Message.Builder<Restriction, Builder> {
        public String countries_allowed;
        public String countries_forbidden;
        public Type typ;
        public List<String> catalogue_str;

        public Builder() {
            this.catalogue_str = Internal.newMutableList();
        }

        public Builder countries_allowed(String countries_allowed) {
            this.countries_allowed = countries_allowed;
            return this;
        }

        public Builder countries_forbidden(String countries_forbidden) {
            this.countries_forbidden = countries_forbidden;
            return this;
        }

        public Builder typ(Type typ) {
            this.typ = typ;
            return this;
        }

        /**
         * Rejects a list that contains null elements; the list itself is stored by reference and
         * is only copied when build runs.
         */
        public Builder catalogue_str(List<String> catalogue_str) {
            Internal.checkElementsNotNull(catalogue_str);
            this.catalogue_str = catalogue_str;
            return this;
        }

        public Restriction build() {
            // buildUnknownFields gathers the bytes added by addUnknownField during decoding or
            // copied in by newBuilder.
            return new Restriction(this.countries_allowed, this.countries_forbidden, this.typ, this.catalogue_str, this.buildUnknownFields());
        }
    }

    public static enum Type implements WireEnum {
        STREAMING(0);

        public static final ProtoAdapter<Type> ADAPTER = new ProtoAdapter_Type();
        private final int value;

        Type(int value1) {
            this.value = value1;
        }

        public static Type fromValue(int value1) {
            // Only wire value 0 maps to a constant; any other number yields null, which the enum
            // adapter turns into EnumConstantNotFoundException during decode.
            return value1 != 0 ? null : STREAMING;
        }

        public int getValue() {
            return this.value;
        }

        private static final class ProtoAdapter_Type extends EnumAdapter<Type> {
            ProtoAdapter_Type() {
                super(Type.class);
            }

            protected Type fromValue(int value) {
                return Type.fromValue(value);
            }
        }
    }

    private static final class ProtoAdapter_Restriction extends ProtoAdapter<Restriction> {
        public ProtoAdapter_Restriction() {
            super(FieldEncoding.LENGTH_DELIMITED, Restriction.class);
        }

        public int encodedSize(Restriction value) {
            // Must equal the number of bytes encode writes. Tagged sizes count zero for a null
            // field, and the repeated adapter sums one tagged entry per list element.
            return STRING.encodedSizeWithTag(2, value.countries_allowed) + STRING.encodedSizeWithTag(3, value.countries_forbidden) + Type.ADAPTER.encodedSizeWithTag(4, value.typ) + STRING.asRepeated().encodedSizeWithTag(5, value.catalogue_str) + value.unknownFields().size();
        }

        public void encode(ProtoWriter writer, Restriction value) throws IOException {
            STRING.encodeWithTag(writer, 2, value.countries_allowed);
            STRING.encodeWithTag(writer, 3, value.countries_forbidden);
            Type.ADAPTER.encodeWithTag(writer, 4, value.typ);
            STRING.asRepeated().encodeWithTag(writer, 5, value.catalogue_str);
            // Unknown fields, including unrecognised enum numbers caught in decode, are written
            // after all known tags, so their original position relative to known fields is not
            // kept.
            writer.writeBytes(value.unknownFields());
        }

        public Restriction decode(ProtoReader reader) throws IOException {
            Builder builder = new Builder();

            // beginMessage returns a token that endMessage needs in order to confirm the whole
            // length-delimited body was consumed, so the two must stay paired around the loop.
            long token = reader.beginMessage();

            while (true) {
                int tag = reader.nextTag();
                // nextTag returns -1 once the message body is exhausted.
                if (tag == -1) {
                    reader.endMessage(token);
                    return builder.build();
                }

                switch (tag) {
                    case 2:
                        // A scalar tag seen more than once keeps its last value.
                        builder.countries_allowed(STRING.decode(reader));
                        break;
                    case 3:
                        builder.countries_forbidden(STRING.decode(reader));
                        break;
                    case 4:
                        // For example, a typ varint of 3 makes Type.fromValue(3) return null and
                        // the adapter throw. The catch then records tag 4 with value 3 as an
                        // unknown varint, and encode later writes it back unchanged.
                        try {
                            builder.typ(Type.ADAPTER.decode(reader));
                        } catch (EnumConstantNotFoundException e) {
                            // Unknown enum values are kept as unknown fields
                            builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
                        }
                        break;
                    case 5:
                        // Appends straight to the Builder's list, so repeated occurrences
                        // accumulate instead of replacing each other.
                        builder.catalogue_str.add(STRING.decode(reader));
                        break;
                    default:
                        // Any other tag is read raw according to its wire encoding and kept, so
                        // fields this class does not declare survive a round trip.
                        FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                        builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
                }
            }
        }

        public Restriction redact(Restriction value) {
            // Redaction here only drops unknown fields, because no field is a nested message. The
            // result is a new instance and value itself is unchanged.
            Builder builder = value.newBuilder();
            builder.clearUnknownFields();
            return builder.build();
        }
    }
}
