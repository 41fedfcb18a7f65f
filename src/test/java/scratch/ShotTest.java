package scratch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotTest {
    @Test
    public void shot() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Activity a = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        for (int i = 0; i < 100; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        com.telvitor.dashlinq.ui.customElements.verticalseekbar.VerticalSeekBar band = ((com.telvitor.dashlinq.ui.customElements.equalizer.EqualizerView) a.findViewById(com.telvitor.dashlinq.R.id.equalizerView)).getEqBandsViews()[1];
        long now = android.os.SystemClock.uptimeMillis();
        band.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, 5, band.getHeight() / 5f, 0));
        band.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 1, 5, band.getHeight() / 5f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        save(a, "eq.png");
        androidx.fragment.app.Fragment f = ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("EqualizerFragment");
        com.telvitor.dashlinq.databinding.EqualizerFragmentLayoutBinding b = androidx.databinding.DataBindingUtil.getBinding(f.requireView());
        b.buttonAction.performClick();
        android.content.Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity s = Robolectric.buildActivity(com.telvitor.dashlinq.ui.customElements.equalizer.SavePresetActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(s, "save.png");
    }

    static void save(Activity a, String name) throws Exception {
        View screen = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/" + name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
