package com.telvitor.storage;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telvitor.config.Config;
import com.telvitor.utils.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStorageReceiver extends BroadcastReceiver {
    private final static String TAG = MediaStorageReceiver.class.getSimpleName();

    private final static Pattern SCHEME_FILE = Pattern.compile("file://");

    /**
     * Reads the UUID from the volume's toString text: everything after "mUuid=" up to the next
     * space, or to the end of the text if no space follows. Example: "x mUuid=AB12 y" gives
     * "AB12". Returns null when the extra or the marker is missing.
     */
    private static String extractUUID(Parcelable volume) {
        if (volume != null) {
            final String str = volume.toString();
            final String findStart = "mUuid=";
            String uuid = null;
            int fs = str.indexOf(findStart);
            if (fs >= 0) {
                fs += findStart.length();
                uuid = str.substring(fs);
                int fe = uuid.indexOf(" ");
                if (fe >= 0) {
                    uuid = uuid.substring(0, fe);
                }
            }

            if (Logger.DEBUG) {
                Logger.d(TAG, "UUID=" + uuid + ";");
            }
            return uuid;
        }
        return null;
    }

    private static String extractUserLabel(Parcelable volume) {
        if (volume != null) {
            final String str = volume.toString();
            final String findStart = "mUserLabel=";
            String label = null;
            int fs = str.indexOf(findStart);
            if (fs >= 0) {
                fs += findStart.length();
                label = str.substring(fs);
                int fe = label.indexOf(" ");
                if (fe >= 0) {
                    label = label.substring(0, fe);
                }
                // toString prints an unset field as the text "null", which is turned back into a
                // real null here.
                if ("null".equals(label)) {
                    label = null;
                }
            }

            if (Logger.DEBUG) {
                Logger.d(TAG, "UserLabel=" + label + ";");
            }
            return label;
        }
        return null;
    }

    private static String getUUID(Intent intent) {
        // Both getters read the same "storage_volume" extra and parse its string form, so they
        // depend only on the text layout of that object.
        Parcelable volume = intent.getParcelableExtra("storage_volume");
        return extractUUID(volume);
    }

    private static String getUserLabel(Intent intent) {
        Parcelable volume = intent.getParcelableExtra("storage_volume");
        return extractUserLabel(volume);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static void updateStatusBar(Context context, Intent intent) {
        String action = intent.getAction();
        String scheme = intent.getDataString();

        // Repeats the caller's checks so that this method stands on its own.
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(scheme))
            return;

        if (!Config.isVLine())
            return;

        // Do not keep internal storage path too.
        if (StorageUtil.isInternalStorage(scheme))
            return;

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        // The path keys are only written on the V2_O and VLineLite2 configurations. The storage
        // state below is written on every configuration that passes the checks above.
        if (!TextUtils.isEmpty(scheme) && (Config.getVLineVersion() == Config.VLINE_VERSION.V2_O || Config.isVLineLite2())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean isUSBStorage = StorageUtil.isUSBStorage(intent);
            boolean isSDStorage = StorageUtil.isSDStorage(intent);
            Matcher m = SCHEME_FILE.matcher(scheme);
            String path = m.replaceAll("");

            // USB is tested first, so a volume that matches both kinds is stored only as the USB
            // path.
            if (isUSBStorage) {
                prefs.putString("storage_usb_path", path).apply();
                Logger.d(TAG, "USB path: " + path);
            } else if (isSDStorage) {
                prefs.putString("storage_sd_path", path).apply();
                Logger.d(TAG, "SD path: " + path);
            }
        }

        // Actions outside these cases leave "storage_state" unchanged, but the broadcast below is
        // still sent.
        switch (action) {
            case Intent.ACTION_MEDIA_MOUNTED:
                prefs.putString("storage_state", "mounted").apply();
                break;
            case Intent.ACTION_MEDIA_CHECKING:
                prefs.putString("storage_state", "checking").apply();
                break;
            case Intent.ACTION_MEDIA_BAD_REMOVAL:
            case Intent.ACTION_MEDIA_REMOVED:
            case Intent.ACTION_MEDIA_UNMOUNTED:
                prefs.putString("storage_state", "unmounted").apply();
                break;
        }

        // Sent after the preferences are written, so listeners read the updated values.
        Intent i = new Intent("com.telvitor.statusbar.ACTION_STORAGE_STATE");
        context.sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.DEBUG) Logger.i(TAG, Logger.intentToString(intent));

        if (intent == null)
            return;

        String action = intent.getAction();
        String scheme = intent.getDataString();

        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(scheme))
            return;

        // Runs before the switch, so the preferences are updated before the manager and its
        // listener hear about the event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateStatusBar(context, intent);
        }

        // Only MOUNTED and UNMOUNTED reach the manager. CHECKING, REMOVED and BAD_REMOVAL only
        // change the status-bar state.
        switch (action) {
            case Intent.ACTION_MEDIA_MOUNTED:
                Matcher m = SCHEME_FILE.matcher(scheme);
                String path = m.replaceAll("");

                Storage storage = new Storage(path);
                storage.setUUID(getUUID(intent));
                storage.setUserLabel(getUserLabel(intent));

                MediaStorageManager.get().mountStorage(storage);
                break;
            case Intent.ACTION_MEDIA_UNMOUNTED:
                // Reuses m, path and storage, which are declared in the previous case and share
                // the switch's scope.
                m = SCHEME_FILE.matcher(scheme);
                path = m.replaceAll("");

                storage = new Storage(path);
                storage.setUUID(getUUID(intent));
                storage.setUserLabel(getUserLabel(intent));

                MediaStorageManager.get().unMountStorage(storage);
                break;
        }
    }
}
