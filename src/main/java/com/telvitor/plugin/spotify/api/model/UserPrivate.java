/*
 * Holds a user's own profile fields, such as birthdate, country, email and product, plus external
 * urls keyed by string.
 */
package com.telvitor.plugin.spotify.api.model;

import java.util.Map;

class UserPrivate {
    public String birthdate;
    public String country;
    public String display_name;
    public String email;
    public String product;
    public String type;
    public String uri;
    public String id;
    public Map<String, String> external_urls;
    public String href;
}
