/*
 * Provides the typed handle for the category_grid_item layout. It exposes public fields for the
 * description, icon and title views and three bindable variables (item, icon size and active flag)
 * whose setters a subclass implements. Static helpers either inflate the layout or attach to an
 * existing view tree.
 */
package com.telvitor.dashlinq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.telvitor.dashlinq.R;

public abstract class CategoryGridItemBinding extends ViewDataBinding {
    /**
     * The bindable variables are held here but written only by subclass setters; the getters
     * return them as stored, which is null or false until set.
     */
    @Bindable
    protected com.telvitor.dashlinq.ui.browse.model.IUICategoryItem mItem;
    @NonNull
    public final com.telvitor.customElements.FontTextView description;
    @NonNull
    public final android.widget.ImageView icon;
    @NonNull
    public final com.telvitor.customElements.FontTextView title;
    @Bindable
    protected com.telvitor.utils.Size mIconSize;
    @Bindable
    protected boolean mActiveItem;

    /**
     * The local field count is forwarded to the base class and sets how many observable fields a
     * subclass can track.
     */
    protected CategoryGridItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                      com.telvitor.customElements.FontTextView description,
                                      android.widget.ImageView icon,
                                      com.telvitor.customElements.FontTextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.description = description;
        this.icon = icon;
        this.title = title;
    }

    public abstract void setItem(@Nullable com.telvitor.dashlinq.ui.browse.model.IUICategoryItem Item);

    public com.telvitor.dashlinq.ui.browse.model.IUICategoryItem getItem() {
        return mItem;
    }

    public abstract void setIconSize(@Nullable com.telvitor.utils.Size IconSize);

    public com.telvitor.utils.Size getIconSize() {
        return mIconSize;
    }

    public abstract void setActiveItem(boolean ActiveItem);

    public boolean getActiveItem() {
        return mActiveItem;
    }

    @NonNull
    public static CategoryGridItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Overloads without a component pass DataBindingUtil.getDefaultComponent(). Every inflate and bind path here
        // uses R.layout.category_grid_item.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CategoryGridItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates without a parent and without attaching, so no parent layout params are applied to
     * the new root.
     */
    @NonNull
    @Deprecated
    public static CategoryGridItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.inflateInternal(inflater, R.layout.category_grid_item
                , null, false, component);
    }

    /**
     * Wraps an already inflated view tree instead of inflating a new one.
     */
    @NonNull
    public static CategoryGridItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static CategoryGridItemBinding bind(@NonNull View view, @Nullable Object component) {
        // The base-class result is cast to this type, so the view must be the root of
        // category_grid_item.
        return (CategoryGridItemBinding) ViewDataBinding.bind(component, view, R.layout.category_grid_item);
    }

    /**
     * The three-argument inflate delegates here; with attachToRoot true, the new root is added to
     * root.
     */
    @NonNull
    @Deprecated
    public static CategoryGridItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.inflateInternal(inflater, R.layout.category_grid_item
                , root, attachToRoot, component);
    }
}
