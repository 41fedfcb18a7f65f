package com.telvitor.dashlinq.ui.customElements.equalizer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.databinding.CustomSpinnerItemLayoutBinding;
import com.telvitor.dashlinq.databinding.EqualizerFragmentLayoutBinding;
import com.telvitor.dashlinq.databinding.SavePresetActivityLayoutBinding;
import com.telvitor.dashlinq.ui.customElements.verticalseekbar.VerticalSeekBar;
import com.telvitor.dashlinq.utils.EQDatabaseHelper;
import com.telvitor.dashlinq.utils.EqualizerHelper;
import com.telvitor.dashlinq.utils.EqualizerSettings;
import com.telvitor.plugin.PluginTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    private EqualizerActivity mActivity;
    private EqualizerFragmentLayoutBinding mBinding;

    @Before
    public void openScreen() throws Exception {
        idle();
        mActivity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        EqualizerFragment fragment = (EqualizerFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("EqualizerFragment");
        mBinding = DataBindingUtil.getBinding(fragment.requireView());
        // the presets load on a worker thread
        PluginTests.settleUntil("the presets", () -> mBinding.presetTitle.getText().length() > 0);
        assertEquals("Flat", title());
    }

    @Test
    public void presetPickedFromTheListIsShownAndAppliedToThePlayingAudio() throws Exception {
        mBinding.spinnerView.performClick();
        idle();
        RecyclerView list = mActivity.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        int rock = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            CustomSpinnerItemLayoutBinding row = DataBindingUtil.getBinding(list.getChildAt(i));
            String t = String.valueOf(row.presetTitle.getText());
            titles.add(t);
            if (t.equals("Rock")) {
                rock = i;
            }
        }
        assertEquals("[Jazz, Rock, Pop]", titles.toString());
        list.getChildAt(rock).performClick();
        idle();

        assertEquals("Rock", title());
        assertEquals(EQDatabaseHelper.EQUALIZER_ROCK_ID, EqualizerUtils.restoreCurrentStateId(mActivity));
        // the stream service's equalizer now holds Rock's bands, which it sets on the playing session
        assertArrayEquals(bands(EQDatabaseHelper.EQUALIZER_ROCK_ID), serviceBands(), 0f);
    }

    @Test
    public void editedBuiltInIsSavedAsOwnPresetAndDeletedAgain() throws Exception {
        VerticalSeekBar band = mBinding.equalizerView.getEqBandsViews()[0];
        touch(band, MotionEvent.ACTION_DOWN, band.getHeight() / 10f);
        touch(band, MotionEvent.ACTION_UP, band.getHeight() / 10f);
        idle();
        // editing a built-in preset edits the custom slot; the built-in keeps its values
        assertEquals("Custom", title());
        assertEquals(0f, bands(EQDatabaseHelper.EQUALIZER_FLAT_ID)[0], 0f);

        mBinding.buttonAction.performClick();
        Intent save = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        SavePresetActivity saveActivity = Robolectric.buildActivity(SavePresetActivity.class, save).setup().get();
        SavePresetActivityLayoutBinding saveBinding = saveActivity.mBinding;
        saveBinding.editText.setText("Road");
        saveBinding.ok.performClick();
        assertTrue(saveActivity.isFinishing());
        shadowOf(mActivity).receiveResult(save, Activity.RESULT_OK, shadowOf(saveActivity).getResultIntent());
        idle();

        assertEquals("Road", title());
        assertEquals(-0.8f, bands(EqualizerUtils.restoreCurrentStateId(mActivity))[0], 0.02f);

        mBinding.buttonAction.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Flat", title());
        assertEquals(5, count());
    }

    @Test
    public void savingUnderATakenNameReplacesOnlyOwnPresets() {
        EQDatabaseHelper db = EQDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.insertEqualizerPreset("Road", new float[]{.1f, 0, 0, 0, 0}, 0);
        long road = db.insertEqualizerPreset("Road", new float[]{.2f, 0, 0, 0, 0}, 0);
        db.insertEqualizerPreset("Rock", new float[]{.3f, 0, 0, 0, 0}, 0);
        assertEquals(7, count());
        assertEquals(.2f, bands(road)[0], 0f);
        assertEquals(-.2f, bands(EQDatabaseHelper.EQUALIZER_ROCK_ID)[0], 0f);
    }

    private String title() {
        return String.valueOf(mBinding.presetTitle.getText());
    }

    private static float[] bands(long id) {
        Cursor c = EQDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getEqualizersPreset(id);
        c.moveToFirst();
        float[] bands = new float[5];
        for (int i = 0; i < 5; i++) {
            bands[i] = c.getFloat(3 + i);
        }
        c.close();
        return bands;
    }

    private static float[] serviceBands() throws Exception {
        Object service = StreamServiceConnection.getService();
        Field helper = service.getClass().getDeclaredField("mEqualizerHelper");
        helper.setAccessible(true);
        Field settings = EqualizerHelper.class.getDeclaredField("mEqualizerSettings");
        settings.setAccessible(true);
        Method getBands = EqualizerSettings.class.getDeclaredMethod("getBands");
        getBands.setAccessible(true);
        return (float[]) getBands.invoke(settings.get(helper.get(service)));
    }

    private static int count() {
        Cursor c = EQDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getEqualizerPresets();
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
