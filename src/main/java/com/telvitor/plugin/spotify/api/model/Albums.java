/*
 * Holds a list of Album objects in the albums field.
 */
package com.telvitor.plugin.spotify.api.model;

import java.util.List;

class Albums {
    public List<Album> albums;
}
