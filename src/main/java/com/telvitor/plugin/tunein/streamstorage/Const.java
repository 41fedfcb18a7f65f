/*
 * File names for a saved record's audio data, metadata and stream breaks.
 */
package com.telvitor.plugin.tunein.streamstorage;

final class Const {

    static final String AUDIO_FILE = "audio.dat";
    static final String META_FILE = "meta.dat";
    static final String BREAKS_FILE = "breaks.dat";
}
