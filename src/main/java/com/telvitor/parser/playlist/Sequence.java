/*
 * Ordered list of playlist components that may nest other sequences. getComponents hands out a
 * copy. addComponent and normalize change the list in place; callers outside the package reach
 * normalize through Playlist.normalize.
 */
package com.telvitor.parser.playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Components played one after the other, in the order they were added.
 */
public class Sequence extends AbstractPlaylistComponent {

    private final List<AbstractPlaylistComponent> components = new ArrayList<>();

    public Sequence() {
        super();
    }

    /**
     * A copy: changing the array does not change the sequence.
     */
    public AbstractPlaylistComponent[] getComponents() {
        return components.toArray(new AbstractPlaylistComponent[0]);
    }

    public void addComponent(AbstractPlaylistComponent aComponent) {
        components.add(aComponent);
    }

    /**
     * Drops media without a source and sequences left empty, depth first.
     */
    void normalize() {
        // Walks backwards so that remove(i) does not shift indexes still to be visited. A child
        // sequence is cleaned before its emptiness is checked, so a sequence holding only empty
        // sequences is removed too.
        for (int i = components.size() - 1; i >= 0; i--) {
            final AbstractPlaylistComponent component = components.get(i);
            if (component instanceof Sequence) {
                ((Sequence) component).normalize();
                if (((Sequence) component).components.isEmpty()) {
                    components.remove(i);
                }
            } else if (component instanceof Media && ((Media) component).getSource() == null) {
                components.remove(i);
            }
        }
    }
}
