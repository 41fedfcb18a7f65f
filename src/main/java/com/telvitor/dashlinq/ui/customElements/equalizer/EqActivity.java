/*
 * Hosts the equalizer screen. On a fresh start a background task reads every preset from the
 * database and sorts it into one of three groups: the system presets (ids 0 to 3), the single
 * editable custom preset, or the user-saved presets. loadData then picks the current preset from
 * the id kept in shared preferences. Each preset switch goes through switchToPreset, which stores
 * the id and calls updateView to redraw the five bands, the preamp bar and the title, and to push
 * the values to the stream service. Editing bands or preamp first moves a system selection onto
 * the custom preset, then pushes the change and shows the save item.
 */
package com.telvitor.dashlinq.ui.customElements.equalizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.async.threadpool.DefaultExecutorSupplier;
import com.telvitor.dashlinq.ui.activity.BaseStatusBarActivity;
import com.telvitor.dashlinq.ui.views.statusbar.StatusBar;
import com.telvitor.dashlinq.utils.EQDatabaseHelper;
import com.telvitor.utils.CastUtility;
import com.telvitor.utils.Logger;
import com.telvitor.utils.Utils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EqActivity extends BaseStatusBarActivity {
    private static final String TAG = "EqActivity";

    private static final String PREF_NAME = "eq";
    private static final String PREF_CURRENT = "current";

    private static final String KEY_SAVE_STATE_PRESET_LIST = "save_state_preset_list";
    private static final String KEY_SAVE_STATE_CUSTOM_PRESET_LIST = "save_state_current_preset_list";
    private static final String KEY_SAVE_STATE_CUSTOM_PRESET = "save_state_custom_preset";
    private static final String KEY_SAVE_STATE_CURRENT_PRESET = "save_state_current_preset";
    private static final String KEY_SAVE_STATE_SHOWED_SAVE_MENU = "save_state_showed_save_menu";
    /**
     * Ties the SavePresetActivity result back to onActivityResult.
     */
    private static final int REQUEST_CODE_SAVE_PRESET = 1000;
    /**
     * Toolbar item ids: onPrepareOptionsMenu adds items under these ids and onOptionsItemSelected
     * switches on them.
     */
    private static final int OPTIONS_SAVE_AS = 0;
    private static final int OPTIONS_DELETE = 1;

    // id of the editable "custom" preset
    private static final long CUSTOM_PRESET_ID = 4L;

    /**
     * Preset shown on screen and sent to the service; band and preamp edits change this object in
     * place, and it may be the same object as mCustomPreset.
     */
    @Nullable
    private EqPreset mCurrentPreset;
    /**
     * Preset with CUSTOM_PRESET_ID, kept out of both lists; it receives a copy of a system
     * preset's values when that preset is edited.
     */
    @Nullable
    private EqPreset mCustomPreset;

    private EqualizerView mEqualizerView;
    private SeekBar mPreampView;
    /**
     * Set on ACTION_DOWN when the touch starts inside mEqualizerView, so that later moves and the
     * final up or cancel are forwarded to it.
     */
    private boolean mIsTouchDownOnEqualizerView = false;
    @NonNull
    private final ArrayList<EqPreset> mPresetList = new ArrayList<>();
    /**
     * Presets loaded with ids outside 0 to 4, plus presets added through the save screen.
     */
    @NonNull
    private final ArrayList<EqPreset> mCustomPresetList = new ArrayList<>();
    /**
     * When true the toolbar shows Save instead of Delete; the first edit sets it, and picking or
     * saving a preset clears it.
     */
    private boolean mIsShowedSaveMenu = false;

    /**
     * Forwards the gesture to mEqualizerView at activity level, so it receives touches even when
     * another view handles them. Moves are forwarded only while the finger stays inside the view;
     * up and cancel are forwarded whenever the gesture began inside.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsTouchDownOnEqualizerView = Utils.isPointInView(mEqualizerView, ev);
                if (mIsTouchDownOnEqualizerView) {
                    mEqualizerView.onForwardedTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mIsTouchDownOnEqualizerView) {
                    mEqualizerView.onForwardedTouchEvent(ev);
                }
                break;
            default:
                if (mIsTouchDownOnEqualizerView && Utils.isPointInView(mEqualizerView, ev)) {
                    mEqualizerView.onForwardedTouchEvent(ev);
                }
                break;
        }

        // If normal dispatch throws, the exception is swallowed and the same event is resent as
        // ACTION_CANCEL so child views end the gesture.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Throwable ignore) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Maps the bar range 0..100, set in onCreate, linearly onto a preamp of -12..+12.
     */
    private SeekBar.OnSeekBarChangeListener mPreampChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // True only between the start and stop of a user drag, so progress changes made by
        // setProgress in updateView are ignored and neither switch to custom nor show the save
        // item.
        private boolean mIsTouch;

        // For example, progress 50 gives -12 + 0.5 * 24 = 0, and progress 75 gives 6.
        private float getPreamp(int progress) {
            return -12 + ((progress / 100.0f) * 24.0f);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
            if (!mIsTouch) {
                return;
            }
            switchToCustom();
            onPreampChanged(getPreamp(progress));
            if (!mIsShowedSaveMenu) {
                mIsShowedSaveMenu = true;
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsTouch = false;
        }
    };

    private EqualizerView.BandsChangeListener mBandsChangeListener = new EqualizerView.BandsChangeListener() {
        @Override
        public void onBandsProgressChanged(int band, float value) {
            // Runs before the null check so that a system preset is swapped for the custom one
            // before any band changes; the system preset object itself is left untouched.
            switchToCustom();
            if (mCurrentPreset == null) {
                return;
            }
            mCurrentPreset.setBand(band, value);
            // Unlike the array variant below, the view is not redrawn here; only the service
            // receives the new values.
            updateEqualizer(mCurrentPreset.getBands(), mCurrentPreset.getPreamp());
            if (!mIsShowedSaveMenu) {
                mIsShowedSaveMenu = true;
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onBandsProgressChanged(float[] value) {
            switchToCustom();
            if (mCurrentPreset == null) {
                return;
            }
            for (int i = 0; i < value.length; i++) {
                mCurrentPreset.setBand(i, value[i]);
            }
            // updateView redraws all bands, the preamp bar and the title, and it also pushes the
            // values to the service.
            updateView(mCurrentPreset);
            updateEqualizer(mCurrentPreset.getBands(), mCurrentPreset.getPreamp());
            if (!mIsShowedSaveMenu) {
                mIsShowedSaveMenu = true;
                supportInvalidateOptionsMenu();
            }
        }
    };

    /**
     * Removes the current preset from the database and then from mCustomPresetList, and selects a
     * replacement chosen before the removal.
     */
    private void deleteCurrentPreset() {
        if (mCurrentPreset != null) {
            EQDatabaseHelper.getInstance(this).deleteEqualizerPreset(mCurrentPreset.getId());
        }

        EqPreset newCurrent = null;

        int index = -1;
        for (int i = 0; mCurrentPreset != null && i < mCustomPresetList.size(); i++) {
            if (mCustomPresetList.get(i).getId() == mCurrentPreset.getId()) {
                index = i;
                break;
            }
        }

        // The next user preset wins, wrapping around; with three presets, deleting index 2 selects
        // index 0 and deleting index 0 selects index 1. If the current preset is not in the list,
        // index stays -1 and element 0 is chosen. If it was the only user preset, the first system
        // preset is chosen.
        if (mCustomPresetList.size() > 1) {
            newCurrent = (index == mCustomPresetList.size() - 1 ?
                    mCustomPresetList.get(0) :
                    mCustomPresetList.get(index + 1)
            );
        } else if (mCustomPresetList.size() == 1) {
            if (mPresetList.size() > 0) {
                newCurrent = mPresetList.get(0);
            }
        }

        // The replacement was picked before this removal, so index + 1 still refers to the old
        // positions; removing first would shift them.
        final int size = mCustomPresetList.size();
        if (size > 0 && index >= 0 && index < size) {
            mCustomPresetList.remove(index);
        }
        switchToPreset(newCurrent);

        if (mCustomPresetList.size() == 0) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Ids 0 to 3 are the built-in presets; a null preset maps to -1 and so counts as not system.
     */
    private static boolean isSystemPreset(EqPreset preset) {
        final long id = preset != null ? preset.getId() : -1;
        return (id == 1 || id == 2 || id == 3 || id == 0);
    }

    /**
     * Reads the id written by saveCurrentStateId; it returns 0 when nothing was saved yet, and
     * loadData then finds that id among the system presets.
     */
    public static long restoreCurrentStateId(Context context) {
        return context.getSharedPreferences(PREF_NAME, MODE_PRIVATE).getLong(PREF_CURRENT, 0);
    }

    /**
     * Opens the save screen with the user preset list and the current preset; the result comes
     * back in onActivityResult under REQUEST_CODE_SAVE_PRESET.
     */
    private void saveCurrentPresetIntoCustomPresetList() {
        SavePresetActivity.CustomListClass clc = new SavePresetActivity.CustomListClass(mCustomPresetList);
        Intent intent = new Intent(EqActivity.this, SavePresetActivity.class);
        intent.putExtra("list_preset_key", clc);
        intent.putExtra("current_preset_key", mCurrentPreset);
        startActivityForResult(intent, REQUEST_CODE_SAVE_PRESET);
    }

    /**
     * Titles follow list order, so the clicked index maps straight back to presetList. Picking any
     * entry, even the current one, hides the save item and rebuilds the menu.
     */
    private void showPresetDialog(final List<EqPreset> presetList) {
        final String[] titles = new String[presetList.size()];
        for (int i = 0; i < presetList.size(); i++) {
            titles[i] = presetList.get(i).getTitle();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.eq_preset_dialog_title);
        builder.setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final EqPreset preset = presetList.get(which);
                switchToPreset(preset);
                mIsShowedSaveMenu = false;
                supportInvalidateOptionsMenu();
            }
        });
        builder.setCancelable(true);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Does nothing unless both presets are known. When the custom preset is current, edits already
     * target it; when a user-saved preset is current, edits apply to that preset directly.
     */
    private void switchToCustom() {
        if (mCurrentPreset != null && mCustomPreset != null) {
            if (mCurrentPreset.getId() == CUSTOM_PRESET_ID) {
                return;
            }

            // если текущий пресет системный, то переключиться на кастом
            if (isSystemPreset(mCurrentPreset)) {
                // Copying the system values first leaves the sound unchanged at the moment of the
                // swap; the caller then applies its edit to the custom preset.
                mCustomPreset.copyEqSettings(mCurrentPreset);
                saveCurrentStateId(mCustomPreset.getId());
                mCurrentPreset = mCustomPreset;
                updateView(mCustomPreset);
            }
        }
    }

    /**
     * Stores the id so the next launch resumes on this preset, then redraws and pushes the values
     * through updateView.
     */
    private void switchToPreset(@Nullable final EqPreset preset) {
        if (preset == null) {
            Logger.w(TAG, "switchToPreset, preset is null");
            return;
        }

        saveCurrentStateId(preset.getId());
        mCurrentPreset = preset;

        updateView(preset);
    }

    /**
     * Sends bands and preamp to the stream service as a Bundle event; a service exception is only
     * printed, so callers never see it.
     */
    private void updateEqualizer(float[] bands, float preamp) {
        try {
            Bundle bundle = new Bundle();
            bundle.putFloatArray("com.telvitor.StreamService.extra.BANDS", bands);
            bundle.putFloat("com.telvitor.StreamService.extra.PREAMP", preamp);
            StreamServiceConnection.getService().onUIEvent(IStreamService.UI_EVENT.UI_EVENT_UPDATE_EQUALIZER, this, bundle);
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assumes exactly five bands. The preamp line inverts getPreamp: 6 gives ((6 + 12) / 24) * 100
     * = 75, and the int cast truncates, so 0.1 gives 50.41, which becomes 50.
     */
    private void updateView(EqPreset preset) {
        for (int i = 0; i < 5; ++i) {
            mEqualizerView.setEqBandsValue(i, preset.getBand(i));
        }
        setTitle(getString(R.string.equalizer_preset) + " " + preset.getTitle());
        int progress = (int) (((preset.getPreamp() - (-12)) / 24.0f) * 100);
        // setProgress fires the preamp listener, which ignores the change because no drag is in
        // progress.
        mPreampView.setProgress(progress);
        updateEqualizer(preset.getBands(), preset.getPreamp());
    }

    /**
     * Runs on the UI thread with the background load result and replaces every in-memory list
     * before choosing the current preset.
     */
    void loadData(LoadPresetWithDBResult result) {
        mCustomPreset = result.mCustomPreset;
        mPresetList.clear();
        mPresetList.addAll(result.mPresetList);
        mCustomPresetList.clear();
        mCustomPresetList.addAll(result.mCustomPresetList);

        // читаем предпочтения
        long stateId = restoreCurrentStateId(this);

        // ищем текущий пресет
        EqPreset newCurrent = null;

        // The custom preset is in neither list, so it is matched here, and the save item is shown
        // for it.
        if (stateId == CUSTOM_PRESET_ID) {
            newCurrent = mCustomPreset;
            mIsShowedSaveMenu = true;
        }
        // Searches system presets first, then user presets; because system ids are 0 to 3, a
        // custom match above is never overwritten.
        for (EqPreset preset : result.mPresetList) {
            if (preset.getId() == stateId) {
                newCurrent = preset;
                break;
            }
        }
        if (newCurrent == null) {
            for (EqPreset preset : result.mCustomPresetList) {
                if (preset.getId() == stateId) {
                    newCurrent = preset;
                    break;
                }
            }
        }
        // An id found in neither list falls back to the first system preset; with empty lists
        // newCurrent stays null and switchToPreset only logs it.
        if (newCurrent == null && result.mPresetList.size() > 0) {
            newCurrent = result.mPresetList.get(0);
        }

        if (Logger.DEBUG) Logger.d(TAG, "CurrentPreset= " + (newCurrent != null ? newCurrent.toString() : ""));

        // переключаем на текущий пресет
        switchToPreset(newCurrent);
    }

    /**
     * Acts only on a successful save result that carries data. When need_add_to_list_key is false,
     * an existing user preset was overwritten, so its settings are copied into the list entry with
     * the same id; when it is true, the returned preset is appended.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SAVE_PRESET) {
                EqPreset preset = (EqPreset) data.getSerializableExtra("current_preset_key");
                boolean isAddToUserList = data.getBooleanExtra("need_add_to_list_key", false);

                if (!isAddToUserList) {
                    for (EqPreset eqPreset : mCustomPresetList) {
                        if (eqPreset.getId() == preset.getId()) {
                            eqPreset.copyEqSettings(preset);
                            break;
                        }
                    }

                } else {
                    mCustomPresetList.add(preset);
                }
                // The returned object becomes current, and the toolbar switches back from Save.
                switchToPreset(preset);
                mIsShowedSaveMenu = false;
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equalizer);

        StatusBar statusBar = (StatusBar) findViewById(R.id.status_bar);
        initStatusBar(statusBar);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        mEqualizerView = (EqualizerView) findViewById(R.id.equalizerView);
        mEqualizerView.setBandsChangeListener(mBandsChangeListener);

        mPreampView = (SeekBar) findViewById(R.id.eq_preamp);
        mPreampView.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.button_pressed),
                PorterDuff.Mode.MULTIPLY);

        AppCompatButton presetsButton = (AppCompatButton) findViewById(R.id.presetsButton);
        ViewCompat.setBackgroundTintList(presetsButton, ContextCompat.getColorStateList(this, R.color.material_blue_button));
        presetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetDialog(mPresetList);
            }
        });

        AppCompatButton customButton = (AppCompatButton) findViewById(R.id.customButton);
        ViewCompat.setBackgroundTintList(customButton, ContextCompat.getColorStateList(this, R.color.material_gray_button));
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCustomPresetList.size() == 0) {
                    saveCurrentPresetIntoCustomPresetList();
                } else {
                    showPresetDialog(mCustomPresetList);
                }
            }
        });

        // The range 0..100 must match the mapping in getPreamp and updateView.
        mPreampView.setMax(100);
        mPreampView.setOnSeekBarChangeListener(mPreampChangeListener);

        // The database load runs only on a fresh start; after recreation the lists come back
        // through onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            new LoadPresetWithDB(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Delete asks for confirmation before deleteCurrentPreset runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case OPTIONS_SAVE_AS:
                saveCurrentPresetIntoCustomPresetList();
                break;
            case OPTIONS_DELETE:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.eq_delete_preset_dialog_message)
                        .setTitle(item.getTitle())
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteCurrentPreset();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached only from user drags; it sets the current preset's preamp and sends it to the
     * service together with the unchanged bands.
     */
    public void onPreampChanged(float value) {
        if (mCurrentPreset == null) {
            return;
        }
        mCurrentPreset.setPreamp(value);

        updateEqualizer(mCurrentPreset.getBands(), mCurrentPreset.getPreamp());
    }

    /**
     * Rebuilt from scratch on every supportInvalidateOptionsMenu call, with at most one item: Save
     * while mIsShowedSaveMenu is set, otherwise Delete for any current preset with an id outside 0
     * to 3, the custom one included.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (mIsShowedSaveMenu) {
            MenuItem item = menu.add(0, OPTIONS_SAVE_AS, 0, "");
            item.setIcon(android.R.drawable.ic_menu_save);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (mCurrentPreset != null && !isSystemPreset(mCurrentPreset)) {
            MenuItem item = menu.add(0, OPTIONS_DELETE, 1, "");
            item.setIcon(android.R.drawable.ic_menu_delete);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores the lists and presets written in onSaveInstanceState; only the title is refreshed
     * from the current preset.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Serializable tempList = savedInstanceState.getSerializable(KEY_SAVE_STATE_PRESET_LIST);

        mPresetList.clear();
        mPresetList.addAll(CastUtility.castList(tempList, EqPreset.class));

        tempList = savedInstanceState.getSerializable(KEY_SAVE_STATE_CUSTOM_PRESET_LIST);

        mCustomPresetList.clear();
        mCustomPresetList.addAll(CastUtility.castList(tempList, EqPreset.class));

        mCustomPreset = (EqPreset) savedInstanceState.getSerializable(KEY_SAVE_STATE_CUSTOM_PRESET);
        mCurrentPreset = (EqPreset) savedInstanceState.getSerializable(KEY_SAVE_STATE_CURRENT_PRESET);

        mIsShowedSaveMenu = savedInstanceState.getBoolean(KEY_SAVE_STATE_SHOWED_SAVE_MENU);

        setTitle(mCurrentPreset != null ? (getString(R.string.equalizer_preset) + " " + mCurrentPreset.getTitle()) : null);
    }

    /**
     * The lists are ArrayList fields, so they can go into the bundle directly as Serializable.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_SAVE_STATE_PRESET_LIST, mPresetList);
        outState.putSerializable(KEY_SAVE_STATE_CUSTOM_PRESET_LIST, mCustomPresetList);
        outState.putSerializable(KEY_SAVE_STATE_CUSTOM_PRESET, mCustomPreset);
        outState.putSerializable(KEY_SAVE_STATE_CURRENT_PRESET, mCurrentPreset);
        outState.putBoolean(KEY_SAVE_STATE_SHOWED_SAVE_MENU, mIsShowedSaveMenu);
        super.onSaveInstanceState(outState);
    }

    /**
     * When the custom preset is current, writes it to the database on a low-priority background
     * thread; the task holds the application context rather than the activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mCurrentPreset != null && mCurrentPreset.getId() == CUSTOM_PRESET_ID) {
            DefaultExecutorSupplier.getInstance().executeLowestBG(
                    new UpdateEqualizer(getApplicationContext(), mCurrentPreset)
            );
        }
    }

    /**
     * apply writes asynchronously; restoreCurrentStateId reads the same file and key.
     */
    public void saveCurrentStateId(long id) {
        SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putLong(PREF_CURRENT, id);

        editor.apply();
    }

    /**
     * Writes one preset's bands and preamp to the database under its id, off the UI thread.
     */
    private static final class UpdateEqualizer implements Runnable {
        private final Context mContext;
        private final EqPreset mPreset;

        private UpdateEqualizer(Context context, EqPreset preset) {
            mContext = context;
            mPreset = preset;
        }

        @Override
        public void run() {
            EQDatabaseHelper.getInstance(mContext).updateEqualizer(mPreset.getId(), mPreset.getBands(), mPreset.getPreamp());
        }
    }

    /**
     * Holds the activity only weakly so a pending load does not keep a closed activity alive, and
     * it skips both the work and the delivery when the activity is gone or finishing.
     */
    private static final class LoadPresetWithDB extends AsyncTask<Void, Void, LoadPresetWithDBResult> {
        private WeakReference<EqActivity> mRefActivity;

        private LoadPresetWithDB(EqActivity activity) {
            mRefActivity = new WeakReference<>(activity);
        }

        @Override
        @Nullable
        protected LoadPresetWithDBResult doInBackground(Void... voids) {
            EqActivity activity = mRefActivity.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            final List<EqPreset> presetList = new ArrayList<>();
            final List<EqPreset> customList = new ArrayList<>();
            EqPreset customPreset = null;

            // Columns are read by position: 0 is the id, 1 the name, 2 the preamp, and 3 to 7 the
            // five bands.
            Cursor cursor = EQDatabaseHelper.getInstance(activity).getEqualizerPresets();

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(0);
                    String name = cursor.getString(1);
                    float preamp = cursor.getFloat(2);

                    float[] bands = new float[5];
                    for (int i = 0; i < bands.length; ++i) {
                        bands[i] = cursor.getFloat(i + 3);
                    }

                    EqPreset preset = new EqPreset(id, name, bands, preamp);

                    // Ids 0 to 3 go to the system list, id 4 goes only to customPreset, and every
                    // other id goes to the user list.
                    if (id == CUSTOM_PRESET_ID) {
                        customPreset = preset;
                    }

                    if (isSystemPreset(preset)) {
                        presetList.add(preset);
                    } else if (id != CUSTOM_PRESET_ID) {
                        customList.add(preset);
                    }

                    cursor.moveToNext();
                }
                // With no cursor the result holds empty lists and a null custom preset.
                cursor.close();
            }

            return new LoadPresetWithDBResult(customPreset, presetList, customList);
        }

        @Override
        protected void onPostExecute(@Nullable LoadPresetWithDBResult result) {
            super.onPostExecute(result);
            EqActivity activity = mRefActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.loadData(result);
        }
    }

    /**
     * Carries the three load results from the background thread to loadData.
     */
    static final class LoadPresetWithDBResult {
        @Nullable
        private EqPreset mCustomPreset;
        @NonNull
        private List<EqPreset> mPresetList;
        @NonNull
        private List<EqPreset> mCustomPresetList;

        private LoadPresetWithDBResult(@Nullable EqPreset customPreset, @NonNull List<EqPreset> presetList, @NonNull List<EqPreset> customPresetList) {
            mCustomPreset = customPreset;
            mPresetList = presetList;
            mCustomPresetList = customPresetList;
        }
    }
}
