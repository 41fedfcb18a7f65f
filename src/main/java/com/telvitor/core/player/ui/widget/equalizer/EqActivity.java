/*
 * Lets the user pick, edit, save and delete equalizer presets, and sends every change to the
 * stream service. On create, a background task reads the preset rows from the media database into
 * a built-in list and a user list, keeps the id-4 row apart as the editable slot, and then selects
 * the preset whose id is stored in the "eq" preferences. Each band or preamp edit first runs
 * switchToCustom, which snapshots the preset being edited and moves a built-in preset into the
 * slot, then shows the save menu. Saving hands off to SavePresetActivity and merges its result.
 * Leaving the screen puts the pre-edit values back in the service and preferences.
 */
package com.telvitor.core.player.ui.widget.equalizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.telvitor.aalinq.service.StreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.core.R;
import com.telvitor.core.media.db.MediaDatabaseHelper;
import com.telvitor.core.player.ui.activity.AbsToolBarActivity;
import com.telvitor.core.player.utils.EqualizerSettings;
import com.telvitor.core.player.utils.Utils;
import com.telvitor.utils.Logger;

import java.util.List;
import java.util.Vector;

public class EqActivity extends AbsToolBarActivity {

    /**
     * Menu item ids; onPrepareOptionsMenu adds items with them and onOptionsItemSelected switches
     * on them.
     */
    private static final int OPTIONS_SAVE_AS = 0;
    private static final int OPTIONS_DELETE = 1;
    public static final String TAG = "EqActivity";
    /**
     * Preference file and key that hold the id of the selected preset; restoreCurrentStateId reads
     * it and saveCurrentStateId writes it.
     */
    private static String PREF_NAME = "eq";
    private static String PREF_CURRENT = "current";
    public static final int REQUEST_CODE_SAVE_PRESET = 1000;
    private EqualizerView mEqualizerView;
    /**
     * Copy of the preset as it was before the first unsaved edit; switchToPreset resets it to
     * null. restorePreset and onRestart act only when it is set.
     */
    private EqPreset mBackupPreset;
    /**
     * The id-4 row from the database. It stays null until loading finishes, or if no such row
     * exists, and while it is null switchToCustom does nothing.
     */
    private EqPreset mCustomPreset;
    private SeekBar mPreampView;
    private EqPreset mCurrentPreset;
    /**
     * Set on each ACTION_DOWN; later events of the gesture go to the equalizer view only if the
     * gesture began inside it.
     */
    private boolean mIsTouchDownOnEqualizerView = false;
    /**
     * True while there are unsaved edits. It picks the save icon over the delete icon and gates
     * restorePreset and onRestart.
     */
    private boolean mIsShowedSaveMenu = false;
    private Vector<EqPreset> mPresetList;
    private Vector<EqPreset> mCustomPresetList;

    /**
     * mIsTouch is true only between start and stop of tracking, so setProgress calls from
     * updateView are not taken as user edits.
     */
    private SeekBar.OnSeekBarChangeListener mPreampChangeListener = new SeekBar.OnSeekBarChangeListener() {

        private boolean mIsTouch;

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (mIsTouch) {
                switchToCustom();
                onPreampChanged(getPreamp(i));
                if (!mIsShowedSaveMenu) {
                    mIsShowedSaveMenu = true;
                    supportInvalidateOptionsMenu();
                }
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

        // Maps progress 0..100 linearly onto PREAMP_MIN..PREAMP_MAX. For a range of -10 to 10,
        // progress 25 gives -10 + 20 * 0.25 = -5.
        private float getPreamp(int progress) {
            return EqualizerSettings.PREAMP_MIN + (EqualizerSettings.PREAMP_MAX - EqualizerSettings.PREAMP_MIN)
                    * ((float) progress / 100f);
        }

    };

    /**
     * The single-band callback only updates the preset and the service. The array callback also
     * redraws the view through updateView.
     */
    private EqualizerView.BandsChangeListener bandsChangeListener = new EqualizerView.BandsChangeListener() {
        @Override
        public void onBandsProgressChanged(int band, float value) {
            switchToCustom();
            if (mCurrentPreset == null) {
                return;
            }
            // Writes into the current preset object itself. After switchToCustom that is the slot
            // for built-in presets, but for a user preset it is the list entry.
            mCurrentPreset.setBand(band, value);
            updateEqualizer(mCurrentPreset.getBands(), mCurrentPreset.getPreamp());
            if (!mIsShowedSaveMenu) {
                mIsShowedSaveMenu = true;
                supportInvalidateOptionsMenu();
            }
        }

        @Override
        public void onBandsProgressChanged(float[] bands) {
            switchToCustom();
            if (mCurrentPreset == null) {
                return;
            }
            for (int i = 0; i < bands.length; i++) {
                mCurrentPreset.setBand(i, bands[i]);
            }
            updateView(mCurrentPreset);
            updateEqualizer(mCurrentPreset.getBands(), mCurrentPreset.getPreamp());
            if (!mIsShowedSaveMenu) {
                mIsShowedSaveMenu = true;
                supportInvalidateOptionsMenu();
            }
        }
    };

    /**
     * Deletes the selected preset from the database and selects its successor in the user list,
     * wrapping from last to first. If it was the only user preset, the first built-in preset is
     * selected instead. Example: in [A, B, C], deleting B selects C and deleting C selects A.
     */
    private void deleteCurrentPreset() {
        final MediaDatabaseHelper db = MediaDatabaseHelper.getInstance(this);
        db.deleteEqualizerPreset(mCurrentPreset.getId());
        EqPreset newPreset = null;
        int currentPosition = -1;
        for (int i = 0; i < mCustomPresetList.size(); i++) {
            if (mCustomPresetList.get(i).getId() == mCurrentPreset.getId()) {
                currentPosition = i;
                break;
            }
        }
        // The successor is chosen before the removal, so indexes still refer to the list as it
        // was.
        if(mCustomPresetList.size() > 1) {
            if(currentPosition == mCustomPresetList.size() - 1) {
                newPreset = mCustomPresetList.get(0);
            } else {
                newPreset = mCustomPresetList.get(currentPosition + 1);
            }
        } else if(mCustomPresetList.size() == 1) {
            if(mPresetList.size() > 0) {
                newPreset = mPresetList.get(0);
            }
        }
        final int customListSize = mCustomPresetList.size();
        // Skips removal when the id was not found in the list and currentPosition stayed -1.
        if (customListSize > 0 && currentPosition >= 0 && currentPosition < customListSize)
            mCustomPresetList.remove(currentPosition);
        switchToPreset(newPreset);
        // switchToPreset does not rebuild the menu. Once no user preset is left, the rebuild
        // removes the delete icon.
        if(mCustomPresetList.size() == 0) {
            supportInvalidateOptionsMenu();
        }
    }

    // Ids 0..3 are the built-in presets; id 4 is the editable custom slot.
    private boolean isSystemPreset(EqPreset eqPreset) {
        // A null preset maps to -1 and so counts as not built-in.
        long id = eqPreset != null ? eqPreset.getId() : -1;
        return ((id == 1L) || (id == 2L) || (id == 3L) || (id == 0L));
    }

    /**
     * Runs as the screen is left. If edits were made, it puts the pre-edit preset id back in
     * preferences and the pre-edit values back into the audio service. The edits stay on the
     * screen, so onRestart can apply them again when the screen comes back.
     */
    private void restorePreset() {
        // Acts only when an edit happened since the last switchToPreset.
        if (mBackupPreset != null && mIsShowedSaveMenu) {
            saveCurrentStateId(mBackupPreset.getId());
            updateEqualizer(mBackupPreset.getBands(), mBackupPreset.getPreamp());
        }
    }

    /**
     * Lists the presets by title. Picking one selects it and clears the unsaved-edit flag, so the
     * menu returns to its delete-or-nothing state.
     */
    private void showPresetDialog(final List<EqPreset> presets) {
        String[] items = new String[presets.size()];
        for (int i = 0; i < presets.size(); i++) {
            items[i] = presets.get(i).getTitle();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.eq_preset_dialog_title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switchToPreset(presets.get(which));
                mIsShowedSaveMenu = false;
                supportInvalidateOptionsMenu();
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Runs before every edit. It returns at once while the slot itself is current. The snapshot is
     * taken only when none exists or it belongs to another preset, so repeated edits keep the
     * first values. A built-in preset is copied into the slot and the slot becomes current and
     * persisted, which leaves the built-in values untouched.
     */
    private void switchToCustom() {
        if (mCurrentPreset == null || mCustomPreset == null || mCurrentPreset.getId() == 4L) {
            return;
        }
        if (mBackupPreset == null || mBackupPreset.getId() != mCurrentPreset.getId()) {
            // copyBands gives the snapshot its own array, so later setBand calls on the current
            // preset leave it unchanged.
            mBackupPreset = new EqPreset(mCurrentPreset.getId(), mCurrentPreset.getTitle(),
                    mCurrentPreset.copyBands(), mCurrentPreset.getPreamp());
        }
        if (isSystemPreset(mCurrentPreset)) {
            mCustomPreset.copyEqSettings(mCurrentPreset);
            saveCurrentStateId(mCustomPreset.getId());
            mCurrentPreset = mCustomPreset;
            updateView(mCustomPreset);
        }
    }

    /**
     * A fresh selection becomes the new baseline, so the snapshot is dropped. The id is persisted,
     * and updateView redraws the controls and also sends the values to the service.
     */
    private void switchToPreset(EqPreset preset) {
        if (preset == null) {
            Logger.w(TAG, "switchToPreset, preset is null");
            return;
        }
        mBackupPreset = null;
        saveCurrentStateId(preset.getId());
        mCurrentPreset = preset;
        updateView(preset);
    }

    /**
     * If the connection yields no service, the change is only shown on screen and not applied.
     */
    private void updateEqualizer(float[] values, float preamp) {
        final StreamService service = StreamServiceConnection.getInstance().connectStreamPlayerService();
        if (service != null) {
            service.updateEqualizer(values, preamp);
        }
    }

    /**
     * Sets the five band controls and the title. The preamp then goes through the inverse of
     * getPreamp: the minimum gives progress 0, the maximum gives 100, and the int cast truncates,
     * so 37.9 becomes 37. Last, the values are sent to the service.
     */
    private void updateView(EqPreset preset) {
        for (int i = 0; i < 5; i++) {
            mEqualizerView.setEqBandsValue(i, preset.getBand(i));
        }
        setToolBarTitle(getString(R.string.equalizer_title) + " " + preset.getTitle());
        float preamp = preset.getPreamp();
        float preampDiff = EqualizerSettings.PREAMP_MAX - EqualizerSettings.PREAMP_MIN;
        int progress = (int) ((preamp - EqualizerSettings.PREAMP_MIN) / preampDiff * 100.0F);
        mPreampView.setProgress(progress);
        updateEqualizer(preset.getBands(), preset.getPreamp());
    }

    /**
     * Feeds gestures to the equalizer view through onTouchEvent1 and keeps the left drawer locked
     * closed from down until up or cancel. Every event still goes on to super, and when a drawer
     * is open only super sees it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isLeftDrawerViewOpen() || isTopDrawerViewOpen()) {
            return super.dispatchTouchEvent(event);
        }
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Whether the gesture belongs to the equalizer view is decided once, at the down
                // event.
                mIsTouchDownOnEqualizerView = Utils.isPointInView(mEqualizerView, event);
                mLeftDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                if (mIsTouchDownOnEqualizerView) {
                    mEqualizerView.onTouchEvent1(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLeftDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                if (mIsTouchDownOnEqualizerView) {
                    mEqualizerView.onTouchEvent1(event);
                }
                break;
            default:
                // Move events are forwarded only while the point stays inside the view.
                if (mIsTouchDownOnEqualizerView && Utils.isPointInView(mEqualizerView, event)) {
                    mEqualizerView.onTouchEvent1(event);
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected boolean onToolBarEnabled() {
        return true;
    }

    @Override
    protected void initToolBar() {
        mRootToolbar = (Toolbar) findViewById(R.id.rootLayoutToolbarView);
        if (mRootToolbar != null) {
            setToolbarIntoSupportActionBar(mRootToolbar);
            mRootToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isMustRegisterEventBus() {
        return false;
    }

    /**
     * Takes the preset returned by SavePresetActivity. Without the add flag, the user entry with
     * the same id gets its settings overwritten; with it, the preset is appended. Either way it
     * becomes current and the unsaved-edit flag is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((data != null) && (resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_SAVE_PRESET)) {
            EqPreset currentPreset = (EqPreset) data.getSerializableExtra("current_preset_key");
            boolean addToList = data.getBooleanExtra("need_add_to_list_key", false);
            if (!addToList) {
                for (EqPreset preset : mCustomPresetList) {
                    if (preset.getId() == currentPreset.getId()) {
                        preset.copyEqSettings(currentPreset);
                        break;
                    }
                }
            } else {
                mCustomPresetList.add(currentPreset);
            }

            switchToPreset(currentPreset);
            mIsShowedSaveMenu = false;
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        // Edits are reverted here only when the left drawer is not open.
        if (!isLeftDrawerViewOpen()) {
            restorePreset();
        }
        super.onBackPressed();
    }

    /**
     * refreshTheme must run first, since it inflates the layout and assigns mPreampView. Max 100
     * matches the 0..100 range used by getPreamp and updateView.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        refreshTheme();
        mPreampView.setMax(100);
        mPreampView.setOnSeekBarChangeListener(mPreampChangeListener);
        // onPreExecute creates both lists on the main thread before doInBackground fills them.
        new LoadPresetWithDB().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.unbindDrawables(findViewById(R.id.eq_root));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case OPTIONS_SAVE_AS:
                // The user list and the current preset go to the save screen, and its answer comes
                // back in onActivityResult under REQUEST_CODE_SAVE_PRESET.
                SavePresetActivity.CustomVectorClass customVectorClass = new SavePresetActivity.CustomVectorClass(mCustomPresetList);
                Intent intent = new Intent(this, SavePresetActivity.class);
                intent.putExtra("list_preset_key", customVectorClass);
                intent.putExtra("current_preset_key", mCurrentPreset);
                startActivityForResult(intent, REQUEST_CODE_SAVE_PRESET);
                break;
            case OPTIONS_DELETE:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.eq_delete_preset_dialog_message)
                        .setTitle(item.getTitle())
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteCurrentPreset();
                                    }
                                }
                        )
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPreampChanged(float value) {
        if (mCurrentPreset != null) {
            mCurrentPreset.setPreamp(value);
            updateEqualizer(mCurrentPreset.getBands(), mCurrentPreset.getPreamp());
        }
    }

    /**
     * The menu is rebuilt on each invalidate. The save icon shows while edits are unsaved, the
     * delete icon shows for any current preset that isSystemPreset rejects, and otherwise the menu
     * is empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (mIsShowedSaveMenu) {
            menu.add(0, OPTIONS_SAVE_AS, 0, "").setIcon(android.R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            if (mCurrentPreset != null && !isSystemPreset(mCurrentPreset)) {
                menu.add(0, OPTIONS_DELETE, 1, "").setIcon(android.R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Puts the pre-edit state back when the screen is no longer visible, including when it
        // leaves for the save screen.
        restorePreset();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The screen still shows the edits that onStop took back, as after the save screen is
        // cancelled, so they are current and heard again.
        if (mBackupPreset != null && mIsShowedSaveMenu) {
            // mCurrentPreset is set here, because the snapshot only exists after a preset has been
            // selected and edited.
            saveCurrentStateId(mCurrentPreset.getId());
            updateEqualizer(mCurrentPreset.getBands(), mCurrentPreset.getPreamp());
        }
    }

    /**
     * Inflates the layout again and re-fetches every view, so the fields and listeners must be
     * reassigned here each time. The two buttons open the built-in list and the user list.
     */
    @Override
    protected void refreshTheme() {
        super.refreshTheme();
        setContentView(R.layout.equalizer);
        mEqualizerView = (EqualizerView) findViewById(R.id.equalizerView);
        mEqualizerView.setBandsChangeListener(bandsChangeListener);
        mPreampView = (SeekBar) findViewById(R.id.eq_preamp);
        mPreampView.getProgressDrawable()
                .setColorFilter(getResources().getColor(R.color.button_pressed), PorterDuff.Mode.MULTIPLY);
        setToolBarTitle(getString(R.string.equalizer_title));
        final AppCompatButton button = (AppCompatButton) findViewById(R.id.presetsButton);
        button.setSupportBackgroundTintList(getResources().getColorStateList(R.color.material_blue_button));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetDialog(mPresetList);
            }
        });
        final AppCompatButton button1 = (AppCompatButton) findViewById(R.id.customButton);
        button1.setSupportBackgroundTintList(getResources().getColorStateList(R.color.material_gray_button));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetDialog(mCustomPresetList);
            }
        });
    }

    /**
     * Returns 0 when no id is stored, an id that isSystemPreset treats as built-in.
     */
    public static long restoreCurrentStateId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getLong(PREF_CURRENT, 0);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public boolean saveCurrentStateId(long id) {
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_CURRENT, id);
        return editor.commit();
    }

    /**
     * Reads the preset rows as id, title, preamp and then five band values in columns 3 to 7. The
     * id-4 row is returned as the slot and is kept out of both lists.
     */
    private class LoadPresetWithDB extends AsyncTask<Void, Void, EqPreset> {
        @Override
        protected EqPreset doInBackground(Void... params) {
            EqPreset customPreset = null;
            Cursor cursor = MediaDatabaseHelper.getInstance(EqActivity.this).getEqualizerPresets();
            if (cursor != null) {
                float preamp;
                float[] bands;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(0);
                    String title = cursor.getString(1);
                    preamp = cursor.getFloat(2);
                    bands = new float[5];
                    for (int i = 0; i < 5; i++) {
                        bands[i] = cursor.getFloat(i + 3);
                    }
                    EqPreset preset = new EqPreset(id, title, bands, preamp);
                    if (id == 4L) {
                        customPreset = preset;
                    }
                    if (isSystemPreset(preset)) {
                        mPresetList.add(preset);
                    } else if ((id != 4L)){
                        mCustomPresetList.add(preset);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return customPreset;
        }

        @Override
        protected void onPostExecute(EqPreset customPreset) {
            super.onPostExecute(customPreset);

            mCustomPreset = customPreset;

            // The selection is found in this order: the built-in preset with the stored id, then a
            // user preset with it, then the first built-in. If all of these fail, switchToPreset
            // logs a warning and nothing is selected.
            long defaultId = restoreCurrentStateId(EqActivity.this);
            EqPreset currentPreset = null;
            for (EqPreset preset : mPresetList) {
                if (preset.getId() == defaultId) {
                    currentPreset = preset;
                    break;
                }
            }
            if (currentPreset == null)
                for (EqPreset preset : mCustomPresetList) {
                    if (preset.getId() == defaultId) {
                        currentPreset = preset;
                        break;
                    }
                }
            if ((currentPreset == null) && (mPresetList.size() > 0))
                currentPreset = mPresetList.get(0);
            if (Logger.DEBUG) {
                Logger.d(TAG, ("CurrentPreset= " + ((currentPreset != null) ? currentPreset.toString() : "")));
            }
            switchToPreset(currentPreset);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mPresetList = new Vector<EqPreset>();
            mCustomPresetList = new Vector<EqPreset>();
        }
    }

}
