/*
 * Only measurement is overridden, so every constructor just forwards to ImageView. The square
 * comes from reusing the measured height as the width after the normal measure pass.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that is sized square, using its measured height for both sides.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only on API 21 and later, where ImageView's four-argument constructor exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super must run first, because getMeasuredHeight reads the height it has just set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the height spec decides the size, so a height of zero gives a view with no size.
        int dimension = getMeasuredHeight();
        // Width is forced to the height and the width spec is ignored. For example, a measured
        // 120x80 becomes 80x80.
        setMeasuredDimension(dimension, dimension);
    }
}
