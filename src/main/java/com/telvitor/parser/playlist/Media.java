/*
 * A playlist entry holding one Content source. The source starts as null, and Sequence.normalize
 * drops entries that still have none.
 */
package com.telvitor.parser.playlist;

import com.telvitor.parser.content.Content;

/**
 * One entry of a playlist.
 */
public class Media extends AbstractPlaylistComponent {

    private Content source = null;

    public Media() {
        super();
    }

    public Content getSource() {
        return source;
    }

    public void setSource(Content aSource) {
        source = aSource;
    }
}
