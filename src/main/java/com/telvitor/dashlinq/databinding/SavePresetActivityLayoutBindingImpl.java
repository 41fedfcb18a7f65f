/*
 * Wires the save-preset screen's microphone, OK and cancel buttons to a SavePresetActivity
 * presenter. The constructor maps six views, stores three click wrappers with ids 1 to 3 and
 * requests a first bind. executeBindings attaches the wrappers when bit 0x2 is set.
 * _internalCallbackOnClick then switches on the wrapper id to call the matching presenter method
 * on whatever presenter is set at click time.
 */
package com.telvitor.dashlinq.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvitor.dashlinq.R;

public class SavePresetActivityLayoutBindingImpl extends SavePresetActivityLayoutBinding implements com.telvitor.dashlinq.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // Title and edit text are found by resource id at slots 4 and 5. Slots 0 to 3 hold the
        // tagged root, micro, ok and cancel views.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.title, 4);
        sViewsWithIds.put(R.id.editText, 5);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    private final android.view.View.OnClickListener mCallback10;
    private final android.view.View.OnClickListener mCallback11;
    private final android.view.View.OnClickListener mCallback9;

    public SavePresetActivityLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots cover indices 0 to 5, the highest one read by the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private SavePresetActivityLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order is 3 for cancel, 5 for editText, 1 for micro, 2 for ok and 4 for title. The
        // arguments must match the base constructor's parameter order, not the slot numbers.
        super(bindingComponent, root, 0, (androidx.appcompat.widget.AppCompatButton) bindings[3]
                , (androidx.appcompat.widget.AppCompatEditText) bindings[5], (android.widget.ImageView) bindings[1]
                , (androidx.appcompat.widget.AppCompatButton) bindings[2], (com.telvitor.customElements.FontTextView) bindings[4]
        );
        // Only the tagged views have their tags cleared. Title and edit text were found by id and
        // are left as they are.
        this.cancel.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.micro.setTag(null);
        this.ok.setTag(null);
        setRootTag(root);
        // listeners
        mCallback10 = new com.telvitor.dashlinq.generated.callback.OnClickListener(this, 2);
        mCallback11 = new com.telvitor.dashlinq.generated.callback.OnClickListener(this, 3);
        mCallback9 = new com.telvitor.dashlinq.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites the flags instead of ORing them, so the next bind sees only the listener
            // bit.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only id 5, the presenter, is accepted. Anything else returns false.
        if (5 == variableId) {
            setPresenter((com.telvitor.dashlinq.ui.customElements.equalizer.SavePresetActivity) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setPresenter(@Nullable com.telvitor.dashlinq.ui.customElements.equalizer.SavePresetActivity Presenter) {
        this.mPresenter = Presenter;
        synchronized (this) {
            // Bit 0x1 is recorded, but executeBindings does not react to it. Click handlers read
            // mPresenter on each tap, so a new presenter needs no rebind.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copying and clearing under the lock keeps a concurrent setter's bits for the next
            // pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Bit 0x2 is set only by invalidateAll, including the call from the constructor. Listeners
        // are therefore attached once per full invalidation.
        if ((dirtyFlags & 0x2L) != 0) {
            this.cancel.setOnClickListener(mCallback11);
            this.micro.setOnClickListener(mCallback9);
            this.ok.setOnClickListener(mCallback10);
        }
    }
    // Listener Stub Implementations
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // localize variables for thread safety
        switch (sourceId) {
            // The presenter is read into a local once per click, and a null presenter makes the
            // click do nothing. Unlike the launcher layout, none of these calls receives the
            // clicked view.
            case 1: {
                // presenter != null
                boolean PresenterJavaLangObjectNull = false;
                // presenter
                com.telvitor.dashlinq.ui.customElements.equalizer.SavePresetActivity Presenter = mPresenter;


                PresenterJavaLangObjectNull = (Presenter) != (null);
                if (PresenterJavaLangObjectNull) {


                    Presenter.onClickMicro();
                }
                break;
            }
            case 2: {
                // presenter != null
                boolean PresenterJavaLangObjectNull = false;
                // presenter
                com.telvitor.dashlinq.ui.customElements.equalizer.SavePresetActivity Presenter = mPresenter;


                PresenterJavaLangObjectNull = (Presenter) != (null);
                if (PresenterJavaLangObjectNull) {


                    Presenter.onClickOk();
                }
                break;
            }
            case 3: {
                // presenter != null
                boolean PresenterJavaLangObjectNull = false;
                // presenter
                com.telvitor.dashlinq.ui.customElements.equalizer.SavePresetActivity Presenter = mPresenter;


                PresenterJavaLangObjectNull = (Presenter) != (null);
                if (PresenterJavaLangObjectNull) {


                    Presenter.onClickCancel();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    /* flag mapping
        flag 0 (0x1L): presenter
        flag 1 (0x2L): null
    flag mapping end*/
}
