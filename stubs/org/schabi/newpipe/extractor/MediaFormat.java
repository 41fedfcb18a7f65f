// Part of the extractor stand-in (see NewPipe): the audio formats the plugin asks for.
package org.schabi.newpipe.extractor;

/**
 * Only two constants here, with none of the id, name, suffix or MIME type that the library's enum
 * carries.
 */
public enum MediaFormat {
    M4A,
    MP3
}
