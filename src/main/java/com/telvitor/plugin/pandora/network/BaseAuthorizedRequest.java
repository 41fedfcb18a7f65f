/*
 * Request base that adds the user auth token to the sync time every request carries.
 */
package com.telvitor.plugin.pandora.network;

class BaseAuthorizedRequest extends BaseRequest {

    String userAuthToken;

    public BaseAuthorizedRequest(long syncTime, String userAuthToken) {
        super(syncTime);
        this.userAuthToken = userAuthToken;
    }
}
