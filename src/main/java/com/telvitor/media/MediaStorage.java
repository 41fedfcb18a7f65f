/*
 * Tracks which media storage is in use, local or a USB volume, and whether a USB volume is
 * mounted, through a lazily created singleton. The mount flag, volume id, last mount path and the
 * user's storage choice persist in global plugin preferences. loadContext reads them in the
 * constructor, and saveContext writes them after mounts, unmounts and storage choices. If the
 * saved state says mounted and the saved path is still mounted in the system, a handler message
 * remounts the volume after construction. Each mounted volume gets its own database folder named
 * after the hash of its id, and older folders are pruned so only the five most recent remain.
 */
package com.telvitor.media;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.App;
import com.telvitor.dashlinq.utils.PluginPreferences;
import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.PluginID;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

@Deprecated
public final class MediaStorage {

    public enum STORAGE {
        LOCAL,
        USB
    }

    private static final String TAG = "MediaStorage";
    /**
     * Guards the singleton reference and the mount fields shared by mountStorage,
     * onMountUSBStorage and unmountStorage.
     */
    private static final Object sSync = new Object();
    private static final int MSG_START_SCAN_SERVICE = 0;
    private static final int MSG_MOUNT_ON_RESTORE = 1;
    private static MediaStorage sMediaStorageInstance;
    private File mDBDir = null;
    private File mMediaDir = null;
    private String mUuid = "";
    private String mLastMountPath = "";
    private boolean mMounted = false;
    private boolean mIsStorageSelected = false;
    private boolean mNewUSBStick = true;
    /**
     * A value of -1 means the count is not known yet; mountStorage resets the USB count to -1 on
     * each new mount.
     */
    private int mUSBTracksCount = -1;
    private int mLocalTracksCount = -1;
    private boolean mMountRestored = false;
    private boolean mUSBStorageSelectedByUser = false;
    private STORAGE mStorage = STORAGE.LOCAL;
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SCAN_SERVICE:
                    break;
                case MSG_MOUNT_ON_RESTORE:
                    Logger.d(TAG, "invoke mountStorage() in MSG_MOUNT_ON_RESTORE with mUuid=" + mUuid);
                    // Clearing the flag first lets mountStorage pass its already-mounted check and
                    // redo the mount with the saved path and id. After that, mMountRestored makes
                    // a later call with a different id replace this volume.
                    mMounted = false;
                    mountStorage(App.get().getApplicationContext(), mLastMountPath, mUuid);
                    mMountRestored = true;
                    break;
            }
            return false;
        }
    };
    /**
     * Handler(Callback) binds to the looper of the thread that creates the singleton, so the
     * restore message runs there after the constructor returns.
     */
    private Handler mHandler = new Handler(mCallback);

    private MediaStorage() {
        loadContext();

        // isMounted reads the value just loaded from preferences; the flag is cleared on both
        // branches, so only a successful remount sets it again.
        if (isUSBMountedInSystem() && isMounted()) {
            Logger.d(TAG, "send MSG_MOUNT_ON_RESTORE in constructor with mUuid=" + mUuid);
            mMounted = false;
            mHandler.sendEmptyMessage(MSG_MOUNT_ON_RESTORE);
        } else {
            mMounted = false;
        }
    }

    private void deleteOldMediaDBFolders(File[] listFiles) {
        // Если количество папок меньше чем 5, не удаляем старые папки
        if (listFiles.length < 5)
            return;

        // Сортируем файлы по времени последней модификации
        // Сверху самые старые
        Arrays.sort(listFiles, new Comparator<File>() {
            public int compare(File f1, File f2) {
                if (f1.lastModified() > f2.lastModified())
                    return 1;
                else if (f1.lastModified() < f2.lastModified())
                    return -1;
                else
                    return 0;
            }
        });

        // Оставляем последние 5 папок, остальные удаляем
        for (int i = 0; i < listFiles.length - 5; i++) {
            // Example: with 7 folders sorted oldest first, the loop runs for i = 0 and 1, deleting
            // the two oldest and keeping the newest five.
            FileUtils.deleteRecursive(listFiles[i]);
        }
    }

    public static MediaStorage get() {
        // Creation happens under sSync so concurrent callers share one instance; after release()
        // the next get() builds a fresh instance that reloads preferences.
        synchronized (sSync) {
            if (sMediaStorageInstance == null)
                sMediaStorageInstance = new MediaStorage();
        }

        return sMediaStorageInstance;
    }

    private File getRootDirForUsbStorageDB() throws FileNotFoundException {
        File rootDirForDb = new File(Environment.getDataDirectory(), "data");
        File rootDirApp = new File(rootDirForDb, App.get().getPackageName());

        return FileUtils.createFolderIfNotExists(new File(rootDirApp, "usb-storage-db"));
    }

    private boolean isUSBMountedInSystem() {
        String strState = null;

        if (mLastMountPath == null || mLastMountPath.equals("")) {
            Logger.d(TAG, "isUSBMountedInSystem(): mLastMountPath not set");
            return false;
        }

        File mediaDir = new File(mLastMountPath);

        // Below KitKat neither query runs, strState stays null, and the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           strState = Environment.getExternalStorageState(mediaDir);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            strState = Environment.getStorageState(mediaDir);
        }

        if (Logger.DEBUG)
            Logger.d(TAG, "isUSBMountedInSystem(): state=" + strState + ", mLastMountPath=" + mLastMountPath);


        return Environment.MEDIA_MOUNTED.equals(strState);
    }

    private void loadContext() {
        PluginPreferences settings = new PluginPreferences(PluginID.LOCAL, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
        mUSBStorageSelectedByUser = settings.getBoolean("mUSBStorageSelectedByUser", mUSBStorageSelectedByUser);
        mIsStorageSelected = settings.getBoolean("mIsStorageSelected", mIsStorageSelected);
        mUuid = settings.getString("mUuid", mUuid);
        mMounted = settings.getBoolean("mMounted", mMounted);
        mLastMountPath = settings.getString("mLastMountPath", mLastMountPath);
    }

    private void onMountUSBStorage() throws FileNotFoundException {

        File usbStorageDBDir = getRootDirForUsbStorageDB();
        // The String hash of the volume id names the per-volume database folder, so the same id
        // maps to the same folder on later mounts.
        int uuidHash = mUuid.hashCode();

        Logger.d(TAG, "USB-DBDir: " + usbStorageDBDir + "/" + uuidHash);

        File usbDBDir = new File(usbStorageDBDir, String.valueOf(uuidHash));

        File tracksFile = new File(usbDBDir, "tracks.db");

        // A volume counts as new while its folder holds no tracks.db; switchStorage uses this to
        // force a rescan the first time USB is selected.
        mNewUSBStick = !tracksFile.exists();

        Logger.d(TAG, "tracksFile.exists=" + tracksFile.exists());

        synchronized (sSync) {
            mDBDir = FileUtils.createFolderIfNotExists(usbDBDir);

            // Touching the folder marks it as most recently used, so pruning keeps it; pruning
            // runs only if the timestamp update succeeded.
            boolean wasLastModifiedChanged = mDBDir.setLastModified(new Date().getTime());
            File[] listFiles = usbStorageDBDir.listFiles();

            if (Logger.DEBUG) {
                for (File usbStorageDBSubDir : listFiles) {
                    printFile(usbStorageDBSubDir);
                }
            }

            // Обновилось последнее время изменения, значит запускаем очистку
            if (wasLastModifiedChanged) {
                deleteOldMediaDBFolders(listFiles);
            }

            // Unless the user chose USB earlier, a new mount clears the saved selection, so
            // isNeedChooseStorage can ask again when Config.isVLine() holds.
            if (!mUSBStorageSelectedByUser) {
                mIsStorageSelected = false;
            }
        }
    }

    private void printFile(File usbStorageDBSubDir) {
        Logger.d(TAG, String.format("File: %-100s Last Modified:" + new Date(usbStorageDBSubDir.lastModified()),
                usbStorageDBSubDir.toString()));
    }

    public static void release() {
        synchronized (sSync) {
            sMediaStorageInstance = null;
        }
    }

    private void saveContext() {
        PluginPreferences settings = new PluginPreferences(PluginID.LOCAL, IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL);
        settings.applyBoolean("mUSBStorageSelectedByUser", mUSBStorageSelectedByUser);
        settings.applyBoolean("mIsStorageSelected", mIsStorageSelected);
        settings.applyBoolean("mMounted", mMounted);
        settings.applyString("mUuid", mUuid);
        settings.applyString("mLastMountPath", mLastMountPath);
    }

    private void startMediaScanServiceDelayed(boolean forceRescan) {
        Logger.d(TAG, "startMediaScanServiceDelayed (delay 500)");
        // Removing pending scan messages keeps just one queued, 500 ms after the latest call; arg1
        // carries forceRescan as 1 or 0.
        mHandler.removeMessages(MSG_START_SCAN_SERVICE);
        final Message msg = mHandler.obtainMessage(MSG_START_SCAN_SERVICE, forceRescan ? 1 : 0, 0);
        mHandler.sendMessageDelayed(msg, 500);
    }

    public File getMediaDBDir() {
        return mDBDir;
    }

    public File getMediaDir() {
        return mMediaDir;
    }

    public STORAGE getStorage() {
        return mStorage;
    }

    public int getTracksCount(MediaStorage.STORAGE storage) {
        return storage == STORAGE.USB ? mUSBTracksCount : mLocalTracksCount;
    }

    public boolean isMounted() {
        return mMounted;
    }

    public boolean isNeedChooseStorage() {
        boolean isNeedChoose = false;
        if (isMounted() && !mIsStorageSelected) {
            isNeedChoose = Config.isVLine();
        }
        return isNeedChoose;
    }

    public boolean isUsbStorage() {
        return mStorage == STORAGE.USB;
    }

    public boolean mountStorage(Context context, String strAddress, String uuid) {
        Logger.d(TAG, "mountStorage(): uuid=" + uuid + " mediaPath=" + strAddress);

        // After a restore, a different volume id clears the mounted flag so the new volume
        // replaces the restored one; with the same id, the next check returns false.
        if (mMountRestored && !this.mUuid.equals(uuid))
            mMounted = false;

        if (mMounted)
            return false;

        File mediaDir1 = new File(strAddress.replaceAll("file://", ""));

        mUSBTracksCount = -1;
        synchronized (sSync) {
            mUuid = uuid;
            mMediaDir = mediaDir1;

            // Удалим символы, которые будут говорить о том что это строка с url
            mLastMountPath = strAddress.replaceAll("file://", "");
        }

        // The id, media dir and path are recorded even when the folder is missing, but mMounted
        // stays false and nothing is saved.
        if (!mediaDir1.exists()) {
            return false;
        }

        mMounted = true;
        // If the database folder cannot be created, the mount is rolled back to unmounted and that
        // state is saved.
        try {
            synchronized (sSync) {
                onMountUSBStorage();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mMounted = false;

            saveContext();
            return false;
        }

        saveContext();

        return true;
    }

    public void onPlay() {
        Log.d(TAG, "onPlay()");
        // Playing from local storage forgets any saved choice, so the next mount asks for a
        // storage again.
        if (mStorage == STORAGE.LOCAL) {
            Log.d(TAG, "Set mIsStorageSelected to FALSE");
            Log.d(TAG, "Set mUSBStorageSelectedByUser to FALSE");
            mIsStorageSelected = false;
            mUSBStorageSelectedByUser = false;
            saveContext();
        }
    }

    public void switchStorage(Context context, STORAGE state, boolean isUserChoice) {
        // isUserChoice is folded into the rescan flag, and the private overload always receives
        // true as its user-choice argument, so every public call records the selection.
        boolean forceRescan = mNewUSBStick && state == STORAGE.USB;
        switchStorage(context, state, true, isUserChoice || forceRescan);
    }

    private void switchStorage(Context context, STORAGE state, boolean isUserChoice, boolean forceRescan) {
        Logger.d(TAG, "switchStorage() to state=" + state + ", isUserChoice=" + isUserChoice + ", isForcedRescan=" + forceRescan);

        mStorage = state;

        // A user choice marks the storage as selected and remembers whether USB was picked;
        // unmountStorage passes false, so falling back to local does not count as a choice.
        if (isUserChoice) {
            mUSBStorageSelectedByUser = mStorage == STORAGE.USB;
            mIsStorageSelected = true;
            saveContext();
        }
    }

    public void unmountStorage(Context context) {
        Logger.d(TAG, "unmountStorage(); ");
        switchStorage(context, STORAGE.LOCAL, false, false);
        // The mount fields are cleared under sSync and then persisted, so a restart does not try
        // to restore this volume.
        synchronized (sSync) {
            mMounted = false;
            mMediaDir = null;
            mLastMountPath = "";
            mDBDir = null;
        }
        saveContext();
    }
}
