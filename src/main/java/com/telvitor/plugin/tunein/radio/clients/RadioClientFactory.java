/*
 * Maps an IRadioClient TYPE constant to a new client: SHOUTCAST, MMS and DIRECT each get their own
 * client class. Any other value returns null, so callers must check the result.
 */
package com.telvitor.plugin.tunein.radio.clients;

import java.io.IOException;

public final class RadioClientFactory {

    private static final String TAG = RadioClientFactory.class.getSimpleName();


    public static IRadioClient create(int clientType) throws IOException {

        // Stays null for any value not matched below, for example 0.
        IRadioClient client = null;
        switch (clientType) {
            case IRadioClient.TYPE_SHOUTCAST:
                client = ShoutcastClient.createInstance();
                break;
            case IRadioClient.TYPE_MMS:
                client = MMSClient.createInstance();
                break;
            case IRadioClient.TYPE_DIRECT:
                client = AudioClient.createInstance();
                break;
        }
        return client;
    }
}
