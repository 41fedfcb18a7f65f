/*
 * Signed-in user's private profile from the /v1/me reply; getUserCountryAndProduct reads its
 * country and product fields.
 */
package com.telvitor.plugin.spotify.api;

import androidx.annotation.Keep;

import java.util.Map;

@Keep
class UserPrivate {
    public String id;
    public String uri;
    public String type;
    public String href;
    public String country;
    public String display_name;
    public String email;
    public Map<String, String> external_urls;
    public String product;
    public String birthdate;
}
