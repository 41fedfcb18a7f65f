/*
 * Takes ACTION_MEDIA_BUTTON broadcasts, turns the KeyEvent they carry into a StreamService command
 * string with getCommand, and starts the service with action SERVICECMD and the command in
 * CMDNAME. An ordered broadcast is aborted whenever it carries a key event, even when no command
 * matched, so lower-priority receivers never see that key.
 */
package com.telvitor.dashlinq.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.telvitor.aalinq.service.StreamService;
import com.telvitor.dashlinq.utils.StreamServiceUtils;
import com.telvitor.utils.Logger;

/**
 * Takes media buttons while the media session is inactive and passes them to StreamService as
 * commands, mapped the way the session's own callback maps them.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    private static final String TAG = "MediaButtonIntentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEBUG) {
            Logger.d(TAG, "intent= " + Logger.intentToString(intent));
        }

        // Other actions return before abortBroadcast, so they still reach other receivers.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A media-button intent without a key event is ignored and is not aborted.
        if (event == null) {
            return;
        }

        String command = getCommand(event);
        if (command != null) {
            Intent serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction(StreamService.SERVICECMD);
            serviceIntent.putExtra(StreamService.CMDNAME, command);
            StreamServiceUtils.startStreamService(context, serviceIntent);
        }

        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    /**
     * Releasing rewind or fast-forward stops seeking; other keys act on their first press only.
     */
    private static String getCommand(KeyEvent event) {
        final int keycode = event.getKeyCode();

        // Only seeking keys act on release. Holding fast-forward sends CMDFASTFORWARD on the first
        // down and CMDSTOPSEEK on the up; any other up gives null.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keycode == KeyEvent.KEYCODE_MEDIA_REWIND || keycode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                return StreamService.CMDSTOPSEEK;
            }
            return null;
        }

        // Auto-repeats of a held key (repeat count 1, 2, …) are dropped, so one press gives one
        // command.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
            return null;
        }

        switch (keycode) {
            // Headset hook, play/pause, pause and play all map to the same toggle command: a
            // separate pause or play key is not told apart.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return StreamService.CMDTOGGLEPAUSE;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return StreamService.CMDSTOP;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return StreamService.CMDNEXT;
            // The red and green programme keys map to the list commands, not to the track
            // commands.
            case KeyEvent.KEYCODE_PROG_RED:
                return StreamService.CMDNEXTLIST;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return StreamService.CMDPREVIOUS;
            case KeyEvent.KEYCODE_PROG_GREEN:
                return StreamService.CMDPREVIOUSLIST;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return StreamService.CMDFASTFORWARD;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return StreamService.CMDREWIND;
            default:
                return null;
        }
    }
}
