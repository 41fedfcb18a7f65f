/*
 * Shows five vertical seek bars, one per equalizer band, under a drawing view where a curve can be
 * sketched across them. A drawn curve arrives in onChangeState, which works out where each segment
 * crosses each bar's screen position, moves the bar to that height and then reports all five
 * values at once. Dragging a single bar reports only that band, and only while a touch drag is in
 * progress. Forwarded touch events reach the drawing view only when no bar is being dragged, so a
 * bar drag and a curve drag never run at the same time.
 */
package com.telvitor.dashlinq.ui.customElements.equalizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.customElements.verticalseekbar.VerticalSeekBar;
import com.telvitor.input.FocusHelper;
import com.telvitor.utils.Logger;

import java.util.LinkedList;

public class EqualizerView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, EqualizerDrawingView.DrawingViewListener {

    public interface BandsChangeListener {
        /**
         * Called for a single bar while the user drags it.
         */
        void onBandsProgressChanged(int bandIndex, float value);

        /**
         * Called once with all five band values after a drawn curve has been applied, in band
         * order.
         */
        void onBandsProgressChanged(float[] progresses);
    }

    public static final String TAG = EqualizerView.class.getSimpleName();
    private BandsChangeListener mBandsChangeListener;

    /**
     * Index i holds the bar with id band i, filled in init.
     */
    private final VerticalSeekBar[] mEqBands = new VerticalSeekBar[5];
    private EqualizerDrawingView mDrawingView;

    public EqualizerView(Context context) {
        super(context);
        init();
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EqualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Matches by view id, so the five band ids must be distinct. A bar that is not one of the five
     * throws.
     */
    private int getBandIndex(VerticalSeekBar bar) {
        for (int i = 0; i < mEqBands.length; i++) {
            if (bar.getId() == mEqBands[i].getId())
                return i;
        }
        throw new IllegalArgumentException("getBandIndex");
    }

    /**
     * Walks the segment one x unit at a time from its smaller x, starting at that end's y and
     * adding the slope each step, and returns the y reached when x equals onBarY. Despite its
     * name, onBarY is an x coordinate. For (10,100) to (20,50) the slope is -5, so onBarY 14 gives
     * 100, 95, 90, 85, then 80.
     */
    public static int getYOnViewByLine(EqualizerDrawingView.Point from, EqualizerDrawingView.Point to,
                                       VerticalSeekBar bar, int onBarY) throws Exception {
        if (from == null || to == null)
            throw new Exception("arguments is null");

        // "from" ends up as the point with the larger x
        if (!(from.mX > to.mX)) {
            EqualizerDrawingView.Point buff = from;
            from = to;
            to = buff;
        }
        float x1 = from.mX, x2 = to.mX, y1 = from.mY, y2 = to.mY;
        float k = x1 == x2 ? 0 : (y1 - y2) / (x1 - x2);
        int currentX = 0;
        float currentY = y2;
        for (int xx = (int) x2; xx <= from.mX; xx++) {
            if (xx == onBarY) {
                return Math.round(currentY);
            }
            currentY = currentY + k;
            currentX = xx;
        }
        // Reached when onBarY lies outside the segment's x range. The end point is accepted if it
        // lies within half the bar's height before onBarY or one full height after it.
        int height = bar.getMeasuredHeight();
        if (currentX >= onBarY - (int) (height / 2.0f) && currentX <= onBarY + height) {
            return Math.round(currentY);
        }

        // As a last resort, the segment's smaller-x end is accepted against the same window, with
        // its y unchanged.
        if ((int) x2 >= onBarY - (int) (height / 2.0f) && (int) x2 <= onBarY + height) {
            return Math.round(y2);
        }
        throw new Exception("not result");
    }

    /**
     * Inflation has to come first, because the drawing view and the bars are looked up in the
     * inflated layout.
     */
    private void init() {
        inflate(getContext(), R.layout.equalizer_view, this);
        mDrawingView = findViewById(R.id.equalizerDrawingView);
        mDrawingView.setDrawingListener(this);

        mEqBands[0] = findViewById(R.id.band0);
        mEqBands[1] = findViewById(R.id.band1);
        mEqBands[2] = findViewById(R.id.band2);
        mEqBands[3] = findViewById(R.id.band3);
        mEqBands[4] = findViewById(R.id.band4);

        for (SeekBar s : mEqBands) {
            s.setOnSeekBarChangeListener(this);
            // Bars become focusable only on the configuration where Config.isVLine() is true.
            if (Config.isVLine()) {
                FocusHelper.setupFocusable(s);
            }
        }
    }

    @Override
    public VerticalSeekBar[] getEqBandsViews() {
        return mEqBands;
    }

    public void setEqBandsValue(int bandIndex, float value) {
        // This call runs while mIsTouch is false, so onProgressChanged does not report it to the
        // listener.
        mEqBands[bandIndex].setValue(value);
    }

    public boolean isFocusedBand() {
        for (int i = 0; i < mEqBands.length; i++) {
            if (mEqBands[i].isFocused()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onChangeState(LinkedList<EqualizerDrawingView.Point> list) {
        for (VerticalSeekBar electricBar : mEqBands) {
            int[] point = new int[2];
            electricBar.getLocationOnScreen(point);
            // The bar's sampling x is its screen x plus half its measured height, in the same
            // screen coordinates as the drawn points.
            int offset = (int) (electricBar.getMeasuredHeight() / 2.0f);
            // Every segment is tried. Segments that miss this bar throw and are skipped, and a
            // later matching segment overwrites an earlier value, except that once a segment has
            // crossed the bar's line, segments that only end near it no longer do. An empty or
            // one-point list changes nothing but still reports the values.
            boolean crossed = false;
            for (int i = 0; i < list.size() - 1; i++) {
                try {
                    int y = EqualizerView.getYOnViewByLine(list.get(i), list.get(i + 1), electricBar,
                            point[0] + offset);
                    boolean crosses = (int) Math.min(list.get(i).mX, list.get(i + 1).mX) <= point[0] + offset
                            && point[0] + offset <= Math.max(list.get(i).mX, list.get(i + 1).mX);
                    if (crosses || !crossed) {
                        electricBar.setValueByYCoordinate(y);
                    }
                    crossed |= crosses;
                } catch (Exception e) {
                }
            }
        }

        // These values are gathered after all bars are updated, so the listener gets one
        // consistent set of five.
        float[] progresses = new float[mEqBands.length];
        for (int i = 0; i < mEqBands.length; i++) {
            progresses[i] = mEqBands[i].getValue();
        }
        if (mBandsChangeListener != null)
            mBandsChangeListener.onBandsProgressChanged(progresses);
    }

    private boolean mIsTouchSeekBar = false;
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting lets the seek bars handle their own touches. Drawing gestures come in
        // through onForwardedTouchEvent instead.
        return false;
    }

    public void onForwardedTouchEvent(MotionEvent event) {
        // mIsTouch is true between onStartTrackingTouch and onStopTrackingTouch, so curve drawing
        // is suppressed during a bar drag.
        if (!mIsTouch) {
            mDrawingView.onForwardedTouchEvent(event);
        }
    }

    public void setBandsChangeListener(BandsChangeListener bandsChangeListener) {
        mBandsChangeListener = bandsChangeListener;
    }

    private VerticalSeekBar mSeekBarToWhichPress;
    private boolean        mIsTouch = false;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress changes made in code, such as setValue or setValueByYCoordinate, are not
        // forwarded unless a drag is in progress.
        if (mIsTouch) {
            VerticalSeekBar bar = (VerticalSeekBar) seekBar;
            int bandIndex = getBandIndex(bar);
            float value = bar.getValue();
            if (Logger.DEBUG)
                Logger.d(TAG, "ProgressChanged band" + bandIndex + " value= " + value);
            if (mBandsChangeListener != null)
                mBandsChangeListener.onBandsProgressChanged(bandIndex, value);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsTouch = true;
        if (Logger.DEBUG) {
            VerticalSeekBar bar = (VerticalSeekBar) seekBar;
            int bandIndex = getBandIndex(bar);
            float value = bar.getValue();
            Logger.d(TAG, "StartTrackingTouch band" + bandIndex + " value= " + value);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mIsTouch = false;
        if (Logger.DEBUG) {
            VerticalSeekBar bar = (VerticalSeekBar) seekBar;
            int bandIndex = getBandIndex(bar);
            float value = bar.getValue();
            Logger.d(TAG, "StopTrackingTouch band" + bandIndex + " value= " + value);
        }
    }
}
