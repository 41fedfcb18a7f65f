/*
 * Fieldless result type, so Gson drops every result property read into it.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class EmptyResponse {
}
