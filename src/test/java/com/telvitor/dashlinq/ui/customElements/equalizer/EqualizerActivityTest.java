/*
 * Tests the equalizer screen and its preset storage. One test plays local tracks under shadowed
 * device effects and checks that a picked preset's levels land on the Equalizer of the playing
 * audio's session. Others cover editing a built-in into the custom slot, saving and deleting it, a
 * drawn stroke setting a band, name clashes in EQDatabaseHelper, and deleting after a restore from
 * saved state. openScreen or shown bind mActivity and mBinding to the screen's fragment and must
 * run before title() or the binding is used. Helpers read rows from the database, levels from
 * Robolectric's tracked effects, and idle the main looper.
 */
package com.telvitor.dashlinq.ui.customElements.equalizer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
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
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.ui.customElements.verticalseekbar.VerticalSeekBar;
import com.telvitor.dashlinq.utils.EQDatabaseHelper;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.PluginTests;
import com.telvitor.plugin.local.LocalMusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    private EqualizerActivity mActivity;
    private EqualizerFragmentLayoutBinding mBinding;

    private void openScreen(EqualizerActivity activity) throws Exception {
        // Idling first lets the fragment's posted setup run, so its view and binding exist.
        idle();
        mActivity = activity;
        EqualizerFragment fragment = (EqualizerFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("EqualizerFragment");
        mBinding = DataBindingUtil.getBinding(fragment.requireView());
        // the presets load on a worker thread
        PluginTests.settleUntil("the presets", () -> mBinding.presetTitle.getText().length() > 0);
        assertEquals("Flat", title());
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land-mdpi", shadows = {DeviceEffect.class, DeviceEqualizer.class})
    public void presetPickedFromTheListIsShownAndAppliedToThePlayingAudio() throws Exception {
        // the audio session of the output that last took the playing audio
        final int[] playing = new int[1];
        // Every audio track that receives data records its session, so playing[0] is the output
        // that last got audio.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> playing[0] = track.getAudioSessionId());
        File music = LocalMusic.musicFolder();
        TestTracks.wav(new File(music, "Rock/01.wav"), "Alpha", "Band", "First", "Rock", 1, 20000);
        TestTracks.wav(new File(music, "Rock/02.wav"), "beta", "Band", "First", "Rock", 2, 20000);
        TestTracks.wav(new File(music, "Jazz/01.wav"), "Gamma", "Trio", "Second", "Jazz", 1, 20000);
        // The taps go through the library down to the track Alpha, which starts playback.
        Launcher launcher = LocalMusic.openFromLauncher("Rock");
        LocalMusic.tap(launcher, "Folders");
        LocalMusic.tap(launcher, "Albums");
        LocalMusic.tap(launcher, "First");
        LocalMusic.tap(launcher, "Alpha");
        // Waits until Alpha plays, its audio has reached an output, and that session's Equalizer
        // has all five levels set.
        LocalMusic.waitFor("an equalizer on Alpha's audio", () -> playing(playing, "Alpha") && levels(playing[0]) != null);
        launcher.findViewById(R.id.equalizerIconView).performClick();
        // LocalMusic.started returns the activity the icon's click started.
        openScreen(LocalMusic.started(launcher, EqualizerActivity.class));

        // The spinner opens the preset list; each row's title is read through its data binding.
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
        // Picking a preset also saves its id as the current state.
        assertEquals(EQDatabaseHelper.EQUALIZER_ROCK_ID, EqualizerUtils.restoreCurrentStateId(mActivity));
        // an equalizer on the playing audio's session has Rock's levels: the screen's top (-1) is the device's max
        float[] levels = new float[5];
        for (int i = 0; i < 5; i++) {
            // Stored values run from -1 at the screen's top to +1 at its bottom, so level = -1500
            // × value; Rock's band 0, -0.2, becomes 300 millibels.
            levels[i] = -1500 * bands(EQDatabaseHelper.EQUALIZER_ROCK_ID)[i];
        }
        assertArrayEquals(levels, levels(playing[0]), 1f);

        // the next track plays with them too
        launcher.findViewById(R.id.next_button).performClick();
        LocalMusic.waitFor("beta", () -> playing(playing, "beta"));
        // Clearing the session and waiting for a new one makes the comparison use the output
        // carrying beta's audio, not Alpha's.
        playing[0] = 0;
        LocalMusic.waitFor("beta's audio", () -> playing[0] != 0);
        assertArrayEquals(levels, levels(playing[0]), 1f);
    }

    @Test
    public void editedBuiltInIsSavedAsOwnPresetAndDeletedAgain() throws Exception {
        openScreen(Robolectric.buildActivity(EqualizerActivity.class).setup().get());
        VerticalSeekBar band = mBinding.equalizerView.getEqBandsViews()[0];
        // A touch a tenth of the way down maps to -1 + 2 × 0.1 = -0.8 on the -1 to +1 scale, the
        // value checked after saving.
        touch(band, MotionEvent.ACTION_DOWN, band.getHeight() / 10f);
        touch(band, MotionEvent.ACTION_UP, band.getHeight() / 10f);
        idle();
        // editing a built-in preset edits the custom slot; the built-in keeps its values
        assertEquals("Custom", title());
        assertEquals(0f, bands(EQDatabaseHelper.EQUALIZER_FLAT_ID)[0], 0f);

        // On a preset that isn't the user's own, the action button opens the save screen for a
        // result.
        mBinding.buttonAction.performClick();
        Intent save = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        SavePresetActivity saveActivity = Robolectric.buildActivity(SavePresetActivity.class, save).setup().get();
        SavePresetActivityLayoutBinding saveBinding = saveActivity.mBinding;
        saveBinding.editText.setText("Road");
        saveBinding.ok.performClick();
        assertTrue(saveActivity.isFinishing());
        // The save screen's result is handed back to the equalizer screen by hand, as Robolectric
        // does not route it.
        shadowOf(mActivity).receiveResult(save, Activity.RESULT_OK, shadowOf(saveActivity).getResultIntent());
        idle();

        assertEquals("Road", title());
        // The saved preset is now current; its band 0 keeps the -0.8 from the touch.
        assertEquals(-0.8f, bands(EqualizerUtils.restoreCurrentStateId(mActivity))[0], 0.02f);

        // On the user's own preset the same button asks to delete it; confirming returns to Flat
        // and leaves the five presets there were before the save.
        mBinding.buttonAction.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Flat", title());
        assertEquals(5, count());
    }

    @Test
    public void strokeSetsABandToWhereItCrossesIt() throws Exception {
        openScreen(Robolectric.buildActivity(EqualizerActivity.class).setup().get());
        EqualizerView view = mBinding.equalizerView;
        VerticalSeekBar band = view.getEqBandsViews()[0];
        int[] at = new int[2];
        band.getLocationOnScreen(at);
        // the band's line as the view takes it: its left plus half its measured height
        int x = at[0] + band.getMeasuredHeight() / 2;
        float h = band.getHeight();
        // the drawing view reports a stroke that crosses it a quarter down (-0.5), then goes on down to the right
        view.onChangeState(new LinkedList<>(Arrays.asList(point(x - 10, h / 4), point(x + 10, h / 4), point(x + 40, h * 3 / 4))));
        assertEquals(-0.5f, band.getValue(), 0.02f);
    }

    private static EqualizerDrawingView.Point point(float x, float y) {
        EqualizerDrawingView.Point point = new EqualizerDrawingView.Point();
        point.mX = x;
        point.mY = y;
        return point;
    }

    @Test
    public void savingUnderATakenNameReplacesOnlyOwnPresets() throws Exception {
        openScreen(Robolectric.buildActivity(EqualizerActivity.class).setup().get());
        EQDatabaseHelper db = EQDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // Inserting Road twice replaces the user's own Road (6 presets, band 0 now .2), while Rock
        // clashes with a built-in, which stays at -.2, so a new row is added: 7 in all.
        db.insertEqualizerPreset("Road", new float[]{.1f, 0, 0, 0, 0}, 0);
        long road = db.insertEqualizerPreset("Road", new float[]{.2f, 0, 0, 0, 0}, 0);
        db.insertEqualizerPreset("Rock", new float[]{.3f, 0, 0, 0, 0}, 0);
        assertEquals(7, count());
        assertEquals(.2f, bands(road)[0], 0f);
        assertEquals(-.2f, bands(EQDatabaseHelper.EQUALIZER_ROCK_ID)[0], 0f);
    }

    @Test
    public void ownPresetIsDeletedAfterTheScreenIsRestored() throws Exception {
        // The preset is stored and made current before the screen exists, so the screen opens on
        // Road.
        long road = EQDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertEqualizerPreset("Road", new float[]{.1f, 0, 0, 0, 0}, 0);
        EqualizerUtils.saveCurrentStateId(RuntimeEnvironment.getApplication(), road);
        ActivityController<EqualizerActivity> screen = Robolectric.buildActivity(EqualizerActivity.class).setup();
        shown(screen.get(), "Road");
        // the app's process is ended in the background and the screen comes back from its saved state
        Bundle state = new Bundle();
        // Passing the saved state through a Parcel keeps only what survives a process ending; the
        // class loader lets the fragment's saved classes be found on reading.
        screen.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        restored.setClassLoader(EqualizerActivity.class.getClassLoader());
        parcel.recycle();
        shown(Robolectric.buildActivity(EqualizerActivity.class).setup(restored).get(), "Road");

        mBinding.buttonAction.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Flat", title());
        assertEquals(5, count());
    }

    /**
     * Like openScreen, but waits for the given title instead of asserting Flat.
     */
    private void shown(EqualizerActivity activity, String title) throws Exception {
        idle();
        mActivity = activity;
        EqualizerFragment fragment = (EqualizerFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("EqualizerFragment");
        mBinding = DataBindingUtil.getBinding(fragment.requireView());
        PluginTests.settleUntil(title, () -> title.equals(title()));
    }

    private String title() {
        return String.valueOf(mBinding.presetTitle.getText());
    }

    private static float[] bands(long id) {
        // Columns 3 to 7 of a preset row hold its five band values; the row for the id is expected
        // to exist.
        Cursor c = EQDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getEqualizersPreset(id);
        c.moveToFirst();
        float[] bands = new float[5];
        for (int i = 0; i < 5; i++) {
            bands[i] = c.getFloat(3 + i);
        }
        c.close();
        return bands;
    }

    /** Whether the service plays the track and its audio has reached an output. */
    private static boolean playing(int[] session, String title) throws Exception {
        // Reads the playback state as the GUI sees it, requiring the track title and a playing
        // state.
        IMediaControl.MediaState state = StreamServiceConnection.getService().getMediaControl()
                .getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI);
        return session[0] != 0 && state.mTrack != null && title.equals(state.mTrack.getTitle())
                && state.mPlaybackState == IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY;
    }

    /** The band levels of the equalizer on the audio session, or null if it has none or its levels are not set yet. */
    private static float[] levels(int session) {
        float[] levels = null;
        // Scans every effect Robolectric tracks; the last Equalizer on the session decides the
        // result.
        for (AudioEffect effect : ShadowAudioEffect.getAudioEffects()) {
            if (effect instanceof Equalizer && ((ShadowAudioEffect) Shadow.extract(effect)).getAudioSession() == session) {
                levels = new float[5];
                for (short i = 0; i < 5; i++) {
                    try {
                        levels[i] = ((Equalizer) effect).getBandLevel(i);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // the player thread made the equalizer and sets its levels next; Robolectric answers an unset level with 4 bytes
                        return null;
                    }
                }
            }
        }
        return levels;
    }

    /** The device's audio effects, made on the audio session asked for (Robolectric's miss SDK 35's native setup). */
    @Implements(AudioEffect.class)
    public static class DeviceEffect extends ShadowAudioEffect {
        @Implementation
        protected int native_setup(Object effect, String type, String uuid, int priority, int session, int device,
                String address, int[] id, Object[] descriptor, Parcel attribution, boolean probe) {
            // Forwards SDK 35's longer native_setup to the base shadow's shorter one, dropping
            // device, address, attribution and probe, so the effect is made on the session asked
            // for.
            return native_setup(effect, type, uuid, priority, session, id, descriptor, null);
        }
    }

    /** The device's equalizer: 5 bands, no presets of its own, levels from -15 to +15 dB. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends DeviceEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            short[] value = null;
            // Only a 4-byte parameter is read as a parameter id, in native byte order; anything
            // else falls to -1 and gets no answer.
            switch (parameter.limit() == 4 ? parameter.order(ByteOrder.nativeOrder()).getInt(0) : -1) {
                case Equalizer.PARAM_NUM_BANDS: value = new short[]{5}; break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS: value = new short[]{0}; break;
                case Equalizer.PARAM_LEVEL_RANGE: value = new short[]{-1500, 1500}; break;
            }
            if (value == null) {
                return Optional.empty();
            }
            // Answers are packed as native-order shorts: the level range gives 4 bytes, -1500 then
            // 1500.
            ByteBuffer buffer = ByteBuffer.allocate(2 * value.length).order(ByteOrder.nativeOrder());
            buffer.asShortBuffer().put(value);
            return Optional.of(buffer);
        }
    }

    private static int count() {
        Cursor c = EQDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getEqualizerPresets();
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // The event goes to the view's horizontal middle at the given y, in the view's own
        // coordinates, and is dispatched straight to it.
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle() {
        // Runs every task already due on the main looper, including ones those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
