/*
 * Holds a signed-in account's ID, country and product plan plus its tokens. The access token and
 * its expiry are transient, so serialization leaves them out and they must be set again
 * afterwards.
 */
package com.telvitor.plugin.spotify.category;

import androidx.annotation.Keep;

import com.telvitor.plugin.IPlugin;

@Keep
public class User implements IPlugin.IPluginUser {

    private String userID;
    private transient String accessToken;
    private transient long accessTokenExpireTime;
    private String nativeToken;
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
        // The user ID doubles as the display name.
        return userID;
    }

    public String getNativeToken() {
        return nativeToken;
    }

    public String getProduct() {
        return product;
    }

    public boolean isPremium() {
        // Only the exact, case-sensitive value premium counts; a null product means not premium.
        return product != null && product.equals("premium");
    }

    public void setAccessToken(String accessToken, int expiresInSeconds) {
        this.accessToken = accessToken;
        // The expiry is an absolute wall-clock time in milliseconds; 3600 seconds sets it to now
        // plus 3,600,000.
        accessTokenExpireTime = System.currentTimeMillis() + expiresInSeconds * 1000;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setNativeToken(String nativeToken) {
        this.nativeToken = nativeToken;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}
