/*
 * Sorts the touch events passed to dispatchTouchEvent into short and long clicks on a cover
 * surface, reported through OnClickSurfaceListener, and notes touches that begin on overflowing
 * text views. Nothing is done until setCoverSurface and setScrollTextView have supplied the views.
 * The return value is false except on an ACTION_UP that ends either a horizontal drag or a short
 * click above the seek-bar margin. A java.util.Timer fires the long click after 1500 ms unless
 * movement or a reset cancels it first.
 */
package com.telvitor.core.player.utils;

import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.TextView;

import com.telvitor.core.player.ui.widget.CustomTextViewScrolling;
import com.telvitor.core.player.ui.widget.cover.CoverSurface;

import java.util.Timer;
import java.util.TimerTask;

public class ControlTouch {
    /**
     * Press duration in ms below which an up counts as a short click; down at 1000 and up at 1150
     * qualifies, up at 1250 does not.
     */
    private static final long DELAY_FAST_CLICK = 200;
    private static final long DELAY_LONG_CLICK = 1500;
    /**
     * Pixel movement on either axis beyond which the press stops being a click; for example, a
     * move of dx=120 cancels it.
     */
    private static final int CLICK_INTERVAL = 100;
    /**
     * Pixel strip at the bottom of the surface where ups are not handled as surface clicks.
     */
    private static final int INDENT_FROM_SEEK_BAR = 50;
    private long mTouchTime;
    private CustomTextViewScrolling trackName = null;
    private CustomTextViewScrolling albumName = null;
    private CustomTextViewScrolling artistName = null;
    private Timer mLongClickTimer;
    private OnClickSurfaceListener mListener;
    private CoverSurface coverSurface = null;

    /**
     * Set on a down over a text view whose text is wider than the view, and cleared once the
     * finger moves more than 10 px on either axis.
     */
    private boolean isTryBlockUDSwipe = false;
    private boolean isTryTouchOnSurface = false;
    private boolean isTouchOk;
    private boolean isDragHorizontalOnSurface = false;
    private int pointerId = 0;
    private float mTouchDownX = 0;
    private float mTouchDownY = 0;

    public ControlTouch(OnClickSurfaceListener listener) {
        mListener = listener;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (isNotInitView()) return result;

        // A second finger aborts the whole gesture, including a pending long click.
        if (ev.getPointerCount() > 1) {
            resetTouch();
            return result;
        }

        // Only the first pointer (id 0) is followed; any other id resets the state.
        pointerId = ev.getPointerId(0);
        if (pointerId != 0) {
            resetTouch();
            return result;
        }

        // Both outcomes reset state and consume the event. A horizontal drag takes priority, so it
        // is never also reported as a short click. Any other up just resets.
        if (ev.getAction() == MotionEvent.ACTION_UP) {

            if (isDragHorizontalOnSurface) {
                if (isClickOnSurface(ev)) {
                    resetTouch();
                    return true;
                }
            } else if (isTouchOk) {
                if (isClickOnSurface(ev)) {
                    if (System.currentTimeMillis() - mTouchTime < DELAY_FAST_CLICK) {
                        if (mListener != null)
                            mListener.onShortClick();
                        resetTouch();
                        return true;
                    }
                }
            }
            resetTouch();
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Hit tests run in the order track, artist, album, cover, and only the first match
            // applies. Album alone is null-checked because isNotInitView does not require it.
            if (Utils.isPointInView(trackName, ev)) {
                isTryBlockUDSwipe = isTextViewScrollingHorizontically(trackName);
            } else if (Utils.isPointInView(artistName, ev)) {
                isTryBlockUDSwipe = isTextViewScrollingHorizontically(artistName);
            } else if (albumName!= null && Utils.isPointInView(albumName, ev)) {
                isTryBlockUDSwipe = isTextViewScrollingHorizontically(albumName);

            } else if (Utils.isPointInView(coverSurface, ev)) {
                isTryTouchOnSurface = true;
                isTouchOk = true;
                mTouchTime = System.currentTimeMillis();
                startTimerForUpdateArtCover();
            }

            // The down position is saved for every down, wherever it lands, as the origin for the
            // move thresholds below.
            mTouchDownX = ev.getX();
            mTouchDownY = ev.getY();
        }

        if (isTryBlockUDSwipe && ev.getAction()==MotionEvent.ACTION_MOVE) {
            float eventX = ev.getX();
            float eventY = ev.getY();
            float xdiff = eventX - mTouchDownX;
            float ydiff = eventY - mTouchDownY;

            if (Math.abs(xdiff) > 10 ) {
                isTryBlockUDSwipe = false;
            }
            if(Math.abs(ydiff) > 10 ) {
                isTryBlockUDSwipe = false;
            }
        }

        // Moving more than 100 px cancels both the click and the long-click timer. Any move with
        // |dx| > |dy| marks a horizontal drag even when it is tiny; dx=3, dy=1 already counts.
        if (isTryTouchOnSurface && ev.getAction()==MotionEvent.ACTION_MOVE) {
            float eventX = ev.getX();
            float eventY = ev.getY();
            float xdiff = eventX - mTouchDownX;
            float ydiff = eventY - mTouchDownY;
            if (Math.abs(xdiff) > CLICK_INTERVAL || Math.abs(ydiff) > CLICK_INTERVAL) {
                isTouchOk = false;
                releaseLongClickTimer();
            }
            if (Math.abs(xdiff) > Math.abs(ydiff)) {
                isDragHorizontalOnSurface = true;
            }
        }
        return result;
    }

    /**
     * Compares the screen-relative raw Y against the surface height less 50; with a height of 600,
     * only ups with raw Y below 550 pass.
     */
    private boolean isClickOnSurface(MotionEvent ev) {
        float posEvY = ev.getRawY();
        return posEvY < (coverSurface.getHeight() - INDENT_FROM_SEEK_BAR);
    }

    private boolean isNotInitView() {
        return (artistName == null || trackName == null || coverSurface == null);
    }

    public void release() {
        resetTouch();
    }

    public void setCoverSurface(CoverSurface surface) {
        coverSurface = surface;
    }

    public void setScrollTextView(CustomTextViewScrolling artist, CustomTextViewScrolling album, CustomTextViewScrolling title) {
        artistName = artist;
        albumName = album;
        trackName = title;
        resetTouch();
    }

    /**
     * Compares the text's measured pixel width with the view's pixel width; a null view counts as
     * not overflowing.
     */
    private boolean isTextViewScrollingHorizontically(TextView textView) {
        if (textView != null) {
            String titleTxt = textView.getText().toString();
            Paint paint = textView.getPaint();
            float width = paint.measureText(titleTxt);
            return  (width > textView.getWidth());
        }
        return false;
    }

    private void releaseLongClickTimer() {
        if (mLongClickTimer != null) {
            mLongClickTimer.cancel();
            mLongClickTimer = null;
        }
    }

    /**
     * mTouchTime and the down coordinates are kept, since the next down overwrites them before
     * use.
     */
    private void resetTouch() {
        releaseLongClickTimer();
        isTryTouchOnSurface = false;
        isTryBlockUDSwipe = false;
        isDragHorizontalOnSurface = false;
        isTouchOk = false;
        pointerId = 0;
    }

    /**
     * Each press gets a new Timer, and the task runs on that timer's thread, so onLongClick is not
     * called on the UI thread. After it fires, isTouchOk is false, so the following up reports no
     * short click.
     */
    private void startTimerForUpdateArtCover() {
        releaseLongClickTimer();

        mLongClickTimer = new Timer();
        mLongClickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isTryTouchOnSurface) {
                    if (mListener != null)
                        mListener.onLongClick();
                    isTouchOk = false;
                    isDragHorizontalOnSurface = false;
                }
            }
        }, DELAY_LONG_CLICK);
    }

    public interface OnClickSurfaceListener {
        void onShortClick();
        void onLongClick();
    }

}
