/*
 * Settings screen for the plugin that loads its preference XML, routes item clicks to sub-screens
 * and dialogs, and manages which storage holds the music cache folder. onCreate builds the storage
 * list from app cache dirs and mounted devices, prunes it with removeDuplicate, and finds the
 * current position by matching the media folder path against each storage's cache path.
 * mStorageList and mStoragePosition are then shared by the folder click, the chooser result and
 * its confirm dialog. The cache option runs CalculateSizeCache twice through one listener: a first
 * pass and then a delete pass ending in a toast. Scan events disable and re-enable the folder
 * item, and a long press on it shows a storage log.
 */
package com.telvitor.plugin.gmusic.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitor.config.Config;
import com.telvitor.core.R;
import com.telvitor.core.player.ui.activity.BaseAppPreferences;
import com.telvitor.core.player.ui.activity.GestureSettingsActivity;
import com.telvitor.core.player.ui.dialogs.ChooserDialog;
import com.telvitor.core.player.ui.widget.cover.CoverArtResoursesDialog;
import com.telvitor.core.player.utils.FolderPreference;
import com.telvitor.core.player.utils.PluginPreferences;
import com.telvitor.core.player.utils.cache.CalculateSizeCache;
import com.telvitor.core.receiver.EventBusManager;
import com.telvitor.plugin.Plugin;
import com.telvitor.plugin.gmusic.service.GMusicBGService;
import com.telvitor.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tools.environment.Device;
import tools.environment.Environment3;
import tools.environment.Storage;
import tools.environment.StorageTools;

public class AppPreferences extends BaseAppPreferences {

    public static final String GENERAL_CATEGORY_KEY = "general_category";
    public static final String GESTURES_KEY = "gestures";
    private List<Storage> mStorageList;
    /**
     * Preferences scoped to the GMUSIC plugin; getPref hands this instance to the base class.
     */
    private PluginPreferences mPluginPreferences = new PluginPreferences(Plugin.GMUSIC);
    /**
     * Stays -1 when the media folder lies under none of the listed storages; set by
     * initCacheFolderItem and again after a confirmed change.
     */
    private int mStoragePosition = -1;

    @Override
    protected PluginPreferences getPref() {
        return mPluginPreferences;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the storage chooser dialog
        if (requestCode == 61441) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final int position = data.getIntExtra("result_position", -1);
                // Rejects the -1 default of the extra and any index outside the list built in
                // onCreate.
                if (position >= 0 && position < mStorageList.size()) {
                    // Picking the storage that is already active shows no dialog and changes
                    // nothing.
                    if (position != mStoragePosition) {
                        final Storage storage = mStorageList.get(position);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(String.format(getString(R.string.confirmation_dialog_msg), storage.getTitle()));
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                changeFolderItem(storage);
                                // The stored position moves only on OK, so after a cancel the
                                // chooser opens again with the old storage marked.
                                mStoragePosition = position;
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.create().show();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.gmusic_preference);

        Preference pref = findPreference(GESTURES_KEY);
        pref.setOnPreferenceClickListener(this);

        pref = findPreference("coverart_resouces");
        pref.setOnPreferenceClickListener(this);

        pref = findPreference("cache_option");
        pref.setOnPreferenceClickListener(this);

        // The cau_auto item is removed from the general category on every build.
        removePreference(GENERAL_CATEGORY_KEY, "cau_auto");

        /* V-Line builds hide the swipe, gesture and panel auto-hide options */
        if (Config.isVLine()) {
            removePreference(GENERAL_CATEGORY_KEY, "lib_side_swipe");
            removePreference(GENERAL_CATEGORY_KEY, GESTURES_KEY);
            removePreference(GENERAL_CATEGORY_KEY, "auto_hide_panels");
        }

        // Must come after addPreferencesFromResource, because it looks up the folder preference
        // and attaches the click listener to it.
        initCacheFolderItem();
    }

    @Override
    public void onEventMainThread(EventBusManager.AppEvent event) {
        // While a scan runs the folder item cannot be clicked, so the cache directory is not
        // switched in the middle of it.
        switch (event.getEventType()) {
            case SCAN_START:
                Preference pref = findPreference("g_music_cache_folder");
                pref.setEnabled(false);
                break;
            case SCAN_STOP:
                pref = findPreference("g_music_cache_folder");
                pref.setEnabled(true);
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only handled clicks return true; cache_option starts the size calculation but still
        // returns false.
        boolean state = false;
        switch (preference.getKey()) {
            case GESTURES_KEY:
                state = true;
                Intent intent = new Intent(this, GestureSettingsActivity.class);
                startActivity(intent);
                break;
            case "coverart_resouces":
                new CoverArtResoursesDialog(this).show();
                state = true;
                break;
            case "g_music_cache_folder":
                // The click counts as handled only when the item really is a FolderPreference;
                // otherwise false is returned.
                if (preference instanceof FolderPreference) {
                    onClickFolderItem();
                    state = true;
                }
                break;
            case "cache_option":
                calculateSizeCache();
                break;
        }

        return state;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = getPreferenceScreen().findPreference(key);

        // Only the cache folder key updates a summary here, and it shows the raw stored path
        // rather than the storage title.
        if ("g_music_cache_folder".equals(key)) {
            if (pref instanceof FolderPreference) {
                pref.setSummary(((FolderPreference) pref).getText());
            }
        }
    }

    private void calculateSizeCache() {
        Logger.d(TAG, "calculate size cache");
        // The first run is made with false; as the listener cases show, its report of 0 starts a
        // second run with true, whose report of 1 means the cache was deleted.
        new CalculateSizeCache(this, false, deleteCacheListener).run();
    }

    /**
     * Both passes share this listener, so the delete pass reports back into the same switch.
     */
    private CalculateSizeCache.OnStateListener deleteCacheListener = new CalculateSizeCache.OnStateListener() {
        @Override
        public void onState(int code) {
            switch (code) {
                // size calculated
                case 0:
                    deleteCache();
                    break;
                // cache deleted
                case 1:
                    // The toast is posted through runOnUiThread so it shows on the main thread
                    // whichever thread reports the code.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToastAndUpdateFragment();
                        }
                    });
                    break;
            }
        }

        private void deleteCache() {
            Logger.d(TAG, "delete cache");
            new CalculateSizeCache(AppPreferences.this, true, deleteCacheListener).run();
        }

        private void showToastAndUpdateFragment() {
            Toast.makeText(AppPreferences.this, R.string.toast_cache_deleted, Toast.LENGTH_LONG).show();
        }
    };

    // -----------------------------------------------------------------------------------------------
    // cache folder edit
    // -----------------------------------------------------------------------------------------------
    private boolean changeFolderItem(Storage storage) {
        // Returns true only when the storage is non-null, its cache path is non-empty, the item
        // exists and the path differs from the stored one. It then stores the path, shows the
        // title, disables the item until a SCAN_STOP event re-enables it, and tells the service to
        // switch directories.
        boolean state = false;
        if (storage != null) {
            String abs = storage.getCacheDirAbsolutePath();
            if (!TextUtils.isEmpty(abs)) {
                FolderPreference pref = (FolderPreference) findPreference("g_music_cache_folder");
                if (pref != null && !abs.equals(pref.getText())) {
                    pref.setText(abs);
                    pref.setSummary(storage.getTitle());
                    pref.setEnabled(false);
                    GMusicBGService.changeCacheDir();
                    state = true;
                }
            }
        }
        return state;
    }

    private void onClickFolderItem() {
        // With zero or one storage the chooser never opens, yet onPreferenceClick still reports
        // the click as handled.
        if (mStorageList.size() > 1)
            ChooserDialog.startActivity(this, getString(R.string.select_storage), mStorageList, mStoragePosition);
    }

    private void initCacheFolderItem() {
        Preference pref = findPreference("g_music_cache_folder");
        pref.setOnPreferenceClickListener(this);

        // getStorage and removeDuplicate must run before the position loop below, which indexes
        // this list.
        mStorageList = removeDuplicate(getStorage());

        String abs = getMediaFolder().getAbsolutePath();
        for (int i = 0; i < mStorageList.size(); i++) {
            Storage storage = mStorageList.get(i);
            // A plain prefix match; when several cache paths prefix the media folder, the last one
            // in the list sets the position.
            if (abs.startsWith(storage.getCacheDirAbsolutePath()))
                mStoragePosition = i;

            if (Logger.DEBUG)
                storage.printObj();
        }

        String title = getString(R.string.no_external_storages_detected);
        // With one storage or none the summary keeps the no-external-storages text. With more, it
        // shows the matched storage's title, or the first entry's when nothing matched.
        if (mStorageList.size() > 1) {
            if (mStoragePosition >= 0 && mStoragePosition < mStorageList.size()) {
                title = mStorageList.get(mStoragePosition).getTitle();
            } else if (mStorageList.size() > 0) {
                title = mStorageList.get(0).getTitle();
            }
        }
        pref.setSummary(title);

        setLongClick();
    }

    /**
     * The storage whose cache path is the longest prefix of the media folder is kept. Any other
     * storage is dropped when some storage with a different path reports the same total space
     * string. Example: A at /a and B at /b both report the same size. If the media folder is under
     * /a, B is dropped. If it is under neither, A is dropped first, and B then has no match left
     * and stays. The list passed in is changed and returned.
     */
    private List<Storage> removeDuplicate(List<Storage> storageList) {
        String cacheFolder = getMediaFolder().getAbsolutePath();

        // Starts empty, so any matching path is longer; if none matches it stays empty and no
        // storage is kept on that ground.
        String maxLenAbsolutePath = "";
        for (Storage storage : storageList) {
            String abs = storage.getCacheDirAbsolutePath();

            //select max len
            if (cacheFolder.startsWith(abs)) {
                if (abs.length() > maxLenAbsolutePath.length()) {
                    maxLenAbsolutePath = abs;
                }
            }
        }

        Iterator<Storage> itr = storageList.iterator();
        while (itr.hasNext()) {
            Storage storage = itr.next();
            if (!maxLenAbsolutePath.equals(storage.getCacheDirAbsolutePath())) {
                for (Storage storageObj : storageList) {
                    if (!storageObj.getCacheDirAbsolutePath().equals(storage.getCacheDirAbsolutePath())) {
                        if (storage.getTotalSpaceString().equals(storageObj.getTotalSpaceString())) {
                            // The break leaves the inner for-each at once, so it never continues
                            // over the list it just shortened.
                            itr.remove();
                            break;
                        }
                    }
                }
            }
        }
        return storageList;
    }

    /**
     * Gathers candidates from two sources: each app external cache dir, named SD-Card plus its
     * index, and each mounted device's cache dir. A device whose mount point prefixes an existing
     * entry renames that entry instead of adding a new one.
     */
    private List<Storage> getStorage() {
        List<Storage> list = new ArrayList<>();

        // app-specific external cache dirs
        File[] fileArray = ContextCompat.getExternalCacheDirs(this);
        if (fileArray != null) {
            for (int i = 0; i < fileArray.length; i++) {
                try {
                    File file = fileArray[i];
                    // The Storage constructor can throw StorageException; such entries are skipped
                    // and the index still advances.
                    Storage obj = new Storage("SD-Card" + i, file);
                    obj.setIconResID(R.drawable.storage_phone_selector);
                    list.add(obj);
                } catch (Storage.StorageException e) {
                    // continue
                }
            }
        }

        // mounted devices
        for (Device device : Environment3.getDevices(null, true, true, true)) {
            File file = device.getCacheDir(this);
            if (file != null) {
                // Creates the device cache dir if it is missing; devices whose dir cannot be
                // created or written are skipped.
                if (!file.exists() && !file.mkdirs()) {
                    continue; //mkdirs error
                }

                if (!StorageTools.isWritableDir(file)) {
                    continue;
                }

                boolean isNew = true;
                for (Storage storage : list) {
                    // Only the first entry whose path starts with this mount point takes the
                    // device's name and icon.
                    if (storage.getCacheDirAbsolutePath().startsWith(device.getMountPoint())) {
                        storage.setName(device.getName());
                        setIconByStorage(storage, device);
                        isNew = false;
                        break;
                    }
                }
                if(isNew)
                {
                    try {
                        Storage obj = new Storage(device.getName(), device.getCacheDir(this));
                        setIconByStorage(obj, device);
                        list.add(obj);
                    } catch (Storage.StorageException e) {
                        continue;
                    }
                }
            }
        }
        return list;
    }

    private void setIconByStorage(Storage object, Device device) {
        // Removable devices get the SD-card icon and all others the phone icon.
        if (device.isRemovable()) {
            object.setIconResID(R.drawable.storage_sd_card_selector);
        } else {
            object.setIconResID(R.drawable.storage_phone_selector);
        }
    }

    private void setLongClick() {
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean state = false;
                // Items that implement OnLongClickListener handle the press themselves; otherwise
                // only the cache folder preference opens the storage log.
                Object object = ((ListView) parent).getAdapter().getItem(position);
                if (object != null) {
                    if (object instanceof View.OnLongClickListener) {
                        state = ((View.OnLongClickListener) object).onLongClick(view);
                    } else {
                        Preference pref = (Preference) object;
                        if (pref != null && "g_music_cache_folder".equals(pref.getKey()) && pref instanceof FolderPreference) {
                            showLoggerDialog();
                            state = true;
                        }
                    }
                }
                return state;
            }
        });
    }

    /**
     * Builds a scrollable diagnostic text: the raw external cache and files dirs, the full storage
     * list, and the list after removeDuplicate.
     */
    private void showLoggerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final TextView text = new TextView(this);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setTitle("Storage log");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        text.setVerticalScrollBarEnabled(true);
        text.setMovementMethod(new ScrollingMovementMethod());

        StringBuilder sb = new StringBuilder();

        sb.append("---------- ExternalCacheDirs ----------\n");
        sb.append(StorageTools.fileArrayToString(ContextCompat.getExternalCacheDirs(this)));

        sb.append("---------- ExternalFilesDirs ----------\n");
        sb.append(StorageTools.fileArrayToString(ContextCompat.getExternalFilesDirs(this, null)));

        sb.append("---------- all storage list ----------\n");
        // A fresh list is built here, so pruning it leaves mStorageList untouched.
        List<Storage> list = getStorage();
        for (Storage storage : list) {
            sb.append(storage.getStringObj()).append("\n");
        }

        sb.append("---------- not duplicate list ----------\n");
        list = removeDuplicate(list);
        for (Storage storage : list) {
            sb.append(storage.getStringObj()).append("\n");
        }
        text.append(sb + "\n");

        AlertDialog dialog = builder.create();
        dialog.setView(text);
        dialog.show();
    }

    /**
     * Returns null when no folder was ever stored; whether the path exists is not checked.
     */
    public static File getGMusicCacheFolder() {
        File file = null;
        String path = new PluginPreferences(Plugin.GMUSIC).getString("g_music_cache_folder", null);
        if (path != null) {
            file = new File(path);
        }
        return file;
    }

    /**
     * Falls back to the plugin's default music folder when no cache folder is stored; init and
     * removeDuplicate match storages against this path.
     */
    public static File getMediaFolder() {
        File folder = getGMusicCacheFolder();
        if (folder == null) {
            folder = Plugin.GMUSIC.getMusicFolder();
        }
        return folder;
    }
}
