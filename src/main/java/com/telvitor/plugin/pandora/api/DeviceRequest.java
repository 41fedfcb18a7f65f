/*
 * Authorized request body naming one device by id, along with the token and sync time.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class DeviceRequest extends BaseAuthorizedRequest {
    final String deviceId;

    DeviceRequest(long syncTime, String token, String deviceId) {
        super(syncTime, token);
        this.deviceId = deviceId;
    }
}
