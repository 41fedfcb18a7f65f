/*
 * Holds the path of one playlist media entry, stored trimmed and with backslashes turned into
 * forward slashes.
 */
package com.telvitor.parser.playlist.wpl;

import com.telvitor.parser.lang.StringUtils;

public final class Media {
    private String path = null;

    public Media() {
        super();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String aPath) {
        // Throws NullPointerException on a null argument. For example, " C:\Music\a.mp3 " is
        // stored as "C:/Music/a.mp3".
        this.path = aPath.trim().replace('\\', '/');
    }

    public void setTid(String aTid) {
        StringUtils.normalize(aTid);
    }

    public void setCid(String aCid) {
        StringUtils.normalize(aCid);
    }
}
