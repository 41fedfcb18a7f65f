/*
 * Holds one media control instance, created on the first getInstance() call, registered with
 * EventBusManager and given its stream player control. invalidate() closes and unregisters it and
 * clears the slot, so the next call rebuilds it. The finalizer unregisters only when the collected
 * object is still the current instance.
 */
package com.telvitor.plugin.tunein.impl;

import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.plugin.generic.interfaces.NetworkMediaControl;

public class NetworkMediaControlImpl extends NetworkMediaControl {

	private static NetworkMediaControlImpl mediaControlSingleton = null;

	private NetworkMediaControlImpl() {
	}

	public static synchronized NetworkMediaControlImpl getInstance() {
		// The null check on MediaDBInterface also creates that singleton if it does not exist yet.
		if (mediaControlSingleton == null && MediaDBInterface.getInstance() != null) {
			mediaControlSingleton = new NetworkMediaControlImpl();
			EventBusManager.registerEventListener(mediaControlSingleton);

			mediaControlSingleton.initStreamPlayerControl();
		}

		return mediaControlSingleton;
	}

	public static synchronized void invalidate() {
		if (mediaControlSingleton != null) {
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
