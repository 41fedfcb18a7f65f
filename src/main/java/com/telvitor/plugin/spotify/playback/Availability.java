/*
 * An immutable protobuf message with two fields: a repeated list of strings (tag 1) and an
 * optional nested Date (tag 2). It is assembled through the nested Builder and serialized by the
 * private adapter. Decoding reads tags until the reader returns -1, appending each tag 1 string to
 * the builder's list and handing tag 2 to the Date adapter. Any other tag goes to addUnknownField
 * rather than being dropped. equals, hashCode and toString all cover the same two fields.
 */
package com.telvitor.plugin.spotify.playback;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.internal.Internal;

import java.util.List;

import okio.ByteString;

public final class Availability extends Message<Availability, Availability.Builder> {
  public static final ProtoAdapter<Availability> AVAILABILITY_ADAPTER = new ProtoAdapter_Availability();

  private static final long serialVersionUID = 0L;

  /**
   * Field 1. Decode appends one string for each tag 1 it meets, so the list keeps the order the
   * strings had on the wire.
   */
  public final List<String> catalogue_str;

  /**
   * Field 2. It is null when tag 2 never appears; toString then skips it and hashCode adds 0 for
   * it.
   */
  public final Date start;

  public Availability(List<String> catalogue_str, Date start, ByteString unknownFields) {
    super(AVAILABILITY_ADAPTER, unknownFields);
    this.catalogue_str = Internal.a("catalogue_str", catalogue_str);
    this.start = start;
  }

  @Override public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Availability)) return false;
    Availability o = (Availability) other;
    return b().equals(o.b())
        && catalogue_str.equals(o.catalogue_str)
        && Internal.b(start, o.start);
  }

  @Override public int hashCode() {
    // A nonzero stored value is returned as is. Zero means the hash still has to be computed with
    // multiplier 37 and stored, so a message whose real hash is 0 gets recomputed on every call.
    int result = d;
    if (result == 0) {
      result = b().hashCode();
      result = result * 37 + catalogue_str.hashCode();
      result = result * 37 + (start != null ? start.hashCode() : 0);
      d = result;
    }
    return result;
  }

  @Override public String toString() {
    StringBuilder builder = new StringBuilder();
    if (!catalogue_str.isEmpty()) builder.append(", catalogue_str=").append(catalogue_str);
    if (start != null) builder.append(", start=").append(start);
    // Every appended part starts with ", ", so replacing the first two characters swaps that
    // separator for the prefix. With only start set this gives "Availability{start=...}". With
    // nothing set, replace on the empty builder gives "Availability{}".
    return builder.replace(0, 2, "Availability{").append('}').toString();
  }

  private static final class ProtoAdapter_Availability extends ProtoAdapter<Availability> {
    public ProtoAdapter_Availability() {
      super(FieldEncoding.LENGTH_DELIMITED, Availability.class);
    }

    @Override
    public int b(Availability value) {
      // The size is the sum of each field's tagged size plus the trailing bytes that encode writes
      // last, so it must change in step with encode.
      return ProtoAdapter.STRING.a().encodedSizeWithTag(1, value.catalogue_str)
          + Date.DATE_ADAPTER.encodedSizeWithTag(2, value.start)
          + value.b().e();
    }

    @Override
    public void encode(ProtoWriter writer, Availability value) {
      ProtoAdapter.STRING.a().encodeWithTag(writer, 1, value.catalogue_str);
      Date.DATE_ADAPTER.encodeWithTag(writer, 2, value.start);
      writer.writeBytes(value.b());
    }

    @Override
    public Availability decode(ProtoReader reader) {
      Builder builder = new Builder();
      long token = reader.a();
      // A tag that appears more than once is handled each time it appears: tag 1 keeps adding to
      // the list, and tag 2 replaces the earlier start.
      for (int tag; (tag = reader.b()) != -1;) {
        switch (tag) {
          case 1: builder.catalogue_str.add(ProtoAdapter.STRING.decode(reader)); break;
          case 2: builder.setStart(Date.DATE_ADAPTER.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.c();
            // An unrecognised tag is read with the raw adapter for its wire encoding, which
            // consumes exactly its bytes and keeps the loop aligned on the next tag.
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      // The token taken before the loop must be passed back here to close this nested message.
      reader.endMessage(token);
      return builder.b();
    }
  }

  public static final class Builder extends Message.Builder<Availability, Builder> {
    /**
     * This list is mutable so decode can append to it. It is the list handed to the constructor in
     * the build method below.
     */
    public List<String> catalogue_str;

    public Date start;

    public Builder() {
      catalogue_str = Internal.a();
    }

    public Builder setStart(Date start) {
      this.start = start;
      return this;
    }

    public Availability b() {
      return new Availability(catalogue_str, start, super.a());
    }
  }
}
