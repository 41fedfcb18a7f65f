package com.telvitor.plugin.spotify.api;

/**
 * Final Pager of Episode entries, with no members of its own.
 */
public final class Episodes extends Pager<Episode> {
}
