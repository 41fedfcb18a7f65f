/*
 * Holds a single snapshot_id string, the only field in this model.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

@Keep
class PlaylistSnapshotID {
    public String snapshot_id;
}
