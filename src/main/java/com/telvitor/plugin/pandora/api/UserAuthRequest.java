/*
 * Builds the login body for two modes: user login with a username and password, and device login
 * with a device ID and a user token. Both carry the partner token and the sync time handed to the
 * base request, plus a long run of fixed flags sent with every login.
 */
package com.telvitor.plugin.pandora.api;

import androidx.annotation.Keep;

@Keep
class UserAuthRequest extends BaseRequest {
    String username;
    String password;
    String deviceId;
    String loginType;
    String userAuthToken;

    String partnerAuthToken;
    boolean returnHasUsedTrial = true;
    boolean returnUserstate = true;
    boolean includeAccountMessage = true;
    boolean includeUserWebname = true;
    boolean includeListeningHours = true;
    boolean includeShowUserRecommendations = true;
    /**
     * The only flag here that defaults to false; every other include or return flag is true.
     */
    boolean includeAdvertiserAttributes = false;
    boolean returnIsSubscriber = true;
    boolean includeDailySkipLimit = true;
    boolean includeSkipDelay = true;
    boolean includePandoraOneInfo = true;
    boolean includeDemographics = true;
    boolean includeAdAttributes = true;
    boolean returnStationList = true;
    boolean includeStationArtUrl = true;
    boolean includeStationSeeds = true;
    boolean includeShuffleInsteadOfQuickMix = true;
    boolean stationArtSize = true;
    boolean returnCollectTrackLifetimeStats = true;
    boolean xplatformAdCapable = true;
    boolean complimentarySponsorSupported = true;
    boolean includeSubscriptionExpiration = true;
    boolean includeFacebook = true;
    boolean includeTwitter = true;
    boolean includeGoogleplay = true;
    boolean includeStatsCollectorConfig = true;
    boolean includeABTesting = true;
    boolean includeExtraParams = true;
    boolean includeFlexParams = true;
    boolean returnGenreStations = true;
    boolean returnAllStations = true;

    /**
     * Sets only the partner token beyond the base sync time; loginType and all credentials stay
     * null until buildDeviceAuth or the caller fills them.
     */
    public UserAuthRequest(String partnerAuthToken, long syncTime) {
        super(syncTime);
        this.partnerAuthToken = partnerAuthToken;
    }

    /**
     * Starts from the two-argument constructor, then sets loginType to deviceId along with the
     * device ID and user token, leaving username and password null.
     */
    public static UserAuthRequest buildDeviceAuth(String deviceId,
                                                  String userAuthToken,
                                                  String partnerAuthToken,
                                                  long syncTime
    ) {
        UserAuthRequest request = new UserAuthRequest(partnerAuthToken, syncTime);
        request.loginType = "deviceId";
        request.userAuthToken = userAuthToken;
        request.deviceId = deviceId;
        return request;
    }

    public UserAuthRequest(
            CharSequence username,
            CharSequence password,
            String partnerAuthToken,
            long syncTime) {
        super(syncTime);
        this.partnerAuthToken = partnerAuthToken;
        // Calls toString on both values, so a null username or password throws
        // NullPointerException here.
        this.username = username.toString();
        this.password = password.toString();
        this.syncTime = syncTime;
        this.loginType = "user";
    }
}
