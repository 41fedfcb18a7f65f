/*
 * Customises the AppCompat SearchView. It hides the magnifier icon, inserts its own icon that can
 * be swapped for a spinner animation, restyles the text field and turns off the full-screen
 * extract editor. It also follows the soft keyboard by watching the window's decor view and
 * reports only changes of keyboard visibility to an OnKeyboardState listener. Calls must come in
 * order: the constructor runs init, initView(Activity) must follow to supply the decor view and
 * searchable info, and keyboard tracking works only between attachKeyboardGlobalLayoutListener and
 * detachKeyboardGlobalLayoutListener. Flags for voice taps and for text set by code are kept for
 * callers to query.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.utils.Utils;

public class CustomSearchView extends SearchView implements View.OnTouchListener {
    private android.content.Context mContext = null;
    private View mRootView = null;
    private SearchAutoComplete mSearchAutoComplete = null;
    private ImageView mSearchImageView = null;
    private ImageView mVoiceIcon = null;
    private ImageView mCloseIcon = null;
    private Drawable mSearchDrawable = null;
    private AnimationDrawable mProgressAnim = null;
    private boolean isSetText = false;
    private boolean isClickOnVoiceButton = false;
    private boolean isKeyboardVisible = false;
    private OnKeyboardState keyboardStateListener = null;
    private OnResetListener mOnResetListener = null;

    /**
     * Clears the query and then notifies mOnResetListener. Whether the keyboard is hidden depends
     * on the tracked keyboard flag.
     */
    private OnClickListener closeClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mSearchAutoComplete.setText(null);

            if (!isKeyboardVisible) {
                hideKeyBoard();
            }

            if (mOnResetListener != null) {
                mOnResetListener.onReset();
            }
        }
    };

    public interface OnKeyboardState {
        void onKeyboardState(boolean keyboardState);
    }

    public interface OnResetListener {
        void onReset();
    }

    /**
     * Registered on the decor view by attachKeyboardGlobalLayoutListener; until initView sets
     * mRootView, it does nothing.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (mRootView != null) {
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = mRootView.getRootView().getHeight();
                // The difference is the root height minus the visible window height. For example,
                // a root of 1920 with a visible frame from 0 to 1100 gives 820, which counts as
                // the keyboard being shown.
                int heightDifference = screenHeight - (r.bottom - r.top);

                // A large height difference means the soft keyboard is shown
                if (heightDifference > 250) {
                    // Only the change from hidden to shown goes on. Later layouts with the
                    // keyboard still up return here, so the listener and the full-screen setup run
                    // once per opening.
                    if (!isKeyboardVisible == true)
                        isKeyboardVisible = true;
                    else
                        return;

                    if (keyboardStateListener != null) {
                        keyboardStateListener.onKeyboardState(true);
                    }

                    try {
                        // The cast needs an Activity context. Any failure, including a failed
                        // cast, is printed and ignored so layout handling continues.
                        ScreenManager.configureActivityFullScreenMode((Activity) mContext);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                } else {
                    // In the same way, the hidden callback fires only once when the keyboard goes
                    // away.
                    if (isKeyboardVisible == true)
                        isKeyboardVisible = false;
                    else
                        return;

                    if (keyboardStateListener != null) {
                        keyboardStateListener.onKeyboardState(false);
                    }
                }
            }
        }
    };

    public CustomSearchView(Context context) {
        super(context);

        init(context);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    @Override
    public void setSuggestionsAdapter(CursorAdapter adapter) {

    }

    public SearchAutoComplete getSearchAutoComplete() {
        return mSearchAutoComplete;
    }

    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @SuppressWarnings("ResourceType")
    public void init(android.content.Context context) {
        // Finds the internal SearchView children by their AppCompat ids, so this must run after
        // the super constructor has built them.
        mContext = context;

        mSearchAutoComplete = (SearchAutoComplete) findViewById(R.id.search_src_text);
        mCloseIcon = (ImageView) findViewById(R.id.search_close_btn);
        mVoiceIcon = (ImageView) findViewById(R.id.search_voice_btn);
        LinearLayout searchPlate = (LinearLayout) findViewById(R.id.search_plate);
        ImageView mMagIcon = (ImageView) findViewById(R.id.search_mag_icon);
        // Zero-size layout params collapse the built-in magnifier icon without removing it from
        // the view tree.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        mMagIcon.setLayoutParams(params);

        // Clears any adapter and item listener and keeps the view expanded. Because setAdapter
        // also sets the threshold to 1, suggestions appear after a single character.
        setAdapter(null);
        setOnItemClickListener(null);
        setIconifiedByDefault(false);

        mProgressAnim = (AnimationDrawable) ContextCompat.getDrawable(mContext, R.drawable.spinner);
        mSearchImageView = new ImageView(context);
        setSearchIconResource(R.drawable.ic_search_loupe);
        // This image is sized to the search drawable's intrinsic size and inserted first in the
        // search plate. It later switches between the search icon and the spinner.
        LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(mSearchDrawable.getIntrinsicWidth(),
                mSearchDrawable.getIntrinsicHeight());
        paramsLL.gravity = Gravity.CENTER;
        searchPlate.addView(mSearchImageView, 0, paramsLL);
        mVoiceIcon.setImageResource(R.drawable.ic_search_microphone);
        mCloseIcon.setImageResource(R.drawable.ic_close_48dp);
        mSearchAutoComplete.setTextAppearance(mContext, R.style.ListViewItemTextStyleLarge);
        mSearchAutoComplete.setPadding(mSearchAutoComplete.getPaddingLeft(),
                mSearchAutoComplete.getPaddingTop(), mSearchAutoComplete.getPaddingRight(),
                (int) getResources().getDimension(R.dimen.search_text_padding));

        // Adds IME_FLAG_NO_EXTRACT_UI once, after the first layout pass
        ViewTreeObserver.OnGlobalLayoutListener globalListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Utils.removeOnGlobalLayoutListenerForTheView(CustomSearchView.this, this);
                // this code must be after setIconifiedByDefault(false)
                int imeOptions = getImeOptions();
                // The flag stops the keyboard from opening a full-screen extract editor. It is
                // ORed in so existing IME options are kept.
                imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                setImeOptions(imeOptions);
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(globalListener);

        // These touch listeners only record voice taps. onTouch returns false, so normal click
        // handling still runs.
        mVoiceIcon.setOnTouchListener(this);
        mCloseIcon.setOnTouchListener(this);
        mCloseIcon.setOnClickListener(closeClickListener);
    }

    /**
     * Workaround with Activity as parameter
     *
     * @param context makes no sense without Activity. 'mRootView' is needed to measure keyboard state
     */
    public void initView(Activity context) {
        // Needed for keyboard tracking, which attachKeyboardGlobalLayoutListener starts.
        mRootView = context.getWindow().getDecorView();
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        // The searchable info is looked up for the activity's own component name.
        SearchableInfo info = searchManager.getSearchableInfo(context.getComponentName());
        setSearchableInfo(info);
    }

    /**
     * Starts following the soft keyboard (pair with detachKeyboardGlobalLayoutListener, e.g. in
     * onResume/onPause); needs initView first.
     */
    public void attachKeyboardGlobalLayoutListener() {
        if (mRootView != null) {
            // Removing before adding keeps the listener registered only once even if attach is
            // called repeatedly. Before initView this does nothing.
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    public void detachKeyboardGlobalLayoutListener() {
        // Does nothing before initView, because mRootView is still null.
        if (mRootView != null) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    public boolean isClickOnVoiceButton() {
        return isClickOnVoiceButton;
    }

    public boolean isKeyboardVisible() {
        return isKeyboardVisible;
    }

    public boolean isSetText() {
        return isSetText;
    }

    public void onResume() {
        // Clears the voice flag, which onTouch sets on the voice icon's ACTION_UP, so the flag
        // starts false after resuming.
        isClickOnVoiceButton = false;
    }

    public void onStartProgress() {
        mSearchImageView.setImageDrawable(mProgressAnim);
        // AnimationDrawable.start does nothing while the animation is running, so stopping first
        // makes it restart from the first frame.
        mProgressAnim.stop();
        mProgressAnim.start();
    }

    public void onStopProgress() {
        mProgressAnim.stop();
        // Restores the current search drawable, including one set later through
        // setSearchIconDrawable.
        mSearchImageView.setImageDrawable(mSearchDrawable);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == mVoiceIcon) {
            // Set to true only on ACTION_UP over the voice icon; ACTION_DOWN and other actions
            // reset it to false.
            isClickOnVoiceButton = event.getAction() == MotionEvent.ACTION_UP;
        }

        return false;
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        mSearchAutoComplete.setAdapter(adapter);
        mSearchAutoComplete.setThreshold(1);
    }

    public void setIsSetText(boolean isSetText) {
        this.isSetText = isSetText;
    }

    public void setKeyboardStateListener(OnKeyboardState listener) {
        keyboardStateListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mSearchAutoComplete.setOnItemClickListener(listener);
    }

    public void setOnResetListener(OnResetListener listener) {
        mOnResetListener = listener;
    }

    public void setSearchIconDrawable(Drawable drawable) {
        mSearchDrawable = drawable;
        mSearchImageView.setImageDrawable(mSearchDrawable);
    }

    public void setSearchIconResource(int id) {
        setSearchIconDrawable(ContextCompat.getDrawable(mContext, id));
    }

    public void setText(String text) {
        // The flag is raised before the text changes, so text listeners fired by setText can check
        // isSetText. Nothing here lowers it again except setIsSetText.
        isSetText = true;
        mSearchAutoComplete.setText(text);
    }

    public void setVoiceIconOnClickListener(OnClickListener listener) {
        mVoiceIcon.setOnClickListener(listener);
    }
}
