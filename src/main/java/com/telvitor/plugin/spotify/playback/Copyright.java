/*
 * An immutable protobuf message pairing an optional Type enum (tag 1, numbers 0 and 1) with
 * optional text (tag 2). The nested Builder holds the fields and the private adapter serializes
 * them. Tag 1 is decoded through the enum's own adapter. That adapter maps wire numbers through
 * Type.fromValue. A number outside the enum raises EnumConstantNotFoundException, which decode
 * catches and stores as a raw varint unknown field, so type stays unset. equals, hashCode and
 * toString cover type and text.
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

import okio.ByteString;

public final class Copyright extends Message<Copyright, Copyright.Builder> {
  public static final ProtoAdapter<Copyright> COPYRIGHT_ADAPTER = new ProtoAdapter_Copyright();

  private static final long serialVersionUID = 0L;

  /**
   * Field 1. It is null when the tag was absent, and also when its only value was outside the
   * enum.
   */
  public final Copyright.Type type;

  /**
   * Field 2. It is null when absent.
   */
  public final String text;

  static {
    Copyright.Type type = Copyright.Type.P;
  }

  public Copyright(Copyright.Type type, String text, ByteString unknownFields) {
    super(COPYRIGHT_ADAPTER, unknownFields);
    this.type = type;
    this.text = text;
  }

  @Override public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Copyright)) return false;
    Copyright o = (Copyright) other;
    return b().equals(o.b())
        && Internal.b(type, o.type)
        && Internal.b(text, o.text);
  }

  @Override public int hashCode() {
    int result = d;
    if (result == 0) {
      result = b().hashCode();
      result = result * 37 + (type != null ? type.hashCode() : 0);
      result = result * 37 + (text != null ? text.hashCode() : 0);
      d = result;
    }
    return result;
  }

  @Override public String toString() {
    StringBuilder builder = new StringBuilder();
    if (type != null) builder.append(", type=").append(type);
    if (text != null) builder.append(", text=").append(text);
    return builder.replace(0, 2, "Copyright{").append('}').toString();
  }

  /**
   * Each constant carries the number written on the wire: P is 0 and C is 1. Decoding depends on
   * fromValue matching these numbers.
   */
  public enum Type implements WireEnum {
    P(0),

    C(1);

    public static final ProtoAdapter<Copyright.Type> ADAPTER = new ProtoAdapter_Type();

    private final int value;

    Type(int value) {
      this.value = value;
    }

    /**
     * Return the constant for {@code value} or null.
     */
    public static Copyright.Type fromValue(int value) {
      // The switch must list every constant. A constant added without its own case would decode as
      // null.
      switch (value) {
        case 0: return P;
        case 1: return C;
        default: return null;
      }
    }

    @Override
    public int getValue() {
      return value;
    }

    private static final class ProtoAdapter_Type extends EnumAdapter<Copyright.Type> {
      ProtoAdapter_Type() {
        super(Copyright.Type.class);
      }

      @Override
      protected Copyright.Type fromValue(int value) {
        // The adapter relies on the enum's own lookup, so fromValue is the single place that maps
        // wire numbers to constants.
        return Copyright.Type.fromValue(value);
      }
    }
  }

  private static final class ProtoAdapter_Copyright extends ProtoAdapter<Copyright> {
    public ProtoAdapter_Copyright() {
      super(FieldEncoding.LENGTH_DELIMITED, Copyright.class);
    }

    @Override
    public int b(Copyright value) {
      // A null type or text adds nothing to the size. The total must match what encode writes
      // below.
      return Copyright.Type.ADAPTER.encodedSizeWithTag(1, value.type)
          + ProtoAdapter.STRING.encodedSizeWithTag(2, value.text)
          + value.b().e();
    }

    @Override
    public void encode(ProtoWriter writer, Copyright value) {
      Copyright.Type.ADAPTER.encodeWithTag(writer, 1, value.type);
      ProtoAdapter.STRING.encodeWithTag(writer, 2, value.text);
      writer.writeBytes(value.b());
    }

    @Override
    public Copyright decode(ProtoReader reader) {
      Builder builder = new Builder();
      long token = reader.a();
      for (int tag; (tag = reader.b()) != -1;) {
        switch (tag) {
          case 1:
            // If tag 1 carries 5, setType is skipped and 5 is recorded as an unknown varint under
            // tag 1. The number is kept instead of being lost, and type remains null or keeps the
            // value set earlier.
            try {
              builder.setType(Copyright.Type.ADAPTER.decode(reader));
            } catch (ProtoAdapter.EnumConstantNotFoundException e) {
              builder.addUnknownField(tag, FieldEncoding.VARINT, (long) e.value);
            }
            break;
          // A repeated tag 2 overwrites the text decoded earlier.
          case 2: builder.setText(ProtoAdapter.STRING.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.c();
            // Any other tag is read with the raw adapter for its encoding, so the reader moves
            // past its bytes.
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      return builder.b();
    }
  }

  public static final class Builder extends Message.Builder<Copyright, Builder> {
    public Copyright.Type type;

    public String text;

    /**
     * Decode calls this only with constants the enum adapter recognised.
     */
    public Builder setType(Copyright.Type type) {
      this.type = type;
      return this;
    }

    public Builder setText(String text) {
      this.text = text;
      return this;
    }

    /**
     * Builds the message from the fields set so far. Fields that were never set stay null.
     */
    public Copyright b() {
      return new Copyright(type, text, super.a());
    }
  }
}
