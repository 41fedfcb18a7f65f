package com.telvitor.dashlinq.ui.customElements.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;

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
    public void chosenFolderIsReturned() throws Exception {
        File music = mFolder.newFolder("Music");
        new File(music, "Rock").mkdir();
        new File(music, "Jazz").mkdir();
        new File(music, "cover.jpg").createNewFile();
        // as the local plugin's settings start it: the current media path as the data
        Intent intent = new Intent().setData(Uri.fromFile(music));
        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        assertEquals("[.., Jazz, Rock]", rows(list));
        list.getChildAt(2).performClick();
        assertEquals("[..]", rows(list));
        assertEquals(activity.getString(R.string.no_folders) + " 0 " + activity.getString(R.string.files),
                ((TextView) activity.findViewById(R.id.empty_text)).getText().toString());

        activity.findViewById(R.id.button_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(music, "Rock").getPath(), shadowOf(activity).getResultIntent().getData().getPath());
    }

    private static String rows(RecyclerView list) throws InterruptedException {
        // the folder is read on the app's background queue
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 250 && names.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < list.getChildCount(); j++) {
                names.add(((TextView) list.getChildAt(j).findViewById(R.id.title)).getText().toString());
            }
        }
        return names.toString();
    }
}
