/*
 * Dispatches integer-coded messages on the main thread to player actions. The previous and next
 * codes become GUI-origin track events sent to the player manager's media control. The quit code
 * raises a blocking error dialog, the album-art code is only logged, and any other code is logged
 * as an error. The media control is looked up afresh for every message, so callers only need to
 * post one of the public codes.
 */
package com.telvitor.core.player.utils.media_playback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvitor.connect.interfaces.IMediaControl;
import com.telvitor.core.R;
import com.telvitor.core.player.App;
import com.telvitor.utils.Logger;

public class WeakRefHandler extends Handler {

    public final static String TAG = WeakRefHandler.class.getSimpleName();

    public static final int QUIT = 2;
    public static final int ALBUM_ART_DECODED = 4;
    public static final int MOVE_NEXT = 7;
    public static final int MOVE_PREV = 8;

    /**
     * Binding to the main looper makes handleMessage run on the UI thread whichever thread posts
     * the message, which is where the QUIT dialog has to be shown.
     */
    public WeakRefHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        IMediaControl control = App.getPlayerManager().getMediaControl();

        switch (msg.what) {
            case MOVE_PREV:
                control.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PREV_TRACK);
                Logger.d(TAG, "@@@ HANDLER: MOVE PREV");
                break;
            case MOVE_NEXT:
                control.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_NEXT_TRACK);
                Logger.d(TAG, "@@@ HANDLER: MOVE NEXT");
                break;
            case ALBUM_ART_DECODED:
                Logger.d(TAG, "@@@ HANDLER: COVER ART DECODED");
                break;
            case QUIT:
                Logger.d(TAG, "@@@ HANDLER: QUIT");

                // The dialog cannot be cancelled, so back presses and outside taps do not close
                // it. The button's empty listener leaves the default dismiss-on-click as the only
                // way out.
                new AlertDialog.Builder(App.get())
                        .setTitle(R.string.service_start_error_title)
                        .setMessage(R.string.service_start_error_msg)
                        .setPositiveButton(R.string.service_start_error_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setCancelable(false)
                        .show();
                break;
            default:
                Logger.e(TAG, "msg not supported, msg= " + msg.toString());
                break;
        }
    }
}
