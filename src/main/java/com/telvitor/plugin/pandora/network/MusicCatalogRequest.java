/*
 * Authorized request body that asks for the catalog module with the given id.
 */
package com.telvitor.plugin.pandora.network;

class MusicCatalogRequest extends BaseAuthorizedRequest {

    final int moduleId;

    MusicCatalogRequest(long syncTime, String userAuthToken, int moduleId) {
        super(syncTime, userAuthToken);
        this.moduleId = moduleId;
    }
}
