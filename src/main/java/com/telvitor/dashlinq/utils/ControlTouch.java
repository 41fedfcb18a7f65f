/*
 * Turns single-finger touches into a short click, a long click or a horizontal drag on the cover
 * surface, and records whether a touch that began on a scrolling text view stayed still. Each
 * MotionEvent is passed to dispatchTouchEvent. ACTION_DOWN picks the view that was hit and starts
 * a Timer, ACTION_MOVE clears the click flags once the finger travels, and ACTION_UP reports a
 * short click to OnClickSurfaceListener and then resets. Until the artist, track and cover views
 * are set, every event is ignored. The timer task runs on its own thread and reads and writes the
 * same flags as the touch path.
 */
package com.telvitor.dashlinq.utils;

import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.widget.TextView;

import com.telvitor.dashlinq.ui.customElements.CustomTextViewScrolling;
import com.telvitor.dashlinq.ui.customElements.cover.CustomGLSurfaceView;
import com.telvitor.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles single-pointer touches on the cover surface and the scrolling text views
 */
public class ControlTouch {

    /**
     * Most milliseconds allowed between down and up for a short click; an up after 150 ms counts,
     * one after 250 ms does not.
     */
    private static final long DELAY_FAST_CLICK = 200;
    /**
     * Milliseconds after a down on the cover before onLongClick fires, unless movement or a reset
     * cancels the timer first.
     */
    private static final long DELAY_LONG_CLICK = 1500;
    /**
     * Pixels kept out of the click area at the bottom of the surface; with a surface height of
     * 600, only a raw Y below 550 counts.
     */
    private static final int INDENT_FROM_SEEK_BAR = 50;
    /**
     * Travel in pixels along either axis beyond which a surface touch stops being a click and its
     * long-click timer is cancelled.
     */
    private static final int CLICK_INTERVAL = 100;

    @Nullable
    private CustomGLSurfaceView mCoverSurface;
    @Nullable
    private CustomTextViewScrolling mArtistName;
    @Nullable
    private CustomTextViewScrolling mAlbumName;
    @Nullable
    private CustomTextViewScrolling mTrackName;

    private float mTouchDownX;
    private float mTouchDownY;
    private long mTouchTime;
    private boolean mIsTouchOk;
    /**
     * Set on a down over a text view whose text is wider than the view, and cleared once the
     * finger moves more than 10 px on either axis.
     */
    private boolean mIsTryBlockUDSwipe;
    private boolean mIsTryTouchOnSurface;
    /**
     * Set by any move over the surface whose horizontal offset is larger than its vertical one; an
     * up that follows is consumed without a click.
     */
    private boolean mIsDragHorizontalOnSurface;
    private final OnClickSurfaceListener mListener;
    private int mPointerId;

    @Nullable
    private Timer mLongClickTimer;



    public ControlTouch(OnClickSurfaceListener listener) {
        mListener = listener;
    }

    /**
     * Compares the screen-relative raw Y with the surface's own height and does not check X.
     */
    private boolean isClickOnSurface(MotionEvent event) {
        final boolean isTouchOnSurface = mCoverSurface != null;
        return isTouchOnSurface &&
                event.getRawY() < mCoverSurface.getHeight() - INDENT_FROM_SEEK_BAR;
    }

    private boolean isNotInitView() {
        return mArtistName == null ||
                mTrackName == null ||
                mCoverSurface == null;
    }

    /**
     * True when the measured text is wider than the view; a null view gives false.
     */
    private static boolean isTextViewScrollingHorizontically(TextView textView) {
        if (textView != null) {
            final String mes = textView.getText().toString();
            //Measure a string
            final float textWidth = textView.getPaint().measureText(mes);
            return textWidth > textView.getWidth();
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
     * Cancels the timer first so a pending long click cannot fire after the gesture ends.
     */
    private void resetTouch() {
        releaseLongClickTimer();
        mIsTryTouchOnSurface = false;
        mIsTryBlockUDSwipe = false;
        mIsDragHorizontalOnSurface = false;
        mIsTouchOk = false;
        mPointerId = 0;
    }

    /**
     * Any earlier timer is cancelled so that at most one long click is pending; onLongClick is
     * called on the Timer thread, not the UI thread.
     */
    private void startTimerForUpdateArtCover() {
        releaseLongClickTimer();
        mLongClickTimer = new Timer();
        mLongClickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mIsTryTouchOnSurface) {
                    if (mListener != null) {
                        mListener.onLongClick();
                    }
                    // Clearing these flags makes the following up neither a short click nor a
                    // consumed drag.
                    mIsTouchOk = false;
                    mIsDragHorizontalOnSurface = false;
                }
            }
        }, DELAY_LONG_CLICK);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isNotInitView()) return false;

        // A second finger abandons the whole gesture, including a pending long click.
        if (event.getPointerCount() > 1) {
            resetTouch();
            return false;
        }

        // A non-zero ID means the finger still down is not the first one that touched.
        mPointerId = event.getPointerId(0);
        if (mPointerId != 0) {
            resetTouch();
            return false;
        }

        // A horizontal drag that ends inside the click area is consumed. Otherwise the up is a
        // short click only if the finger stayed within CLICK_INTERVAL, ended inside the click area
        // and came within DELAY_FAST_CLICK. Every up resets the state.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mIsDragHorizontalOnSurface) {
                if (isClickOnSurface(event)) {
                    resetTouch();
                    return true;
                }
            } else {
                if (mIsTouchOk && isClickOnSurface(event) &&
                        System.currentTimeMillis() - mTouchTime < DELAY_FAST_CLICK) {
                    if (mListener != null) {
                        mListener.onShortClick();
                    }
                    resetTouch();
                    return true;
                }
            }
            resetTouch();
        }

        // The first match wins, checked in this order: track, artist, album (only if set), then
        // cover.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (Utils.isPointInView(mTrackName, event)) {
                mIsTryBlockUDSwipe = isTextViewScrollingHorizontically(mTrackName);
            } else if (Utils.isPointInView(mArtistName, event)) {
                mIsTryBlockUDSwipe = isTextViewScrollingHorizontically(mArtistName);
            } else if (mAlbumName != null && Utils.isPointInView(mAlbumName, event)) {
                mIsTryBlockUDSwipe = isTextViewScrollingHorizontically(mAlbumName);
            } else if (Utils.isPointInView(mCoverSurface, event)) {
                mIsTryTouchOnSurface = true;
                mIsTouchOk = true;
                mTouchTime = System.currentTimeMillis();
                startTimerForUpdateArtCover();
            }

            // The down position is stored whatever view was hit, and both move checks below
            // measure from it.
            mTouchDownX = event.getX();
            mTouchDownY = event.getY();
        }

        if (mIsTryBlockUDSwipe && event.getAction() == MotionEvent.ACTION_MOVE) {
            final float currentX = event.getX();
            final float currentY = event.getY();
            if (Math.abs(currentX - mTouchDownX) > 10) {
                mIsTryBlockUDSwipe = false;
            }
            if (Math.abs(currentY - mTouchDownY) > 10) {
                mIsTryBlockUDSwipe = false;
            }
        }

        if (mIsTryTouchOnSurface && event.getAction() == MotionEvent.ACTION_MOVE) {
            float currentX = event.getX();
            float currentY = event.getY();
            final float offsetX = currentX - mTouchDownX;
            final float offsetY = currentY - mTouchDownY;
            // A down at x=100 followed by a move to x=250 gives an offset of 150 > 100, so the
            // click is cancelled and the timer is stopped.
            if (Math.abs(offsetX) > CLICK_INTERVAL || Math.abs(offsetY) > CLICK_INTERVAL) {
                mIsTouchOk = false;
                releaseLongClickTimer();
            }
            // This needs no minimum distance: a move of 3 px right and 1 px down already marks a
            // drag.
            if (Math.abs(offsetX) > Math.abs(offsetY)) {
                mIsDragHorizontalOnSurface = true;
            }
        }

        // Only the two consumed ups above return true.
        return false;
    }

    public void release() {
        resetTouch();
    }

    public void setCoverSurface(CustomGLSurfaceView cover) {
        mCoverSurface = cover;
    }

    /**
     * album may be null and is then skipped in hit testing. The touch state is reset because it
     * may refer to the old views.
     */
    public void setScrollTextView(CustomTextViewScrolling artist,
                                  CustomTextViewScrolling album,
                                  CustomTextViewScrolling track) {
        mArtistName = artist;
        mAlbumName = album;
        mTrackName = track;
        resetTouch();
    }

    public interface OnClickSurfaceListener {

        void onShortClick();

        void onLongClick();
    }

}
