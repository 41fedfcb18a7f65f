/*
 * Follows the app's activities as a launcher and the system would. Each run resolves the launch
 * intent, builds the activity it names with that intent and lets the app settle. It then takes the
 * next activity started, from the activity or else from the application, until none is left or one
 * resolves outside the package. The second run uses the same application, so whatever the first
 * run stored shapes it. The screen saved is the last activity reached in the second run, drawn
 * from its decor view.
 */
package com.telvitor.dashlinq;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README), not a test: Robolectric plays the host. It launches the manifest's MAIN/LAUNCHER
 * activity on a landscape car screen twice (a first run, then the next one), runs the main looper until the app
 * settles, follows the activities it starts, prints each one reached and saves a PNG of the last screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Runs the main looper while the app's background work (real threads) finishes: about three seconds. */
    private static void settle() throws InterruptedException {
        // Thirty passes of 100 ms: each moves the looper's clock on and then sleeps as long, so
        // real threads get the same time to work.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity last = null;
        for (int run = 1; run <= 2; run++) {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (intent != null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                // An intent that resolves to nothing, or to another package's activity, ends the
                // run, since the system would take it from there.
                if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                    System.out.println("run " + run + ": left to the system: " + intent);
                    break;
                }
                // asSubclass fails with ClassCastException if the resolved name is not an
                // Activity.
                Class<? extends Activity> screen =
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                last = Robolectric.buildActivity(screen, intent).setup().get();
                System.out.println("run " + run + ": reached " + screen.getName());
                settle();
                // A start made from the activity is recorded on its shadow, one made through the
                // application context on the application's.
                intent = shadowOf(last).getNextStartedActivity();
                if (intent == null) {
                    intent = shadowOf(app).getNextStartedActivity();
                }
            }
        }
        View screen = last.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath());
    }
}
