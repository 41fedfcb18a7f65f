package scratch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import androidx.preference.PreferenceFragment;
import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.db.IMediaDB;
import com.telvitor.db.localdb.TestTracks;
import com.telvitor.media.IMediaControl;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.plugin.local.PluginPreferencesActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DbTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Test
    public void db() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File music = tmp.newFolder("music");
        TestTracks.wav(new File(music, "Rock/01 a.wav"), "Alpha", "Band", "First", "Rock", 1, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent("com.telvitor.action.START_PLUGIN").putExtra("EXTRA_PLUGIN_PACKAGE", "com.telvitor.plugin.local");
        System.out.println("START " + Launcher.startPlugin(intent));
        shadowOf(Looper.getMainLooper()).idle();
        Activity settings = Robolectric.buildActivity(PluginPreferencesActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        fragment.findPreference("key_media_path_for_view").performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        System.out.println("CHOOSER " + chooser);
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(music)));
        for (int i = 0; i < 200 && StreamServiceConnection.get().getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME).length == 0; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("AL " + java.util.Arrays.toString(StreamServiceConnection.get().getMediaDB().getCategory(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaDB.CATEGORY_TYPE.CATEGORY_TYPE_ALBUMS).getItems(IMediaDB.OPERATION_PRIORITY.OPERATION_PRIORITY_REAL_TIME)));
    }
}
