/*
 * Turns an EditText into a search box whose compound drawables act as buttons. The left slot shows
 * a loupe, a back arrow while the hint list is visible, or a progress animation during a search.
 * The right slot shows a clear icon while the view is focused and has text, and otherwise a
 * microphone once voice search is on. The view registers itself as its own touch, focus and text
 * listener, and forwards events it does not handle to touch and focus listeners set from outside.
 * Taps on the icon areas become Listener callbacks, and results passed to setSearchResult fill a
 * SearchHintAdapter on the ListView given to setHintLayout, which must be called first.
 */
package com.telvitor.core.player.ui.widget.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.telvitor.core.R;
import com.telvitor.db.models.SearchResult;

import java.util.List;

public class CustomSearchView extends EditText implements View.OnTouchListener, View.OnFocusChangeListener,
        TextWatcherAdapter.TextWatcherListener {

    /**
     * Callbacks for icon taps and hint selection; a single instance receives all of them, set
     * through setVoiceSearchClickListener.
     */
    public static interface Listener {
        public void onClearClick();

        public void onBackClick();

        public void onVoiceSearchClick();

        void onHintClick(SearchResult item);
    }

    private Context mContext;

    private Drawable searchIcon;
    private Drawable backIcon;
    private Drawable clearIcon;
    private Drawable voiceIcon;
    private boolean isVoiceSearchEnable = false;

    private ListView hintLayout;

    private SearchHintAdapter searchHintAdapter = null;

    private AnimationDrawable progressIcon;

    /**
     * External listeners are kept here because the overridden setters store them instead of
     * registering them, so this view stays the registered listener and forwards to them.
     */
    private OnFocusChangeListener focusChangeListener;
    private OnTouchListener touchListener;

    private Listener listener;

    public CustomSearchView(Context context) {
        super(context);
        init(context);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        Resources resources = getResources();
        searchIcon = resources.getDrawable(R.drawable.ic_search_loupe);
        Drawable left = getCompoundDrawables()[0];
        // The left drawable from the layout becomes the progress animation, so it must be an
        // AnimationDrawable or the cast throws; without one, an empty animation is used.
        progressIcon = left != null ? (AnimationDrawable) left : new AnimationDrawable();
        backIcon = resources.getDrawable(R.drawable.ic_search_arrow_go);
        clearIcon = resources.getDrawable(R.drawable.ic_search_cancel);
        voiceIcon = resources.getDrawable(R.drawable.ic_search_microphone);

        searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
        // Sized like the loupe so the left slot keeps the same size when the two are swapped.
        progressIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
        backIcon.setBounds(0, 0, backIcon.getIntrinsicWidth(), backIcon.getIntrinsicHeight());
        voiceIcon.setBounds(0, 0, voiceIcon.getIntrinsicWidth(), voiceIcon.getIntrinsicHeight());
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        setDrawables();

        // super is called here because the overridden setters below only store external listeners.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        addTextChangedListener(new TextWatcherAdapter(this, this));
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    private void setDrawables() {
        Drawable voice = null;
        if (isVoiceSearchEnable)
            voice = voiceIcon;
        // Replaces only the left and right slots; top and bottom keep what they had.
        setCompoundDrawables(searchIcon, getCompoundDrawables()[1], voice, getCompoundDrawables()[3]);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Only gaining focus updates the clear icon; losing focus leaves the right slot as it was.
        if (hasFocus) {
            setClearIconVisible(!isEmpty(getText()));
        }

        if (focusChangeListener != null)
            focusChangeListener.onFocusChange(v, hasFocus);
    }

    public void onStartSearch() {
        this.setCompoundDrawables(progressIcon, getCompoundDrawables()[1], getCompoundDrawables()[2],
                getCompoundDrawables()[3]);
        // Stopping first makes an already running animation restart from its first frame, since
        // start alone does nothing while it runs.
        progressIcon.stop();
        progressIcon.start();
    }

    @Override
    public void onTextChanged(EditText title, String text) {
        if (isFocused()) {
            setClearIconVisible(!isEmpty(text));
        }
    }

    // Handles taps on the left (back) and right (clear / voice) compound drawables;
    // other touches go to the external touch listener.
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The back hit area is the icon's intrinsic width measured from the view's left edge, with
        // no left padding added. Every event in an icon area returns true, so the whole gesture is
        // consumed there and never reaches the external listener, and the action fires only on
        // ACTION_UP.
        if ((getCompoundDrawables()[0] != null)
                && (getCompoundDrawables()[0] == backIcon)
                && (event.getX() < backIcon.getIntrinsicWidth())) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setHintVisible(false);
                if (listener != null) {
                    listener.onBackClick();
                }
            }

        } else if ((getCompoundDrawables()[2] != null)
                && (getCompoundDrawables()[2] == clearIcon)
                && (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth())) {

            // Example: a width of 400, right padding of 16 and a 48-pixel clear icon make the hit
            // area x > 336.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
                if (listener != null) {
                    listener.onClearClick();
                }
                setHintVisible(false);
            }
        } else if ((getCompoundDrawables()[2] != null)
                && (getCompoundDrawables()[2] != clearIcon)
                && (event.getX() > getWidth() - getPaddingRight() - voiceIcon.getIntrinsicWidth())) {

            // A non-null right slot that is not the clear icon holds the microphone, since
            // setDrawables and setClearIconVisible only ever put one of those two or null there.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && listener != null) {
                listener.onVoiceSearchClick();
            }

        } else
            return touchListener != null ? touchListener.onTouch(v, event) : false;

        return true;
    }

    protected void setClearIconVisible(boolean visible) {
        // The clear icon takes precedence over the microphone; when it is hidden, the slot falls
        // back to the microphone if voice search is on and otherwise empties. Nothing is redrawn
        // when the state already matches.
        boolean wasVisible = (getCompoundDrawables()[2] == clearIcon);
        if (visible != wasVisible) {
            Drawable c2 = null;
            if (isVoiceSearchEnable)
                c2 = voiceIcon;
            if (visible)
                c2 = clearIcon;
            setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], c2, getCompoundDrawables()[3]);
        }
    }

    public void setHintLayout(ListView layout) {

        hintLayout = layout;

        // A new adapter is made on each call, so earlier hints are dropped; setSearchResult does
        // nothing until this has run.
        searchHintAdapter = new SearchHintAdapter(mContext);
        hintLayout.setAdapter(searchHintAdapter);

        hintLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null)
                    listener.onHintClick(searchHintAdapter.getItem(position));
            }
        });
    }

    public void setHintVisible(boolean visible) {
        if (visible) {
            setCompoundDrawables(backIcon, getCompoundDrawables()[1], getCompoundDrawables()[2],
                    getCompoundDrawables()[3]);
        } else {
            setCompoundDrawables(searchIcon, getCompoundDrawables()[1], getCompoundDrawables()[2],
                    getCompoundDrawables()[3]);
        }
        // Any running progress animation is stopped, since the left slot has just been overwritten
        // with the back arrow or loupe.
        progressIcon.stop();
        if (hintLayout != null)
            hintLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    public void setSearchResult(List<SearchResult> items, String search) {
        if (searchHintAdapter != null) {
            searchHintAdapter.setItems(items, search);
            setHintVisible(true);
        }
    }

    /**
     * Sets the Listener used for every callback, including back, clear and hint taps, and also
     * turns voice search on and redraws the right slot.
     */
    public void setVoiceSearchClickListener(Listener listener) {
        this.listener = listener;
        isVoiceSearchEnable = true;
        setDrawables();
    }

    public void stopProgress() {
        // Restores the arrow or loupe that matches the list's current visibility, which ends the
        // progress animation; hintLayout must already be set.
        setHintVisible(hintLayout.getVisibility() == VISIBLE);
    }
}
