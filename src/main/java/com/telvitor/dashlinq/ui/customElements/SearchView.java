package com.telvitor.dashlinq.ui.customElements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.telvitor.dashlinq.R;
import com.telvitor.utils.Utils;

/**
 * The {@code SearchView} class extends {@link androidx.appcompat.widget.SearchView}
 * with keyboard visibility tracking and an array adapter for suggestions.
 */

public final class SearchView extends androidx.appcompat.widget.SearchView {
    private androidx.appcompat.widget.SearchView.SearchAutoComplete mSearchAutoComplete;
    private OnResetListener mOnResetListener;
    private OnKeyboardState mKeyboardStateListener;
    private View mRootView;
    /**
     * This is the last reported state, and the listener is called only when it flips.
     */
    private boolean mIsKeyboardVisible;

    /**
     * Interface definition for a callback to be invoked
     * when the global layout state or the visibility
     * of views within the view tree is changed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            if (mRootView == null) {
                return;
            }

            Rect r = new Rect();
            // The visible display frame shrinks when the soft keyboard covers part of the window.
            mRootView.getWindowVisibleDisplayFrame(r);

            int screenHeight = mRootView.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - (r.bottom - r.top);

            // The threshold is in raw pixels, not dp. System bars also count toward keypadHeight,
            // so 250 must exceed their height. Example: a root height of 1920 with a visible frame
            // of 0..1100 gives 820, which is reported as shown.
            if (keypadHeight > 250) {
                if (!mIsKeyboardVisible) {
                    mIsKeyboardVisible = true;
                    if (mKeyboardStateListener != null) {
                        mKeyboardStateListener.onKeyboardState(true);
                    }
                }
            } else {
                // keyboard is closed
                if (mIsKeyboardVisible) {
                    mIsKeyboardVisible = false;
                    if (mKeyboardStateListener != null) {
                        mKeyboardStateListener.onKeyboardState(false);
                    }
                }
            }
        }
    };

    public SearchView(Context context) {
        super(context);
        // init needs the child views that the superclass constructor inflated, so it must run
        // after super.
        init(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Registers a global layout listener on the mRootView to report when the keyboard is shown or hidden.
     */
    public void attachKeyboardGlobalLayoutListener() {
        // This does nothing until initView has set mRootView, so call initView first. Pair each
        // attach with detachKeyboardGlobalLayoutListener, since the decor view keeps the listener.
        if (mRootView != null) {
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    /**
     * Unregister a global layout listener on the mRootView to report when the keyboard is shown or hidden.
     */
    public void detachKeyboardGlobalLayoutListener() {
        if (mRootView != null) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    /**
     * Returns a SearchAutoComplete view
     *
     * @return SearchAutoComplete
     */
    public androidx.appcompat.widget.SearchView.SearchAutoComplete getSearchAutoComplete() {
        return mSearchAutoComplete;
    }

    /**
     * Calls {@link InputMethodManager#hideSoftInputFromWindow(android.os.IBinder, int)}
     */
    public void hideKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
            inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Initializing required elements
     *
     * @param context Context
     */
    public void init(Context context) {
        // This must be set first, because setAdapter, setOnItemClickListener and the styling below
        // all use it.
        mSearchAutoComplete = (androidx.appcompat.widget.SearchView.SearchAutoComplete) findViewById(R.id.search_src_text);

        // Hide voice search button
        findViewById(R.id.search_voice_btn).setVisibility(View.GONE);

        // Hide search magnify icon
        ((ImageView) findViewById(R.id.search_mag_icon)).setLayoutParams(new LinearLayout.LayoutParams(0, 0));

        // remove suggestion adapter
        setAdapter(null);
        setOnItemClickListener(null);

        // Keeps the text field expanded instead of collapsing to an icon.
        setIconifiedByDefault(false);

        mSearchAutoComplete.setTextAppearance(context, R.style.ListViewItemTextStyleLarge);
        mSearchAutoComplete.setHintTextColor(ContextCompat.getColor(context, android.R.color.secondary_text_dark));

        // Disable the fullscreen extract UI of the IME once the view is laid out
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // One-shot: the listener removes itself on the first layout pass.
                Utils.removeOnGlobalLayoutListenerForTheView(SearchView.this, this);
                // OR-ing keeps whatever IME options are already set.
                int imeOptions = getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                setImeOptions(imeOptions);
            }
        });

        // Set search close icon white
        ImageView closeButton = (ImageView) findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.ic_clear_white_24dp);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is cleared before onReset, so the listener sees an empty field.
                mSearchAutoComplete.setText(null);
                if (!mIsKeyboardVisible) {
                    hideKeyBoard();
                }

                if (mOnResetListener != null) {
                    mOnResetListener.onReset();
                }
            }
        });
    }

    /**
     * Stores the activity root view and sets the searchable info
     *
     * @param activity Activity
     */
    public void initView(Activity activity) {
        // With no activity, mRootView stays null and keyboard tracking never starts.
        if (activity == null) {
            return;
        }

        // Root view used to detect keyboard visibility
        mRootView = activity.getWindow().getDecorView();

        // Get search manager from the activity
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // getSearchableInfo returns null when the activity declares no searchable
            // configuration.
            setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        }
    }

    /**
     * Returns true if the text field or directly
     * inside of a descendant of this widget
     * has focus
     *
     * @return True if has focus
     */
    public boolean isFocusedEntireView() {
        // Typing focuses the inner text field rather than this view, so both are checked.
        return isFocused() || (mSearchAutoComplete != null && mSearchAutoComplete.isFocused());
    }

    /**
     * Returns true if the keyboard is shown above the {@link #mRootView}
     *
     * @return True if keyboard is shown
     */
    public boolean isKeyboardVisible() {
        return mIsKeyboardVisible;
    }

    /**
     * Checks and returns whether suggestion list is showing on a {@link SearchView}
     *
     * @return True if suggestion list is visible; false otherwise
     */
    public boolean isPopupShowing() {
        return mSearchAutoComplete.isPopupShowing();
    }

    /**
     * Implement for handling focus event on RIGHT side item
     *
     * @return True if handled; false otherwise
     */
    public boolean onFocusRight() {
        // Right focus is always reported as handled.
        return true;
    }

    /**
     * Set a suggestion adapter that will be used by {@link androidx.appcompat.widget.SearchView.SearchAutoComplete}
     *
     * @param adapter The {@link ArrayAdapter} that will be used to add suggestion list
     */
    @SuppressLint("RestrictedApi")
    public void setAdapter(ArrayAdapter<?> adapter) {
        mSearchAutoComplete.setAdapter(adapter);
        // Suggestions appear after one typed character.
        mSearchAutoComplete.setThreshold(1);
    }

    /**
     * Not used since this type of adapter is not applicable to this search view.
     *
     * @param adapter The {@link CursorAdapter}
     */
    @Override
    public void setSuggestionsAdapter(CursorAdapter adapter) {
        // do nothing
    }

    /**
     * Set a keyboard state listener
     *
     * @param listener OnKeyboardState
     */
    public void setKeyboardStateListener(OnKeyboardState listener) {
        mKeyboardStateListener = listener;
    }

    /**
     * Sets the listener to be called when a suggestion item is clicked.
     *
     * @param listener The {@link AdapterView.OnItemClickListener}
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mSearchAutoComplete.setOnItemClickListener(listener);
    }

    /**
     * Set a reset listener to handle an event when search view is reset
     *
     * @param listener OnResetListener
     */
    public void setOnResetListener(OnResetListener listener) {
        mOnResetListener = listener;
    }

    /**
     * Sets new search phrase
     *
     * @param text New search phrase to be added to text input
     */
    public void setText(String text) {
        mSearchAutoComplete.setText(text);
    }

    /**
     * On state keyboard interface
     */
    public interface OnKeyboardState {
        void onKeyboardState(boolean visible);
    }

    /**
     * On reset search view interface
     */
    public interface OnResetListener {
        void onReset();
    }
}
