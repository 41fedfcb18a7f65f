/*
 * Static helpers for Android views, grouped around a few concerns: dimming a ViewGroup through its
 * overlay while recursively toggling the enabled state of its subtree; reading and forcing focus;
 * reading a view's size before or after layout; circular-reveal show and hide; enlarging a child's
 * touch area; screen-coordinate hit tests; instant alpha changes; and idempotent visibility
 * setters. Toast calls are forwarded to the ToastHelper singleton. Several helpers post work to a
 * view's message queue, so their effect happens after the current frame's pending work rather than
 * immediately.
 */
package com.telvitor.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.core.view.ViewCompat;

public final class ViewUtils {

    /**
     * Static-only class; the private constructor blocks instances.
     */
    private ViewUtils() {
    }

    /**
     * Draws a black ColorDrawable over the whole parent through its ViewGroupOverlay, with alpha
     * set to dimAmount scaled to 0..255, so 0.5 gives (int) 127.5 = 127.
     */
    public static void applyDim(final ViewGroup parent, float dimAmount) {
        final Drawable dim = new ColorDrawable(Color.BLACK);
        // Bounds come from the current size, so a call before layout gives 0x0 bounds and no
        // visible dim.
        dim.setBounds(0, 0, parent.getWidth(), parent.getHeight());
        dim.setAlpha((int) (255 * dimAmount));

        final ViewGroupOverlay overlay = parent.getOverlay();
        // Clearing first makes repeated calls replace the dim instead of stacking it, but it also
        // removes any other drawable placed in this overlay.
        overlay.clear();
        overlay.add(dim);
    }

    /**
     * Dims the parent and then disables it and every descendant so none of them take clicks;
     * clearDimAndEnableClick undoes both.
     */
    public static void applyDimAndDisableClick(final ViewGroup parent, float dimAmount) {
        applyDim(parent, dimAmount);
        enable(parent, false);
    }

    /**
     * Clears the entire overlay, not only the dim drawable.
     */
    public static void clearDim(final ViewGroup parent) {
        parent.getOverlay().clear();
    }

    /**
     * Re-enables every descendant unconditionally, so a child that was disabled before the dim
     * also comes back enabled.
     */
    public static void clearDimAndEnableClick(final ViewGroup parent) {
        clearDim(parent);
        enable(parent, true);
    }

    public static void clearFocus(final Activity activity) {
        final View focusedView = getFocusedView(activity);
        if (focusedView != null) {
            focusedView.clearFocus();
        }
    }

    public static void clearToastCache() {
        ToastHelper.get().clear();
    }

    /**
     * Depth-first recursion that sets the view itself before walking each child.
     */
    public static void enable(final View v, final boolean enable) {
        v.setEnabled(enable);
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                enable(vg.getChildAt(i), enable);
            }
        }
    }

    /**
     * Same recursion as enable, with the same result.
     */
    public static void enableDisableView(final View v, final boolean enable) {
        v.setEnabled(enable);
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
                enableDisableView(vg.getChildAt(i), enable);
        }
    }

    /**
     * Makes the view focusable in touch mode only for the requestFocus call, so focus can be taken
     * while in touch mode, and returns false for null.
     */
    public static boolean forceRequestFocus(View v) {
        if (v != null) {
            boolean forceFocusable = !v.isFocusableInTouchMode();
            try {
                if (forceFocusable) {
                    v.setFocusableInTouchMode(true);
                }
                return v.requestFocus();
            } finally {
                // Runs even if requestFocus throws and restores the flag only when this method
                // changed it, so a view that was already focusable in touch mode keeps that
                // setting.
                if (forceFocusable) {
                    v.setFocusableInTouchMode(false);
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the activity is null or nothing in its window has focus.
     */
    public static View getFocusedView(final Activity activity) {
        View view = null;
        if (activity != null) {
            view = activity.getCurrentFocus();
        }
        return view;
    }

    /**
     * Prefers the laid-out height, then the measured height, and returns -1 when neither is
     * positive; a view measured at 120 but not yet laid out (height 0) gives 120.
     */
    public static int getPossibleViewHeight(final View v) {
        if (v.getHeight() > 0) {
            return v.getHeight();
        } else if (v.getMeasuredHeight() > 0) {
            return v.getMeasuredHeight();
        }
        return -1;
    }

    /**
     * Same fallback order as getPossibleViewHeight, applied to width.
     */
    public static int getPossibleViewWidth(final View v) {
        if (v.getWidth() > 0) {
            return v.getWidth();
        } else if (v.getMeasuredWidth() > 0) {
            return v.getMeasuredWidth();
        }
        return -1;
    }

    /**
     * Shrinks a circle centred on the view from radius equal to the width down to 0, and sets the
     * view INVISIBLE only when the animation ends, so it stays visible while the circle closes;
     * null is ignored.
     */
    @TargetApi(21)
    public static void hideView(final View view) {
        if (view == null) {
            return;
        }

        // A circular reveal cannot run on a detached view, so the view is hidden at once and a
        // warning is logged instead.
        if (!ViewCompat.isAttachedToWindow(view)) {
            view.setVisibility(View.INVISIBLE);
            Logger.w("View is detached");
            return;
        }

        final Animator anim = android.view.ViewAnimationUtils.createCircularReveal(view,
                view.getWidth() / 2,
                view.getHeight() / 2,
                view.getWidth(),
                0);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                view.setVisibility(View.INVISIBLE);
            }
        });

        anim.start();
    }

    /**
     * Runs on the parent's queue so the hit rect is read after pending layout, then grows each
     * side by delta: a hit rect (10,10,50,50) with delta 8 becomes (2,2,58,58).
     */
    public static void increaseTouchArea(final View view, final int delta) {
        // The view must already have a parent that is a View, or the cast or the post fails.
        final View parent = (View) view.getParent();
        parent.post(new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                view.getHitRect(rect);

                rect.top -= delta;
                rect.left -= delta;
                rect.bottom += delta;
                rect.right += delta;

                // A parent holds a single TouchDelegate, so a later call for another child of the
                // same parent replaces this one.
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    public static boolean isFocusedView(final View view) {
        return view != null && view.isFocused();
    }

    /**
     * Walks up the ViewParent chain from the direct parent and returns true on the first parent
     * equal to parentView; the view itself does not count, and a view with no parent returns false
     * on the first pass.
     */
    public static boolean isParentForView(View view, View parentView) {
        ViewParent parent = view.getParent();
        do {
            if (parent != null) {
                if (parent.equals(parentView)) {
                    return true;
                }
                parent = parent.getParent();
            }
        } while (parent != null);
        return false;
    }

    /**
     * Tests screen coordinates with inclusive edges, so a 100-px-wide view at screen x 20 matches
     * x from 20 to 120; null or GONE gives false, while INVISIBLE views are still tested.
     */
    public static boolean isViewContains(View view, int x, int y) {
        if (view == null || view.getVisibility() == View.GONE) {
            return false;
        }

        int[] l = new int[2];
        view.getLocationOnScreen(l);
        int viewX = l[0];
        int viewY = l[1];
        int w = view.getWidth();
        int h = view.getHeight();
        return x >= viewX && x <= (viewX + w) && y >= viewY && y <= (viewY + h);
    }

    public static boolean isViewContains(View view, MotionEvent ev) {
        // Truncates the event's getX and getY to int and hands them to the screen-coordinate test.
        return isViewContains(view, (int) ev.getX(), (int) ev.getY());
    }

    public static boolean isViewFocusable(final View v) {
        // All three conditions must hold; null gives false.
        return v != null && v.isFocusable() && v.isEnabled() && v.isClickable();
    }

    /**
     * Defers forceRequestFocus to the view's message queue so it runs after pending layout; null
     * is ignored.
     */
    public static void postRequestFocus(final View view) {
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    forceRequestFocus(view);
                }
            });
        }
    }

    /**
     * Simulates a tap by dispatching a down/up pair at (0,0) stamped with the current uptime; the
     * tap can move the cursor, so the selection end is saved first and restored after, which
     * collapses a range selection to its end.
     */
    public static void requestClickOnEditText(final EditText editText) {
        final int selection = editText.getSelectionEnd();
        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        editText.setSelection(selection);
    }

    public static void setAlpha(final View view, float fromAlpha, float toAlpha) {
        if (view == null) {
            return;
        }
        // A zero-duration AlphaAnimation with fillAfter keeps toAlpha applied as a transform; the
        // view's own alpha property is left unchanged, and any running view animation is replaced.
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
    }

    public static void setAlpha(final Drawable drawable, float fromAlpha, float toAlpha) {
        if (drawable == null) {
            return;
        }
        // Drives the drawable's int "alpha" property, found by reflection, with zero duration;
        // fractions are scaled by 255 and truncated, so 0.5 becomes 127.
        ObjectAnimator alpha = ObjectAnimator.ofPropertyValuesHolder(drawable, PropertyValuesHolder.ofInt("alpha", (int) (fromAlpha * 255), (int) (toAlpha * 255)));
        alpha.setTarget(drawable);
        alpha.setDuration(0);
        alpha.start();
    }

    /**
     * Same steps and result as setAlpha(View, float, float).
     */
    public static void setAlphaIntoView(final View view, float fromAlpha, float toAlpha) {
        if (view == null) {
            return;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
    }

    public static void setProgressBarColor(final SeekBar progressBar, int color) {
        // Requires the progress drawable to be a LayerDrawable whose android.R.id.progress layer
        // is a ClipDrawable; any other drawable fails the casts.
        LayerDrawable layerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        ClipDrawable prog = (ClipDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);
        // SRC_IN recolours only the progress layer and keeps its shape, leaving the background and
        // secondary layers as they were.
        prog.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void setVisibility(final View view, int visibility) {
        // Calls setVisibility only when the value differs; null is ignored.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static void setVisibility(final int visibility, View... views) {
        for (final View view : views) {
            // Null entries in the varargs are skipped; the others get the same change-only update.
            if (view != null && view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }
    }

    public static void showToast(final Context context, final CharSequence text) {
        ToastHelper.get().showToast(context, text);
    }

    public static void showToast(final Context context, final int textId) {
        ToastHelper.get().showToast(context, textId);
    }

    /**
     * Grows a circle from radius 0 to the larger side, centred on the view; sizes read before
     * layout give a zero radius.
     */
    @TargetApi(21)
    public static void showView(final View view) {

        final Animator anim = android.view.ViewAnimationUtils.createCircularReveal(view,
                view.getWidth() / 2,
                view.getHeight() / 2,
                0,
                Math.max(view.getWidth(), view.getHeight()));
        // Made VISIBLE before start so the reveal is drawn from its first frame.
        view.setVisibility(View.VISIBLE);
        anim.start();
    }
}
