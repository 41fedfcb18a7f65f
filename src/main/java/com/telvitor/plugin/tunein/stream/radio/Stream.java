/*
 * A value type for a station stream: two streams are equal when serverType, url and serverSubType
 * match, so a stream found again with other details counts as the same one.
 */
package com.telvitor.plugin.tunein.stream.radio;

import java.net.URL;

/**
 * One playable stream of a station, as identified by a radio client or listed by the tune service.
 * serverType picks the client: 1 Shoutcast/ICY, 2 MMS, 3 plain audio, 4 HLS.
 */
public class Stream {

    public URL url;
    public URL stationUrl;
    public String name;
    public String genre;
    public String contentType;
    public String serverSubType;
    public int serverType;
    public int bitrate;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Stream)) {
            return false;
        }
        Stream other = (Stream) o;
        // The same stream is the same address read by the same client. Bit rate, name and genre
        // describe it and may be filled in later (StationCache defaults a missing bit rate before it
        // saves the last stream). URLs are compared as strings: URL.equals would resolve host names.
        return serverType == other.serverType
                && same(string(url), string(other.url))
                && same(serverSubType, other.serverSubType);
    }

    @Override
    public int hashCode() {
        // Hashes the url text and serverType only; streams that are equal share both, so equal
        // streams always hash alike even though serverSubType is left out.
        int result = url != null ? url.toString().hashCode() : 0;
        result = 31 * result + serverType;
        return result;
    }

    @Override
    public String toString() {
        // For logs: the sub type is shown after a slash only when it is set, giving type=4/x for
        // serverType 4 with sub type x.
        return "Stream{url=" + url + ", type=" + serverType + (serverSubType != null ? "/" + serverSubType : "")
                + ", contentType=" + contentType + ", bitrate=" + bitrate + ", name=" + name + "}";
    }

    private static String string(URL url) {
        return url != null ? url.toString() : null;
    }

    private static boolean same(String a, String b) {
        // A null-aware comparison: two nulls match, and null against a value does not.
        return a == null ? b == null : a.equals(b);
    }
}
