/*
 * Format-neutral playlist produced by each model's toPlaylist and read by
 * M3UProvider.toSpecificPlaylist. It owns one root Sequence, created with the object and never
 * replaced, which callers fill directly.
 */
package com.telvitor.parser.playlist;

/**
 * A playlist in a form common to all formats: a root sequence of media and nested sequences.
 * SpecificPlaylist turns it to and from one format.
 */
public class Playlist {

    private final Sequence rootSequence = new Sequence();

    public Playlist() {
        super();
    }

    public Sequence getRootSequence() {
        return rootSequence;
    }

    /**
     * Removes entries without a source and empty nested sequences.
     */
    public void normalize() {
        rootSequence.normalize();
    }
}
