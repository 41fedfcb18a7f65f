/*
 * An ImageView that can be forced square through an XML attribute. A value of "width" makes the
 * height equal the measured width, and "height" does the reverse. Any other value, or no value,
 * keeps the normal measurement. The attribute is read once at construction into two flags that
 * onMeasure checks.
 */
package com.telvitor.core.player.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telvitor.core.R;

public class SquareImageView extends ImageView {

    private boolean isWidth = false;
    private boolean isHeight = false;


    public SquareImageView(Context context) {
        super(context);
        initView(context, null);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    /**
     * When attrs is null, as from the one-argument constructor, the attribute string comes back
     * null and both flags stay false. Only the exact lowercase strings "height" and "width" set a
     * flag.
     */
    private void initView(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareImageView);
        if (a != null) {
            String type = a.getString(R.styleable.SquareImageView_squareWidthImageView_type);
            if (type != null) {
                if (type.equals("height")) {
                    isHeight = true;
                } else if (type.equals("width")) {
                    isWidth = true;
                }
            }
            // The TypedArray is recycled after reading and must not be used past this point.
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Normal measurement runs first so that getMeasuredWidth and getMeasuredHeight hold the
        // spec-derived sizes this method then overrides. For example, a measure of 200 by 120 with
        // type "width" becomes 200 by 200. The square side is not checked against the height spec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (isWidth == true) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, width);
        } else if (isHeight == true) {
            int height = getMeasuredHeight();
            setMeasuredDimension(height, height);
        } else {
            // Re-applies the size that super already measured, so this branch leaves the result
            // unchanged.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }
    }
}
