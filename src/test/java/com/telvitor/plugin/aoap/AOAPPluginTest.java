package com.telvitor.plugin.aoap;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.telvitor.aalinq.service.StreamServiceConnection;
import com.telvitor.dashlinq.HeadUnitApp;
import com.telvitor.media.IMediaControl;
import com.telvitor.plugin.IPlugin;
import com.telvitor.vlineservice.aoap.VLineAOAPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Android Open Accessory audio (a plugin the plugin manager does not load: it is built and loaded here as the manager
 * loads a plugin, by its Plugin class in the stream service): a phone on the head unit's USB plays through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", application = HeadUnitApp.class)
public class AOAPPluginTest {

    @Test
    public void aPhoneOnUsbPlaysThroughThePlayer() throws Exception {
        final List<Boolean> ready = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        Plugin plugin = new Plugin((Context) StreamServiceConnection.getService());
        plugin.setEventCallback(new IPlugin.IPluginEventCallback() {
            @Override
            public void onEvent(IPlugin.PLUGIN_EVENT event, Bundle info) {
            }

            @Override
            public void onEventDispatched(IPlugin.PLUGIN_EVENT event, Bundle info) {
                if (event == IPlugin.PLUGIN_EVENT.PLUGIN_EVENT_READY_STATUS_CHANGED) {
                    ready.add(info.getBoolean("EVENT_ARG_READY_STATUS"));
                }
            }
        });
        plugin.activate2(null, null);

        VLineAOAPService.connectPhone(true);
        shadowOf(Looper.getMainLooper()).idle();
        IMediaControl control = plugin.getMediaControl();
        control.onEvent(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI, IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY);
        assertEquals(IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PLAY, VLineAOAPService.lastEvent());
        assertEquals(IMediaControl.MEDIA_PLAYBACK_STATE.MEDIA_PLAYBACK_PLAY,
                control.getMediaState(IMediaControl.MEDIA_CONTROL_ORIGIN.MEDIA_CONTROL_ORIGIN_GUI).mPlaybackState);

        // leaving the plugin pauses the phone; unloading it stops it listening to the head unit
        plugin.deactivate2(IPlugin.PLUGIN_DEACTIVATE_TYPE.PLUGIN_DEACTIVATE_TYPE_NORMAL);
        assertEquals(IMediaControl.MEDIA_CONTROL_EVENT.MEDIA_CONTROL_PAUSE, VLineAOAPService.lastEvent());
        plugin.deinit();
        VLineAOAPService.connectPhone(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[false, true]", ready.toString());
    }
}
