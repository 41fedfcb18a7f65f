/*
 * Inflates the file_list_row layout into itself and exposes setters for its icon, title and
 * subtitle. The row's play indicator is hidden once at construction, and no setter here shows it
 * again.
 */
package com.telvitor.core.player.ui.widget.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitor.core.R;

public class FileItemView extends LinearLayout {
    private ImageView mIcon;
    private TextView mText;
    private TextView mSubTitle;

    public FileItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the row's views become children of this LinearLayout and the
        // findViewById calls below can reach them.
        inflater.inflate(R.layout.file_list_row, this, true);

        mIcon = (ImageView) findViewById(R.id.icon);
        mText = (TextView) findViewById(R.id.title);
        mSubTitle = (TextView) findViewById(R.id.descr);
        findViewById(R.id.play_indicator).setVisibility(View.GONE);
    }

    public void setIcon(Drawable bullet) {
        mIcon.setImageDrawable(bullet);
    }

    public void setIconVisibility(int visibility) {
        mIcon.setVisibility(visibility);
    }

    public void setSubTitle(String info) {
        mSubTitle.setText(info);
    }

    public void setText(String words) {
        mText.setText(words);
    }

}
