/*
 * Maps raw key events whose codes lie between ENTER and WHEEL_RIGHT onto VLineKeyEvent constants,
 * and posts each key-down to the observer on the looper passed to the constructor. processKeyEvent
 * returns true for every code that matches a constant, so the caller can treat that event as
 * consumed; it returns false for all other codes.
 */
package com.telvitor.input;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.telvitor.IVlineKeyObserver;
import com.telvitor.VLineKeyEvent;

public class VlineKeyEventProcessor {

    private IVlineKeyObserver observer;
    private final Handler handler;

    public VlineKeyEventProcessor(Looper looper) {
        handler = new Handler(looper);
    }

    public void setObserver(IVlineKeyObserver observer) {
        this.observer = observer;
    }

    public boolean processKeyEvent(KeyEvent event) {

        // A range check before the linear search, so codes outside ENTER..WHEEL_RIGHT skip the
        // loop entirely.
        if (event.getKeyCode() >= VLineKeyEvent.ENTER.event
                && event.getKeyCode() <= VLineKeyEvent.WHEEL_RIGHT.event) {

            for (final VLineKeyEvent key : VLineKeyEvent.values()) {
                if (key.event == event.getKeyCode()) {
                    if (observer != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // ENTER also starts the one-second FocusHelper window; that runs on the
                        // caller's thread, which must have a looper because FocusHelper creates a
                        // Handler there.
                        if (key == VLineKeyEvent.ENTER)
                            FocusHelper.onVlineKeyPressed();
                        // Delivery is posted, so the observer runs later on the looper's thread,
                        // and the observer field is read when the runnable runs.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                observer.onKeyEvent(key);
                            }
                        });
                    }
                    // Returns true for a matching code even on key-up or with no observer set, so
                    // the event is consumed without any delivery.
                    return true;
                }
            }
        }

        return false;
    }
}
