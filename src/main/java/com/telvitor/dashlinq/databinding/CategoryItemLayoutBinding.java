/*
 * Provides the typed handle for the category_item_layout layout. It has public fields for the
 * list, fast-scroll, progress, empty-text and toolbar views, plus an included toolbar-category
 * binding. Five bindable variables have setters a subclass implements, and static helpers inflate
 * or bind the layout. The constructor stores each view and links the included binding to this one;
 * afterwards callers reach the views through the fields and the data through the setters, and the
 * getters return whatever was last set.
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

public abstract class CategoryItemLayoutBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.ImageView actions;
    @NonNull
    public final android.widget.FrameLayout actionsContainer;
    /**
     * Holds a Glide request listener with the raw RequestListener type; like the other bindable
     * fields, it stays null until a subclass setter stores a value.
     */
    @Bindable
    protected com.bumptech.glide.request.RequestListener mGlideRequestListener;
    @Bindable
    protected com.telvitor.utils.Size mIconSize;
    /**
     * These bindable variables are set only through the abstract setters below; the getters do no
     * copying or defaulting.
     */
    @Bindable
    protected com.telvitor.dashlinq.ui.listeners.IShowCategoryList mClickListener;
    @Bindable
    protected com.telvitor.dashlinq.ui.browse.model.IUICategoryItem mItem;
    @Bindable
    protected com.telvitor.dashlinq.ui.browse.presenter.ICategoryItemPresenter mPresenter;
    /**
     * Holds the binding of an included layout rather than a plain view, so it carries its own
     * views and variables.
     */
    @NonNull
    public final com.telvitor.dashlinq.databinding.ToolBarCategoryLayoutBinding categoryInfoLayout;
    @NonNull
    public final android.widget.TextView emptyText;
    @NonNull
    public final com.telvitor.dashlinq.ui.customElements.FastScrollLetterView fastScrollLetterView;
    @NonNull
    public final com.telvitor.dashlinq.ui.views.RecyclerViewScroller fastScroller;
    @NonNull
    public final android.widget.ProgressBar progressView;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerView;
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout rootViewLayout;
    @NonNull
    public final com.telvitor.customElements.FontTextView toolbarDescription;
    @NonNull
    public final de.hdodenhof.circleimageview.CircleImageView toolbarIcon;
    @NonNull
    public final com.telvitor.customElements.FontTextView toolbarTitle;
    @NonNull
    public final android.widget.ImageView toolbarTitleBackButton;
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout toolbarTitleLayout;

    /**
     * Each view argument is stored in a final field, so the subclass must supply every one; the
     * base class receives only the component, root and local field count.
     */
    protected CategoryItemLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                        android.widget.ImageView actions,
                                        android.widget.FrameLayout actionsContainer,
                                        com.telvitor.dashlinq.databinding.ToolBarCategoryLayoutBinding categoryInfoLayout,
                                        android.widget.TextView emptyText,
                                        com.telvitor.dashlinq.ui.customElements.FastScrollLetterView fastScrollLetterView,
                                        com.telvitor.dashlinq.ui.views.RecyclerViewScroller fastScroller,
                                        android.widget.ProgressBar progressView,
                                        androidx.recyclerview.widget.RecyclerView recyclerView,
                                        androidx.constraintlayout.widget.ConstraintLayout rootViewLayout,
                                        com.telvitor.customElements.FontTextView toolbarDescription,
                                        de.hdodenhof.circleimageview.CircleImageView toolbarIcon,
                                        com.telvitor.customElements.FontTextView toolbarTitle,
                                        android.widget.ImageView toolbarTitleBackButton,
                                        androidx.constraintlayout.widget.ConstraintLayout toolbarTitleLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.actions = actions;
        this.actionsContainer = actionsContainer;
        this.categoryInfoLayout = categoryInfoLayout;
        // Runs after the field is assigned because it reads the field. It marks the included
        // binding as contained, so a rebind it requests is scheduled through this binding.
        setContainedBinding(this.categoryInfoLayout);
        this.emptyText = emptyText;
        this.fastScrollLetterView = fastScrollLetterView;
        this.fastScroller = fastScroller;
        this.progressView = progressView;
        this.recyclerView = recyclerView;
        this.rootViewLayout = rootViewLayout;
        this.toolbarDescription = toolbarDescription;
        this.toolbarIcon = toolbarIcon;
        this.toolbarTitle = toolbarTitle;
        this.toolbarTitleBackButton = toolbarTitleBackButton;
        this.toolbarTitleLayout = toolbarTitleLayout;
    }

    public abstract void setGlideRequestListener(@Nullable com.bumptech.glide.request.RequestListener GlideRequestListener);

    public com.bumptech.glide.request.RequestListener getGlideRequestListener() {
        return mGlideRequestListener;
    }

    public abstract void setIconSize(@Nullable com.telvitor.utils.Size IconSize);

    public com.telvitor.utils.Size getIconSize() {
        return mIconSize;
    }

    public abstract void setClickListener(@Nullable com.telvitor.dashlinq.ui.listeners.IShowCategoryList ClickListener);

    public com.telvitor.dashlinq.ui.listeners.IShowCategoryList getClickListener() {
        return mClickListener;
    }

    public abstract void setItem(@Nullable com.telvitor.dashlinq.ui.browse.model.IUICategoryItem Item);

    public com.telvitor.dashlinq.ui.browse.model.IUICategoryItem getItem() {
        return mItem;
    }

    public abstract void setPresenter(@Nullable com.telvitor.dashlinq.ui.browse.presenter.ICategoryItemPresenter Presenter);

    public com.telvitor.dashlinq.ui.browse.presenter.ICategoryItemPresenter getPresenter() {
        return mPresenter;
    }

    @NonNull
    public static CategoryItemLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Overloads without a component pass DataBindingUtil.getDefaultComponent(). Every path inflates or binds
        // R.layout.category_item_layout.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CategoryItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates with no parent and without attaching, and hands the component to inflateInternal as
     * given.
     */
    @NonNull
    @Deprecated
    public static CategoryItemLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.inflateInternal(inflater, R.layout.category_item_layout
                , null, false, component);
    }

    @NonNull
    public static CategoryItemLayoutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Binds an existing view tree as category_item_layout instead of inflating it, then casts the
     * base-class result to this type.
     */
    @NonNull
    @Deprecated
    public static CategoryItemLayoutBinding bind(@NonNull View view, @Nullable Object component) {
        return (CategoryItemLayoutBinding) ViewDataBinding.bind(component, view, R.layout.category_item_layout);
    }

    /**
     * The three-argument inflate delegates here; with attachToRoot true, the inflated layout is
     * added to root.
     */
    @NonNull
    @Deprecated
    public static CategoryItemLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.inflateInternal(inflater, R.layout.category_item_layout
                , root, attachToRoot, component);
    }
}
