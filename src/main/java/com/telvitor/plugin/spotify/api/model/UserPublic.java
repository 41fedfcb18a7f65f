/*
 * Holds a user's public fields: type, uri, id, href, display name and external urls.
 */
package com.telvitor.plugin.spotify.api.model;

import java.util.Map;

class UserPublic {
    public String type;
    public String uri;
    public String id;
    public Map<String, String> external_urls;
    public String href;
    public String display_name;
}
