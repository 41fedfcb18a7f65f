/*
 * Plain holder of unconverted entry data, which AppDetail.setData copies while converting the
 * drawable and intent.
 */
package com.telvitor.dashlinq.entity;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class AppDetailSimple {
    public int mIconRes = -1;
    public String mLabel;
    public String mName;
    public TYPE mType;
    public Drawable mIconDrawable;
    public Intent mIntent;
}
