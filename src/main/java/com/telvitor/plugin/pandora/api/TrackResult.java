/*
 * Declares no fields, so a reply parsed into it keeps no data.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class TrackResult {
}
