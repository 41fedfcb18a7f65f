/*
 * Partner login request body. The package-private fields have no getters, so they are read only
 * when the object is serialized.
 */
package com.telvitor.plugin.pandora.network;

public class PartnerAuthRequest {
    String username;
    String password;
    String deviceModel;
    String version;

    public PartnerAuthRequest(String username, String password, String deviceModel, String version) {
        this.username = username;
        this.password = password;
        this.deviceModel = deviceModel;
        this.version = version;
    }
}
