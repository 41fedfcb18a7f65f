/*
 * Holds one row of the file browser: display text, an info string, an icon, a selectable flag and
 * the backing File, with track fields carried alongside. Items order by their text, so lists of
 * them can be sorted alphabetically.
 */
package com.telvitor.core.player.ui.widget.filemanager;

import android.graphics.drawable.Drawable;

import java.io.File;

public class FileItem implements Comparable<FileItem> {
    private Drawable mIcon;
    private String mText = "";
    private String mInfo = "";
    private boolean mSelectable = true;
    public boolean isFile = true;
    public File file;
    public String trackName;
    public long trackNo;
    public String audioId;

    /**
     * The selectable argument is stored in isFile, while mSelectable keeps its default of true.
     */
    public FileItem(String text, String description, Drawable bullet, boolean selectable,
                    File file) {
        mIcon = bullet;
        mText = text;
        mInfo = description;
        isFile = selectable;
        this.file = file;
    }

    /**
     * Ordering is case-sensitive String order, so "Zed" sorts before "alpha"; a null text on this
     * item throws IllegalArgumentException.
     */
    public int compareTo(FileItem other) {
        if (this.mText != null)
            return mText.compareTo(other.getText());
        else
            throw new IllegalArgumentException();
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getInfo() {
        return mInfo;
    }

    public String getText() {
        return mText;
    }

    public boolean isSelectable() {
        return mSelectable;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    public void setText(String text) {
        mText = text;
    }
}
