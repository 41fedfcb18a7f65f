/*
 * Declares the binding for a spinner item layout: it holds the root background, an icon view and a
 * title view, plus the bound spinner item that a subclass assigns through setItem. The static
 * inflate and bind methods create an instance for the custom_spinner_item_layout resource. The
 * non-deprecated overloads pass the default binding component to the deprecated ones that take it
 * explicitly.
 */
package com.telvitor.dashlinq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class CustomSpinnerItemLayoutBinding extends ViewDataBinding {
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout background;
    @NonNull
    public final android.widget.ImageView presetIcon;
    @NonNull
    public final com.telvitor.customElements.FontTextView presetTitle;
    /**
     * Written by the subclass in setItem; getItem returns it as last set, which is null until
     * then.
     */
    protected com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItem mItem;

    protected CustomSpinnerItemLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.constraintlayout.widget.ConstraintLayout background
        , android.widget.ImageView presetIcon
        , com.telvitor.customElements.FontTextView presetTitle
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.background = background;
        this.presetIcon = presetIcon;
        this.presetTitle = presetTitle;
    }

    /**
     * CustomSpinnerItemLayoutBindingImpl stores the item, marks it dirty and requests a rebind;
     * null is accepted.
     */
    public abstract void setItem(@Nullable com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItem Item);

    @Nullable
    public com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItem getItem() {
        return mItem;
    }

    @NonNull
    public static CustomSpinnerItemLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CustomSpinnerItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CustomSpinnerItemLayoutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static CustomSpinnerItemLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // inflateInternal inflates custom_spinner_item_layout into root and attaches it only when
        // attachToRoot is true; the cast expects a binding for that layout.
        return (CustomSpinnerItemLayoutBinding) androidx.databinding.ViewDataBinding.inflateInternal(inflater, com.telvitor.dashlinq.R.layout.custom_spinner_item_layout, root, attachToRoot, bindingComponent);
    }

    @Deprecated
    @NonNull
    public static CustomSpinnerItemLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates without a parent and without attaching.
        return (CustomSpinnerItemLayoutBinding) androidx.databinding.ViewDataBinding.inflateInternal(inflater, com.telvitor.dashlinq.R.layout.custom_spinner_item_layout, null, false, bindingComponent);
    }

    @Deprecated
    @NonNull
    public static CustomSpinnerItemLayoutBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // Binds to an already inflated view of this layout instead of inflating a new one.
        return (CustomSpinnerItemLayoutBinding) androidx.databinding.ViewDataBinding.bind(bindingComponent, view, com.telvitor.dashlinq.R.layout.custom_spinner_item_layout);
    }
}
