/*
 * Reacts to media mount and unmount broadcasts by updating the shared MediaStorage, then posts the
 * action to the event bus. The volume UUID is parsed from the string form of the storage_volume
 * extra. It is passed only on mount. Unmount-type actions reach MediaStorage only while it reports
 * itself mounted.
 */
package com.telvitor.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.telvitor.media.MediaStorage;
import com.telvitor.utils.Logger;

public class StorageStateReceiver extends BroadcastReceiver {

    /**
     * Takes the text after "mUuid=" up to the next space, or to the end when there is no space.
     * For "... mUuid=ABCD-1234 state=mounted" it returns "ABCD-1234". A null argument or a string
     * without the marker yields "unknown_storage_uuid".
     */
    private String extractUUID(Parcelable arg) {
        String uuid = "unknown_storage_uuid";
        if (arg != null) {
            final String s = arg.toString();
            final String mUuid = "mUuid=";
            int indexUuid = s.indexOf(mUuid);
            if (indexUuid >= 0) {
                uuid = s.substring(indexUuid + mUuid.length());
                int indexSpace = uuid.indexOf(" ");
                if (indexSpace >= 0)
                    uuid = uuid.substring(0, indexSpace);
            }
            Logger.d("StorageStateReceiver", "UUID=" + uuid + ";");
        }
        return uuid;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEBUG) {
            Logger.i("StorageStateReceiver", Logger.intentToString(intent));
        }

        // Broadcasts lacking an action or a data URI are dropped entirely, including the event-bus
        // post.
        if (intent != null && intent.getAction() != null && intent.getDataString() != null) {
            String action = intent.getAction();
            String dataString = intent.getDataString();
            Parcelable storageVolume = intent.getParcelableExtra("storage_volume");
            String uuid = extractUUID(storageVolume);

            switch (action) {
                case Intent.ACTION_MEDIA_MOUNTED:
                    MediaStorage.get().onMountedStorage(context, dataString, uuid);
                    break;
                case Intent.ACTION_MEDIA_UNMOUNTED:
                case Intent.ACTION_MEDIA_REMOVED:
                case Intent.ACTION_MEDIA_BAD_REMOVAL:
                    if (MediaStorage.get().isMounted()) {
                        MediaStorage.get().onUnMountedStorage(context);
                    }
                    break;
            }

            // Every accepted broadcast is posted here, including actions the switch does not
            // handle.
            EventBusManager.getEventBus().post(new EventBusManager.ActionMediaStorage(action));
        }
    }
}
