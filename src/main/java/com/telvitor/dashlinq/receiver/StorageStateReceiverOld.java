/*
 * Forwards storage mount and unmount broadcasts to the MediaStorage singleton. It passes the mount
 * path and a volume UUID parsed from the intent's "storage_volume" extra. Intents without an
 * action or data string are ignored, and paths matching isInternalStorage never reach
 * MediaStorage.
 */
package com.telvitor.dashlinq.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telvitor.media.MediaStorage;
import com.telvitor.utils.Logger;

@Deprecated
public class StorageStateReceiverOld extends BroadcastReceiver {

	// Parses the volume UUID out of the StorageVolume's string form
	private String extractUUID(Parcelable stVol) {
		// Fallback returned when the extra is missing or its string form has no "mUuid=" marker.
		String result = "unknown_storage_uuid";
		if (stVol != null) {
			String str = stVol.toString();
			int uuid = str.indexOf("mUuid=");
			if (uuid >= 0) {
				// Takes the text after the marker up to the first space, or to the end if there is
				// none; for example, "x mUuid=1A2B-3C4D y" yields "1A2B-3C4D".
				String sub = str.substring(uuid + "mUuid=".length());
				int end = sub.indexOf(" ");
				if(end >= 0) {
					sub = sub.substring(0, end);
				}
				result = sub;
			}
			Logger.d("StorageStateReceiver", "UUID=" + result + ";");
		}
		return result;
	}

	@SuppressWarnings("RestrictedApi")
	private boolean isInternalStorage(String path) {
		// Under /storage, only "/storage/emulated" counts here, so other /storage volumes are
		// passed on to MediaStorage.
		return !TextUtils.isEmpty(path) && (path.contains("/storage/emulated") || path.contains("/mnt/internal_sd") || path.contains("/mnt/external_sd"));
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (Logger.DEBUG) {
			Logger.i("StorageStateReceiver", Logger.intentToString(intent));
		}

		if (intent == null || intent.getAction() == null) return;
		if (intent.getDataString() == null) return;

		final String action = intent.getAction();
		final String dataString = intent.getDataString();
		Parcelable storageVolume = intent.getParcelableExtra("storage_volume");
		final String uuid = extractUUID(storageVolume);

		switch (action) {
			case Intent.ACTION_MEDIA_MOUNTED:
				if (!isInternalStorage(dataString)) {
					MediaStorage.get().mountStorage(context, dataString, uuid);
				}
				break;
			case Intent.ACTION_MEDIA_BAD_REMOVAL:
			case Intent.ACTION_MEDIA_REMOVED:
			case Intent.ACTION_MEDIA_UNMOUNTED:
				// unmountStorage runs only while MediaStorage reports a mounted volume, so a
				// removal broadcast with nothing mounted does nothing.
				if (!isInternalStorage(dataString) && MediaStorage.get().isMounted()) {
					MediaStorage.get().unmountStorage(context);
				}
				break;
			default:
				break;
		}
	}
}
