/*
 * Holds a signed-in user's identity, display name, auth token, web name, subscriber flag and
 * device id, and exposes them through the plugin user interface. getID and getName return the user
 * id and username. Equality and hashing use only userId, so two accounts with the same id but
 * different tokens or device ids are equal.
 */
package com.telvitor.plugin.pandora.network;

import com.telvitor.plugin.IPlugin;

public class Account implements IPlugin.IPluginUser {

    private final String userId;
    private final String username;
    private final String userAuthToken;
    private final String webname;
    private final boolean isSubscriber;
    /**
     * Only field that can change after construction, through setDeviceId; equals and hashCode do
     * not read it.
     */
    private String deviceId;

    public Account(String userId, String userName, String userAuthToken, String webname, boolean isSubscriber, String deviceId) {
        this.userId = userId;
        this.username = userName;
        this.userAuthToken = userAuthToken;
        this.webname = webname;
        this.isSubscriber = isSubscriber;
        this.deviceId = deviceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Account account = (Account) o;

        // Null-safe comparison: two accounts whose userId is null are equal, and a null id never
        // equals a non-null one.
        return userId != null ? userId.equals(account.userId) : account.userId == null;

    }

    public String getDeviceId() {
        return deviceId;
    }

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

    @Override
    public int hashCode() {
        // Agrees with equals: a null userId hashes to 0, and equal ids give equal hashes.
        return userId != null ? userId.hashCode() : 0;
    }

    public boolean isSubscriber() {
        return isSubscriber;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
