/*
 * Holds the snapshot_id string of a playlist.
 */
package com.telvitor.plugin.spotify.api.model;

class PlaylistSnapshotID {
    public String snapshot_id;
}
