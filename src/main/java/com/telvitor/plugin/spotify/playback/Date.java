/*
 * An immutable protobuf message holding five optional Integer parts: year, month, day, hour and
 * minute, on tags 1 to 5. Every part is sized, encoded and decoded through the same integer
 * adapter, ProtoAdapter.e. Decoding sets each part through its builder setter, so if a tag
 * repeats, the last value read wins. No part is range-checked anywhere in the code: a month of 13
 * or a negative minute passes through unchanged. Availability uses this message for its start
 * field.
 */
package com.telvitor.plugin.spotify.playback;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.internal.Internal;

import okio.ByteString;

public final class Date extends Message<Date, Date.Builder> {
  public static final ProtoAdapter<Date> DATE_ADAPTER = new ProtoAdapter_Date();

  static {
    Integer.valueOf(0);
    Integer.valueOf(0);
    Integer.valueOf(0);
    Integer.valueOf(0);
    Integer.valueOf(0);
  }

  private static final long serialVersionUID = 0L;

  /**
   * Each of the five parts is null when its tag was absent. hashCode and toString treat a null
   * part as missing.
   */
  public final Integer year;

  public final Integer month;

  public final Integer day;

  public final Integer hour;

  public final Integer minute;

  public Date(Integer year, Integer month, Integer day, Integer hour, Integer minute,
      ByteString unknownFields) {
    super(DATE_ADAPTER, unknownFields);
    this.year = year;
    this.month = month;
    this.day = day;
    this.hour = hour;
    this.minute = minute;
  }

  @Override public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Date)) return false;
    Date o = (Date) other;
    // Two dates are equal only if all five parts compare equal, on top of the comparison before
    // them.
    return b().equals(o.b())
        && Internal.b(year, o.year)
        && Internal.b(month, o.month)
        && Internal.b(day, o.day)
        && Internal.b(hour, o.hour)
        && Internal.b(minute, o.minute);
  }

  @Override public int hashCode() {
    // A zero stored value triggers a fresh computation. The five parts are folded in tag order
    // with multiplier 37, and the result is stored for later calls.
    int result = d;
    if (result == 0) {
      result = b().hashCode();
      result = result * 37 + (year != null ? year.hashCode() : 0);
      result = result * 37 + (month != null ? month.hashCode() : 0);
      result = result * 37 + (day != null ? day.hashCode() : 0);
      result = result * 37 + (hour != null ? hour.hashCode() : 0);
      // A null minute and a minute of 0 both add 0 in this step, so two dates that differ only in
      // that way share a hash. equals still tells them apart.
      result = result * 37 + (minute != null ? minute.hashCode() : 0);
      d = result;
    }
    return result;
  }

  @Override public String toString() {
    StringBuilder builder = new StringBuilder();
    if (year != null) builder.append(", year=").append(year);
    if (month != null) builder.append(", month=").append(month);
    if (day != null) builder.append(", day=").append(day);
    if (hour != null) builder.append(", hour=").append(hour);
    if (minute != null) builder.append(", minute=").append(minute);
    // The leading ", " of the first present part is replaced by the prefix. For example, only
    // day=5 gives "Date{day=5}", and no parts gives "Date{}".
    return builder.replace(0, 2, "Date{").append('}').toString();
  }

  private static final class ProtoAdapter_Date extends ProtoAdapter<Date> {
    public ProtoAdapter_Date() {
      super(FieldEncoding.LENGTH_DELIMITED, Date.class);
    }

    @Override
    public int b(Date value) {
      // Each null part adds nothing. The total must stay in step with the five writes in encode.
      return ProtoAdapter.e.encodedSizeWithTag(1, value.year)
          + ProtoAdapter.e.encodedSizeWithTag(2, value.month)
          + ProtoAdapter.e.encodedSizeWithTag(3, value.day)
          + ProtoAdapter.e.encodedSizeWithTag(4, value.hour)
          + ProtoAdapter.e.encodedSizeWithTag(5, value.minute)
          + value.b().e();
    }

    @Override
    public void encode(ProtoWriter writer, Date value) {
      // Parts are written in tag order, 1 to 5. The decode loop does not depend on this order,
      // because it dispatches on each tag as it comes.
      ProtoAdapter.e.encodeWithTag(writer, 1, value.year);
      ProtoAdapter.e.encodeWithTag(writer, 2, value.month);
      ProtoAdapter.e.encodeWithTag(writer, 3, value.day);
      ProtoAdapter.e.encodeWithTag(writer, 4, value.hour);
      ProtoAdapter.e.encodeWithTag(writer, 5, value.minute);
      writer.writeBytes(value.b());
    }

    @Override
    public Date decode(ProtoReader reader) {
      Builder builder = new Builder();
      long token = reader.a();
      // The loop stops when the reader returns -1. Parts whose tags never appear stay null in the
      // builder.
      for (int tag; (tag = reader.b()) != -1;) {
        switch (tag) {
          case 1: builder.setYear(ProtoAdapter.e.decode(reader)); break;
          case 2: builder.setMonth(ProtoAdapter.e.decode(reader)); break;
          case 3: builder.setDay(ProtoAdapter.e.decode(reader)); break;
          case 4: builder.setHour(ProtoAdapter.e.decode(reader)); break;
          case 5: builder.setMinute(ProtoAdapter.e.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.c();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            // Unknown tags are kept through addUnknownField instead of stopping the decode.
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      // The token taken before the loop has to be returned here to close the nested message.
      reader.endMessage(token);
      return builder.b();
    }
  }

  /**
   * There is no constructor because every part is a plain nullable Integer; no list needs to be
   * created before decoding.
   */
  public static final class Builder extends Message.Builder<Date, Builder> {
    public Integer year;

    public Integer month;

    public Integer day;

    public Integer hour;

    public Integer minute;

    public Builder setYear(Integer year) {
      this.year = year;
      return this;
    }

    public Builder setMonth(Integer month) {
      this.month = month;
      return this;
    }

    public Builder setDay(Integer day) {
      this.day = day;
      return this;
    }

    public Builder setHour(Integer hour) {
      this.hour = hour;
      return this;
    }

    public Builder setMinute(Integer minute) {
      this.minute = minute;
      return this;
    }

    /**
     * Builds the message from the five parts, whether or not each was set.
     */
    public Date b() {
      return new Date(year, month, day, hour, minute, super.a());
    }
  }
}
