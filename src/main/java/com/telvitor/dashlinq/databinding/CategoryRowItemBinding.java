/*
 * Abstract base for the category_row_item binding that holds the nine row views and seven
 * variables: active item, enabled, display playing, caching progress, item, icon size and
 * illuminated text. A concrete subclass implements the setters, which store into the protected
 * fields that the getters return. The static inflate and bind overloads resolve the binding
 * through ViewDataBinding with R.layout.category_row_item.
 */
package com.telvitor.dashlinq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.telvitor.customElements.FontTextView;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.customElements.CircleProgressBar;
import com.telvitor.utils.Size;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class CategoryRowItemBinding extends ViewDataBinding {
  protected CategoryRowItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout background, CircleImageView cover, CircleProgressBar customProgressPlaying,
      FontTextView description, FontTextView duration, LinearLayout extendedDescription,
      ImageView playingView, FontTextView position, FontTextView title) {
    // _localFieldCount tells ViewDataBinding how many observed fields the subclass tracks.
    super(_bindingComponent, _root, _localFieldCount);
    this.background = background;
    this.cover = cover;
    this.customProgressPlaying = customProgressPlaying;
    this.description = description;
    this.duration = duration;
    this.extendedDescription = extendedDescription;
    this.playingView = playingView;
    this.position = position;
    this.title = title;
  }

  /**
   * Each setter's implementation must write the matching protected field, because the getters read
   * those fields directly.
   */
  public abstract void setActiveItem(boolean activeItem);

  public abstract void setEnabled(boolean enabled);

  public abstract void setIsDisplayPlaying(boolean isDisplayPlaying);

  public abstract void setCachingProgress(int cachingProgress);

  public abstract void setItem(@Nullable IUICategoryItem item);

  public abstract void setIconSize(@Nullable Size iconSize);

  public abstract void setIlluminatedText(@Nullable String illuminatedText);

  /**
   * Before any setter runs, the boolean getters return false, getCachingProgress returns 0 and the
   * object getters return null.
   */
  public boolean getActiveItem() {
    return mActiveItem;
  }

  public boolean getEnabled() {
    return mEnabled;
  }

  public boolean getIsDisplayPlaying() {
    return mIsDisplayPlaying;
  }

  public int getCachingProgress() {
    return mCachingProgress;
  }

  @Nullable
  public IUICategoryItem getItem() {
    return mItem;
  }

  @Nullable
  public Size getIconSize() {
    return mIconSize;
  }

  @Nullable
  public String getIlluminatedText() {
    return mIlluminatedText;
  }

  public static CategoryRowItemBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    // The overloads without a component use DataBindingUtil.getDefaultComponent() and forward to
    // the component-taking variants.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CategoryRowItemBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object bindingComponent) {
    // Inflates category_row_item into root, attaching it only when attachToRoot is true.
    return ViewDataBinding.<CategoryRowItemBinding>inflateInternal(inflater, R.layout.category_row_item, root, attachToRoot, bindingComponent);
  }

  public static CategoryRowItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CategoryRowItemBinding inflate(LayoutInflater inflater, Object bindingComponent) {
    // With a null parent, the row's root is inflated without parent layout parameters and is left
    // unattached.
    return ViewDataBinding.<CategoryRowItemBinding>inflateInternal(inflater, R.layout.category_row_item, null, false, bindingComponent);
  }

  public static CategoryRowItemBinding bind(View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CategoryRowItemBinding bind(View view, Object bindingComponent) {
    // The view must be the root of a category_row_item, because the result is cast to this type.
    return (CategoryRowItemBinding)bind(bindingComponent, view, R.layout.category_row_item);
  }

  /**
   * The view fields are final and are set once from the constructor arguments.
   */
  @NonNull
  public final ConstraintLayout background;

  @NonNull
  public final CircleImageView cover;

  @NonNull
  public final CircleProgressBar customProgressPlaying;

  @NonNull
  public final FontTextView description;

  @NonNull
  public final FontTextView duration;

  @NonNull
  public final LinearLayout extendedDescription;

  @NonNull
  public final ImageView playingView;

  @NonNull
  public final FontTextView position;

  @NonNull
  public final FontTextView title;

  /**
   * The primitive variables keep Java defaults (false, 0) until their setters run.
   */
  protected boolean mActiveItem;

  protected boolean mEnabled;

  protected boolean mIsDisplayPlaying;

  protected int mCachingProgress;

  @Nullable
  protected IUICategoryItem mItem;

  @Nullable
  protected Size mIconSize;

  @Nullable
  protected String mIlluminatedText;
}
