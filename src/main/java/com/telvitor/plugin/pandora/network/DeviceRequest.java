/*
 * Authorized request body that also carries a device id.
 */
package com.telvitor.plugin.pandora.network;

class DeviceRequest extends BaseAuthorizedRequest {

    final String deviceId;

    DeviceRequest(long syncTime, String userAuthToken, final String deviceId) {
        super(syncTime, userAuthToken);
        this.deviceId = deviceId;
    }
}
