/*
 * Holds the reply to the login call: the user token and ID, account flags such as subscriber,
 * capped and can-listen state, monthly listening and cap figures, profile names and the station
 * limit. Every field is exposed through a getter and none through a setter, so values come from
 * the parser or from code in the same package.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
public class UserResult {
    String userId;
    String userAuthToken;
    boolean canListen;
    /**
     * Kept as a string, unlike the integer cap and listening figures, so arithmetic on it needs
     * parsing first.
     */
    String listeningTimeoutMinutes;
    boolean hasUsedTrial;
    String stationCreationAdUrl;
    int zeroVolumeNumMutedTracks;
    boolean zeroVolumeAutoPauseEnabledFlag;
    boolean isCapped;
    int monthlyCapHours;
    /**
     * Read as an int like the other monthly figures; no range check is made here.
     */
    int monthlyCapWarningPercent;
    int accountMonthlyListening;
    boolean isSubscriber;
    int deviceMonthlyListening;
    String username;
    String userProfileUrl;
    String userstate;
    boolean isMonthlyPayer;
    int maxStationsAllowed;
    String webname;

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
