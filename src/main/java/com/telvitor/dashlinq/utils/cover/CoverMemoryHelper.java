/*
 * Frees Glide's in-memory caches; Glide requires clearMemory() to be called on the main thread.
 */
package com.telvitor.dashlinq.utils.cover;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.telvitor.utils.Logger;

public class CoverMemoryHelper {

	private static final String TAG = CoverMemoryHelper.class.getSimpleName();

	public static void clearMemory(Context context) {
		Logger.d(TAG, "Clear memory");
		Glide.get(context).clearMemory();
	}
}
