/*
 * Two music kinds, song and artist, with lowercase names, which Gson writes by name by default.
 */
package com.telvitor.plugin.pandora.network;

enum MusicType {
    song,
    artist
}
