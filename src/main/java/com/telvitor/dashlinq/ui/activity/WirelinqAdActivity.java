/*
 * Full-screen promotional screen with a close button and two buttons that open web pages in the
 * browser. Leaving it either just closes it, when the static flag isStartFromSettings is true, or
 * starts the Launcher.
 */
package com.telvitor.dashlinq.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.R;
import com.telvitor.dashlinq.ui.Launcher;
import com.telvitor.dashlinq.utils.ScreenManager;
import com.telvitor.dashlinq.utils.UtilsOld;

public class WirelinqAdActivity extends AppCompatActivity {

    /**
     * Reset on back, so each true value applies to a single visit.
     */
    public static boolean isStartFromSettings = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Orientation is locked before super.onCreate, so the layout is created in landscape.
        if (Config.isVLine()) {
            ScreenManager.lockOrientationLandscape(this);
        }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wirelinq_ad);

		final View closeButton = findViewById(R.id.closeButton);
		// Each button is looked up and null-checked, so a layout without it still opens.
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		final View homePageBtn = findViewById(R.id.homePageButton);
		if (homePageBtn != null) {
			homePageBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl("http://www.vendor.example/g.php?r=dT0mcz1k");
				}
			});
		}

		final View learnMoreBtn = findViewById(R.id.learnMoreButton);
		if (learnMoreBtn != null) {
			learnMoreBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl("http://www.vendor.example/g.php?r=dT13aXJlbGlucSZzPWQ");
				}
			});
		}
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen mode is applied again each time the window regains focus.
        if (hasFocus) {
            ScreenManager.configureActivityFullScreenMode(this);
        }
	}

	private void openUrl(final String url) {
		UtilsOld.openURLIntoBrowser(this, url);
	}

	@Override
	public void onBackPressed() {
		// When the flag is false, the Launcher is started with an empty "source" extra and this
		// screen is finished, instead of simply returning to the previous screen.
		super.onBackPressed();
        if (isStartFromSettings) {
            isStartFromSettings = false;
        } else {
            final Intent intent = new Intent(this, Launcher.class);
            intent.putExtra("source", "");
            startActivity(intent);
            finish();
        }
	}
}
