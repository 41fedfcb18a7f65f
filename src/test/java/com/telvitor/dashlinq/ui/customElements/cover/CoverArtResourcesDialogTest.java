/*
 * Checks that the cover art source order chosen in the local plugin's settings is saved. The test
 * reads the stored priorities, then opens the settings' cover art preference to get the dialog. It
 * moves the second source up, saves, and reads the priorities again. titles() turns the list's
 * rows into a string, so the order on screen and the stored order can both be compared with text.
 */
package com.telvitor.dashlinq.ui.customElements.cover;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;
import com.telvitor.plugin.local.PluginPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoverArtResourcesDialogTest {

    @Test
    public void sourceOrderSetInTheLocalPluginSettingsIsKept() {
        // Runs whatever is waiting on the main looper before the stored priorities are first read.
        shadowOf(Looper.getMainLooper()).idle();
        // The starting order, which the dialog below lists as Last.fm then MusicBrainz.
        assertEquals("[0, 2]", Arrays.toString(CoverArtResourcesDialog.getPriorities()));

        Activity settings = Robolectric.buildActivity(PluginPreferencesActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        // The preference key is used exactly as spelled in the settings.
        fragment.findPreference("coverart_resouces").performClick();
        CoverArtResourcesDialog dialog = (CoverArtResourcesDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.resources_list);
        assertEquals("[Last.fm, MusicBrainz]", titles(list));

        // Row 1's up button swaps it with row 0; the stored order becomes [2, 0] only after save
        // is pressed.
        list.getChildAt(1).findViewById(R.id.up).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[MusicBrainz, Last.fm]", titles(list));
        dialog.findViewById(R.id.btn_save).performClick();

        assertEquals("[2, 0]", Arrays.toString(CoverArtResourcesDialog.getPriorities()));
    }

    /**
     * Reads the title of each child in layout order; only rows that are currently attached are
     * counted.
     */
    private static String titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles.toString();
    }
}
