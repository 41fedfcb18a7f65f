/*
 * Checks how Environment3 finds storage volumes: a folder under the storage directory counts only
 * if it has a storage state, and getMountedDevices lists the primary external storage first and
 * then the other mounted volumes.
 */
package tools.environment;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Environment3Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsVolumesByState() throws Exception {
        File storage = tmp.newFolder("storage");
        File usb = new File(storage, "usb");
        File sd = new File(storage, "sd");
        File other = new File(storage, "self");
        usb.mkdir();
        sd.mkdir();
        other.mkdir();
        // Three folders under the storage directory: usb mounted, sd unmounted, and self left
        // without a state; the primary external storage is mounted too.
        ShadowEnvironment.setStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(usb, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(sd, Environment.MEDIA_UNMOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // "self" has no storage state, so it is no volume.
        assertEquals(3, Environment3.getAllDevices().length);
        // The unmounted sd folder is left out, so only the primary storage and usb remain, in that
        // order.
        Device[] mounted = Environment3.getMountedDevices();
        assertEquals(2, mounted.length);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), mounted[0].getMountPoint());
        assertEquals(usb.getAbsolutePath(), mounted[1].getMountPoint());
        // A device's name is its folder's name.
        assertEquals("usb", mounted[1].getName());
        // With these arguments two devices are listed, and the second is the data directory.
        Device[] withData = Environment3.getDevices(null, true, false, true);
        assertEquals(2, withData.length);
        assertEquals(Environment.getDataDirectory().getAbsolutePath(), withData[1].getMountPoint());
    }
}
