/*
 * Holds a plugin user's ID, country, product tier, native token, and an access token with its
 * expiry time. The access token and its expiry are transient, so serialization leaves them out;
 * the ID doubles as the display name.
 */
package com.telvitor.plugin.spotify.impl;

import com.telvitor.plugin.IPlugin;

public class User implements IPlugin.IPluginUser {
    private String userID;
    private String nativeToken;
    private transient String accessToken;
    private transient long accessTokenExpireTime;
    private String country;
    private String product;

    public User(String userID, String country, String product) {
        this.userID = userID;
        this.country = country;
        this.product = product;
    }

    public String getAccessToken() {
        return accessToken;
    }

    long getAccessTokenExpireTime() {
        return accessTokenExpireTime;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String getID() {
        return userID;
    }

    @Override
    public String getName() {
        return userID;
    }

    public String getNativeToken() {
        return nativeToken;
    }

    public String getProduct() {
        return product;
    }

    /**
     * Only the exact, case-sensitive value "premium" counts.
     */
    public boolean isPremium() {
        return product != null && product.equals("premium");
    }

    public void setAccessToken(String accessToken, int expiresIn) {
        this.accessToken = accessToken;
        // expiresIn is taken as seconds: 3600 gives the current time plus 3,600,000 ms. The
        // product is computed in int, so values above 2,147,483 wrap around.
        this.accessTokenExpireTime = System.currentTimeMillis() + expiresIn * 1000;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setNativeToken(String token) {
        nativeToken = token;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}
