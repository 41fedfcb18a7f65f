/*
 * Common base type that lets a Sequence hold both media entries and nested sequences.
 */
package com.telvitor.parser.playlist;

/**
 * A part of a playlist: a Media entry or a nested Sequence.
 */
public abstract class AbstractPlaylistComponent {

    protected AbstractPlaylistComponent() {
        super();
    }
}
