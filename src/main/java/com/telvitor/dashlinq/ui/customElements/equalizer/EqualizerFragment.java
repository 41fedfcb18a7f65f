/*
 * Shows a five-band equalizer with a preamp, lets the user pick built-in or user-saved presets,
 * and sends the active bands to the stream service. On first creation a background task reads the
 * presets from the database, and loadData then picks the preset whose id was last stored in
 * preferences; after recreation, state comes back from the saved bundle instead. Editing bands on
 * a built-in preset copies it into the editable slot, and the first edit reveals the save button.
 * Saving goes through SavePresetActivity and onActivityResult, and deleting goes through
 * DeletePresetDialog and onDeletePreset. mCurrentPreset, the two lists and mIsShowedSaveMenu
 * together decide the action button's state.
 */
package com.telvitor.dashlinq.ui.customElements.equalizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.telvitor.aalinq.service.IStreamService;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.async.threadpool.DefaultExecutorSupplier;
import com.telvitor.dashlinq.databinding.EqualizerFragmentLayoutBinding;
import com.telvitor.dashlinq.ui.listeners.OnActivityControls;
import com.telvitor.dashlinq.ui.listeners.OnFragmentTouchListener;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItem;
import com.telvitor.dashlinq.ui.views.spinner.ICustomSpinnerItemSelectedListener;
import com.telvitor.dashlinq.utils.EQDatabaseHelper;
import com.telvitor.input.FocusHelper;
import com.telvitor.utils.CastUtility;
import com.telvitor.utils.Logger;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EqualizerFragment extends Fragment implements OnFragmentTouchListener, DeletePresetDialog.DeletePresetDialogListener {
    private static final String TAG = "EqualizerFragment";

    /**
     * Bundle keys written in onSaveInstanceState and read back in restoreData; the
     * "current_preset_list" key holds the user-saved list, not the built-in one.
     */
    private static final String KEY_SAVE_STATE_PRESET_LIST = "save_state_preset_list";
    private static final String KEY_SAVE_STATE_CURRENT_PRESET_LIST = "save_state_current_preset_list";
    private static final String KEY_SAVE_STATE_CUSTOM_PRESET = "save_state_custom_preset";
    private static final String KEY_SAVE_STATE_CURRENT_PRESET = "save_state_current_preset";
    private static final String KEY_SAVE_STATE_SHOWED_SAVE_MENU = "save_state_showed_save_menu";

    /**
     * Matched in onActivityResult to recognise results coming back from SavePresetActivity.
     */
    private static final int REQUEST_CODE_SAVE_PRESET = 1000;
    private static final String DELETE_PRESET_DIALOG_TAG = "delete_preset_dialog";

    private boolean mIsTouchDownOnEqualizerView = false;

    private EqualizerFragmentLayoutBinding mBinding;

    /**
     * Holds the database row with id 4, the editable slot; filled by loadData or restoreData and
     * stays null until one of them runs.
     */
    private EqPreset mCustomPreset;

    /**
     * Preset shown in the view and sent to the service; null until loading or restoring finishes,
     * and most handlers return early while it is null.
     */
    private EqPreset mCurrentPreset;
    private final ArrayList<EqPreset> mPresetList = new ArrayList<>();
    private final ArrayList<EqPreset> mCustomPresetList = new ArrayList<>();
    /**
     * Set once bands are edited; updateActionButton gives it priority over the delete state, and
     * it is cleared after a save or a spinner selection.
     */
    private boolean mIsShowedSaveMenu = false;

    private EQDatabaseHelper mDBHelper;

    private OnActivityControls mActivityControls;

    private EqualizerView.BandsChangeListener mBandsChangeListener = new EqualizerView.BandsChangeListener() {

        @Override
        public void onBandsProgressChanged(int index, float progress) {

            // Must run first so that edits on a built-in preset land in the editable slot; a
            // user-saved preset stays current and is modified in memory in place.
            switchToCustom();

            if (mCurrentPreset == null)
                return;

            mCurrentPreset.setBand(index, progress);

            // Only the service is updated here; unlike the array variant below, the view is not
            // redrawn through updateView.
            updateEqualizer(mCurrentPreset.getBands(), mCurrentPreset.getPreamp());

            // The flag keeps the button from being refreshed again on every further drag event.
            if (!mIsShowedSaveMenu) {
                mIsShowedSaveMenu = true;
                updateActionButton();
            }
        }

        @Override
        public void onBandsProgressChanged(float[] progress) {

            switchToCustom();

            if (mCurrentPreset == null)
                return;

            for (int i = 0; i < progress.length; i++) {
                mCurrentPreset.setBand(i, progress[i]);
            }

            updateView(mCurrentPreset);
            updateEqualizer(mCurrentPreset.getBands(), mCurrentPreset.getPreamp());

            if (!mIsShowedSaveMenu) {
                mIsShowedSaveMenu = true;
                updateActionButton();
            }
        }
    };

    /**
     * Writes one preset's bands and preamp to the database by id off the UI thread; it keeps the
     * preset reference, so it writes whatever values the object holds when it runs.
     */
    private static final class UpdateEqualizer implements Runnable {

        private final EQDatabaseHelper mDBHelper;
        private final EqPreset mPreset;

        @Override
        public void run() {
            mDBHelper.updateEqualizer(mPreset.getId(), mPreset.getBands(), mPreset.getPreamp());
        }

        private UpdateEqualizer(EQDatabaseHelper db, EqPreset preset) {
            this.mDBHelper = db;
            this.mPreset = preset;
        }
    }

    /**
     * Removes the current preset from the database and the user list, then selects a neighbour.
     * With user presets [A, B, C], deleting C (index 2) wraps to A, and deleting A selects B. If
     * the current preset is not found, index stays -1 and, with more than one entry, get(0) is
     * chosen. When only one user preset exists, the first built-in preset is chosen instead.
     */
    private void deleteCurrentPreset() {

        if (mCurrentPreset != null && mDBHelper != null)
            mDBHelper.deleteEqualizerPreset(mCurrentPreset.getId());

        EqPreset nextPreset = null;

        int index = -1;
        for (int i = 0; mCurrentPreset != null && i < mCustomPresetList.size(); i++) {
            if (mCustomPresetList.get(i).getId() == mCurrentPreset.getId()) {
                index = i;
                break;
            }
        }

        // The next preset is chosen before the removal, so index still refers to the list
        // positions from before the delete.
        if (mCustomPresetList.size() > 1) {
            if (index == mCustomPresetList.size() - 1) {
                nextPreset = mCustomPresetList.get(0);
            } else {
                nextPreset = mCustomPresetList.get(index + 1);
            }
        } else if (mCustomPresetList.size() == 1 && mPresetList.size() > 0)
            nextPreset = mPresetList.get(0);

        if (mCustomPresetList.size() > 0 && index >= 0 && index < mCustomPresetList.size())
            mCustomPresetList.remove(index);

        switchToPreset(nextPreset);

        if (mCustomPresetList.size() == 0)
            updateActionButton();
    }

    // Ids 0-3 are the built-in presets
    static boolean isSystemPreset(EqPreset preset) {
        // A null preset maps to -1, so it is never treated as built-in.
        long id = preset != null ? preset.getId() : -1;
        return id == 1L
                || id == 2L
                || id == 3L
                || id == 0L;
    }

    /**
     * Restores the lists, the editable slot, the current preset and the save flag. It only rebinds
     * the current preset and the button; it does not redraw the bands or notify the service. It
     * needs mBinding to be set, which is why onViewCreated binds first.
     */
    private void restoreData(Bundle instance) {

        if (instance == null)
            return;

        Serializable savedPresets = instance.getSerializable(KEY_SAVE_STATE_PRESET_LIST);
        mPresetList.clear();
        mPresetList.addAll(CastUtility.castList(savedPresets, EqPreset.class));

        Serializable savedCustomPresets = instance.getSerializable(KEY_SAVE_STATE_CURRENT_PRESET_LIST);
        mCustomPresetList.clear();
        mCustomPresetList.addAll(CastUtility.castList(savedCustomPresets, EqPreset.class));

        mCustomPreset = (EqPreset) instance.getSerializable(KEY_SAVE_STATE_CUSTOM_PRESET);

        mCurrentPreset = (EqPreset) instance.getSerializable(KEY_SAVE_STATE_CURRENT_PRESET);

        mIsShowedSaveMenu = instance.getBoolean(KEY_SAVE_STATE_SHOWED_SAVE_MENU);

        mBinding.setCurrentPreset(mCurrentPreset);

        updateActionButton();
    }

    /**
     * Passes the user list and the current preset to SavePresetActivity; the outcome arrives in
     * onActivityResult under REQUEST_CODE_SAVE_PRESET.
     */
    private void saveCurrentPresetIntoCustomPresetList() {

        SavePresetActivity.CustomListClass bundle = new SavePresetActivity.CustomListClass(mCustomPresetList);

        Intent intent = new Intent(getActivity(), SavePresetActivity.class);
        intent.putExtra("list_preset_key", bundle);
        intent.putExtra("current_preset_key", mCurrentPreset);
        startActivityForResult(intent, REQUEST_CODE_SAVE_PRESET);
    }

    private void switchToCustom() {

        if (mCurrentPreset == null || mCustomPreset == null)
            return;

        // Id 4 is the editable custom preset
        if (mCurrentPreset.getId() == 4L)
            return;

        // Only built-in presets are redirected: their settings are copied into the editable slot,
        // and that slot becomes current.
        if (isSystemPreset(mCurrentPreset)) {
            mCustomPreset.copyEqSettings(mCurrentPreset);

            final Context context = getContext();
            if (context != null) {
                // Persists the slot's id so that loadData selects it again on the next start.
                EqualizerUtils.saveCurrentStateId(context, mCustomPreset.getId());
            }

            mCurrentPreset = mCustomPreset;

            updateView(mCurrentPreset);
        }
    }

    /**
     * A null preset leaves the current selection untouched. Otherwise the id is persisted, and
     * updateView refreshes the bands, the binding, the button and the service.
     */
    private void switchToPreset(EqPreset preset) {

        if (preset == null) {
            Logger.w(TAG, "switchToPreset, preset is null");
            return;
        }

        final Context context = getContext();
        if (context != null) {
            EqualizerUtils.saveCurrentStateId(context, preset.getId());
        }

        mCurrentPreset = preset;

        updateView(mCurrentPreset);
    }

    /**
     * Priority is SAVE, then DELETE for any non-built-in preset, otherwise INVISIBLE. For example,
     * the editable slot (id 4) with the flag cleared shows DELETE. INVISIBLE leaves the previous
     * icon in place.
     */
    private void updateActionButton() {
        if (mIsShowedSaveMenu) {
            mBinding.setStateButton(STATE_ACTION_BUTTON.SAVE);
            mBinding.buttonAction.setImageResource(R.drawable.ic_save);
            return;
        }
        if (mCurrentPreset != null && !isSystemPreset(mCurrentPreset)) {
            mBinding.setStateButton(STATE_ACTION_BUTTON.DELETE);
            mBinding.buttonAction.setImageResource(R.drawable.ic_delete);
        } else {
            mBinding.setStateButton(STATE_ACTION_BUTTON.INVISIBLE);
        }
    }

    /**
     * Sends bands and preamp as extras on an equalizer-update UI event. It does nothing without a
     * context; a StreamServiceException is only printed, so the fragment's state stays changed
     * even if the service was not updated.
     */
    private void updateEqualizer(float[] bands, float preamp) {

        final Context context = getContext();
        if (context == null)
            return;

        try {
            Bundle extra = new Bundle();
            extra.putFloatArray("com.telvitor.StreamService.extra.BANDS", bands);
            extra.putFloat("com.telvitor.StreamService.extra.PREAMP", preamp);
            StreamServiceConnection.getService().onUIEvent(IStreamService.UI_EVENT.UI_EVENT_UPDATE_EQUALIZER, context, extra);
        } catch (IStreamService.StreamServiceException e) {
            e.printStackTrace();
        }
    }

    private void updateView(EqPreset preset) {

        // Writes band indexes 0 to 4 into the view, so the preset must hold at least five bands.
        for (int i = 0; i < 5; i++) {
            mBinding.equalizerView.setEqBandsValue(i, preset.getBand(i));
        }

        mBinding.setCurrentPreset(preset);
        updateActionButton();

        // Pushing to the service here is what makes switching presets audible, not just visible.
        updateEqualizer(preset.getBands(), preset.getPreamp());
    }

    public enum STATE_ACTION_BUTTON {
        SAVE,
        DELETE,
        INVISIBLE
    }

    /**
     * Reads all preset rows off the UI thread. The weak reference keeps the task from holding a
     * dead fragment, and the fragment and activity are checked both before reading and before
     * delivering the result.
     */
    private static final class LoadPresetWithDB extends AsyncTask<Void, Void, LoadPresetWithDBResult> {

        private WeakReference<EqualizerFragment> mRefActivity;

        private LoadPresetWithDB(EqualizerFragment fragment) {
            mRefActivity = new WeakReference<>(fragment);
        }

        @Override
        protected LoadPresetWithDBResult doInBackground(Void... params) {

            EqualizerFragment activity = mRefActivity.get();
            if (activity == null) {
                return null;
            }

            Activity a = activity.getActivity();
            if (a == null || a.isFinishing())
                return null;

            List<EqPreset> defList = new ArrayList<>();
            List<EqPreset> customList = new ArrayList<>();

            EqPreset currentPreset = null;

            EQDatabaseHelper dbHelper = activity.mDBHelper;
            if (dbHelper != null) {
                Cursor data = dbHelper.getEqualizerPresets();

                if (data != null) {
                    // On an empty cursor isAfterLast is already true, so the loop body never runs.
                    data.moveToFirst();
                    while (!data.isAfterLast()) {

                        // Column layout: 0 id, 1 name, 2 preamp, 3 to 7 the five bands.
                        float[] bands = new float[5];

                        long id = data.getLong(0);
                        String name = data.getString(1);
                        float preamp = data.getFloat(2);

                        for (int i = 0; i < 5; i++) {
                            bands[i] = data.getFloat(i + 3);
                        }

                        EqPreset preset = new EqPreset(id, name, bands, preamp);
                        if (id == 4L) {
                            currentPreset = preset;
                        }

                        // Ids 0 to 3 go to the built-in list, id 4 only to the editable slot, and
                        // every other id to the user list.
                        if (isSystemPreset(preset))
                            defList.add(preset);
                        else if (id != 4L)
                            customList.add(preset);

                        data.moveToNext();
                    }

                    data.close();

                }
            }

            // currentPreset here is the id-4 row and stays null if the table has no such row.
            return new LoadPresetWithDBResult(currentPreset, defList, customList);
        }

        @Override
        protected void onPostExecute(LoadPresetWithDBResult preset) {
            super.onPostExecute(preset);

            EqualizerFragment activity = mRefActivity.get();
            if (activity == null)
                return;

            Activity a = activity.getActivity();
            if (a == null || a.isFinishing())
                return;

            // Reached only while the fragment is attached to an activity that is not finishing.
            activity.loadData(preset);
        }
    }

    /**
     * Installs the loaded lists and picks the current preset in this order: the editable slot when
     * the stored id is 4 (with the save button shown), then a matching built-in, then a matching
     * user preset, then the first built-in. For example, a stored id of 17 that matches nothing
     * falls back to pair.mPresetList.get(0). With no context the id is -1, which gives the same
     * fallback.
     */
    void loadData(LoadPresetWithDBResult pair) {

        mCustomPreset = pair.mCustomPreset;

        mPresetList.clear();
        mPresetList.addAll(pair.mPresetList);

        mCustomPresetList.clear();
        mCustomPresetList.addAll(pair.mCustomPresetList);

        EqPreset currentPreset = null;

        final Context context = getContext();
        long currentId = -1;
        if (context != null) {
            currentId = EqualizerUtils.restoreCurrentStateId(context);
        }

        // The loops below cannot override this choice, because id 4 is never placed in either
        // list.
        if (currentId == 4L) {
            currentPreset = mCustomPreset;
            mIsShowedSaveMenu = true;
        }

        for (EqPreset preset : pair.mPresetList) {
            if (preset.getId() == currentId) {
                currentPreset = preset;
                break;
            }
        }

        // Try find custom
        if (currentPreset == null) {
            for (EqPreset preset : pair.mCustomPresetList) {
                if (preset.getId() == currentId) {
                    currentPreset = preset;
                    break;
                }
            }
        }

        if (currentPreset == null && pair.mPresetList.size() > 0) {
            currentPreset = pair.mPresetList.get(0);
        }

        if (Logger.DEBUG) {
            Logger.d(TAG, "CurrentPreset= " + (currentPreset != null ? currentPreset.toString() : ""));
        }

        switchToPreset(currentPreset);
    }

    /**
     * Carries the background task's output to the UI thread; mCustomPreset receives the id-4 row
     * passed in as currentPreset.
     */
    static final class LoadPresetWithDBResult {

        private EqPreset mCustomPreset;
        private List<EqPreset> mPresetList;
        private List<EqPreset> mCustomPresetList;

        private LoadPresetWithDBResult(EqPreset currentPreset, List<EqPreset> presetList, List<EqPreset> customPresetList) {
            this.mCustomPreset = currentPreset;
            this.mPresetList = presetList;
            this.mCustomPresetList = customPresetList;
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the data binding is attached in onViewCreated.
        return inflater.inflate(R.layout.equalizer_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        if (context != null) {
            // Cleared again in onDestroyView; database work elsewhere is skipped while it is null.
            mDBHelper = EQDatabaseHelper.getInstance(context);
        }

        mBinding = EqualizerFragmentLayoutBinding.bind(view);
        mBinding.setPresenter(this);

        mBinding.equalizerView.setBandsChangeListener(mBandsChangeListener);

        // Must come after bind and setPresenter, because restoreData writes to mBinding.
        restoreData(savedInstanceState);

        if (Config.isVLine()) {
            FocusHelper.makeFocusable(mBinding.buttonAction);
            FocusHelper.makeFocusable(mBinding.spinnerView);
        }

        // The database is read only on a fresh start; a recreated fragment relies on the bundle
        // restored above.
        if (savedInstanceState == null)
            new LoadPresetWithDB(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        mActivityControls = null;
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnActivityControls, which showCustomSpinner uses to display the
        // preset list; otherwise attaching fails.
        if (!(context instanceof OnActivityControls)) {
            throw new RuntimeException("Need implement OnActivityActions");
        }

        mActivityControls = (OnActivityControls) context;
    }

    @Override
    public void onDestroyView() {
        // Runs after onStop, so the save queued there has already captured the helper.
        mDBHelper = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only the editable slot is written here, and only when it is current; user presets are not
     * written in this method.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mDBHelper != null) {
            if (mCurrentPreset != null && mCurrentPreset.getId() == 4L) {
                DefaultExecutorSupplier.getInstance().executeLowestBG(new UpdateEqualizer(mDBHelper, mCurrentPreset));
            }
        }
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        // Touch events are never consumed.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled save or missing data leaves everything unchanged.
        if (data == null || resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_SAVE_PRESET:
                EqPreset preset = (EqPreset) data.getSerializableExtra("current_preset_key");
                boolean isNewPreset = data.getBooleanExtra("need_add_to_list_key", false);

                // A new preset is appended. Otherwise the matching list entry receives the
                // returned settings, while the returned object, not the list entry, becomes
                // current.
                if (isNewPreset) {
                    mCustomPresetList.add(preset);
                } else {
                    for (EqPreset p : mCustomPresetList) {
                        if (p.getId() == preset.getId()) {
                            p.copyEqSettings(preset);
                            break;
                        }
                    }
                }

                switchToPreset(preset);

                // Clearing the flag before recomputing hides the save button now that the edits
                // are stored.
                mIsShowedSaveMenu = false;
                updateActionButton();
                break;
        }
    }

    /**
     * Offers every preset except the current one, built-ins first, then user presets; it does
     * nothing while detached from the host.
     */
    public void showCustomSpinner(View v) {

        if (mActivityControls == null)
            return;

        List<ICustomSpinnerItem> eqPresets = new ArrayList<>();

        for (EqPreset preset : mPresetList) {
            if (mCurrentPreset != null && preset.getId() == mCurrentPreset.getId())
                continue;
            eqPresets.add(preset);
        }

        for (EqPreset preset : mCustomPresetList) {
            if (mCurrentPreset != null && preset.getId() == mCurrentPreset.getId())
                continue;
            eqPresets.add(preset);
        }

        ICustomSpinnerItem[] equalizerPresets = eqPresets.toArray(new ICustomSpinnerItem[eqPresets.size()]);

        mActivityControls.showCustomSpinner(v, equalizerPresets, new ICustomSpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(ICustomSpinnerItem item) {
                // The cast holds because the offered items all come from the two EqPreset lists.
                switchToPreset((EqPreset) item);

                mIsShowedSaveMenu = false;
                updateActionButton();
            }
        });
    }

    /**
     * SAVE opens the save screen. DELETE asks for confirmation through a dialog that targets this
     * fragment, and the dialog calls back into onDeletePreset. A null state or INVISIBLE does
     * nothing, and the dialog is shown only when the context is a FragmentActivity.
     */
    public void onClickActionButton(STATE_ACTION_BUTTON stateButton) {

        if (stateButton == null)
            return;

        switch (stateButton) {
            case SAVE:
                saveCurrentPresetIntoCustomPresetList();
                break;
            case DELETE:
                final Context context = getContext();
                if (context instanceof FragmentActivity) {
                    FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
                    DeletePresetDialog dialog = new DeletePresetDialog();
                    dialog.setTargetFragment(this, 0);
                    dialog.show(manager, DELETE_PRESET_DIALOG_TAG);
                }
                break;
        }
    }

    @Override
    public void onDeletePreset() {
        deleteCurrentPreset();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The ArrayLists are stored as Serializable; restoreData reads them back with
        // CastUtility.castList.
        outState.putSerializable(KEY_SAVE_STATE_PRESET_LIST, mPresetList);
        outState.putSerializable(KEY_SAVE_STATE_CURRENT_PRESET_LIST, mCustomPresetList);
        outState.putSerializable(KEY_SAVE_STATE_CUSTOM_PRESET, mCustomPreset);
        outState.putSerializable(KEY_SAVE_STATE_CURRENT_PRESET, mCurrentPreset);
        outState.putBoolean(KEY_SAVE_STATE_SHOWED_SAVE_MENU, mIsShowedSaveMenu);

        super.onSaveInstanceState(outState);
    }
}
