/*
 * An immutable protobuf message describing a numbered, optionally named group of Track messages.
 * It has an Integer on tag 1, a String on tag 2 and a repeated Track list on tag 3. Decoding sets
 * number and name through setters, so the last occurrence wins, and appends each tag 3 Track to
 * the builder's list in wire order. Other tags go to addUnknownField. equals, hashCode and
 * toString each cover all three fields.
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

public final class Disc extends Message<Disc, Disc.Builder> {
  public static final ProtoAdapter<Disc> DISC_ADAPTER = new ProtoAdapter_Disc();

  static {
    Integer.valueOf(0);
  }

  private static final long serialVersionUID = 0L;

  /**
   * Field 1. It is null when absent, and no range is enforced on it.
   */
  public final Integer number;

  public final String name;

  /**
   * Field 3. Each Track is decoded from its own tag 3 entry, so the list order follows the wire.
   */
  public final List<Track> track;

  public Disc(Integer number, String name, List<Track> track, ByteString unknownFields) {
    super(DISC_ADAPTER, unknownFields);
    this.number = number;
    this.name = name;
    this.track = Internal.a("track", track);
  }

  @Override public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Disc)) return false;
    Disc o = (Disc) other;
    // Track lists are compared with List.equals, so the same tracks in a different order give
    // unequal discs.
    return b().equals(o.b())
        && Internal.b(number, o.number)
        && Internal.b(name, o.name)
        && track.equals(o.track);
  }

  @Override public int hashCode() {
    int result = d;
    if (result == 0) {
      result = b().hashCode();
      result = result * 37 + (number != null ? number.hashCode() : 0);
      result = result * 37 + (name != null ? name.hashCode() : 0);
      // This list hash is order-sensitive, in line with equals.
      result = result * 37 + track.hashCode();
      d = result;
    }
    return result;
  }

  @Override public String toString() {
    StringBuilder builder = new StringBuilder();
    if (number != null) builder.append(", number=").append(number);
    if (name != null) builder.append(", name=").append(name);
    if (!track.isEmpty()) builder.append(", track=").append(track);
    // With number 2 and no other fields set, the result is "Disc{number=2}", because the replace
    // swaps the leading ", " for the prefix.
    return builder.replace(0, 2, "Disc{").append('}').toString();
  }

  private static final class ProtoAdapter_Disc extends ProtoAdapter<Disc> {
    public ProtoAdapter_Disc() {
      super(FieldEncoding.LENGTH_DELIMITED, Disc.class);
    }

    @Override
    public int b(Disc value) {
      // An empty track list adds nothing to the size. This sum must stay in step with encode.
      return ProtoAdapter.e.encodedSizeWithTag(1, value.number)
          + ProtoAdapter.STRING.encodedSizeWithTag(2, value.name)
          + Track.ADAPTER.a().encodedSizeWithTag(3, value.track)
          + value.b().e();
    }

    @Override
    public void encode(ProtoWriter writer, Disc value) {
      ProtoAdapter.e.encodeWithTag(writer, 1, value.number);
      ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name);
      Track.ADAPTER.a().encodeWithTag(writer, 3, value.track);
      writer.writeBytes(value.b());
    }

    @Override
    public Disc decode(ProtoReader reader) {
      Builder builder = new Builder();
      long token = reader.a();
      for (int tag; (tag = reader.b()) != -1;) {
        switch (tag) {
          case 1: builder.setNumber(ProtoAdapter.e.decode(reader)); break;
          case 2: builder.setName(ProtoAdapter.STRING.decode(reader)); break;
          // Each tag 3 entry holds one Track, which is appended to the list created in the Builder
          // constructor.
          case 3: builder.track.add(Track.ADAPTER.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.c();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            // The raw adapter for the tag's encoding consumes the value of an unrecognised tag, so
            // decoding can continue.
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      return builder.b();
    }
  }

  public static final class Builder extends Message.Builder<Disc, Builder> {
    public Integer number;

    public String name;

    public List<Track> track;

    /**
     * The list must exist before decode calls add on it; a null field here would throw on the
     * first tag 3.
     */
    public Builder() {
      track = Internal.a();
    }

    public Builder setNumber(Integer number) {
      this.number = number;
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    /**
     * The builder's track list is handed to the message constructor as is.
     */
    public Disc b() {
      return new Disc(number, name, track, super.a());
    }
  }
}
