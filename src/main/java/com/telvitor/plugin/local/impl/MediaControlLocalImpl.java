/*
 * Holds the single local media control, created lazily once the media database exists, registered
 * on the event bus and torn down by invalidate.
 */
package com.telvitor.plugin.local.impl;

import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.plugin.generic.interfaces.LocalMediaControl;

public class MediaControlLocalImpl extends LocalMediaControl {

    private MediaControlLocalImpl() {
    }

    static private MediaControlLocalImpl mediaControlSingleton = null;

    static public synchronized MediaControlLocalImpl getInstance() {
        // While MediaDBInterface has no instance, nothing is created and null is returned.
        // Synchronization keeps concurrent callers from creating two registered controls.
        if ((mediaControlSingleton == null) && (MediaDBInterface.getInstance() != null)) {
            mediaControlSingleton = new MediaControlLocalImpl();
            EventBusManager.registerEventListener(mediaControlSingleton);
            mediaControlSingleton.initStreamPlayerControl();
            return mediaControlSingleton;
        }
        return mediaControlSingleton;
    }

    static public synchronized void invalidate() {
        if (mediaControlSingleton != null) {
            // Closing, unregistering and clearing the field lets the next getInstance build a
            // fresh control.
            mediaControlSingleton.close();
            EventBusManager.unregisterEventListener(mediaControlSingleton);
            mediaControlSingleton = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (this == mediaControlSingleton) {
                EventBusManager.unregisterEventListener(mediaControlSingleton);
            }
        } finally {
            super.finalize();
        }
    }

}
