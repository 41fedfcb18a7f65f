package com.telvitor.dashlinq.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.browse.model.IUICategoryItem;
import com.telvitor.dashlinq.ui.browse.model.impl.ModelManager;
import com.telvitor.dashlinq.ui.model.MENU_ITEM;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.plugin.local.LocalMusic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static com.telvitor.media.IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuDialogTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Rule
    public LocalMusic mLocalMusic = new LocalMusic();

    @Test
    public void chosenActionIsReturnedWithTheLongPressedItem() throws Exception {
        File music = mFolder.newFolder("music");
        TestTracks.wav(new File(music, "01.wav"), "Alpha", "Band", "First", "Rock", 1, 200);
        IMediaDB db = LocalMusic.scan(music, "First");
        IUICategoryItem album = ModelManager.getUICategory(
                db.getCategory(MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS)).getCategoryItem(0);

        // as the browse screens open it on a long press
        Intent intent = new Intent().putExtra("category_item", album)
                .putExtra("items", new ArrayList<>(Arrays.asList(MENU_ITEM.PLAY, MENU_ITEM.ADD_TO_PLAYLIST)))
                .putExtra("grid", true);
        Activity menu = Robolectric.buildActivity(MenuDialog.class, intent).setup().get();
        assertEquals("First", ((TextView) menu.findViewById(R.id.title)).getText().toString());
        RecyclerView list = menu.findViewById(R.id.recycler_view);
        assertEquals(menu.getString(R.string.add_to_playlist),
                ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        list.getChildAt(1).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        Intent result = shadowOf(menu).getResultIntent();
        assertEquals(MENU_ITEM.ADD_TO_PLAYLIST, result.getSerializableExtra(MenuDialog.RETURN_VALUE_MENU_ITEM));
        assertEquals(album.getID(), ((IUICategoryItem) result.getSerializableExtra(MenuDialog.RETURN_VALUE_CATEGORY_ITEM)).getID());
    }
}
