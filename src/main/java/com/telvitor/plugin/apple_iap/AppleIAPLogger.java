/*
 * Wraps Android logging at warn, error and debug levels, putting a fixed marker in front of each
 * message so this plugin's output can be filtered.
 */
package com.telvitor.plugin.apple_iap;

import android.util.Log;

import com.telvitor.utils.Logger;

class AppleIAPLogger {

	static final boolean DEBUG = Logger.DEBUG;

	static void w(String TAG, String msg) {
		Log.w(TAG, "#apple_iap " + msg);
	}

	static void e(String TAG, String msg) {
		Log.e(TAG, "#apple_iap " + msg);
	}

	static void d(String TAG, String msg) {
		Log.d(TAG, "#apple_iap " + msg);
	}
}
