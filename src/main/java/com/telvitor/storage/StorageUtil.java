package com.telvitor.storage;

import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;

import java.io.File;
import java.util.Locale;

/**
 * Tells internal storage, SD cards and USB drives apart by mount point (USB drives are mounted
 * under a name holding "usb" or "udisk") and by the volume a media broadcast carries.
 */
public final class StorageUtil {

    private StorageUtil() {
    }

    private static boolean isUsbPath(String path) {
        // Locale.US keeps the lowercasing independent of the device locale, such as a Turkish
        // dotted I.
        String p = path.toLowerCase(Locale.US);
        return p.contains("usb") || p.contains("udisk");
    }

    private static boolean isInternalPath(String path) {
        File file = new File(path);
        // File.equals compares paths, so the external and data directories match only exactly;
        // emulated storage matches by prefix, e.g. /storage/emulated/0.
        return file.equals(Environment.getExternalStorageDirectory())
                || file.equals(Environment.getDataDirectory())
                || path.startsWith("/storage/emulated");
    }

    private static String getPath(String dataUri) {
        return dataUri.startsWith("file://") ? dataUri.substring("file://".length()) : dataUri;
    }

    public static Storage.TYPE getType(Storage storage) {
        String path = storage.getMountPoint().getAbsolutePath();
        if (isInternalPath(path)) {
            return Storage.TYPE.INTERNAL;
        }
        return isUsbPath(path) ? Storage.TYPE.EXTERNAL_USB : Storage.TYPE.EXTERNAL_SD;
    }

    /**
     * @param dataUri a media broadcast's data, such as file:///storage/emulated/0
     */
    public static boolean isInternalStorage(String dataUri) {
        return isInternalPath(getPath(dataUri));
    }

    public static boolean isUSBStorage(Intent intent) {
        String path = getPath(intent.getDataString());
        if (isInternalPath(path)) {
            return false;
        }
        Parcelable volume = intent.getParcelableExtra("storage_volume");
        // The volume extra is matched on its toString text, so any "usb" or "udisk" in its
        // description counts.
        return isUsbPath(path) || (volume != null && isUsbPath(volume.toString()));
    }

    public static boolean isSDStorage(Intent intent) {
        return !isInternalPath(getPath(intent.getDataString())) && !isUSBStorage(intent);
    }
}
