/*
 * Declares the typed binding for the category artist item layout. The layout wraps an included
 * category row binding (holder) and has album cover, title and description view fields, along with
 * six bindable values. The base constructor registers holder with setContainedBinding, so the
 * parent binding can drive and rebind it, and the subclass forwards active, enabled and item state
 * into holder. Static inflate and bind methods create or attach the binding for
 * R.layout.category_artist_item, and the getters read the stored fields.
 */
package com.telvitor.dashlinq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.telvitor.customElements.FontTextView;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;

public abstract class CategoryArtistItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView albumCover1;

  @NonNull
  public final ImageView albumCover2;

  @NonNull
  public final ImageView albumCover3;

  @NonNull
  public final FontTextView description;

  /**
   * The included layout's own binding rather than a view; state set on it reaches that layout's
   * views through its own setters.
   */
  @NonNull
  public final CategoryRowItemBinding holder;

  @NonNull
  public final FontTextView title;

  /**
   * Primitive booleans, so they default to false and can never hold null.
   */
  @Bindable
  protected boolean mActiveItem;

  @Bindable
  protected IUICategoryItem mAlbum1;

  @Bindable
  protected IUICategoryItem mAlbum2;

  @Bindable
  protected IUICategoryItem mAlbum3;

  @Bindable
  protected boolean mEnabled;

  @Bindable
  protected IUICategoryItem mItem;

  /**
   * Receives the views and holder that the subclass mapped from the inflated hierarchy. holder
   * must be assigned before setContainedBinding is called, because that call reads the field.
   */
  protected CategoryArtistItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView albumCover1, ImageView albumCover2, ImageView albumCover3, FontTextView description,
      CategoryRowItemBinding holder, FontTextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.albumCover1 = albumCover1;
    this.albumCover2 = albumCover2;
    this.albumCover3 = albumCover3;
    this.description = description;
    this.holder = holder;
    setContainedBinding(this.holder);
    this.title = title;
  }

  public abstract void setActiveItem(boolean activeItem);

  public boolean getActiveItem() {
    return mActiveItem;
  }

  public abstract void setAlbum1(@Nullable IUICategoryItem album1);

  @Nullable
  public IUICategoryItem getAlbum1() {
    return mAlbum1;
  }

  public abstract void setAlbum2(@Nullable IUICategoryItem album2);

  @Nullable
  public IUICategoryItem getAlbum2() {
    return mAlbum2;
  }

  public abstract void setAlbum3(@Nullable IUICategoryItem album3);

  @Nullable
  public IUICategoryItem getAlbum3() {
    return mAlbum3;
  }

  public abstract void setEnabled(boolean enabled);

  public boolean getEnabled() {
    return mEnabled;
  }

  public abstract void setItem(@Nullable IUICategoryItem item);

  @Nullable
  public IUICategoryItem getItem() {
    return mItem;
  }

  @NonNull
  public static CategoryArtistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static CategoryArtistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates category_artist_item under root and attaches it only when attachToRoot is true.
    return ViewDataBinding.<CategoryArtistItemBinding>inflateInternal(inflater, R.layout.category_artist_item, root, attachToRoot, component);
  }

  @NonNull
  public static CategoryArtistItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static CategoryArtistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates detached with no parent, which leaves attachment to the caller.
    return ViewDataBinding.<CategoryArtistItemBinding>inflateInternal(inflater, R.layout.category_artist_item, null, false, component);
  }

  public static CategoryArtistItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CategoryArtistItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for views inflated from category_artist_item.
    return (CategoryArtistItemBinding)bind(component, view, R.layout.category_artist_item);
  }
}
