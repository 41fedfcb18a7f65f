/*
 * Holds one signed-in user's identity and auth token as the plugin user type; every field is fixed
 * at construction except the device id, which setDeviceId can replace later. Equality and hashing
 * look at the user id only, so two instances with different tokens or names but the same id count
 * as the same user.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

import com.telvitor.plugin.IPlugin;

@Keep
public class Account implements IPlugin.IPluginUser {

    private final String userId;
    private final String username;
    private final String userAuthToken;
    private final String webname;
    private final boolean isSubscriber;
    /**
     * Not final: this is the only field that setDeviceId may change after construction.
     */
    private String deviceId;

    public Account(String userId, String username, String userAuthToken, String webname, boolean isSubscriber, String deviceId) {
        this.userId = userId;
        this.username = username;
        this.userAuthToken = userAuthToken;
        this.webname = webname;
        this.isSubscriber = isSubscriber;
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * getID and getName satisfy the plugin interface by delegating to the user id and the
     * username.
     */
    @Override
    public String getID() {
        return getUserId();
    }

    @Override
    public String getName() {
        return getUsername();
    }

    public String getUserAuthToken() {
        return userAuthToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getWebname() {
        return webname;
    }

    public boolean isSubscriber() {
        return isSubscriber;
    }

    /**
     * Requires an exact class match rather than instanceof, so a subclass instance never equals an
     * Account; two accounts whose user ids are both null are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Account.class != o.getClass()) return false;

        Account account = (Account) o;

        return userId != null ? userId.equals(account.userId) : account.userId == null;

    }

    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
