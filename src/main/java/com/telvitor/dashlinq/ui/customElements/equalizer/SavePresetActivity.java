/*
 * Lets the user name the current equalizer preset and save it to the preset database. The preset
 * to save and the list of presets arrive as intent extras. If a list is present, the name field is
 * prefilled from the preset. The microphone button starts speech-to-text, and its result replaces
 * the typed name. OK inserts the preset and returns it, with its new database id, as the activity
 * result.
 */
package com.telvitor.dashlinq.ui.customElements.equalizer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Window;

import androidx.databinding.DataBindingUtil;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.databinding.SavePresetActivityLayoutBinding;
import com.telvitor.dashlinq.speechtotext.VoiceControlActivity;
import com.telvitor.dashlinq.ui.activity.SidePanelConfigurationActivity;
import com.telvitor.dashlinq.utils.EQDatabaseHelper;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SavePresetActivity extends SidePanelConfigurationActivity {

    /**
     * Extra keys shared with the activity that launches this one and reads its result.
     */
    public static final String LIST_KEY         = "list_preset_key";
    public static final String NEED_ADD_TO_LIST_KEY         = "need_add_to_list_key";
    public static final String PRESET_KEY       = "current_preset_key";
    private static final int   REQUEST_ACTION_STT= 1000;

    SavePresetActivityLayoutBinding mBinding;
    private EqPreset mCurrentPreset;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(Logger.DEBUG)
            Logger.e("---", "On activity result = " + requestCode + " " + resultCode);
        // The recognized text is read only when both the request code and RESULT_OK match this
        // activity's own speech-to-text request.
        if (resultCode == RESULT_OK && requestCode == REQUEST_ACTION_STT) {
            final String result = data.getStringExtra("key_result");
            mBinding.editText.setText(result);
        }
    }

    public void onClickCancel() {
        finish();
    }

    public void onClickMicro() {
        final VoiceControlActivity.Builder builder = new VoiceControlActivity.Builder(this, VoiceControlActivity.VoiceAction.STT);
        VoiceControlActivity.start(builder.startForResult(REQUEST_ACTION_STT));
    }

    public void onClickOk() {
        String title = mBinding.editText.getText().toString();
        // An empty name does nothing, and the activity stays open.
        if (title.length() > 0) {
            EQDatabaseHelper eqDatabaseHelper = EQDatabaseHelper.getInstance(this);
            long id = eqDatabaseHelper.insertEqualizerPreset(title, mCurrentPreset.getBands(), mCurrentPreset.getPreamp());
            // Any other id than -1 counts as a successful insert. With -1 no result is set and the
            // activity stays open.
            if(id != -1){
                EqPreset preset = new EqPreset(id, title, mCurrentPreset.copyBands(), mCurrentPreset.getPreamp());
                Intent intent = new Intent();
                intent.putExtra(PRESET_KEY, preset);
                // Tells the caller the returned preset is new and should be added to its list.
                intent.putExtra(NEED_ADD_TO_LIST_KEY, true);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android needs window features requested before content is set, so this must precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.save_preset_activity_layout);
        // Registers this activity with the binding as its presenter, so the onClick methods can be
        // reached from the layout.
        mBinding.setPresenter(this);

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        CustomListClass c = (CustomListClass) intent.getSerializableExtra(LIST_KEY);
        List<EqPreset> eqPresets = c.mList;
        mCurrentPreset = (EqPreset)intent.getSerializableExtra(PRESET_KEY);

        // An empty list or a missing preset leaves the name field empty and the microphone icon
        // untinted. onClickOk still relies on mCurrentPreset being set.
        if (eqPresets.size() == 0) {
            return;
        }
        if (mCurrentPreset == null) {
            return;
        }

        mBinding.editText.setText(mCurrentPreset.getTitle());
        mBinding.micro.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Full screen is applied again every time the window regains focus.
            ScreenManager.configureActivityFullScreenMode(this);
        }
    }


    /**
     * Wraps the preset list so it travels as one Serializable extra. The constructor copies the
     * given list into a new ArrayList.
     */
    static class CustomListClass implements Serializable {

        private final List<EqPreset> mList;

        CustomListClass(List<EqPreset> list) {
            mList = new ArrayList<>(list);
        }
    }
}
