/*
 * Holds the login response: the user token and ids, profile links, subscription and trial flags,
 * listening totals and caps, and zero-volume auto-pause settings. It is the only public class in
 * this package listing, but its fields have package access and no setters, so outside code can
 * only read them through getters.
 */
package com.telvitor.plugin.pandora.network;

public class UserResult {
    int accountMonthlyListening;
    boolean canListen;
    int deviceMonthlyListening;
    boolean hasUsedTrial;
    boolean isMonthlyPayer;
    boolean isSubscriber;
    /**
     * Kept as a String rather than a number, so callers must parse it themselves.
     */
    String listeningTimeoutMinutes;
    int maxStationsAllowed;
    /**
     * Cap values default to 0 when a response lacks them, so a 0 cap cannot be told apart from no
     * cap given.
     */
    int monthlyCapHours;
    int monthlyCapWarningPercent;
    String stationCreationAdUrl;
    String userAuthToken;
    String userId;
    String userProfileUrl;
    String username;
    String userstate;
    String webname;
    boolean zeroVolumeAutoPauseEnabledFlag;
    int zeroVolumeNumMutedTracks;
    boolean isCapped;

    public int getAccountMonthlyListening() {
        return accountMonthlyListening;
    }

    public int getDeviceMonthlyListening() {
        return deviceMonthlyListening;
    }

    public String getListeningTimeoutMinutes() {
        return listeningTimeoutMinutes;
    }

    public int getMaxStationsAllowed() {
        return maxStationsAllowed;
    }

    public int getMonthlyCapHours() {
        return monthlyCapHours;
    }

    public int getMonthlyCapWarningPercent() {
        return monthlyCapWarningPercent;
    }

    public String getStationCreationAdUrl() {
        return stationCreationAdUrl;
    }

    public String getUserAuthToken() {
        return userAuthToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserProfileUrl() {
        return userProfileUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getUserstate() {
        return userstate;
    }

    public String getWebname() {
        return webname;
    }

    public int getZeroVolumeNumMutedTracks() {
        return zeroVolumeNumMutedTracks;
    }

    public boolean isCanListen() {
        return canListen;
    }

    public boolean isCapped() {
        return isCapped;
    }

    /**
     * Named with both is and has prefixes; it returns hasUsedTrial.
     */
    public boolean isHasUsedTrial() {
        return hasUsedTrial;
    }

    public boolean isMonthlyPayer() {
        return isMonthlyPayer;
    }

    public boolean isSubscriber() {
        return isSubscriber;
    }

    public boolean isZeroVolumeAutoPauseEnabledFlag() {
        return zeroVolumeAutoPauseEnabledFlag;
    }
}
