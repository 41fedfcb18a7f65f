/*
 * Describes one playlist format by its file extensions and MIME types. The factory calls
 * matchesExtension to decide which providers try a file first.
 */
package com.telvitor.parser.content.type;

/**
 * The file extensions (with their leading dot, e.g. ".m3u") and MIME types of one playlist format.
 */
public final class ContentType {

    private final String[] extensions;
    private final String[] mimeTypes;

    public ContentType(String[] aExtensions, String[] aMimeTypes) {
        extensions = aExtensions;
        mimeTypes = aMimeTypes;
    }

    public String[] getExtensions() {
        return extensions;
    }

    public String[] getMimeTypes() {
        return mimeTypes;
    }

    /**
     * Case-insensitive check of the name's ending against the extensions.
     */
    public boolean matchesExtension(String aName) {
        // Only the name is lowered, so the stored extensions must be lower case to match. A name
        // ending in ".M3U" matches ".m3u".
        final String name = aName.toLowerCase();
        for (final String extension : extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
