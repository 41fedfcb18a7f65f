/*
 * Request base that adds the user auth token to the sync time carried by every request.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class BaseAuthorizedRequest extends BaseRequest {
    String userAuthToken;

    public BaseAuthorizedRequest(long syncTime, String userAuthToken) {
        super(syncTime);
        this.userAuthToken = userAuthToken;
    }

}
