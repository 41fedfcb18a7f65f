/*
 * Draws a round microphone control: a bitmap in the centre, a ring around it that shows either a
 * progress arc or a spinning arc, and, while the radius pulse is above its minimum, grey
 * noise-level rings reaching out to the view edge. All geometry (ring bounds, bitmap target, min
 * and max noise radius) comes from onSizeChanged, so it is zero until the view is first laid out.
 * setState maps each voice state onto indeterminate mode, a progress of 0 or 100, and a tint on
 * the bitmap. resetAnimation rebuilds the ring animators and stopAnimation cancels them; attach,
 * detach and visibility changes call these in turn.
 */
package com.telvitor.dashlinq.speechtotext;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.R;

/**
 * Simple View to show Progress.
 */
public class VoiceView extends View {
    public static final String TAG = "VoiceView";

    /**
     * Clamping bounds for setProgress, and the two values setState chooses between.
     */
    private final int PROGRESS_MINIMAL = 0;
    private final int PROGRESS_MAXIMAL = 100;
    /**
     * Shortest arc in degrees in indeterminate mode; each step's sweep grows from it and shrinks
     * back to it.
     */
    private static final float INDETERMINANT_MIN_SWEEP = 15f;

    /**
     * In setState only DISABLE and INDETERMINATE have their own effects; each other constant gives
     * the same result: determinate mode, full progress, no tint.
     */
    public static enum VOICE_VIEW_STATE {
        ENABLE,
        DISABLE,
        INDETERMINATE,
        INITIALIZATION,
        START_SPEECH,
        END_SPEECH,
        RESULT,
        RESULT_NO_MATCH
    }

    /**
     * setState is never called during construction, so until a caller sets a state the ring
     * follows the XML attributes rather than this default.
     */
    private VOICE_VIEW_STATE mState = VOICE_VIEW_STATE.DISABLE;
    private Bitmap mMicroBtm;
    /**
     * Source rectangle covers the bitmap; the destination rectangle is centred in onSizeChanged.
     */
    private final Rect mMicroRectFrom = new Rect();
    private final Rect mMicroRectTo = new Rect();
    private Paint mMicroPaint;
    /**
     * Put on mMicroPaint only for the DISABLE and INDETERMINATE states; null removes it.
     */
    private ColorFilter mMicroColorFilter;
    private Paint mPaintShadow;

    private Paint mProgressPaint, mProgressBackgroundPaint, mNoiseLevelPaint;
    private int mProgressBackgroundColor, mProgressColor;
    /**
     * Target progress; actualProgress is the value actually drawn and is animated toward this.
     */
    private float mCurrentProgress;
    private float mBitmapRadius;
    private float mMinRadius;
    private float mMaxRadius;
    /**
     * Radius of the noise rings, written by the "CurrentRadius" ObjectAnimator through
     * setCurrentRadius and returned to mMinRadius after each pulse.
     */
    private float mCurrentRadius;
    private int thickness;
    private int size;
    private float actualProgress, indeterminateSweep;
    private RectF mProgressBounds;
    private float maxProgress;
    private boolean isIndeterminate, autostartAnimation;
    /**
     * startAngle is where the arc begins; in indeterminate mode indeterminateRotateOffset is added
     * to it so the arc rotates as a whole.
     */
    private float startAngle, initialStartAngle, indeterminateRotateOffset;
    private ValueAnimator progressAnimator, startAngleRotate;
    private AnimatorSet indeterminateAnimator;
    private int animSteps, animDuration, animSwoopDuration, animSyncDuration;
    /**
     * Holds the current radius pulse; animateRadius replaces it on each accepted call.
     */
    private AnimatorSet mAnimatorSet = new AnimatorSet();
    private boolean mIsRecording = false;

    public VoiceView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public VoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, 0);
    }

    /**
     * The four-argument View constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VoiceView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyleRes);
    }

    /**
     * initAttributes must run before updatePaint, because every stroke width comes from the
     * thickness it reads.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        mMicroBtm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_microphone);
        final int micWidth = mMicroBtm.getWidth();
        final int micHeight = mMicroBtm.getHeight();

        mMicroRectFrom.set(0, 0, micWidth - 1, micHeight - 1);

        mPaintShadow = new Paint();
        mPaintShadow.setAntiAlias(true);
        mPaintShadow.setColor(ContextCompat.getColor(context, R.color.speech_to_text_shadow));

        // Integer division: a bitmap 75 px high gives a radius of 37.
        mBitmapRadius = mMicroBtm.getHeight() / 2;
        mProgressColor = ContextCompat.getColor(context, R.color.speech_to_text_microphone_yellow);
        mProgressBackgroundColor = ContextCompat.getColor(context, R.color.speech_to_text_disable_microphone);

        mMicroPaint = new Paint();
        mMicroPaint.setAntiAlias(true);
        mMicroPaint.setColor(Color.WHITE);

        // The lighting filter multiplies each pixel's channels by the disabled colour, so white
        // parts of the bitmap take that colour.
        mMicroColorFilter = new LightingColorFilter(mProgressBackgroundColor, 0x00000001);
        initAttributes(attrs, defStyle);
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNoiseLevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        updatePaint();

        mProgressBounds = new RectF();
    }

    /**
     * Returns 0 when no resources are available; otherwise truncates, e.g. 20 dp at density 1.5
     * gives 30 px.
     */
    public static int dp2px(Context context, int dp) {
        if (context != null && context.getResources() != null) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    private final RectF mCircleRadiusRectF = new RectF();

    /**
     * Strokes a full circle centred at (size/2, size/2), ignoring padding. The bounds are clamped
     * so the stroke stays inside the view: with size 200, thickness 10 and radius 100, the circle
     * runs from 5 to 195 rather than 0 to 200.
     */
    private void drawCircle(final Canvas canvas, int color, final float circleRadius, final Paint mPaint) {
        mPaint.setColor(color);
        float x = size / 2;
        float border = (thickness / 2);
        float leftShift = x - circleRadius;
        float rightShift = x + circleRadius;
        if (leftShift < border) leftShift = border;
        if (rightShift > size - border) rightShift = size - border;

        mCircleRadiusRectF.set(leftShift, leftShift, rightShift, rightShift);
        canvas.drawArc(mCircleRadiusRectF,
                0, 360, false, mPaint);
    }

    /**
     * Fills progress, thickness, mode and timing fields from styled attributes;
     * getDimensionPixelSize already gives whole pixels.
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Without attrs every value below falls back to its resource default.
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.VoiceView, defStyle, 0);

        Resources res = getResources();

        mCurrentProgress = a.getFloat(R.styleable.VoiceView_progress,
                res.getInteger(R.integer.voice_view_default_progress));
        maxProgress = a.getFloat(R.styleable.VoiceView_max_progress,
                res.getInteger(R.integer.voice_view_default_max_progress));

        thickness = (int) a.getDimensionPixelSize(R.styleable.VoiceView_thickness,
                res.getDimensionPixelSize(R.dimen.voice_view_default_thickness));

        isIndeterminate = a.getBoolean(R.styleable.VoiceView_is_indeterminate,
                res.getBoolean(R.bool.voice_view_default_is_indeterminate));
        autostartAnimation = a.getBoolean(R.styleable.VoiceView_anim_autostart,
                res.getBoolean(R.bool.voice_view_default_anim_autostart));

        initialStartAngle = a.getFloat(R.styleable.VoiceView_start_angle,
                res.getInteger(R.integer.voice_view_default_start_angle));
        // The start angle is kept in initialStartAngle so that resetAnimation can restore it after
        // a swoop.
        startAngle = initialStartAngle;
        animDuration = a.getInteger(R.styleable.VoiceView_anim_duration,
                res.getInteger(R.integer.voice_view_default_anim_duration));
        animSwoopDuration = a.getInteger(R.styleable.VoiceView_anim_swoop_duration,
                res.getInteger(R.integer.voice_view_default_anim_swoop_duration));
        animSyncDuration = a.getInteger(R.styleable.VoiceView_anim_sync_duration,
                res.getInteger(R.integer.voice_view_default_anim_sync_duration));
        animSteps = a.getInteger(R.styleable.VoiceView_anim_steps,
                res.getInteger(R.integer.voice_view_default_anim_steps));

        // Recycles the TypedArray; it must not be read after this line.
        a.recycle();
    }

    /**
     * Splits the range between min and max radius at 15% and 65%. With min 60 and max 100 the
     * steps are 66 and 86. A radius of 90 is drawn dark first, then rings at 86 and 66 are drawn
     * over it in lighter greys, giving bands that grow darker outward.
     */
    private void onDrawNoiseLevel(final Canvas canvas) {
        final float step = (mMaxRadius - mMinRadius);
        final float mFirstStep = mMinRadius + step * 0.15f;
        final float mSecondStep = mMinRadius + step * 0.65f;

        int color = (mCurrentRadius > mFirstStep) ? (mCurrentRadius > mSecondStep) ? 0xff4d4d4d : 0xff838383 : 0xfff0f0f0;
        drawCircle(canvas, color, mCurrentRadius, mNoiseLevelPaint);
        if (mCurrentRadius > mFirstStep) {
            drawCircle(canvas, 0xfff0f0f0, mFirstStep, mNoiseLevelPaint);
            if (mCurrentRadius > mSecondStep) {
                drawCircle(canvas, 0xff838383, mSecondStep, mNoiseLevelPaint);
            }
        }
    }

    /**
     * All three ring paints use the same thickness with flat ends; the noise paint gets its colour
     * for each circle in drawCircle.
     */
    private void updatePaint() {
        mProgressPaint.setColor(mProgressColor);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(thickness);
        mProgressPaint.setStrokeCap(Cap.BUTT);

        mNoiseLevelPaint.setStyle(Paint.Style.STROKE);
        mNoiseLevelPaint.setStrokeWidth(thickness);
        mNoiseLevelPaint.setStrokeCap(Cap.BUTT);

        mProgressBackgroundPaint.setColor(mProgressBackgroundColor);
        mProgressBackgroundPaint.setStyle(Paint.Style.STROKE);
        mProgressBackgroundPaint.setStrokeWidth(thickness);
        mProgressBackgroundPaint.setStrokeCap(Cap.BUTT);
    }

    /**
     * Only a rise starts a pulse: a radius at or below the current one is ignored. The target is
     * clamped to the min/max range. It rises in 50 ms and then falls to the minimum over 600 ms.
     * With min 60, max 100 and a current 70 from an earlier pulse, a call with 120 runs 70 to 100,
     * then 100 to 60. Before layout all three radii are 0, so any call clamps to 0 and returns.
     */
    public void animateRadius(final float radius) {
        if (radius <= mCurrentRadius) {
            return;
        }
        float newRadiusToAnimation = radius;
        if (radius > mMaxRadius)
            newRadiusToAnimation = mMaxRadius;
        else if (radius < mMinRadius) {
            newRadiusToAnimation = mMinRadius;
        }

        if (newRadiusToAnimation == mCurrentRadius)
            return;

        // The old set is cancelled so it cannot go on writing CurrentRadius while the new one
        // runs.
        if (mAnimatorSet.isRunning())
            mAnimatorSet.cancel();
        mAnimatorSet = new AnimatorSet();

        mAnimatorSet
                .playSequentially(
                        ObjectAnimator.ofFloat(this, "CurrentRadius",
                                new float[]{getCurrentRadius(), newRadiusToAnimation})
                                .setDuration(50),
                        ObjectAnimator.ofFloat(this, "CurrentRadius",
                                new float[]{newRadiusToAnimation, mMinRadius}).setDuration(600));
        mAnimatorSet.start();
    }

    public float getBitmapRadius() {
        return mBitmapRadius;
    }

    public float getCurrentRadius() {
        return mCurrentRadius;
    }

    public float getMaxRadiusByNoiseLevel() {
        return mMaxRadius;
    }

    /**
     * Return the minimal radius of the noise level circle.
     */
    public float getMinRadiusByNoiseLevel() {
        return mMinRadius;
    }

    /**
     * return progress(out of 100)
     *
     * @return float percent
     */
    public float getProgress() {
        return mCurrentProgress;
    }

    public boolean isIndeterminate() {
        return isIndeterminate;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // With the autostart attribute the ring animation starts once the view is attached.
        if (autostartAnimation) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancels the animators so they stop invalidating the view after it leaves the window.
        stopAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Noise rings are drawn first, so the bitmap and progress ring are painted over them.
        if (mCurrentRadius > mMinRadius)
            onDrawNoiseLevel(canvas);

        canvas.drawBitmap(mMicroBtm, mMicroRectFrom, mMicroRectTo, mMicroPaint);

        canvas.drawArc(mProgressBounds, 0, 360, false, mProgressBackgroundPaint);
        // Sweep is progress / maxProgress × 360, e.g. 50 of 100 gives 180°. The layout editor runs
        // no animators, so there the target progress is drawn directly.
        if (!isIndeterminate)
            canvas.drawArc(mProgressBounds, startAngle, (isInEditMode() ? mCurrentProgress : actualProgress) / maxProgress * 360, false,
                    mProgressPaint);
        else
            canvas.drawArc(mProgressBounds, startAngle + indeterminateRotateOffset, indeterminateSweep, false, mProgressPaint);
    }

    /**
     * Makes the view square from the smaller padded dimension and then adds the padding back:
     * 300×200 without padding is measured as 200×200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int widthWithoutPadding = width - getPaddingLeft() - getPaddingRight();
        int heightWithoutPadding = height - getPaddingTop() - getPaddingBottom();

        if (widthWithoutPadding > heightWithoutPadding) {
            size = heightWithoutPadding;
        } else {
            size = widthWithoutPadding;
        }

        setMeasuredDimension(size + getPaddingLeft() + getPaddingRight(), size + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // size is reset here to the full smaller side, padding included.
        this.size = Math.min(w, h);

        // The ring sits 20 dp outside the bitmap radius. With size 200, bitmap radius 30 and 20 dp
        // = 40 px, left is 30, the bounds run 30 to 170, and the ring radius is 70.
        float left = (this.size / 2 - (mBitmapRadius + dp2px(App.get(), 20)));

        mProgressBounds.set(left, left,
                this.size - left, this.size - left);

        int bitmapStart = (int) (this.size / 2 - mBitmapRadius);
        int bitmapEnd = (int) (this.size / 2 + mBitmapRadius);
        mMicroRectTo.set(bitmapStart, bitmapStart, bitmapEnd, bitmapEnd);

        // The noise minimum equals the ring radius (70 in the example above). The maximum keeps
        // the stroke inside the edge: 100 − 10/2 = 95 for thickness 10.
        mMinRadius = (this.size - left * 2) / 2;
        mMaxRadius = this.size / 2 - thickness / 2;
        // Any pulse value is dropped on resize, because the old radii no longer fit.
        mCurrentRadius = mMinRadius;
    }

    /**
     * Cancels whatever runs, then builds fresh animators for the current mode. Determinate mode
     * runs a full 360° swoop of the start angle and, alongside it, fills the progress from 0 to
     * the target.
     */
    public void resetAnimation() {
        if (startAngleRotate != null && startAngleRotate.isRunning())
            startAngleRotate.cancel();
        if (progressAnimator != null && progressAnimator.isRunning())
            progressAnimator.cancel();
        if (indeterminateAnimator != null && indeterminateAnimator.isRunning())
            indeterminateAnimator.cancel();

        if (!isIndeterminate) {
            startAngle = initialStartAngle;
            startAngleRotate = ValueAnimator.ofFloat(startAngle, startAngle + 360);
            startAngleRotate.setDuration(animSwoopDuration);
            startAngleRotate.setInterpolator(new DecelerateInterpolator(2));
            startAngleRotate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    startAngle = (float) valueAnimator.getAnimatedValue();
                    invalidate();
                }
            });
            startAngleRotate.start();

            actualProgress = 0f;
            progressAnimator = ValueAnimator.ofFloat(actualProgress, mCurrentProgress);
            progressAnimator.setDuration(animSyncDuration);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    actualProgress = (float) valueAnimator.getAnimatedValue();
                    invalidate();
                }
            });
            progressAnimator.start();
        } else {
            indeterminateSweep = INDETERMINANT_MIN_SWEEP;
            indeterminateAnimator = new AnimatorSet();
            AnimatorSet lastAnimator = null;
            // Each step is chained after the previous one, so the animSteps step sets play one
            // after another.
            for (int i = 0; i < animSteps; i++) {
                AnimatorSet nextAnimator = createIndeterminateAnimator(i);
                AnimatorSet.Builder builder = indeterminateAnimator.play(nextAnimator);
                if (lastAnimator != null) {
                    builder.after(lastAnimator);
                }
                lastAnimator = nextAnimator;
            }
            // A natural end restarts the cycle, which gives an endless spinner. Cancelling marks
            // this set's own flag, so stopAnimation or a new reset does not restart it.
            indeterminateAnimator.addListener(new AnimatorListenerAdapter() {
                boolean wasCancelled = false;

                @Override
                public void onAnimationCancel(Animator animation) {
                    wasCancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!wasCancelled)
                        resetAnimation();
                }
            });
            indeterminateAnimator.start();
        }
    }

    /**
     * One step in two halves: first the arc grows from 15° to maxSweep; then its start moves
     * forward by the same amount while the sweep shrinks back to 15°. With animSteps 3 and
     * animDuration 4000: maxSweep is 360×2/3+15 = 255, step 1 starts at −90+240 = 150, and each
     * half lasts 666 ms. The offset goes 240 to 360 to 480, so over all steps it covers 0 to 720°.
     */
    private AnimatorSet createIndeterminateAnimator(float step) {
        final float maxSweep = 360f * (animSteps - 1) / animSteps + INDETERMINANT_MIN_SWEEP;
        final float start = -90f + step * (maxSweep - INDETERMINANT_MIN_SWEEP);
        final long duration = animDuration / animSteps / 2;

        ValueAnimator sweepAnimator = ValueAnimator.ofFloat(INDETERMINANT_MIN_SWEEP, maxSweep);
        sweepAnimator.setDuration(duration);
        sweepAnimator.setInterpolator(new DecelerateInterpolator(1));
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                indeterminateSweep = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        ValueAnimator rotate1Animator = ValueAnimator.ofFloat(720f * step / animSteps,
                720f * (step + .5f) / animSteps);
        rotate1Animator.setDuration(duration);
        rotate1Animator.setInterpolator(new LinearInterpolator());
        // The rotate listeners do not invalidate; the sweep and decrease listeners running beside
        // them request the redraws.
        rotate1Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                indeterminateRotateOffset = (float) valueAnimator.getAnimatedValue();
            }
        });
        ValueAnimator decreaseAnimator = ValueAnimator.ofFloat(start, start + maxSweep - INDETERMINANT_MIN_SWEEP);
        decreaseAnimator.setDuration(duration);
        decreaseAnimator.setInterpolator(new DecelerateInterpolator(1));
        decreaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                startAngle = (float) valueAnimator.getAnimatedValue();
                // Keeps the arc's end fixed while its start moves: at startAngle = start the sweep
                // is 255, and at start+240 it is 15.
                indeterminateSweep = maxSweep - startAngle + start;
                invalidate();
            }
        });
        ValueAnimator rotate2Animator = ValueAnimator.ofFloat(720f * (step + .5f) / animSteps,
                720f * (step + 1) / animSteps);
        rotate2Animator.setDuration(duration);
        rotate2Animator.setInterpolator(new LinearInterpolator());
        rotate2Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                indeterminateRotateOffset = (float) valueAnimator.getAnimatedValue();
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.play(sweepAnimator).with(rotate1Animator);
        // The second half starts when rotate1 ends; it runs as long as the sweep, so the halves
        // play back to back.
        set.play(decreaseAnimator).with(rotate2Animator).after(rotate1Animator);
        return set;
    }

    /**
     * Only stores the value; the bitmap rectangle and ring bounds use it at the next
     * onSizeChanged.
     */
    public void setBitmapRadius(float mBitmapRadius) {
        this.mBitmapRadius = mBitmapRadius;
    }

    /**
     * Found by name by the "CurrentRadius" ObjectAnimator in animateRadius, so its name and
     * signature must stay as they are.
     */
    public void setCurrentRadius(final float mCurrentRadius) {
        this.mCurrentRadius = mCurrentRadius;
        invalidate();
    }

    /**
     * When the mode changes, only the View's own animation is cleared and a redraw requested; the
     * ring animators are not rebuilt here.
     */
    public void setIndeterminate(final boolean isIndeterminate) {
        final boolean unchanged = this.isIndeterminate == isIndeterminate;

        this.isIndeterminate = isIndeterminate;
        if (unchanged) // Force refresh animation, as this method reset animation
            // configuration
            resetAnimation();
        else {
            clearAnimation();
            invalidate();
        }
    }

    /**
     * Set the progress to a specific value, clamped to the range 0..100
     */
    public void setProgress(final float progress, final boolean animated) {
        float progressCurrent = progress;

        if (progress < PROGRESS_MINIMAL) {
            progressCurrent = PROGRESS_MINIMAL;
        } else if (progress > PROGRESS_MAXIMAL) {
            progressCurrent = PROGRESS_MAXIMAL;
        }
        mCurrentProgress = progressCurrent;

        if (!isIndeterminate) {
            if (progressAnimator != null && progressAnimator.isRunning())
                progressAnimator.cancel();
            if (!animated) {
                actualProgress = mCurrentProgress;
            } else {
                progressAnimator = ValueAnimator.ofFloat(actualProgress, mCurrentProgress);
                progressAnimator.setDuration(animSyncDuration);
                progressAnimator.setInterpolator(new LinearInterpolator());
                progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        actualProgress = (float) valueAnimator.getAnimatedValue();
                        invalidate();
                    }
                });
                progressAnimator.start();
            }
        }
        invalidate();
    }

    /**
     * Mode is set before progress, so that in determinate mode setProgress(…, false) jumps
     * actualProgress straight to 0 or 100. For INDETERMINATE, startAnimation then builds the
     * spinner.
     */
    public void setState(VOICE_VIEW_STATE state) {
        mState = state;
        setIndeterminate(mState == VOICE_VIEW_STATE.INDETERMINATE);
        if (mState == VOICE_VIEW_STATE.INDETERMINATE)
            startAnimation();
        setProgress(mState == VOICE_VIEW_STATE.DISABLE ? PROGRESS_MINIMAL : PROGRESS_MAXIMAL, false);
        mMicroPaint.setColorFilter(((mState == VOICE_VIEW_STATE.DISABLE) || (mState == VOICE_VIEW_STATE.INDETERMINATE)) ? mMicroColorFilter : null);
    }

    @Override
    public void setVisibility(int visibility) {
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        // Acts only on a real change: becoming visible restarts the animation even without
        // autostart, and hiding stops it.
        if (visibility != oldVisibility) {
            if (visibility == VISIBLE)
                resetAnimation();
            else if (visibility == GONE || visibility == INVISIBLE) {
                stopAnimation();
            }
        }
    }

    /**
     * Cancels anything running before starting, because resetAnimation does this first.
     */
    public void startAnimation() {
        resetAnimation();
    }

    /**
     * Nulls each animator after cancelling it, so the null checks in resetAnimation skip them.
     * Cancelling the indeterminate set also sets its flag, so it does not restart.
     */
    public void stopAnimation() {
        if (startAngleRotate != null) {
            startAngleRotate.cancel();
            startAngleRotate = null;
        }
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }
        if (indeterminateAnimator != null) {
            indeterminateAnimator.cancel();
            indeterminateAnimator = null;
        }
    }
}
