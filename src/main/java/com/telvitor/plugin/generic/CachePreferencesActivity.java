/*
 * Builds an abstract cache settings screen from R.xml.cache_preference, with a delete entry, a
 * storage chooser and a maximum cache size list. Subclasses supply the plugin id, the default
 * folder and the cache work itself. A storage picked in CacheStorageChooserDialog comes back
 * through onActivityResult, is confirmed in a dialog and goes to changeStorage. Deletion is
 * confirmed the same way before deleteCache runs. Both jobs run on a new thread that disables the
 * three entries, does the work, refreshes the size summary through a main-looper post, shows a
 * toast and enables the entries again.
 */
package com.telvitor.plugin.generic;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.dialogs.CacheStorageChooserDialog;
import com.telvitor.dashlinq.ui.preference.fragment.BasePluginPreferenceFragment;
import com.telvitor.plugin.PluginID;
import com.telvitor.storage.MediaStorageManager;
import com.telvitor.storage.Storage;
import com.telvitor.utils.ActivityUtils;
import com.telvitor.utils.FileUtils;
import com.telvitor.utils.Logger;
import com.telvitor.utils.ViewUtils;

import java.io.File;
import java.util.Collection;

/**
 * Holds the cache preference screen that plugin settings screens extend.
 */
public class CachePreferencesActivity {

    public abstract static class CachePreferenceFragment extends BasePluginPreferenceFragment {

        /**
         * Starts as the storage CacheHelper finds for the default cache folder, which may be null,
         * and is replaced only when changeStorage accepts a different one.
         */
        private Storage selectedStorage;
        private Collection<Storage> storages;
        /**
         * The delete confirmation currently shown, kept so a second request can dismiss it first.
         */
        private AlertDialog dialog;

        protected void setMaxCacheSize(int maxSize) {
            writeMaxCacheSize(maxSize);
        }

        protected void saveCacheFolder(File destination) {
            getPref().applyString("cache_folder", destination.getAbsolutePath());
        }

        /**
         * Stored as a decimal string because ListPreference values are strings; for example 50 is
         * saved as "50" and read back in onCreatePreferences through CacheHelper.getCacheSizeMb.
         */
        protected void writeMaxCacheSize(int size) {
            getPref().applyString("key_max_size_cache", Integer.toString(size));
        }

        /**
         * Called on a worker thread from changeCacheFolder, so it may block.
         */
        protected abstract void applyCacheStorage(Storage storage);

        /**
         * Called on the main thread from the posted summary update, to format the byte count.
         */
        protected abstract long getCacheSize();

        /**
         * Called on a worker thread from deleteCache, while the three entries are disabled.
         */
        protected abstract void clearCache();


        protected abstract PluginID getPluginId();

        protected abstract File getDefaultCacheFolder();

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            super.onCreatePreferences(savedInstanceState, rootKey);

            // The preferences must be inflated before the lookups below, which are not
            // null-checked. The XML must therefore declare cache_delete, cache_folder and
            // key_max_size_cache.
            addPreferencesFromResource(R.xml.cache_preference);

            File defaultCacheFolder = getDefaultCacheFolder();

            Preference preferenceCacheDelete = findPreference("cache_delete");
            preferenceCacheDelete.setOnPreferenceClickListener(this);

            Preference preferenceCacheFolder = findPreference("cache_folder");
            preferenceCacheFolder.setOnPreferenceClickListener(this);

            ListPreference preferenceCacheMax = (ListPreference) findPreference("key_max_size_cache");
            int cacheSizeMb = CacheHelper.getCacheSizeMb(getPref());
            // Setting the value first lets the summary show the label of the stored size rather
            // than the raw number.
            preferenceCacheMax.setValue(Integer.toString(cacheSizeMb));
            preferenceCacheMax.setSummary(preferenceCacheMax.getEntry());

            storages = MediaStorageManager.get().getAllMediaStorage();
            selectedStorage = CacheHelper.findStorageForFile(defaultCacheFolder, getPluginId());
            preferenceCacheFolder.setSummary(selectedStorage != null ?
                    selectedStorage.getTitle() : getString(R.string.no_external_storages_detected));
            updateCacheSizeSummary();
        }

        @Override
        protected void onEnableScanButton(final boolean enable) {
            // Posted to the main looper so worker threads can call it; preference state is changed
            // only on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    findPreference("cache_folder").setEnabled(enable);
                    findPreference("cache_delete").setEnabled(enable);
                    findPreference("key_max_size_cache").setEnabled(enable);
                }
            });
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean result = true;
            String key = preference.getKey();
            switch (key) {
                case "cache_folder":
                    // The chooser opens only when there are at least two storages; with zero or
                    // one, the click is consumed and does nothing.
                    if (storages != null && storages.size() > 1) {
                        CacheStorageChooserDialog.startActivity(this, getString(R.string.select_storage),
                                storages, selectedStorage);
                    }
                    break;
                case "cache_delete":
                    if (Logger.DEBUG) {
                        Logger.d("PluginPreferencesActivity", "Delete cache");
                    }
                    showDeleteConfirmDialog();
                    break;
                // Keys other than these two report the click as unhandled.
                default:
                    result = false;
                    break;
            }

            return result;
        }

        private void deleteCache() {
            final Activity activity = getActivity();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the entries stay disabled until the clear has returned. The
                    // summary post is queued after the clear, so it reads the new size.
                    onEnableScanButton(false);
                    clearCache();
                    updateCacheSizeSummary();
                    ViewUtils.showToast(activity, R.string.toast_cache_deleted);
                    onEnableScanButton(true);
                }
            });
            thread.start();
        }


        private void updateCacheSizeSummary() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The screen may have been left while a worker thread ran.
                    if (!isAdded()) {
                        return;
                    }
                    // The size is measured on the main thread each time the post runs.
                    String cacheSize = FileUtils.humanReadableByteCountSI(getCacheSize());
                    findPreference("cache_delete").setSummary(getString(R.string.cache_size,
                            cacheSize));
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only an OK result that carries data for this request code is handled. Picking the
            // storage already selected shows no dialog.
            if (requestCode == 61441
                    && resultCode == Activity.RESULT_OK && data != null) {
                final Storage storage = data.getParcelableExtra("result_storage");
                if (storage != null && !storage.equals(selectedStorage)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(String.format(getString(R.string.confirmation_dialog_msg),
                            storage.getTitle()));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            changeStorage(storage);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.create().show();
                }
            }
        }

        private boolean changeStorage(Storage storage) {
            String cachePath = storage.getCacheDir().getAbsolutePath();
            // A storage with an empty cache path is rejected and nothing changes.
            if (TextUtils.isEmpty(cachePath)) {
                return false;
            }

            Preference preferenceCacheFolder = findPreference("cache_folder");
            // The change goes ahead only when the path differs from the current summary text.
            // Since the summary then becomes the storage title, a later change normally passes
            // this check.
            if (preferenceCacheFolder != null &&
                    !cachePath.contentEquals(preferenceCacheFolder.getSummary())) {
                changeCacheFolder(storage);
                findPreference("cache_folder").setSummary(storage.getTitle());
                // Updated at once, before the worker thread has finished applying the storage.
                selectedStorage = storage;
                return true;
            }
            return false;
        }

        private void changeCacheFolder(final Storage storage) {
            final Activity activity = getActivity();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    onEnableScanButton(false);
                    applyCacheStorage(storage);
                    updateCacheSizeSummary();
                    ViewUtils.showToast(activity, R.string.toast_folder_changed);
                    onEnableScanButton(true);
                }
            });
            thread.start();
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the maximum size key is handled; changes to other keys are ignored here.
            Preference pref = getPreferenceScreen().findPreference(key);
            switch (key) {
                case "key_max_size_cache":
                    ListPreference listPreference = (ListPreference) pref;
                    pref.setSummary(listPreference.getEntry());
                    try {
                        // For example, a value of "100" becomes 100 and is written back through
                        // setMaxCacheSize. A non-numeric value is logged and shown as a toast, and
                        // the stored size is left as it was.
                        int maxSize = Integer.parseInt(listPreference.getValue());
                        setMaxCacheSize(maxSize);
                    } catch (NumberFormatException e) {
                        Logger.e("PluginPreferencesActivity", e.getMessage(), e);
                        showToast(e.getMessage());
                    }
                    break;
            }
        }

        private void showDeleteConfirmDialog() {
            Activity activity = getActivity();
            // When the activity is gone, no dialog is built and the request is dropped silently.
            if (!ActivityUtils.isAliveActivity(activity)) {
                return;
            }
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.cache_dialog_sure_to_remove);
            // Not cancelable, so the user must answer OK or No; only OK starts deleteCache.
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteCache();
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            dialog = builder.create();
            dialog.show();
        }
    }
}
