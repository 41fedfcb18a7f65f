/*
 * Preference whose title may wrap onto several lines instead of being cut to one ellipsized line.
 * Below API 11 it uses its own layout, reads the icon from the XML attributes and keeps it in
 * mIcon, which getIcon, setIcon and onBindView share; from API 11 on, all icon calls go to the
 * superclass.
 */
package com.telvitor.dashlinq.utils;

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

import com.telvitor.dashlinq.R;

public class MultilineTitlePreference extends Preference {

    private Drawable mIcon;

    public MultilineTitlePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultilineTitlePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT < 11) {
            setLayoutResource(R.layout.preference_icon);
            // Before API 11 preferences have no icon support, so read the icon from the attributes
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreferenceScreen1,
                    defStyleAttr, 0);
            // Index 0 is the first attribute of that styleable, and recycling hands the TypedArray
            // back for reuse, so it must come after the read.
            mIcon = a.getDrawable(0);
            a.recycle();
        }
    }

    @Override
    public Drawable getIcon() {
        return Build.VERSION.SDK_INT < 11 ? mIcon : super.getIcon();
    }

    @Override
    protected void onBindView(@NonNull View view) {
        super.onBindView(view);

        if (Build.VERSION.SDK_INT < 11) {
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            if (imageView != null && mIcon != null) {
                imageView.setImageDrawable(mIcon);
            }
        }

        // Allow title to be displayed in several lines
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // Turning off single-line mode and clearing ellipsize lets the full title wrap; the lookup
        // has no null check, so a layout without android.R.id.title throws NullPointerException
        // here.
        title.setSingleLine(false);
        title.setEllipsize(null);
    }

    @Override
    public void setIcon(Drawable icon) {
        if (Build.VERSION.SDK_INT < 11) {
            // notifyChanged runs only on a real change by equals, so setting the same icon, or
            // null again, causes no rebind.
            if ((icon == null && mIcon != null) || (icon != null && !icon.equals(mIcon))) {
                mIcon = icon;
                notifyChanged();
            }
        } else {
            super.setIcon(icon);
        }
    }
}
