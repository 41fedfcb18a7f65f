/*
 * A press starts a new path and point list, and each move collects its point and extends the path
 * with quadratic segments. Lifting the finger burns the path into an offscreen bitmap, hands the
 * points to DrawingViewListener and schedules ViewHandler to call clearView. A press that lands on
 * a band seek bar hides the stroke until the finger leaves that bar, and the points are reported
 * only when the gesture did not end on a bar. onSizeChanged has to run before the first draw or
 * lift, because it creates the bitmap and its canvas.
 */
package com.telvitor.dashlinq.ui.customElements.equalizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.telvitor.dashlinq.ui.customElements.verticalseekbar.VerticalSeekBar;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

/**
 * Draws the finger stroke over the equalizer bands and passes the touched points to the listener.
 * The stroke is wiped 1.5 s after the finger lifts. Touches arrive through onForwardedTouchEvent, not
 * onTouchEvent.
 */
public class EqualizerDrawingView extends View {

  /**
   * Minimum horizontal or vertical movement, in pixels, before a move extends the drawn path;
   * smaller moves are still recorded in mPoints.
   */
  private static final float TOUCH_TOLERANCE = 4;
  private float mX, mY;
  private Path mPath;
  private Paint mPaint;
  private Canvas mCanvas;
  private Paint mBitmapPaint;
  private Bitmap mBitmap;
  private LinkedList<Point> mPoints = new LinkedList<>();
  /**
   * Set when a gesture starts or clearView runs; the next onDraw wipes the bitmap instead of
   * drawing and resets the flag.
   */
  private boolean mClearCanvas = false;
  /**
   * True while the current press is over a band seek bar, which hides the stroke and holds back
   * path updates.
   */
  private boolean mIsTouchSeekBar = false;
  private DrawingViewListener mDrawingListener;

  private VerticalSeekBar mSeekBarToWhichPress;

  private ViewHandler mViewHandler;

  static class Point {
    float mX, mY;

    @Override
    public String toString() {
      return mX + ", " + mY;
    }

  }

  public EqualizerDrawingView(final Context context) {
    super(context);

    initView();
  }

  public EqualizerDrawingView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    initView();
  }

  public EqualizerDrawingView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    initView();
  }

  /**
   * Passing true stops the parent from intercepting the gesture while drawing, and false on lift
   * hands interception back.
   */
  private void attemptClaimDrag(boolean mHasPerformedLongPress) {
    ViewParent parent = getParent();
    if (parent != null) {
      parent.requestDisallowInterceptTouchEvent(mHasPerformedLongPress);
    }
  }

  private void initView() {
    mViewHandler = new ViewHandler(this);
    // init paint
    mPaint = new Paint();
    mPaint.setAntiAlias(true);
    mPaint.setDither(true);
    mPaint.setColor(0xFFFFFF00);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeJoin(Paint.Join.ROUND);
    mPaint.setStrokeCap(Paint.Cap.ROUND);
    mPaint.setStrokeWidth(12);

    // init path
    mPath = new Path();

    // init bitmap paint
    mBitmapPaint = new Paint(Paint.DITHER_FLAG);
  }

  public static boolean isPointInSeekBarView(VerticalSeekBar seekBar, MotionEvent event) {

    float x = event.getX();
    int[] location = new int[2];

    boolean isPointerInSeekBar = false;
    if (seekBar != null) {

      seekBar.getLocationOnScreen(location);

      int height = seekBar.getMeasuredHeight();

      // The horizontal hit range runs from half the bar's measured height left of its screen x to
      // one and a half heights right of it; e.g. a bar at x=200 with height 100 accepts x from 150
      // to 350.
      if (location[0] - height / 2 <= x && x <= location[0] + height + height / 2) {
        isPointerInSeekBar = true;
      }
    }
    return isPointerInSeekBar;
  }

  private void touchMove(Point point) {
    // Every point is kept for the listener, but the path only advances when the tolerance test
    // below passes.
    mPoints.add(point);
    float dx = Math.abs(point.mX - mX);
    float dy = Math.abs(point.mY - mY);

    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
      // Curves to the midpoint between the last anchor and this point, using the last anchor as
      // control; e.g. last (0,0) and new (10,4) curve to (5,2).
      mPath.quadTo(mX, mY, (point.mX + mX) / 2, (point.mY + mY) / 2);

      mX = point.mX;
      mY = point.mY;
    }
  }

  private void touchStart(Point point) {
    mClearCanvas = true;
    mPoints.clear();
    mPath.reset();
    mPath.moveTo(point.mX, point.mY);
    mX = point.mX;
    mY = point.mY;
    mPoints.add(point);
  }

  private void touchUp() {
    // Ends the stroke at the last anchor and draws it into the bitmap, so it stays visible after
    // the live path is reset.
    mPath.lineTo(mX, mY);
    mCanvas.drawPath(mPath, mPaint);
    mPath.reset();
  }

  public void clearView() {
    mClearCanvas = true;
    mPath.reset();
    mPoints.clear();
    invalidate();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    mViewHandler.removeCallbacksAndMessages(null);
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    // While a seek bar is pressed this view draws nothing at all, so the stroke is hidden until
    // the finger leaves the bar.
    if (mIsTouchSeekBar) {
      return;
    }

    if (mClearCanvas) {
      mClearCanvas = false;
      // Only the offscreen bitmap is cleared; nothing reaches the screen canvas on this frame.
      mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    } else {
      canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

      canvas.drawPath(mPath, mPaint);
    }
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A new bitmap is made on every size change, dropping anything drawn before.
    mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !mBitmap.isPremultiplied())
      mBitmap.setPremultiplied(true);

    mCanvas = new Canvas(mBitmap);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }

  public void onForwardedTouchEvent(final MotionEvent event) {
    // save point
    Point point = new Point();
    point.mX = event.getX();
    // Y is converted by subtracting this view's on-screen Y, while X is taken unchanged.
    point.mY = event.getY() - Utils.getViewYLocationOnScreen(this);
    final int actionMask = event.getAction();

    switch (actionMask) {
      case MotionEvent.ACTION_DOWN: {
        attemptClaimDrag(true);

        // A new press cancels any pending wipe so the fresh stroke is not cleared mid-gesture.
        mViewHandler.removeMessages(ViewHandler.CLEAR_VIEW);

        touchStart(point);

        if (mDrawingListener != null) {
          VerticalSeekBar[] eqBandsViews = mDrawingListener.getEqBandsViews();
          // If several bars match, the last matching one in the array is kept.
          for (VerticalSeekBar bandsView : eqBandsViews) {
            if (isPointInSeekBarView(bandsView, event)) {
              mIsTouchSeekBar = true;
              mSeekBarToWhichPress = bandsView;
            }
          }
        }

        invalidate();
      }
      break;

      case MotionEvent.ACTION_MOVE: {
        // Leaving the pressed bar's range switches the gesture to drawing from then on; it never
        // switches back to the bar within the same gesture.
        if (mIsTouchSeekBar && mSeekBarToWhichPress != null &&
           !isPointInSeekBarView(mSeekBarToWhichPress, event)) {
          mIsTouchSeekBar = false;
          mSeekBarToWhichPress = null;
        }
        if (!mIsTouchSeekBar) {
          touchMove(point);
          invalidate();
        }
      }
      break;

      case MotionEvent.ACTION_UP: {
        attemptClaimDrag(false);
        mViewHandler.removeMessages(ViewHandler.CLEAR_VIEW);
        mViewHandler.sendMessageDelayed(mViewHandler.obtainMessage(ViewHandler.CLEAR_VIEW), ViewHandler.DELAY_CLEAR);

        // Points are reported only for gestures that did not end on a bar, and the flags are then
        // reset for the next press.
        if (mDrawingListener != null && !mIsTouchSeekBar) {
          mDrawingListener.onChangeState(mPoints);
        }

        mIsTouchSeekBar = false;
        mSeekBarToWhichPress = null;

        touchUp();
        invalidate();
      }
      break;
    }
    if (Logger.DEBUG) {
      Logger.d(EqualizerView.TAG, "point: " + point);
    }
  }

  public void setDrawingListener(DrawingViewListener drawingListener) {
    mDrawingListener = drawingListener;
  }

  interface DrawingViewListener {

    void onChangeState(LinkedList<Point> points);

    VerticalSeekBar[] getEqBandsViews();
  }

  private static final class ViewHandler extends Handler {

    private static final int CLEAR_VIEW = 1;
    private static final int DELAY_CLEAR = 1500;
    /**
     * A soft reference, so a pending message does not keep the view alive; once the view is
     * collected, the message does nothing.
     */
    private SoftReference<EqualizerDrawingView> mEqView;

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case CLEAR_VIEW:
          EqualizerDrawingView eqView = mEqView.get();
          if (eqView != null)
            eqView.clearView();
          break;
      }
    }

    private ViewHandler(EqualizerDrawingView view) {
      mEqView = new SoftReference<>(view);
    }
  }

}
