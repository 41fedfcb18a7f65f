/*
 * Loading indicator that stays visible while either the cover-loading flag or the song-loading
 * flag is set, and becomes invisible once both are cleared. Each setter stores its flag and
 * recomputes the visibility from both flags.
 */
package com.telvitor.dashlinq.ui.customElements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.telvitor.dashlinq.R;
import com.telvitor.utils.Logger;

public class ProgressIndicatorView extends LinearLayout {

    private boolean mIsLoadSong = false;
    private boolean mIsLoadCaver = false;


    public ProgressIndicatorView(Context context) {
        super(context);
        init();
    }

    public ProgressIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.progress_indicator_layout, this);
        reloadView();
    }

    private void reloadView() {
        // Both flags start false, so the view starts invisible right after inflation.
        int visibility = mIsLoadCaver || mIsLoadSong ? VISIBLE : INVISIBLE;
        // setVisibility is called only on a real change, so repeated state calls cost nothing.
        if (getVisibility() != visibility) {
            setVisibility(visibility);
            if (Logger.DEBUG)
                Logger.d("ProgressIndicatorView", "setVisibility " + (mIsLoadCaver || mIsLoadSong ? "visible" : "gone"));
        }
    }

    public void setLoadCaverState(boolean load) {
        mIsLoadCaver = load;
        reloadView();
    }

    public void setLoadSongState(boolean load) {
        mIsLoadSong = load;
        reloadView();
    }
}
