/*
 * Fieldless body; it is not a BaseRequest, so it is never encrypted.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class GenerateAccessTokenRequest {
}
