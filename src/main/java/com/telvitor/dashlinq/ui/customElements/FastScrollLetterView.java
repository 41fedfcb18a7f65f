/*
 * Shows the letter of the section holding a RecyclerView's first visible item, appearing while the
 * user drags a fast-scroll handle and hiding itself after a delay. initFastScrollLetterView loads
 * a packed alphabet index from the media database, and the attach methods wire a touch listener on
 * the scroller and a scroll listener on the list. Those listeners drive show, onPosition and
 * hideDelay, and every hide goes through one posted Runnable, so a newer hide request cancels an
 * older one. allDetach expects both attach methods to have run first.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.db.CategoryItem;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.MediaDBException;
import com.telvitor.media.IMediaControl;
import com.telvitor.recyclerview.RecyclerFastScroller;
import com.telvitor.utils.Logger;

import java.util.Locale;

/**
 * реализацияView буквенного указателя текущего положения в RecyclerView
 */
public class FastScrollLetterView extends AppCompatTextView {
    private static final int HIDE_DELAY = 5000; // 5 sec
    /**
     * Last position handed to onPosition; it starts at 0 and is kept while the view is hidden.
     */
    private int mPosition;
    /**
     * Each entry packs a code point in the upper 16 bits and a start position in the lower 16;
     * onPosition reads it as ordered by start position, and an empty array keeps show from ever
     * making the view visible.
     */
    private int[] mAlphabet = new int[]{};

    public FastScrollLetterView(Context context) {
        super(context);
    }

    public FastScrollLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollLetterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Upper 16 bits hold the code point, lower 16 bits the position
    private static String getLetter(int c) {
        String v;
        try {
            // Shifts out the position half, for example (0x41 << 16) | 12 gives "A"; a value that
            // is not a valid code point makes toChars throw, which yields a blank.
            v = String.valueOf(Character.toChars(c >> 16)).toUpperCase(Locale.US);
        } catch (Throwable ignore) {
            v = " ";
        }
        return v;
    }

    public void allDetach() {
        mFastScroller.setOnHandleTouchListener(null);
        mRecyclerView.removeOnScrollListener(mRecyclerViewOnScrollListener);
    }

    private RecyclerFastScroller mFastScroller;

    public void attachRecyclerFastScroller(RecyclerFastScroller view) {
        mFastScroller = view;
        mFastScroller.setOnHandleTouchListener(mFastScrollerTouchListener);
    }

    private RecyclerView mRecyclerView;

    /**
     * Only a LinearLayoutManager gets a scroll listener, since onScrolled needs
     * findFirstVisibleItemPosition; any other manager leaves the letter unchanged while scrolling.
     */
    public void attachRecyclerView(RecyclerView view) {
        mRecyclerView = view;
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            mRecyclerViewOnScrollListener = new RecyclerViewOnScrollListener((LinearLayoutManager) layoutManager);
            mRecyclerView.addOnScrollListener(mRecyclerViewOnScrollListener);
        }
    }

    public void hide() {
        // Cancelling first drops any pending delayed hide, so the hide happens once on the next
        // loop pass.
        removeCallbacks(mInvisibleLetterView);
        post(mInvisibleLetterView);
    }

    public void hideDelay() {
        // Restarting the countdown means each new position, scroller release or idle state keeps
        // the letter up for another full HIDE_DELAY milliseconds.
        removeCallbacks(mInvisibleLetterView);
        postDelayed(mInvisibleLetterView, HIDE_DELAY);
    }

    public void initFastScrollLetterView(CategoryItem category, IMediaDB.CATEGORY_TYPE category_type) {
        // The index is loaded only when no category is given and the type is songs, albums or
        // artists; otherwise mAlphabet keeps whatever it held before.
        if (category == null
                && (category_type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_SONGS
                || category_type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS
                || category_type == IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ARTISTS)) {
            //get category
            try {
                mAlphabet = StreamServiceConnection.get().getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, category_type).getAlphabetIndex();
            } catch (MediaDBException ex) {
            }
            // A database error or a null index leaves mAlphabet empty, or as it was, so later
            // length checks never see null.
            if (mAlphabet == null) {
                mAlphabet = new int[]{};
            }

            if (Logger.DEBUG) {
                final String tag = FastScrollLetterView.class.getSimpleName();
                StringBuilder sb = new StringBuilder();
                String sep = " ";
                // Long indexes are logged in chunks of roughly this many characters instead of as
                // one line.
                int max = 900;
                sb.append("[char, position]: ");
                for (int ch : mAlphabet) {
                    String letter = getLetter(ch);
                    sb.append("[").append(letter).append(", ").append(ch & 0x0000FFFF).append("] ");
                    if (sb.length() > max) {
                        Logger.v(tag, "CATEGORY= " + category_type + sep + sb.toString());
                        sb = new StringBuilder();
                    }
                }
                Logger.v(tag, "CATEGORY= " + category_type + sep + sb.toString());
            }
        }
        // The view always starts hidden; show makes it visible on the next touch.
        setVisibility(INVISIBLE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void onPosition(final int position) {
        // A repeat of the stored position, including the call from show, returns here and leaves
        // the letter and hide timer as they were.
        if (mPosition == position) {
            return;
        }
        mPosition = position;
        if (isVisible()) {
            // Picks the entry whose range [start, next start) holds the position, and the last
            // entry covers everything from its start on; with A@0, B@10, C@25, position 12 gives B
            // and 30 gives C.
            for (int i = 0; i < mAlphabet.length; i++) {
                if (i == mAlphabet.length - 1) {
                    setLetter(getLetter(mAlphabet[i]));
                    break;
                }
                if ((mAlphabet[i] & 0x0000FFFF) <= position && position < (mAlphabet[i + 1] & 0x0000FFFF)) {
                    setLetter(getLetter(mAlphabet[i]));
                    break;
                }
            }

            hideDelay();
        }
    }

    private RecyclerViewOnScrollListener mRecyclerViewOnScrollListener;

    public void onScrollStateChanged(int newState) {
        if (isVisible()) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                hideDelay();
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (isVisible()) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                hideDelay();
            }
        }
    }

    public void setLetter(String text) {
        // Skips setText when the text is unchanged, avoiding a redundant relayout on every scroll
        // step.
        if (!getText().equals(text)) {
            setText(text);
        }
    }

    public void show() {
        // Nothing to show without an alphabet.
        if (mAlphabet.length > 0) {
            setVisibility(VISIBLE);
            onPosition(mPosition);
        }
    }

    // невидимость
    private Runnable mInvisibleLetterView = new Runnable() {
        @Override
        public void run() {
            setVisibility(INVISIBLE);
        }
    };

    // реализация обработчика нажатий на скрозер
    private View.OnTouchListener mFastScrollerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A press shows the letter and a release starts the hide countdown; returning false
            // reports the event as not consumed by this listener.
            final int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    show();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    hideDelay();
                    break;
                }
            }

            return false;
        }
    };

    /**
     * Класс обработчик указателя позиции на RecyclerView
     */
    private final class RecyclerViewOnScrollListener extends RecyclerView.OnScrollListener {
        private LinearLayoutManager mLayoutManager;

        private RecyclerViewOnScrollListener(LinearLayoutManager layoutManager) {
            mLayoutManager = layoutManager;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            FastScrollLetterView.this.onScrollStateChanged(newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Computed on every scroll, but only passed on while the letter is showing.
            final int position = mLayoutManager.findFirstVisibleItemPosition();
            if (isVisible()) {
                onPosition(position);
            }
        }
    }
}
