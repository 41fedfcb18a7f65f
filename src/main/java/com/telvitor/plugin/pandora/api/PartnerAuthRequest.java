/*
 * Request body for auth.partnerLogin that Gson serializes from its four package-private fields;
 * the constructor only stores them, without validating or copying.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
public class PartnerAuthRequest {

    String username;
    String password;
    String deviceModel;
    String version;

    public PartnerAuthRequest(final String username, final String password,
                              final String deviceModel, final String version) {
        this.username = username;
        this.password = password;
        this.deviceModel = deviceModel;
        this.version = version;
    }
}
