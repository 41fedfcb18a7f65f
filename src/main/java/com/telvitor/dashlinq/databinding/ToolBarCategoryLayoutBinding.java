/*
 * Declares the typed views and two bindable variables, a click listener and a category, for the
 * toolbar category layout. It also provides static factories that inflate or bind that layout and
 * return this type. A concrete subclass implements both setters, turns the category into the title
 * and description text, and forwards clicks on the list-toggle view to the listener together with
 * the current category.
 */
package com.telvitor.dashlinq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.telvitor.customElements.FontTextView;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategory;
import com.telvitor.dashlinq.ui.listeners.IShowCategoryList;

public abstract class ToolBarCategoryLayoutBinding extends ViewDataBinding {
    @NonNull
    public final ImageView arrowIcon;
    @NonNull
    public final FrameLayout arrowIconContainer;
    @NonNull
    public final FrameLayout categoryItemIconContainer;
    @NonNull
    public final FontTextView categoryTitle;
    @NonNull
    public final ImageView icon;
    @NonNull
    public final ImageView pluginIcon;
    @NonNull
    public final RelativeLayout showCategoryListView;

    // clickListener
    @Bindable
    protected IShowCategoryList mClickListener;
    // category
    @Bindable
    protected IUICategory mCategory;

    /**
     * Seven views come from the subclass's mapped array. The base class only stores them and
     * passes localFieldCount to ViewDataBinding.
     */
    protected ToolBarCategoryLayoutBinding(@Nullable Object bindingComponent, View root, int localFieldCount
            , ImageView arrowIcon
            , FrameLayout arrowIconContainer
            , FrameLayout categoryItemIconContainer
            , FontTextView categoryTitle
            , ImageView icon
            , ImageView pluginIcon
            , RelativeLayout showCategoryListView
    ) {
        super(bindingComponent, root, localFieldCount);
        this.arrowIcon = arrowIcon;
        this.arrowIconContainer = arrowIconContainer;
        this.categoryItemIconContainer = categoryItemIconContainer;
        this.categoryTitle = categoryTitle;
        this.icon = icon;
        this.pluginIcon = pluginIcon;
        this.showCategoryListView = showCategoryListView;
    }

    /**
     * The implementation stores the listener under property id 20. Clicks read it later, so it can
     * be set before or after the category.
     */
    public abstract void setClickListener(@Nullable IShowCategoryList ClickListener);

    @Nullable
    public IShowCategoryList getClickListener() {
        return mClickListener;
    }

    /**
     * The implementation stores the category under property id 19 and marks the text bindings for
     * recomputation.
     */
    public abstract void setCategory(@Nullable IUICategory Category);

    @Nullable
    public IUICategory getCategory() {
        return mCategory;
    }

    @NonNull
    public static ToolBarCategoryLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // These overloads pass DataBindingUtil.getDefaultComponent() as the component to the deprecated overloads
        // below.
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ToolBarCategoryLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the returned root is not attached and must be added by the caller.
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ToolBarCategoryLayoutBinding bind(@NonNull View view) {
        // Wraps a view already inflated from this layout.
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    @SuppressWarnings("unchecked")
    public static ToolBarCategoryLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The cast is valid only because the layout id is this binding's own layout.
        return (ToolBarCategoryLayoutBinding) androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.tool_bar_category_layout, root, attachToRoot, bindingComponent);
    }

    @NonNull
    @Deprecated
    @SuppressWarnings("unchecked")
    public static ToolBarCategoryLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        return (ToolBarCategoryLayoutBinding) androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.tool_bar_category_layout, null, false, bindingComponent);
    }

    @NonNull
    @Deprecated
    @SuppressWarnings("unchecked")
    public static ToolBarCategoryLayoutBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // Passes the layout id so that ViewDataBinding can match the view to this layout before it
        // creates the binding.
        return (ToolBarCategoryLayoutBinding) bind(bindingComponent, view, R.layout.tool_bar_category_layout);
    }
}
