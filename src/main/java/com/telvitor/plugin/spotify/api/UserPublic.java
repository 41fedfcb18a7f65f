/*
 * Public user profile from JSON; unlike UserPrivate, it has no country, email, product or
 * birthdate.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.Map;

@Keep
class UserPublic {
    public String id;
    public String uri;
    public String type;
    public String href;
    public String display_name;
    public Map<String, String> external_urls;
}
