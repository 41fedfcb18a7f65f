/*
 * A Preference whose title wraps over several lines instead of being cut to one line with an
 * ellipsis. Below API level 11 it uses its own layout, reads its icon from a custom attribute and
 * keeps it in mIcon; from level 11 up, the icon calls go to the base Preference.
 */
package com.telvitor.core.player.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.core.R;

public class MultilineTitlePreference extends Preference {
    /**
     * Used only below API level 11.
     */
    private Drawable mIcon;

    public MultilineTitlePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public MultilineTitlePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if(Build.VERSION.SDK_INT < 11) {
            setLayoutResource(R.layout.preference_icon);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreferenceScreen1, defStyle, 0);
            mIcon = a.getDrawable(R.styleable.IconPreferenceScreen1_icon1);
            // The TypedArray is recycled once the drawable is read.
            a.recycle();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public Drawable getIcon() {

        return Build.VERSION.SDK_INT < 11 ? mIcon : super.getIcon();

    }

    @Override
    protected void onBindView(@NonNull View view) {
        super.onBindView(view);
        if(Build.VERSION.SDK_INT < 11) {
            // Only the older layout gets the icon set by hand.
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            if(imageView != null && mIcon != null) {
                imageView.setImageDrawable(mIcon);
            }
        }

        TextView title = (TextView) view.findViewById(android.R.id.title);
        // Turning off single line and ellipsizing lets a long title wrap.
        title.setSingleLine(false);
        title.setEllipsize(null);
    }

    @Override
    public void setIcon(Drawable icon) {
        if(Build.VERSION.SDK_INT < 11) {
            // Only a real change triggers notifyChanged; null to null, or a drawable equal to the
            // current one, does nothing.
            if((icon == null && mIcon != null) || (icon != null && !icon.equals(mIcon)))
            {
                mIcon = icon;
                notifyChanged();
            }
        } else
            super.setIcon(icon);

    }
}
