/*
 * Base activity that ties a SystemPanelController to the lifecycle and reapplies the side panel
 * layout. On V-line configurations the panel is applied in onCreate and again on the first resume
 * after each pause. An update event from the controller reapplies it on any configuration. The
 * controller observes between onStart and onStop, and panel button clicks are forwarded to it with
 * this activity. Subclasses override getPanelMode to pick a mode other than DEFAULT.
 */
package com.telvitor.dashlinq.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.telvitor.config.Config;
import com.telvitor.dashlinq.ui.helpers.SystemPanelController;
import com.telvitor.dashlinq.utils.SidePanelHelper;

/**
 * Activity controls have side panel, which should consider {@link com.telvitor.dashlinq.utils.SidePanelHelper.PanelMode}
 * and process {@link SystemPanelController.ButtonListener}
 */
public abstract class SidePanelConfigurationActivity extends Activity
        implements SystemPanelController.ButtonListener, SystemPanelController.UpdatePanelListener {

    protected SystemPanelController mSystemPanelController;
    private boolean mIsNeedUpdatePanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Config.isVLine())
            updateSidePanel();

        mSystemPanelController = new SystemPanelController(this, this);
    }

    @Override
    public void onPanelButtonClicked(int panelData) {
        mSystemPanelController.onPanelButtonClicked(panelData, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set on each pause so that onResume reapplies the panel; it starts false, so the first
        // onResume after onCreate does not apply it a second time.
        mIsNeedUpdatePanel = true;
    }

    @Override
    public void onReceiveUpdatePanelEvent() {
        updateSidePanel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Config.isVLine()) {
            if (mIsNeedUpdatePanel) {
                mIsNeedUpdatePanel = false;
                updateSidePanel();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSystemPanelController.observe(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSystemPanelController.stopObserve(this);
    }

    protected SidePanelHelper.PanelMode getPanelMode() {
        return SidePanelHelper.PanelMode.DEFAULT;
    }

    protected void updateSidePanel() {
        SidePanelHelper.applyPanelByMode(getPanelMode(), this);
    }
}
