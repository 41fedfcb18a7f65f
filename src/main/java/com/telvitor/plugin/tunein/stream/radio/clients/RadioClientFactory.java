/*
 * Picks a radio client from a numeric stream type: 1 gives ShoutcastClient, 2 MMSClient, 3
 * AudioClient, and 4 HLSClient built with the global plugin preferences.
 */
package com.telvitor.plugin.tunein.stream.radio.clients;

import com.telvitor.plugin.IPlugin;
import com.telvitor.plugin.tunein.Plugin;

import java.io.IOException;

public final class RadioClientFactory {

    /**
     * Unknown types return null, as does type 4 when the plugin is not initialized, after its
     * stack trace is printed.
     */
    public static IRadioClient create(int streamType) throws IOException {
        IRadioClient radioClient = null;
        switch (streamType) {
            case 1:
                radioClient = ShoutcastClient.create();
                break;
            case 2:
                radioClient = MMSClient.create();
                break;
            case 3:
                radioClient = AudioClient.create();
                break;
            case 4:
                try {
                    radioClient = HLSClient.create(Plugin.getInstance().getPreferences(IPlugin.PLUGIN_PREFERENCES_TYPE.PLUGIN_PREFERENCES_TYPE_GLOBAL));
                } catch (IPlugin.NotInitializedException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return radioClient;
    }
}
