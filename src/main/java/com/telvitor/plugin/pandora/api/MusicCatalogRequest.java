/*
 * Authorized request body asking for one catalog module, identified by its numeric module id.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class MusicCatalogRequest extends BaseAuthorizedRequest {
    final int moduleId;

    MusicCatalogRequest(long time, String userAuthToken, int moduleId) {
        super(time, userAuthToken);

        this.moduleId = moduleId;
    }
}
