/*
 * Closeable with no members of its own, marking a closable track cache.
 */
package com.telvitor.plugin.pandora.stream;

import java.io.Closeable;

public interface TrackCache extends Closeable {
}
