/*
 * An immutable protobuf message carrying an optional text (tag 1) and two repeated lists of nested
 * messages: Image (tag 2) and ImageGroup (tag 3). The Builder collects the fields and the private
 * adapter reads and writes them. During decoding, tag 1 goes through setText, so a later
 * occurrence overwrites an earlier one. Tags 2 and 3 each append one decoded element to their
 * builder list. Any other tag is passed to addUnknownField. equals, hashCode and toString each
 * cover all three fields.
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

public final class Biography extends Message<Biography, Biography.Builder> {
  public static final ProtoAdapter<Biography> BIOGRAPHY_ADAPTER = new ProtoAdapter_Biography();

  private static final long serialVersionUID = 0L;

  /**
   * Field 1. It is null when absent, and in that case hashCode adds 0 and toString omits it.
   */
  public final String text;

  /**
   * Field 2. Elements keep the order in which tag 2 entries were decoded.
   */
  public final List<Image> portrait;

  /**
   * Field 3. It is filled the same way as portrait, but with ImageGroup elements.
   */
  public final List<ImageGroup> portrait_group;

  public Biography(String text, List<Image> portrait, List<ImageGroup> portrait_group,
      ByteString unknownFields) {
    super(BIOGRAPHY_ADAPTER, unknownFields);
    this.text = text;
    this.portrait = Internal.a("portrait", portrait);
    this.portrait_group = Internal.a("portrait_group", portrait_group);
  }

  @Override public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Biography)) return false;
    Biography o = (Biography) other;
    // The lists are compared with List.equals, so the same images in a different order make two
    // biographies unequal.
    return b().equals(o.b())
        && Internal.b(text, o.text)
        && portrait.equals(o.portrait)
        && portrait_group.equals(o.portrait_group);
  }

  @Override public int hashCode() {
    int result = d;
    if (result == 0) {
      result = b().hashCode();
      result = result * 37 + (text != null ? text.hashCode() : 0);
      // List.hashCode depends on element order, which matches the order-sensitive list comparison
      // in equals.
      result = result * 37 + portrait.hashCode();
      result = result * 37 + portrait_group.hashCode();
      d = result;
    }
    return result;
  }

  @Override public String toString() {
    StringBuilder builder = new StringBuilder();
    if (text != null) builder.append(", text=").append(text);
    if (!portrait.isEmpty()) builder.append(", portrait=").append(portrait);
    if (!portrait_group.isEmpty()) builder.append(", portrait_group=").append(portrait_group);
    // Each part begins with ", " and the replace turns the first separator into the prefix. For
    // example, text only gives "Biography{text=...}", and no fields at all gives "Biography{}".
    return builder.replace(0, 2, "Biography{").append('}').toString();
  }

  private static final class ProtoAdapter_Biography extends ProtoAdapter<Biography> {
    public ProtoAdapter_Biography() {
      super(FieldEncoding.LENGTH_DELIMITED, Biography.class);
    }

    @Override
    public int b(Biography value) {
      // Each list contributes one tagged entry per element, and an empty list adds nothing. This
      // size must match what encode writes below.
      return ProtoAdapter.STRING.encodedSizeWithTag(1, value.text)
          + Image.ADAPTER.a().encodedSizeWithTag(2, value.portrait)
          + ImageGroup.ADAPTER.a().encodedSizeWithTag(3, value.portrait_group)
          + value.b().e();
    }

    @Override
    public void encode(ProtoWriter writer, Biography value) {
      ProtoAdapter.STRING.encodeWithTag(writer, 1, value.text);
      Image.ADAPTER.a().encodeWithTag(writer, 2, value.portrait);
      ImageGroup.ADAPTER.a().encodeWithTag(writer, 3, value.portrait_group);
      writer.writeBytes(value.b());
    }

    @Override
    public Biography decode(ProtoReader reader) {
      Builder builder = new Builder();
      long token = reader.a();
      for (int tag; (tag = reader.b()) != -1;) {
        switch (tag) {
          case 1: builder.setText(ProtoAdapter.STRING.decode(reader)); break;
          // Each tag 2 entry holds exactly one Image, so an image list arrives as many separate
          // tag 2 entries, each appended in turn.
          case 2: builder.portrait.add(Image.ADAPTER.decode(reader)); break;
          case 3: builder.portrait_group.add(ImageGroup.ADAPTER.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.c();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            // Unknown tags are decoded with the raw adapter for their encoding so the reader moves
            // past them, and they are kept on the builder.
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      return builder.b();
    }
  }

  public static final class Builder extends Message.Builder<Biography, Builder> {
    public String text;

    public List<Image> portrait;

    public List<ImageGroup> portrait_group;

    /**
     * Both lists are created here because decode calls add on them straight away; if either field
     * were null, the first tag 2 or 3 would throw a NullPointerException.
     */
    public Builder() {
      portrait = Internal.a();
      portrait_group = Internal.a();
    }

    public Builder setText(String text) {
      this.text = text;
      return this;
    }

    /**
     * The builder's lists are passed to the new message as they are.
     */
    public Biography b() {
      return new Biography(text, portrait, portrait_group, super.a());
    }
  }
}
