/*
 * Request body with no fields; it does not extend BaseRequest, so the adapter factory does not
 * encrypt it.
 */
package com.telvitor.plugin.pandora.network;

class GenerateAccessTokenRequest {

    GenerateAccessTokenRequest() {
    }
}
