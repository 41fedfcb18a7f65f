/*
 * Draws a vertical scale of tick marks: five long ticks with five short ticks between each
 * neighbouring pair, 25 rows in all. Each row is a weighted LinearLayout that takes an equal share
 * of the height and holds one coloured bar of fixed height, centred vertically; every constructor
 * ends in initView.
 */
package com.telvitor.dashlinq.ui.customElements.equalizer;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.telvitor.dashlinq.R;

public class ScaleEqualizerView extends LinearLayout {

    public ScaleEqualizerView(Context context) {
        super(context);
        initView(context);
    }

    public ScaleEqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @TargetApi(11)
    public ScaleEqualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(21)
    public ScaleEqualizerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Builds one row: the weight of 1 gives all rows equal height, and res sets the width of the
     * bar.
     */
    private View getView(Context context, int res, int grivatyFlag) {

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        View view = new View(context);
        LayoutParams params = new LayoutParams(context.getResources().getDimensionPixelSize(res),
                context.getResources().getDimensionPixelSize(R.dimen.scale_equalizer_item_height));

        params.gravity = grivatyFlag;
        view.setLayoutParams(params);
        view.setBackgroundColor(context.getResources().getColor(R.color.scale_equalizer_item));
        layout.addView(view);

        return layout;
    }

    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Five long ticks, each followed by five short ones except the last, which gives 5 + 4 × 5
        // = 25 rows.
        for (int i = 1; i <= 5; i++) {
            addView(getView(context, R.dimen.scale_equalizer_item_big_width, Gravity.CENTER_VERTICAL));
            if (i != 5) { // пропускаем последний
                for (int j = 1; j <= 5; j++) {
                    addView(getView(context, R.dimen.scale_equalizer_item_small_width, Gravity.CENTER_VERTICAL));
                }
            }
        }
    }
}
