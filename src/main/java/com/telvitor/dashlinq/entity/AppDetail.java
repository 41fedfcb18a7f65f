/*
 * Holds the data for one app entry: title, package name, entry type, icon and launch intent. It
 * keeps that data in a form that Gson or Java serialization can store and read back. Android
 * objects are flattened on the way in: a Drawable or Bitmap becomes PNG bytes and an Intent
 * becomes its URI string, and getIcon decodes the bytes again on each call. The type is stored as
 * TYPE's int code and mapped back by getType.
 */
package com.telvitor.dashlinq.entity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.telvitor.dashlinq.App;
import com.telvitor.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class AppDetail implements Serializable {
    /**
     * No method in this class assigns it, so it is only filled from parsed JSON; neither setData
     * overload changes it.
     */
    protected Long _id;
    protected String label;
    protected int iconRes = -1;
    protected byte[] icon;

    protected String name;

    public int position;
    /**
     * Holds the int from TYPE.value() rather than the enum itself.
     */
    protected int type = TYPE.TYPE_EMPTY.value();
    /**
     * Holds either Intent.toUri(0) output or a raw string passed to setIntent(String).
     */
    private String intent;

    public AppDetail() {
    }

    public AppDetail(int position) {
        this.position = position;
    }

    public AppDetail(TYPE type, String packageName, int position) {
        this.position = position;
        this.name = packageName;
        this.type = type.value();
    }

    /**
     * Null or empty input yields a blank instance with position 0, iconRes -1 and TYPE_EMPTY.
     * Otherwise Gson builds the object through the no-argument constructor, so fields missing from
     * the JSON keep those defaults.
     */
    public static AppDetail create(String str) {
        if (str == null || str.length() == 0)
            return new AppDetail();
        else {
            return new Gson().fromJson(str, AppDetail.class);
        }
    }

    /**
     * Blanks the content but keeps _id, position and iconRes; the text fields become empty
     * strings, not null.
     */
    public void cleanData() {
        label = "";
        intent = "";
        removeIcon();
        name = "";
        type = TYPE.TYPE_EMPTY.value();
    }

    public Long getID() {
        return _id;
    }

    /**
     * Decodes the bytes on every call and wraps them with the application's resources, so each
     * call returns a new drawable.
     */
    public BitmapDrawable getIcon() {
        if (icon == null || icon.length == 0)
            return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        return new BitmapDrawable(App.get().getResources(), bitmap);
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getIntent() {
        return intent;
    }

    public String getPkg() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return label;
    }

    /**
     * Finds the code by linear search; zero, negatives and unmatched codes all give TYPE_EMPTY, so
     * 3 gives TYPE_APP and 1 gives TYPE_EMPTY.
     */
    public TYPE getType() {
        if (type > 0)
            for (TYPE t : TYPE.values()) {
                if (t.value() == type)
                    return t;
            }

        return TYPE.TYPE_EMPTY;
    }

    public void removeIcon() {
        icon = null;
    }

    public String serialize() {
        return new Gson().toJson(this);
    }

    /**
     * Copies every field except _id; the icon array is shared by reference, not copied.
     */
    public void setData(AppDetail app) {
        label = app.label;
        name = app.name;
        icon = app.icon;
        iconRes = app.iconRes;

        position = app.position;
        type = app.type;
        intent = app.intent;
    }

    /**
     * Any Throwable during conversion clears the icon instead of propagating.
     */
    public void setIcon(Drawable icon) {
        if (icon != null) {
            try {
                setIcon(BitmapUtils.drawableToBitmap(icon));
            } catch (Throwable e) {
                this.icon = null;
            }
        } else {
            this.icon = null;
        }
    }

    public void setIntent(Intent intent) {
        if (intent != null) {
            try {
                this.intent = intent.toUri(0);
            } catch (Throwable e) {
                this.intent = null;
            }
        } else {
            this.intent = null;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        label = title;
    }

    public void setType(TYPE type) {
        this.type = type.value();
    }

    @Override
    public String toString() {
        return "AppDetail{" +
                "_id=" + _id +
                ", label='" + label + '\'' +
                ", name='" + name + '\'' +
                ", icon=" + (icon == null ? "null" : "not null") +
                ", position=" + position +
                ", type=" + type +
                ", intent='" + intent + '\'' +
                '}';
    }

    /**
     * Unlike the other overload, this leaves position untouched; mType must be non-null or value()
     * throws.
     */
    public void setData(AppDetailSimple simpleAppDetail) {
        label = simpleAppDetail.mLabel;
        name = simpleAppDetail.mName;
        type = simpleAppDetail.mType.value();
        iconRes = simpleAppDetail.mIconRes;
        setIcon(simpleAppDetail.mIconDrawable);
        setIntent(simpleAppDetail.mIntent);
    }

    public void setIntent(String pkg) {
        intent = pkg;
    }

    public void setIcon(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 does not change the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            icon = stream.toByteArray();
        } else {
            icon = null;
        }
    }
}
