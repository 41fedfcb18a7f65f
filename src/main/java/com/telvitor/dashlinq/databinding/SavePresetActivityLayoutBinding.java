/*
 * Declares the typed view handles and the presenter slot for the save-preset layout. It also
 * provides static factories that inflate or bind that layout and return this type. The public
 * overloads pass the default binding component to the deprecated overloads. Those in turn call
 * ViewDataBinding with R.layout.save_preset_activity_layout. A concrete subclass supplies
 * setPresenter and decides which views get click handlers.
 */
package com.telvitor.dashlinq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.telvitor.customElements.FontTextView;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.customElements.equalizer.SavePresetActivity;

public abstract class SavePresetActivityLayoutBinding extends ViewDataBinding {
    @NonNull
    public final AppCompatButton cancel;
    @NonNull
    public final AppCompatEditText editText;
    @NonNull
    public final ImageView micro;
    @NonNull
    public final AppCompatButton ok;
    @NonNull
    public final FontTextView title;

    // presenter
    @Bindable
    protected SavePresetActivity mPresenter;

    /**
     * The subclass pulls these views from its mapped array and passes them here. localFieldCount
     * goes straight to ViewDataBinding.
     */
    protected SavePresetActivityLayoutBinding(@Nullable Object bindingComponent, View root, int localFieldCount
            , AppCompatButton cancel
            , AppCompatEditText editText
            , ImageView micro
            , AppCompatButton ok
            , FontTextView title
    ) {
        super(bindingComponent, root, localFieldCount);
        this.cancel = cancel;
        this.editText = editText;
        this.micro = micro;
        this.ok = ok;
        this.title = title;
    }

    /**
     * The implementation stores the presenter, marks it dirty and notifies property id 5.
     */
    public abstract void setPresenter(@Nullable SavePresetActivity Presenter);

    @Nullable
    public SavePresetActivity getPresenter() {
        // Returns whatever setPresenter last stored, or null before the first call.
        return mPresenter;
    }

    @NonNull
    public static SavePresetActivityLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // These overloads pass DataBindingUtil.getDefaultComponent() as the component to the deprecated overloads
        // below.
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static SavePresetActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attach, so the caller must add the returned root view to
        // a container.
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static SavePresetActivityLayoutBinding bind(@NonNull View view) {
        // Binds to a view already inflated from this layout instead of inflating a new one.
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    @SuppressWarnings("unchecked")
    public static SavePresetActivityLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The cast holds only because the layout id is this binding's own layout. Any other id
        // would return a different binding class.
        return (SavePresetActivityLayoutBinding) androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.save_preset_activity_layout, root, attachToRoot, bindingComponent);
    }

    @NonNull
    @Deprecated
    @SuppressWarnings("unchecked")
    public static SavePresetActivityLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        return (SavePresetActivityLayoutBinding) androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.save_preset_activity_layout, null, false, bindingComponent);
    }

    @NonNull
    @Deprecated
    @SuppressWarnings("unchecked")
    public static SavePresetActivityLayoutBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The layout id is passed along so that ViewDataBinding can check the given view against
        // this layout before it builds the binding.
        return (SavePresetActivityLayoutBinding) bind(bindingComponent, view, R.layout.save_preset_activity_layout);
    }
}
