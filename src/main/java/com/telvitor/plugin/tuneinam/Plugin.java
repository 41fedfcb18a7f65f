/*
 * Builds the shared TuneIn plugin in its AM radio mode for the given context.
 */
package com.telvitor.plugin.tuneinam;

import android.content.Context;

public class Plugin extends com.telvitor.plugin.tunein.Plugin {
    public Plugin(Context context) {
        super(context, TUNEIN_RADIO_MODE.TUNEIN_RADIO_MODE_AM);
    }
}
