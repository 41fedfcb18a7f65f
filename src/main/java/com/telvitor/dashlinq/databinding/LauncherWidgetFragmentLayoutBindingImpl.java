/*
 * Binds a launcher layout with four clickable widget slots to a WidgetFragment presenter. The
 * constructor maps the layout's views into a nine-slot array, gives four of them to the base class
 * as item0 to item3, builds one click wrapper per slot and schedules a first bind. executeBindings
 * attaches the wrappers when bit 0x2 is set. Each click returns through _internalCallbackOnClick,
 * which reads the presenter at the moment of the click. Setters and executeBindings share
 * mDirtyFlags and touch it only inside synchronized(this).
 */
package com.telvitor.dashlinq.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvitor.dashlinq.R;

public class LauncherWidgetFragmentLayoutBindingImpl extends LauncherWidgetFragmentLayoutBinding implements com.telvitor.dashlinq.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // The four icons are found by resource id and stored at slots 5 to 8. Slots 0 to 4 hold
        // the tagged root and item views.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.widget1Icon, 5);
        sViewsWithIds.put(R.id.widget2Icon, 6);
        sViewsWithIds.put(R.id.widget3Icon, 7);
        sViewsWithIds.put(R.id.widget4Icon, 8);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // listeners
    private final android.view.View.OnClickListener mCallback5;
    private final android.view.View.OnClickListener mCallback3;
    private final android.view.View.OnClickListener mCallback4;
    private final android.view.View.OnClickListener mCallback2;

    public LauncherWidgetFragmentLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The slot count 9 must cover the highest index used (8), because the private constructor
        // casts bindings[0] through bindings[8].
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private LauncherWidgetFragmentLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means no observable fields are watched, which is why
        // onFieldChange returns false.
        super(bindingComponent, root, 0, (android.widget.FrameLayout) bindings[1], (android.widget.FrameLayout) bindings[2]
                , (android.widget.FrameLayout) bindings[3], (android.widget.FrameLayout) bindings[4], (android.widget.ImageView) bindings[5]
                , (android.widget.ImageView) bindings[6], (android.widget.ImageView) bindings[7], (android.widget.ImageView) bindings[8]
        );
        this.item0.setTag(null);
        this.item1.setTag(null);
        this.item2.setTag(null);
        this.item3.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new com.telvitor.dashlinq.generated.callback.OnClickListener(this, 4);
        mCallback3 = new com.telvitor.dashlinq.generated.callback.OnClickListener(this, 2);
        mCallback4 = new com.telvitor.dashlinq.generated.callback.OnClickListener(this, 3);
        mCallback2 = new com.telvitor.dashlinq.generated.callback.OnClickListener(this, 1);
        // Replaces the all-ones value set by the field initializer with 0x2, so the first
        // executeBindings installs the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This is an assignment, not an OR, so a pending presenter bit 0x1 is dropped. No
            // binding reads that bit.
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
        // Id 5 is the presenter, the same id that setPresenter notifies. Any other id returns
        // false, so the caller can tell the value was not applied.
        if (5 == variableId) {
            setPresenter((com.telvitor.dashlinq.ui.fragment.WidgetFragment) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setPresenter(@Nullable com.telvitor.dashlinq.ui.fragment.WidgetFragment Presenter) {
        this.mPresenter = Presenter;
        synchronized (this) {
            // Bit 0x1 alone does not reattach listeners, because executeBindings acts only on 0x2.
            // The new presenter still takes effect on the next tap, since each click reads
            // mPresenter afresh.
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
            // The flags are copied and cleared under the lock, so a setter that runs during the
            // bind sets bits for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x2L) != 0) {
            this.item0.setOnClickListener(mCallback2);
            this.item1.setOnClickListener(mCallback3);
            this.item2.setOnClickListener(mCallback4);
            this.item3.setOnClickListener(mCallback5);
        }
    }
    // Listener Stub Implementations
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // localize variables for thread safety
        switch (sourceId) {
            // Each case copies mPresenter into a local, so the null check and the call use the
            // same reference. A null presenter makes the click do nothing. Every slot passes the
            // clicked view to onClickWidget, and that view is how the presenter tells the slots
            // apart.
            case 1: {
                // presenter != null
                boolean PresenterJavaLangObjectNull = false;
                // presenter
                com.telvitor.dashlinq.ui.fragment.WidgetFragment Presenter = mPresenter;


                PresenterJavaLangObjectNull = (Presenter) != (null);
                if (PresenterJavaLangObjectNull) {


                    Presenter.onClickWidget(callbackArg_0);
                }
                break;
            }
            case 2: {
                // presenter != null
                boolean PresenterJavaLangObjectNull = false;
                // presenter
                com.telvitor.dashlinq.ui.fragment.WidgetFragment Presenter = mPresenter;


                PresenterJavaLangObjectNull = (Presenter) != (null);
                if (PresenterJavaLangObjectNull) {


                    Presenter.onClickWidget(callbackArg_0);
                }
                break;
            }
            case 3: {
                // presenter != null
                boolean PresenterJavaLangObjectNull = false;
                // presenter
                com.telvitor.dashlinq.ui.fragment.WidgetFragment Presenter = mPresenter;


                PresenterJavaLangObjectNull = (Presenter) != (null);
                if (PresenterJavaLangObjectNull) {


                    Presenter.onClickWidget(callbackArg_0);
                }
                break;
            }
            case 4: {
                // presenter != null
                boolean PresenterJavaLangObjectNull = false;
                // presenter
                com.telvitor.dashlinq.ui.fragment.WidgetFragment Presenter = mPresenter;


                PresenterJavaLangObjectNull = (Presenter) != (null);
                if (PresenterJavaLangObjectNull) {


                    Presenter.onClickWidget(callbackArg_0);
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
