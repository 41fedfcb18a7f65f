/*
 * Checks that a folder chosen in the local plugin's settings is scanned. The test builds a small
 * storage tree, opens the settings on it, and takes the folder chooser intent from the media path
 * setting. It then walks the folder list in FileManagerActivity and selects a folder. The result
 * goes back through LocalMusic.chosen, and the test checks that the album in that folder is in the
 * database. shows() polls, because the folder list is filled from the background.
 */
package com.telvitor.dashlinq.ui.customElements.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.plugin.PluginTests;
import com.telvitor.plugin.local.LocalMusic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void folderChosenInTheLocalPluginSettingsIsScanned() throws Exception {
        // Music holds one track under Rock; Podcasts is empty and notes.txt is a plain file, so
        // the root list should show only the two folders.
        File root = mFolder.newFolder("storage");
        TestTracks.wav(new File(root, "Music/Rock/a.wav"), "Alpha", "Band", "First", "Rock", 1, 200);
        new File(root, "Podcasts").mkdir();
        new File(root, "notes.txt").createNewFile();
        Activity settings = LocalMusic.openSettings(root);
        Intent chooser = LocalMusic.clickMediaPath(settings);
        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class, new Intent(chooser)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        // The first row is always "..", the way to the parent; rows 1 and up are subfolders in
        // order.
        shows(list, "[.., Music, Podcasts]");
        list.getChildAt(1).performClick();
        shows(list, "[.., Rock]");
        list.getChildAt(1).performClick();
        // Rock has no subfolders, so only ".." remains and the empty text reports the one file
        // inside.
        shows(list, "[..]");
        assertEquals(activity.getString(R.string.no_folders) + " 1 " + activity.getString(R.string.files),
                ((TextView) activity.findViewById(R.id.empty_text)).getText().toString());
        // Row 0, "..", goes back up to Music, which is the folder then selected.
        list.getChildAt(0).performClick();
        shows(list, "[.., Rock]");

        // Selecting finishes the chooser with RESULT_OK; its result intent is passed to
        // LocalMusic.chosen, which waits for the album "First".
        activity.findViewById(R.id.button_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        IMediaDB db = LocalMusic.chosen(settings, chooser, shadowOf(activity).getResultIntent(), "First");
        assertEquals("[First]", LocalMusic.titles(db, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).toString());
    }

    /** Waits until the list shows the folder's rows: the folder is read on the app's background queue. */
    private static void shows(final RecyclerView list, final String rows) throws Exception {
        // Compares all row titles as one list string, so both the order and the count must match.
        PluginTests.settleUntil(rows, () -> {
            List<String> names = new ArrayList<>();
            for (int j = 0; j < list.getChildCount(); j++) {
                names.add(((TextView) list.getChildAt(j).findViewById(R.id.title)).getText().toString());
            }
            return names.toString().equals(rows);
        });
    }
}
